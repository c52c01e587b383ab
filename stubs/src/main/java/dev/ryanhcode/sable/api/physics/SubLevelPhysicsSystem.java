// Stand-in for Sable's physics system of a level (the mod reaches it through ServerSubLevelContainer.physicsSystem()).
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

/** Owns the level's pipeline. Poses live on the sub-levels, so there is nothing else to keep. */
public class SubLevelPhysicsSystem {
    private final RapierPhysicsPipeline pipeline = new RapierPhysicsPipeline();
    private long poseUpdates;

    public RapierPhysicsPipeline getPipeline() {
        return pipeline;
    }

    /** Tells the system a body's pose was set from outside; the stand-in only counts it. */
    public void updatePose(ServerSubLevel subLevel) {
        poseUpdates++;
    }
}
