package dev.torbevia.walker;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.WalkerCoreBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Drives a walker's hull. Every substep one impulse is computed in the terrain's frame and applied
 * to the hull. It carries:
 * <ul>
 *   <li><b>horizontal speed</b> toward the {@linkplain WalkerBrain target velocity};</li>
 *   <li><b>vertical speed</b> from the height error and the terrain slope;</li>
 *   <li><b>cancelled {@code g}</b>, scaled by how much of the weight the current stance carries.</li>
 * </ul>
 * An angular impulse rotates the hull toward the terrain normal, the desired yaw and the lean.
 * With no leg in stance, the hull is steered or braced in the air instead.
 */
public final class WalkerPhysics {

    /** Share of the velocity error corrected per substep. */
    private static final double LINEAR_GAIN = 0.25;
    /** Share of the angular velocity error corrected per substep. */
    private static final double ANGULAR_GAIN = 0.25;

    /** Vertical speed demanded per block of height error. */
    private static final double HEIGHT_GAIN = 4.0;

    /** Gain turning orientation error into angular velocity. */
    private static final double ROTATION_GAIN = 4.0;
    /** Below this orientation error, an unsupported hull that does not balance itself gets only weak roll/pitch correction. */
    private static final double MAX_FREE_TILT = Math.toRadians(20);

    /** Debug output: throttled lines with the state vector. {@code -Dlet_it_walk.debug=true}. */
    public static boolean DEBUG = Boolean.getBoolean("let_it_walk.debug");

    /** Beyond this tilt in the air, the hull is rotated back proportionally to the excess. */
    private static final double MAX_AIR_TILT = Math.toRadians(70.0);
    /** From this tilt on in the air, spin that tips the hull further is braced. */
    private static final double BRACE_TILT = Math.toRadians(55.0);
    /** Yaw rate for turning with the side keys in the air. */
    private static final double AIR_TURN = 1.6;
    /** The fall acceleration while unsupported: this multiple of normal gravity. */
    public static final double FALL_GRAVITY = 2.8;
    /** How many unsupported ticks before the extra fall acceleration applies. */
    public static final int FALL_AFTER = 3;

    /**
     * Off the ground, braces the hull against tipping further once it leans past {@link #BRACE_TILT}
     * from the surface up, and rotates it back once past {@link #MAX_AIR_TILT}. The bracing ramps
     * with the lean between the two.
     */
    private static void holdTilt(WalkerCoreBlockEntity be, ServerSubLevel sub,
                                 RigidBodyHandle handle, MassData mass) {
        Quaterniondc q = sub.logicalPose().orientation();
        Vector3d hullUp = q.transform(new Vector3d(0, 1, 0));
        double tilt = hullUp.angle(be.surfaceUp);
        if (tilt < BRACE_TILT) return;
        Vector3d axis = hullUp.cross(be.surfaceUp, new Vector3d());
        // Hull up is antiparallel to the surface up, so no single tipping axis exists and nothing
        // is applied.
        if (axis.lengthSquared() < 1e-12) return; // belly-up straight over - axis undefined
        axis.normalize();
        // Cancel the spin that tips the hull further, more the further past BRACE_TILT it leans.
        Vector3d w = handle.getAngularVelocity(new Vector3d());
        // A positive value means spin that moves hull up away from the surface up, since the axis
        // points the way that rights the hull.
        double tipping = -w.dot(axis);
        // 0 at BRACE_TILT and 1 at MAX_AIR_TILT. Example: at 62.5 degrees the brace is 0.5, so
        // half of the tipping spin is removed.
        double brace = Math.min(1, (tilt - BRACE_TILT) / (MAX_AIR_TILT - BRACE_TILT));
        Vector3d dw = new Vector3d();
        // Only spin that tips further is cancelled; spin that is already righting the hull is left
        // alone.
        if (tipping > 0) dw.add(new Vector3d(axis).mul(tipping * brace));
        // Past MAX_AIR_TILT, also rotate back toward the surface up.
        if (tilt > MAX_AIR_TILT) {
            dw.add(new Vector3d(axis).mul((tilt - MAX_AIR_TILT) * ROTATION_GAIN));
        }
        Vector3d angular = q.transformInverse(dw, new Vector3d());
        // Turns the angular velocity change into an angular impulse through the inertia tensor,
        // halved so the bracing is soft. It is done in the hull's local frame because the tensor
        // is given there.
        mass.getInertiaTensor().transform(angular).mul(0.5);
        handle.applyLinearAndAngularImpulse(new Vector3d(), angular, true);
    }

    /** Whether the rider is leaning or turning with the mouse. */
    private static boolean airSteering(WalkerCoreBlockEntity be) {
        return be.leanRollTarget != 0 || be.leanPitchTarget != 0 || be.mouseTurnTicks > 0;
    }

    /**
     * Airborne steering: an air yaw integrated from the turn rate plus the lean roll and pitch give
     * a target orientation in the surface frame, which the hull is servoed toward.
     * {@code desiredYaw} follows the air yaw, so the hull lands with a matching heading.
     */
    private static void airSteer(WalkerCoreBlockEntity be, ServerSubLevel sub,
                                 RigidBodyHandle handle, MassData mass, double dt) {
        Quaterniondc q = sub.logicalPose().orientation();
        Quaterniondc frame = be.toSurface;
        Direction facing = be.getBlockState().getValue(WalkerCoreBlock.FACING);
        Vec3i fwd = facing.getNormal();
        Vec3i right = facing.getClockWise().getNormal();
        Quaterniond local = new Quaterniond(frame).mul(q);
        Vector3d ahead = local.transform(new Vector3d(fwd.getX(), fwd.getY(), fwd.getZ()));
        // Yaw of the hull's facing in the surface frame, measured from the block's own facing so
        // that an unturned hull reads 0. Example: facing east with no turn, both atan2 terms equal
        // and the yaw is 0.
        double yaw = Math.atan2(-ahead.z, ahead.x) - Math.atan2(-fwd.getZ(), fwd.getX());
        // NaN marks "not steering in the air"; the first airborne substep seeds the integrated yaw
        // from the actual heading, so steering starts without a jump.
        if (Double.isNaN(be.airYaw)) be.airYaw = yaw; // liftoff-initialised
        // Side keys turn at AIR_TURN unless crab mode is on; otherwise the mouse turn rate applies.
        int keys = be.input;
        double side = ((keys & WalkerBrain.KEY_LEFT) != 0 ? 1 : 0) - ((keys & WalkerBrain.KEY_RIGHT) != 0 ? 1 : 0);
        double rate = (side != 0 && (keys & WalkerBrain.KEY_CRAB) == 0) ? side * AIR_TURN : be.mouseTurnRate;
        be.airYaw += rate * dt;
        // Keep the integrated yaw within 0.3 rad of the current yaw.
        double lag = Math.atan2(Math.sin(be.airYaw - yaw), Math.cos(be.airYaw - yaw));
        // Clamps the goal to at most 0.3 rad ahead of or behind the hull, so holding a turn key
        // cannot wind up an error the servo would spin through after release.
        if (Math.abs(lag) > 0.3) be.airYaw = yaw + Math.copySign(0.3, lag);
        Quaterniond lean = new Quaterniond().rotationAxis(be.leanRoll, fwd.getX(), fwd.getY(), fwd.getZ())
                .mul(new Quaterniond().rotationAxis(be.leanPitch, right.getX(), right.getY(), right.getZ()));
        Quaterniond goal = new Quaterniond(frame).conjugate()
                .mul(new Quaterniond().rotationY(be.airYaw))
                .mul(lean);
        Quaterniond err = goal.mul(q.conjugate(new Quaterniond()));
        // q and -q are the same rotation; flipping to w >= 0 picks the short way round, so the
        // servo never turns more than pi.
        if (err.w < 0) err.set(-err.x, -err.y, -err.z, -err.w);
        // The vector part has length sin(angle/2); the rotation vector is axis times the angle
        // 2*atan2(sinHalf, w). Example: a 90 degree error gives sinHalf of about 0.707, w of about
        // 0.707, and an angle of pi/2.
        double sinHalf = Math.sqrt(err.x * err.x + err.y * err.y + err.z * err.z);
        // Near-identity errors skip the division by sinHalf, which would be 0/0.
        Vector3d rotErr = sinHalf > 1e-9
                ? new Vector3d(err.x, err.y, err.z).mul(2 * Math.atan2(sinHalf, err.w) / sinHalf)
                : new Vector3d();
        Vector3d w = handle.getAngularVelocity(new Vector3d());
        Vector3d dw = rotErr.mul(ROTATION_GAIN)
                .add(frame.transformInverse(new Vector3d(0, rate, 0)))
                .sub(w);
        Vector3d angular = q.transformInverse(dw, new Vector3d());
        mass.getInertiaTensor().transform(angular).mul(ANGULAR_GAIN);
        handle.applyLinearAndAngularImpulse(new Vector3d(), angular, true);
        be.desiredYaw = be.airYaw; // touchdown hands a level hull a matching heading
    }

    private WalkerPhysics() {}

    /** The fall acceleration while unsupported: {@link #FALL_GRAVITY} times real gravity. */
    public static double fallGravity(Level level) {
        return DimensionPhysicsData.getGravity(level).length() * FALL_GRAVITY;
    }

    public static void substep(WalkerCoreBlockEntity be, ServerSubLevel sub, RigidBodyHandle handle, double dt) {

        // Pending dash: applied in full and takes the whole substep.
        if (be.dashVelocity != null) {
            // The dash returns before the stance servo, which would otherwise start cancelling it
            // in the same substep.
            handle.addLinearAndAngularVelocity(be.dashVelocity, new Vector3d());
            be.dashVelocity = null;
            return;
        }

        // Jump: set the vertical velocity to jumpVelocity and, if given, the horizontal one to jumpPush.
        if (be.jumpVelocity > 0) {
            Vector3d vNow = handle.getLinearVelocity(new Vector3d());
            // Only the difference is added, so the vertical speed ends at exactly jumpVelocity
            // whatever it was before.
            Vector3d dv = new Vector3d(0, be.jumpVelocity - vNow.y, 0);
            if (be.jumpPush != null) dv.add(be.jumpPush.x - vNow.x, 0, be.jumpPush.z - vNow.z);
            handle.addLinearAndAngularVelocity(dv, new Vector3d());
            be.jumpVelocity = 0;
            be.jumpPush = null;
            return;
        }

        // Grip pulls run on every non-dash, non-jump substep, even when no leg walks or mass data
        // is unavailable.
        holdOn(be, sub, handle);

        int legs = be.walking().size();
        if (legs == 0) return;
        MassData mass = sub.getMassTracker();
        if (mass == null || mass.isInvalid()) return;
        Level level = be.getLevel();
        if (level == null) return;

        // No leg in stance: steer or brace in the air, and fall faster once unsupported long enough.
        if (be.stanceCount == 0) {
            boolean swimming = be.swimming;
            if (be.flying || swimming || !airSteering(be)) {
                // Resetting to NaN makes the next airSteer call seed its yaw afresh.
                be.airYaw = Double.NaN; // next air moment inherits carried yaw again
                if (!be.flying && be.targetUp == null) holdTilt(be, sub, handle, mass);
            } else {
                airSteer(be, sub, handle, mass, dt);
            }
            // Gravity already acts once; add the rest up to FALL_GRAVITY.
            if (!be.flying && !swimming && be.upright() && be.unsupportedTicks >= FALL_AFTER) {
                Vector3d g = new Vector3d(DimensionPhysicsData.getGravity(level));
                handle.addLinearAndAngularVelocity(
                        g.mul((FALL_GRAVITY - 1.0) * dt),
                        new Vector3d());
            }
            return;
        }

        double m = mass.getMass();
        Matrix3dc inertia = mass.getInertiaTensor();
        Quaterniondc q = sub.logicalPose().orientation();
        Quaterniondc frame = be.toSurface;
        // Velocities and gravity are worked in virtual units: engine values are divided by the
        // scale on the way in, and the impulse multiplied by it on the way out.
        double scale = WalkerFrame.scaleOf(sub.logicalPose());
        // Rotated into the terrain frame, so y is along the terrain up and x and z lie along the
        // ground.
        Vector3d v = frame.transform(handle.getLinearVelocity(new Vector3d())).div(scale);
        Vector3d w = handle.getAngularVelocity(new Vector3d());
        Vector3d g = frame.transform(new Vector3d(DimensionPhysicsData.getGravity(level))).div(scale);

        // Share of the load carried: full once half the legs are in stance.
        double support = Math.min(1.0, be.stanceCount / Math.max(1.0, Math.ceil(legs / 2.0)))
                * be.supportScale;

        // Vertical speed that follows the terrain slope at the target velocity, capped by groundFallRate.
        double slope = Math.min(-(be.terrainNormal.x * be.targetVelocity.x
                + be.terrainNormal.z * be.targetVelocity.z) / Math.max(0.3, be.terrainNormal.y), be.groundFallRate);
        // Clamped to between 6 down and 4 up per second, so a large height error cannot launch or
        // slam the hull.
        double vyWanted = Math.max(-6.0, Math.min(4.0, HEIGHT_GAIN * be.heightError + slope));
        Vector3d impulse = new Vector3d(
                be.targetVelocity.x - v.x,
                vyWanted - v.y,
                be.targetVelocity.z - v.z
        ).mul(m * LINEAR_GAIN * support);
        if (be.dashCarry > 0) {
            // Right after a dash, barely correct horizontal speed so the dash is not cancelled.
            impulse.x *= 0.1;
            impulse.z *= 0.1;
        }
        // Cancel gravity with this stance's share.
        impulse.add(-g.x * m * dt * support, -g.y * m * dt * support, -g.z * m * dt * support);
        // Tipping over with reduced support: let the unsupported share fall at FALL_GRAVITY.
        if (be.tippingOver && !be.flying && !be.swimming && be.upright() && be.supportScale < 1.0) {
            double extra = (FALL_GRAVITY - 1.0) * m * dt * (1 - be.supportScale);
            impulse.add(g.x * extra, g.y * extra, g.z * extra);
        }

        // Legs only push; they never pull an upright hull down.
        if (impulse.y < 0 && !be.flying && !be.swimming && be.upright()) impulse.y = 0;

        // Friction cone: the horizontal push is capped by friction times the normal impulse.
        double normal = Math.max(impulse.y, -g.y * m * dt * support);
        double horizontal = Math.hypot(impulse.x, impulse.z);
        double limit = be.friction * Math.max(0, normal);
        if (!be.flying && !be.swimming && be.upright() && horizontal > limit && horizontal > 1e-9) {
            // Scales x and z by the same factor, keeping the direction and shortening the push
            // onto the cone.
            double k = limit / horizontal;
            impulse.x *= k;
            impulse.z *= k;
        }

        Direction facing = be.getBlockState().getValue(WalkerCoreBlock.FACING);
        Vec3i fwd = facing.getNormal();
        Vec3i right = facing.getClockWise().getNormal();

        // Lean: roll around the facing, pitch around its right-hand axis.
        Quaterniond lean = new Quaterniond()
                .rotationAxis(be.leanRoll + be.motionRoll + be.flightRoll,
                        fwd.getX(), fwd.getY(), fwd.getZ())
                .mul(new Quaterniond().rotationAxis(be.leanPitch + be.flightPitch,
                        right.getX(), right.getY(), right.getZ()));
        // Target orientation: up along the terrain normal, turned to the desired yaw, then leaned.
        Quaterniond goal = new Quaterniond(frame).conjugate()
                .mul(new Quaterniond().rotationTo(0, 1, 0,
                        be.terrainNormal.x, be.terrainNormal.y, be.terrainNormal.z))
                .mul(new Quaterniond().rotationY(be.desiredYaw))
                .mul(lean);
        Quaterniond err = goal.mul(q.conjugate(new Quaterniond()));
        if (err.w < 0) err.set(-err.x, -err.y, -err.z, -err.w);
        double sinHalf = Math.sqrt(err.x * err.x + err.y * err.y + err.z * err.z);
        Vector3d rotErr = sinHalf > 1e-9
                ? new Vector3d(err.x, err.y, err.z).mul(2 * Math.atan2(sinHalf, err.w) / sinHalf)
                : new Vector3d();

        // Orientation error plus the yaw rate as feed-forward, minus the current spin.
        Vector3d dw = rotErr.mul(ROTATION_GAIN)
                .add(frame.transformInverse(new Vector3d(0, be.yawRate, 0)))
                .sub(w);
        double tilt = Math.acos(Math.max(-1, Math.min(1,
                q.transform(new Vector3d(0, 1, 0)).dot(be.surfaceUp))));
        // A hull whose centre of mass is off its support and that is only slightly tilted is left
        // mostly free, so the legs are not used to hold up a balance they cannot carry.
        if (!be.comSupported && !be.selfBalancing()
                && rotErr.length() < MAX_FREE_TILT && tilt < WalkerBrain.MAX_TILT) {
            // Unsupported centre of mass and small error: only weak roll/pitch correction.
            dw.x *= 0.12;
            dw.z *= 0.12;
        }
        // Losing footing: no roll/pitch servo; the push acts at the support point instead.
        boolean losingFooting = be.supportScale < 1.0 && be.supportPoint != null && tilt < BRACE_TILT;
        if (losingFooting) { dw.x = 0; dw.z = 0; }

        Vector3d angular = q.transformInverse(dw, new Vector3d());
        inertia.transform(angular).mul(ANGULAR_GAIN * support);
        if (losingFooting) {
            // Torque of the vertical push applied at the support point about the hull position.
            Vector3d c = frame.transform(new Vector3d(sub.logicalPose().position())).div(scale);
            // The lever arm is horizontal only, so the push yields a roll/pitch torque about the
            // hull and never a yaw.
            Vector3d r = new Vector3d(be.supportPoint.x - c.x(), 0, be.supportPoint.z - c.z())
                    .mul(scale); // lever arm in engine units
            angular.add(q.transformInverse(frame.transformInverse(
                    r.cross(new Vector3d(0, Math.max(0, impulse.y) * scale, 0), new Vector3d()),
                    new Vector3d()), new Vector3d()));
        }

        if (DEBUG && level.getGameTime() % 10 == 0) {
            TorbeVia.LOGGER.info("[walker] m={} v=({}, {}, {}) hErr={} stance={} impulse=({}, {}, {}) g={} dt={} pos={}",
                    String.format("%.1f", m),
                    String.format("%.2f", v.x), String.format("%.2f", v.y), String.format("%.2f", v.z),
                    String.format("%.2f", be.heightError), be.stanceCount,
                    String.format("%.2f", impulse.x), String.format("%.2f", impulse.y), String.format("%.2f", impulse.z),
                    g, dt, String.format("%.3f %.3f %.3f",
                            sub.logicalPose().position().x(),
                            sub.logicalPose().position().y(),
                            sub.logicalPose().position().z()));
        }
        if (DEBUG && be.yawRate != 0 && level.getGameTime() % 5 == 0) {
            TorbeVia.LOGGER.info("[walker-turn] w=({}, {}, {}) rotErr=({}, {}, {}) desiredYaw={} angImp=({}, {}, {}) I={}",
                    String.format("%.3f", w.x), String.format("%.3f", w.y), String.format("%.3f", w.z),
                    String.format("%.3f", rotErr.x), String.format("%.3f", rotErr.y), String.format("%.3f", rotErr.z),
                    String.format("%.3f", be.desiredYaw),
                    String.format("%.2f", angular.x), String.format("%.2f", angular.y), String.format("%.2f", angular.z),
                    inertia);
        }

        // A non-finite impulse is skipped, with a throttled warning.
        if (!BuiltLegDriver.finite(impulse) || !BuiltLegDriver.finite(angular)) {
            if (level.getGameTime() % 100 == 0) {
                TorbeVia.LOGGER.warn("Walker at {}: hull impulse {} / {} is not a number - skipped (height error {}, target velocity {}, stance {})",
                        be.getBlockPos(), impulse, angular, be.heightError, be.targetVelocity, be.stanceCount);
            }
            return;
        }
        // Impulse was computed in the terrain frame and in virtual units; apply it in engine
        // coordinates and units.
        impulse.mul(scale);
        handle.applyLinearAndAngularImpulse(
                q.transformInverse(frame.transformInverse(impulse, new Vector3d()), new Vector3d()),
                angular, true);
    }

    /**
     * Pulls the hull toward points held by a leg's grip once the grip is out of the leg's reach
     * or the leg is strained.
     */
    private static void holdOn(WalkerCoreBlockEntity be, ServerSubLevel sub, RigidBodyHandle handle) {
        BlockPos core = be.getBlockPos();
        for (LegRuntime leg : be.legs) {
            WalkerCargo.Grip grip = leg.grip;
            // Skips grips that point to a segment index the leg does not have.
            if (grip == null || grip.segment() >= leg.built.segmentOffsets.length) continue;
            Vec3 off = leg.built.segmentOffsets[grip.segment()];
            // Reach to the held segment, scaled to the hull, with a small margin.
            double reach = 0.97 * WalkerFrame.scaleOf(sub.logicalPose())
                    * leg.built.chain.reachTo(grip.segment(), new double[]{
                    grip.plot().x + off.x, grip.plot().y + off.y, grip.plot().z + off.z});
            Vec3 hip = sub.logicalPose().transformPosition(leg.hipLocal(core));
            Vec3 toHeld = grip.world().subtract(hip);
            double d = toHeld.length();
            // Pulls either for distance past reach or for strain above 0.05, whichever is larger.
            double over = Math.max(d - reach, leg.gripStrain - 0.05);
            if (over <= 0 || d < 1e-6) continue;

            Vector3d n = new Vector3d(toHeld.x / d, toHeld.y / d, toHeld.z / d);
            Vector3d v = handle.getLinearVelocity(new Vector3d());
            // Speed toward the grip in proportion to the overshoot, capped at 4.
            double wanted = Math.min(4.0, 3.0 * over);
            double along = v.dot(n);
            // Only ever speeds up motion toward the grip; it never brakes a hull already closing
            // faster than wanted.
            if (along < wanted) {
                handle.addLinearAndAngularVelocity(new Vector3d(n).mul(wanted - along), new Vector3d());
            }
        }
    }
}
