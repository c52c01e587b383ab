package dev.torbevia.walker;

import dev.torbevia.content.JetMountBlock;
import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The grab: jet mounts fitted with a Spiked Foot take hold of the block in front of their claws,
 * welding their body to the world, and let go on the next press.
 */
public final class WalkerGrab {
    /** The claws in the engine model: the nozzle's centre, where the spike comes out. */
    private static final Vector3f CLAWS = new Vector3f(0.5f, 0, 0.5f);
    /** How far beyond the claws, along the nozzle axis, a block can be taken hold of. */
    private static final double REACH = 1.0;

    private WalkerGrab() {
    }

    /** When any spiked mount of the walker holds, every one lets go; else each takes hold where it can. */
    public static void toggle(WalkerCoreBlockEntity be, ServerSubLevel hull) {
        if (!(be.getLevel() instanceof ServerLevel level)) return;
        List<JetMountBlockEntity> spikes = WalkerDash.mounts(be, hull);
        // Mounts without a spike neither count as holding nor let go.
        spikes.removeIf(m -> !m.hasSpike());
        // One mount holding makes the press release every spiked mount, so one press never both
        // takes and lets go.
        if (spikes.stream().anyMatch(JetMountBlockEntity::gripping)) {
            spikes.forEach(JetMountBlockEntity::letGo);
            return;
        }
        for (JetMountBlockEntity mount : spikes) take(level, mount);
    }

    /**
     * When a solid block stands within {@link #REACH} in front of a spiked mount's claws, welds the
     * mount's body to the world at the claws and hands the weld to the mount. Returns whether it
     * took hold.
     */
    public static boolean take(ServerLevel level, JetMountBlockEntity mount) {
        if (!mount.hasSpike()) return false;
        // Only a mount on a body can hold; one in the world is held by it already.
        if (!(Sable.HELPER.getContaining(level, mount.getBlockPos()) instanceof ServerSubLevel body)
                || ConstraintGuard.empty(body)) return false;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return false;
        Pose3dc pose = body.logicalPose();
        Vec3 claws = JetMountBlock.enginePoint(mount.getBlockPos(), mount.getBlockState(), mount, CLAWS);
        // The claws are turned from plot space into the world by the body's current pose.
        Vec3 at = pose.transformPosition(claws);
        // Turns the nozzle axis into the world without moving it.
        Vec3 out = pose.transformNormal(mount.nozzleAxis());
        boolean solid = false;
        // Sampled every quarter block out to the reach.
        for (int i = 1; i <= 4 && !solid; i++) {
            // Samples at 0.25, 0.5, 0.75 and 1.0 of REACH beyond the claws, stopping at the first
            // solid block; the claws' own block is not tested.
            BlockPos p = BlockPos.containing(at.add(out.scale(REACH * i / 4)));
            // Any block with a collision shape counts as solid.
            solid = !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
        }
        if (!solid) return false;
        // The body is welded at the claws in the pose it holds now, as a leg's grip on the world.
        PhysicsConstraintHandle weld = container.physicsSystem().getPipeline().addConstraint(body, null,
                new FixedConstraintConfiguration(
                        new Vector3d(claws.x, claws.y, claws.z),
                        new Vector3d(at.x, at.y, at.z),
                        new Quaterniond(pose.orientation()).conjugate()));
        // Without a weld nothing is handed over and the mount stays free.
        if (weld == null) return false;
        // The mount keeps the weld handle from here on.
        mount.holdWith(weld);
        return true;
    }
}
