// Stand-in for Drive By Wire's WireNetworkManager: only what the mod calls.
package edn.stratodonut.drivebywire.wire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** The wires of a level: connections from a source channel to a sink face, and each source's signals. */
public class WireNetworkManager {
    private static final Map<Level, WireNetworkManager> MANAGERS = new WeakHashMap<>();

    /** One wire. */
    public record Connection(BlockPos source, BlockPos sink, Direction face, String channel) {}

    private final List<Connection> connections = new ArrayList<>();
    private final Map<BlockPos, Map<String, Integer>> signals = new HashMap<>();

    public static WireNetworkManager get(Level level) {
        synchronized (MANAGERS) {
            return MANAGERS.computeIfAbsent(level, l -> new WireNetworkManager());
        }
    }

    public static void createConnection(Level level, BlockPos source, BlockPos sink, Direction face, String channel) {
        get(level).connections.add(new Connection(source.immutable(), sink.immutable(), face, channel));
    }

    /**
     * Moves a wire to its source's next channel (or previous one), as a player cycling the wire's
     * channel does; a wire from a source that is not multi-channel keeps its channel.
     */
    public static Connection cycleChannel(Level level, Connection wire, boolean forward) {
        if (!(level.getBlockState(wire.source()).getBlock() instanceof MultiChannelWireSource source)) return wire;
        Connection moved = new Connection(wire.source(), wire.sink(), wire.face(), source.wire$nextChannel(wire.channel(), forward));
        List<Connection> connections = get(level).connections;
        connections.set(connections.indexOf(wire), moved);
        return moved;
    }

    /** Sets the signal a source holds on a channel. */
    public static void trySetSignalAt(Level level, BlockPos source, String channel, int value) {
        get(level).signals.computeIfAbsent(source.immutable(), p -> new HashMap<>()).put(channel, value);
    }

    /** The signals the source holds, by channel (the manager's own map). */
    public Map<String, Integer> getSourceSignals(BlockPos source) {
        return signals.getOrDefault(source, Map.of());
    }
}
