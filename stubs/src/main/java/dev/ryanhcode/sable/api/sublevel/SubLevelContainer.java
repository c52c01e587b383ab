// Stand-in for Sable's SubLevelContainer: only what the mod calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.schematic.SubLevelSchematics;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** The sub-levels of one level, by id. */
public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    static {
        // Sable's schematic support comes with its sub-levels
        SubLevelSchematics.install();
    }

    private final Level level;
    protected final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /** The server level's container, made on first use. */
    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        synchronized (CONTAINERS) {
            return (ServerSubLevelContainer) CONTAINERS.computeIfAbsent(level,
                    l -> new ServerSubLevelContainer((ServerLevel) l));
        }
    }

    /** The container of any level: a server level's, or a client level's (made on first use, see {@link #follow}). */
    public static @Nullable SubLevelContainer getContainer(Level level) {
        if (level instanceof ServerLevel server) {
            return getContainer(server);
        }
        synchronized (CONTAINERS) {
            return level.isClientSide() ? CONTAINERS.computeIfAbsent(level, SubLevelContainer::new) : null;
        }
    }

    /**
     * Stand-in for Sable's sync to a client: this client level's container takes the server's sub-levels, as
     * client sub-levels with the same ids and plots, and their current poses; those gone from the server go.
     */
    public void follow(SubLevelContainer server) {
        for (SubLevel s : new ArrayList<>(subLevels.values())) {
            if (server.getSubLevel(s.getUniqueId()) == null) {
                remove(s);
            }
        }
        for (SubLevel s : server.getAllSubLevels()) {
            SubLevel mine = subLevels.get(s.getUniqueId());
            if (mine == null) {
                mine = new ClientSubLevel(s.getUniqueId(), level, new LevelPlot(s.getPlot().originX(), s.getPlot().originZ()),
                        new Pose3d(s.logicalPose()));
                add(mine);
            }
            mine.logicalPose().set(s.logicalPose());
            mine.getPlot().copyBox(s.getPlot());
        }
    }

    public @Nullable SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    /** Every sub-level not removed, in the order they were made. */
    public List<SubLevel> getAllSubLevels() {
        List<SubLevel> out = new ArrayList<>();
        for (SubLevel s : subLevels.values()) {
            if (!s.isRemoved()) {
                out.add(s);
            }
        }
        return out;
    }

    /** The sub-level whose plot holds the position, or null. */
    public @Nullable SubLevel getContaining(BlockPos pos) {
        for (SubLevel s : subLevels.values()) {
            if (!s.isRemoved() && s.getPlot().contains(pos)) {
                return s;
            }
        }
        return null;
    }

    public void add(SubLevel subLevel) {
        subLevels.put(subLevel.getUniqueId(), subLevel);
    }

    public void remove(SubLevel subLevel) {
        subLevel.markRemoved();
        subLevels.remove(subLevel.getUniqueId());
    }
}
