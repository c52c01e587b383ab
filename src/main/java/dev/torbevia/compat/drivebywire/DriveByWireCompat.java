package dev.torbevia.compat.drivebywire;

import dev.torbevia.walker.WalkerBrain;

import edn.stratodonut.drivebywire.wire.MultiChannelWireSource;
import edn.stratodonut.drivebywire.wire.WireNetworkManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Optional integration with Drive By Wire: publishes key presses as signals on named wire channels and reads the
 * signals a wire source holds.
 */
public final class DriveByWireCompat {

    public static final String MODID = "drivebywire";

    private record Channel(String name, int key) {}

    /** The key bits that are sent on the wire, with their channel names. */
    private static final List<Channel> CHANNELS = List.of(
            new Channel("let_it_walk.wire.right_click", WalkerBrain.KEY_USE),
            new Channel("let_it_walk.wire.left_click", WalkerBrain.KEY_ATTACK),
            new Channel("let_it_walk.wire.drop", WalkerBrain.KEY_DROP),
            new Channel("let_it_walk.wire.inventory", WalkerBrain.KEY_INVENTORY));

    /** The channel names, in the order of {@link #CHANNELS}. */
    public static final List<String> CHANNEL_NAMES =
            CHANNELS.stream().map(Channel::name).toList();

    /** Ticks without a key update after which the sent signals are released. */
    private static final int TIMEOUT = 30;

    private static final class Sent {
        int keys;
        long time;
    }

    /**
     * Weak keys let an unloaded level and its senders be collected without explicit cleanup.
     */
    private static final Map<Level, Map<BlockPos, Sent>> SENT = new WeakHashMap<>();

    private DriveByWireCompat() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            // Only server levels hold senders, so client ticks are skipped.
            if (e.getLevel() instanceof ServerLevel level) tick(level);
        });
    }

    /** Whether {@code block} is a Drive By Wire signal source. */
    public static boolean isSource(Block block) {
        return block instanceof MultiChannelWireSource;
    }

    /**
     * Connects a sink to one channel of a source.
     *
     * @param face the face of the sink the connection is made on
     */
    public static void connect(Level level, BlockPos source, BlockPos sink, Direction face, String channel) {
        WireNetworkManager.createConnection(level, source, sink, face, channel);
    }

    /** A copy of the signals, by channel name, that the source at {@code pos} currently holds. */
    public static Map<String, Integer> signals(Level level, BlockPos pos) {
        // Copied so callers can change the result without touching the network's own map.
        return new HashMap<>(WireNetworkManager.get(level).getSourceSignals(pos));
    }

    /**
     * The channel after (or before) the one named, wrapping around; the first channel if the name is not one of
     * {@link #CHANNEL_NAMES}.
     */
    public static String next(String current, boolean forward) {
        var i = CHANNEL_NAMES.indexOf(current);
        if (i < 0) return CHANNEL_NAMES.get(0);
        // floorMod keeps the index in range when stepping back from the first channel: with four
        // channels, 0 - 1 wraps to 3.
        return CHANNEL_NAMES.get(Math.floorMod(i + (forward ? 1 : -1), CHANNEL_NAMES.size()));
    }

    /** Sends a key mask as wire signals from {@code pos}, remembering what was sent for the timeout. */
    public static void keys(Level level, BlockPos pos, int keys) {
        // The position is stored immutable so a mutable caller position cannot change the map key
        // later; one Sent per level and position.
        var sent = SENT.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(pos.immutable(), p -> new Sent());
        // With bit 0x80000 set the sender never times out and only the masked bits are sent.
        sent.time = (keys & WalkerBrain.KEY_LATCH) != 0 ? Long.MAX_VALUE : level.getGameTime();
        set(level, pos, sent, (keys & WalkerBrain.KEY_LATCH) != 0 ? keys & WalkerBrain.LATCH_KEEP : keys);
    }

    /** Sets each channel whose key bit differs from what was last sent, and sends the bit's current value. */
    private static void set(Level level, BlockPos pos, Sent sent, int keys) {
        // Only changed bits are written, so repeated calls with the same mask send nothing; a
        // fresh Sent starts at 0, so only set bits go out the first time.
        for (var c : CHANNELS)
            if (((sent.keys & c.key) != 0) != ((keys & c.key) != 0))
                WireNetworkManager.trySetSignalAt(level, pos, c.name, (keys & c.key) != 0 ? 15 : 0);
        // Recorded after sending so the next call and the timeout compare against what the wire
        // now holds.
        sent.keys = keys;
    }

    /** Releases and forgets the senders that have not been updated within {@link #TIMEOUT} ticks. */
    private static void tick(ServerLevel level) {
        var sent = SENT.get(level);
        if (sent == null || sent.isEmpty()) return;
        var now = level.getGameTime();
        // Releasing sends 0 on every channel still set before the entry is dropped, so no signal
        // stays stuck high once a sender goes quiet.
        sent.entrySet().removeIf(e -> {
            var s = e.getValue();
            // A sender marked with Long.MAX_VALUE has no timeout.
            if (s.time == Long.MAX_VALUE) return false;
            // Strictly more than TIMEOUT: a sender last updated at tick 100 is released at tick
            // 131.
            if (now - s.time > TIMEOUT) {
                set(level, e.getKey(), s, 0);
                return true;
            }
            return false;
        });
    }
}
