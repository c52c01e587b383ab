// Stand-in for Sable's ServerSubLevel: only what the mod calls.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/** A server sub-level: its blocks, its pose, its rigid body and its mass. */
public class ServerSubLevel extends SubLevel implements PhysicsPipelineBody {
    private final MassData mass;
    private final RigidBodyHandle handle;

    public ServerSubLevel(UUID id, ServerLevel level, LevelPlot plot, Pose3d pose) {
        super(id, level, plot, pose);
        this.mass = new MassData(this);
        this.handle = new RigidBodyHandle(this);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    /** Mass of the blocks this sub-level holds. */
    public MassData getSelfMassTracker() {
        return mass;
    }

    /** Mass of the body as the physics sees it; the stand-in has no attached bodies, so it is the self mass. */
    public MassData getMassTracker() {
        return mass;
    }

    /** The body handle ({@link RigidBodyHandle#of}). */
    public RigidBodyHandle rigidBody() {
        return handle;
    }
}
