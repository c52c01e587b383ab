// Stand-in for Sable's physics system of a level (the mod reaches it through ServerSubLevelContainer.physicsSystem()).
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.Nullable;

/** Owns the level's pipeline. Poses live on the sub-levels; the system keeps the ones it is told of. */
public class SubLevelPhysicsSystem {
    private final RapierPhysicsPipeline pipeline = new RapierPhysicsPipeline();
    private final Map<ServerSubLevel, Pose3d> updatedPoses = new WeakHashMap<>();

    public RapierPhysicsPipeline getPipeline() {
        return pipeline;
    }

    /** Tells the system a body's pose was set from outside; the stand-in keeps a copy of the pose it was told. */
    public void updatePose(ServerSubLevel subLevel) {
        updatedPoses.put(subLevel, new Pose3d(subLevel.logicalPose()));
    }

    /** The pose last passed by {@link #updatePose}, or null if none was. */
    public @Nullable Pose3d updatedPose(ServerSubLevel subLevel) {
        return updatedPoses.get(subLevel);
    }
}
