// Stand-in for Sable's SubLevelContainer: only what the mod calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.schematic.SubLevelSchematics;
import dev.ryanhcode.sable.sublevel.SubLevel;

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

    /** The container of any level: a server level's, else null (client levels keep none here). */
    public static @Nullable SubLevelContainer getContainer(Level level) {
        return level instanceof ServerLevel server ? getContainer(server) : null;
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
