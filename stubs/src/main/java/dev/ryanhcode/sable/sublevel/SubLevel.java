// Stand-in for Sable's SubLevel: only what the mod calls.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

/** A body of blocks kept in its own plot of the level, placed in the world by its pose. */
public abstract class SubLevel {
    private final UUID id;
    private final Level level;
    private final LevelPlot plot;
    private final Pose3d pose;
    private boolean removed;

    protected SubLevel(UUID id, Level level, LevelPlot plot, Pose3d pose) {
        this.id = id;
        this.level = level;
        this.plot = plot;
        this.pose = pose;
    }

    public UUID getUniqueId() {
        return id;
    }

    public Level getLevel() {
        return level;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    /** The pose the game logic works with (plot to world). */
    public Pose3d logicalPose() {
        return pose;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Marks the sub-level removed (the container drops it). */
    public void markRemoved() {
        removed = true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + id + ", " + pose + "}";
    }
}
