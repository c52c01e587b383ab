package dev.torbevia.walker;

import dev.torbevia.WalkersConfig;
import dev.torbevia.content.JetFootBlock;
import dev.torbevia.content.LegFootBlock;
import dev.torbevia.content.WalkerCoreBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * The jet foils, airborne. Everything about flying in one place.
 *
 * <h3>What the jets do</h3>
 * Liftoff needs lava fuel and flight burns it. Once airborne there are two targets, both eased towards
 * rather than set outright:
 * <ul>
 *   <li><b>Height above the floor</b> — the floor being the highest ground under any hip.</li>
 *   <li><b>Velocity</b> — the command velocity scaled by thrust and {@link #FLIGHT_SPEED}.</li>
 * </ul>
 *
 * <h3>Frames</h3>
 * Foot placement and sway are computed in the local frame; world quantities (the floor, the foot
 * anchors) are read through {@link WalkerFrame#pose}.
 */
public final class WalkerFlight {
    private WalkerFlight() {}

    /** Height above the floor under the jets, in blocks. {@code hoverHeight} is aimed at this range and
     * the up/down keys adjust it in flight. */
    public static final double MIN_HOVER = 2.0;
    public static final double MAX_HOVER = 8.0;
    public static final double DEFAULT_HOVER = 3.5;

    /** Limit and gain of the foot sway, as fractions of the leg reach, so the sway scales with the
     * build's own proportions. */
    private static final double SWAY_MAX = 0.30;
    private static final double SWAY_PER_SPEED = 0.12;
    /** Sideways sway per unit of turn rate. */
    private static final double SWAY_PER_TURN = 0.9;
    public static final int SPOOL_TICKS = 30;
    /** How far below the leg's reach the floor is sought, in blocks. The ray starts at the hip. */
    private static final double GROUND_PROBE = 96.0;
    /** Flight speed multiplier applied to the command velocity. */
    public static final double FLIGHT_SPEED = 2.5;

    /** Attitude limits of the flying hull, in radians. */
    private static final double MAX_PITCH = Math.toRadians(28);
    private static final double MAX_BANK = Math.toRadians(32);
    /** Turn rate at which the bank reaches {@link #MAX_BANK}. */
    private static final double FULL_TURN = 0.8;

    /** Flying needs jet feet on at least half the legs (and at least one).
     * @return whether the machine has enough jets to fly. */
    public static boolean canFly(List<LegRuntime> legs) {
        // Rounds half up, so 1 leg needs 1 jet, 3 legs need 2, 4 legs need 2; the max keeps an
        // empty leg list from passing with zero jets.
        int needed = Math.max(1, (legs.size() + 1) / 2);
        int jets = 0;
        for (LegRuntime leg : legs) {
            if (leg.built.footKind == dev.torbevia.content.LegFootBlock.Kind.JET) jets++;
        }
        return jets >= needed;
    }

    /** Toggles flight: spools the jets down or back up while flying, or lifts off when allowed. */
    public static boolean toggle(WalkerCoreBlockEntity be, ServerSubLevel sub, List<LegRuntime> legs, boolean powered) {
        if (be.flying) {
            // While flying, this only flips the spool direction; the actual landing happens in
            // tick once jetPower reaches 0, so a second press mid-spool-down relights and spools
            // back up.
            be.jetsStopping = !be.jetsStopping;
            light(be, !be.jetsStopping);
            tell(be, sub, be.jetsStopping ? "let_it_walk.flight.off" : "let_it_walk.flight.on");
            return true;
        }
        // Checked in this order so the cheap state checks come first and only the first failing
        // reason is reported to players.
        if (!powered || be.parked || !be.upright()) return false;
        if (!WalkersConfig.jetFlight()) {
            tell(be, sub, "let_it_walk.flight.disabled");
            return false;
        }
        if (!canFly(legs)) {
            tell(be, sub, "let_it_walk.flight.no_jets");
            return false;
        }
        if (flooded(be, legs)) {
            tell(be, sub, "let_it_walk.flight.flooded");
            return false;
        }
        if (!WalkerFuel.hasLava(be)) {
            tell(be, sub, "let_it_walk.flight.no_fuel");
            return false;
        }
        be.flying = true;
        be.jetsStopping = false;
        // Liftoff always starts from zero power, so thrust and hover height ramp in over
        // SPOOL_TICKS rather than jumping.
        be.jetPower = 0;
        // A hover height below MIN_HOVER, such as an unset 0, is replaced by DEFAULT_HOVER; any
        // stored value in range is kept from the last flight.
        be.hoverHeight = be.hoverHeight < MIN_HOVER ? DEFAULT_HOVER : be.hoverHeight;
        for (LegRuntime leg : legs) {
            leg.state = LegRuntime.State.STANCE;
            leg.grounded = false;
            // Clearing takeoff and the sway means no walking step or old sway carries into the
            // first airborne tick.
            leg.takeoff = null;
            leg.flightSway = Vec3.ZERO;
        }
        light(be, true);
        tell(be, sub, "let_it_walk.flight.on");
        return true;
    }

    /** Ends flight: clears the flying state, resets every leg to stance and turns the nozzles off. */
    public static void stop(WalkerCoreBlockEntity be, List<LegRuntime> legs) {
        be.flying = false;
        be.jetsStopping = false;
        be.jetPower = 0;
        for (LegRuntime leg : legs) {
            leg.flightFoot = null;
            leg.grounded = false;
            leg.state = LegRuntime.State.STANCE;
        }
        light(be, false);
    }

    /** Whether any jet foot's nozzle is under water. */
    public static boolean flooded(WalkerCoreBlockEntity be, List<LegRuntime> legs) {
        Level level = be.getLevel();
        if (level == null) return false;
        for (LegRuntime leg : legs) {
            if (leg.built.footKind != dev.torbevia.content.LegFootBlock.Kind.JET || leg.actualFoot == null) continue;
            // The probe point sits 0.1 above the foot, so a nozzle merely resting on a water
            // surface does not count.
            Vec3 nozzle = WalkerFrame.outOfFrame(be.toSurface, be.frameScale, leg.actualFoot).add(0, 0.1, 0);
            BlockPos pos = BlockPos.containing(nozzle);
            FluidState fluid = level.getFluidState(pos);
            if (!fluid.is(FluidTags.WATER)) continue;
            // Only a submerged nozzle floods it.
            if (nozzle.y < pos.getY() + fluid.getHeight(level, pos)) return true;
        }
        return false;
    }

    /** Water beat the jets: stop flight, tell nearby players, and douse each jet foot with sound and smoke. */
    static void flameOut(WalkerCoreBlockEntity be, ServerSubLevel sub, List<LegRuntime> legs) {
        stop(be, legs);
        // jetJump is cleared here as well as by stop, so a flame-out also cancels a pending jet
        // jump.
        be.jetJump = false;
        tell(be, sub, "let_it_walk.flight.flooded_out");
        // Effects are only sent on the server; the flight state is still stopped on any side.
        if (be.getLevel() instanceof ServerLevel server) for (LegRuntime leg : legs) {
            if (leg.built.footKind != dev.torbevia.content.LegFootBlock.Kind.JET || leg.actualFoot == null) continue;
            Vec3 at = WalkerFrame.outOfFrame(be.toSurface, be.frameScale, leg.actualFoot);
            server.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1f, 0.8f);
            server.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.3, at.z, 12, 0.3, 0.2, 0.3, 0.05);
            server.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.3, at.z, 6, 0.25, 0.2, 0.25, 0.02);
        }
    }

    /**
     * One airborne tick: every foot held near its rest position while the core is driven towards the
     * target height above whatever the jets are over.
     *
     * @param commandVel commanded velocity, scaled by thrust and {@link #FLIGHT_SPEED}.
     */
    public static void tick(WalkerCoreBlockEntity be, ServerSubLevel sub, List<LegRuntime> legs, Vec3 commandVel,
                            org.joml.Vector3d velocity, int keys, long gameTime) {
        BlockPos core = be.getBlockPos();
        Pose3dc pose = WalkerFrame.pose(sub.logicalPose(), be.toSurface, be.frameScale);
        Level level = be.getLevel();
        if (level == null) return;

        // Hover height keys.
        if ((keys & WalkerBrain.KEY_UP) != 0) be.hoverHeight = Math.min(MAX_HOVER, be.hoverHeight + 0.1);
        if ((keys & WalkerBrain.KEY_DOWN) != 0) be.hoverHeight = Math.max(MIN_HOVER, be.hoverHeight - 0.1);
        // Submerged nozzles flame out.
        if (flooded(be, legs)) {
            flameOut(be, sub, legs);
            return;
        }
        // Spool up, or down while {@code jetsStopping}; fully spooled down ends the flight.
        be.jetPower = Math.max(0, Math.min(1, be.jetPower + (be.jetsStopping ? -1 : 1) / (double) SPOOL_TICKS));
        if (be.jetsStopping && be.jetPower <= 0) {
            stop(be, legs);
            return;
        }
        // Smoothstep eases both ends: at jetPower 0.5 thrust is 0.5, at 0.25 it is about 0.16.
        double thrust = be.jetPower * be.jetPower * (3 - 2 * be.jetPower);  // smoothstep
        // The burn. Running dry ends the flight by spooling down rather than flaming out.
        if (!be.jetsStopping && !WalkerFuel.burnFlying(be, Math.hypot(velocity.x, velocity.z), thrust)) {
            be.jetsStopping = true;
            light(be, false);
            tell(be, sub, "let_it_walk.flight.out_of_fuel");
        }
        Direction facing = be.getBlockState().getValue(WalkerCoreBlock.FACING);
        Vec3 right = Vec3.atLowerCornerOf(facing.getClockWise().getNormal());
        // Only the horizontal velocity is brought into the local frame; vertical speed plays no
        // part in the sway or the lean.
        Vec3 vLocal = pose.transformNormalInverse(new Vec3(velocity.x, 0, velocity.z));

        // Place every foot near its rest position, swaying against speed and into the turn, and find
        // the highest ground under any hip and the lowest foot.
        Vec3 drift = new Vec3(vLocal.x, 0, vLocal.z).scale(-SWAY_PER_SPEED)
            .add(right.scale(be.yawRate * SWAY_PER_TURN));
        double groundTop = Double.NEGATIVE_INFINITY;
        double lowestFoot = Double.POSITIVE_INFINITY;
        for (LegRuntime leg : legs) {
            double reach = leg.built.chain.reach();
            // The sway target is reach/4 times the drift, then clamped to SWAY_MAX of the reach;
            // for example, reach 4 gives at most 1.2 blocks of sway.
            Vec3 want = drift.scale(reach / 4.0);
            if (want.length() > SWAY_MAX * reach) want = want.normalize().scale(SWAY_MAX * reach);
            // Moves 8% of the remaining gap each tick, so the sway trails changes over a few dozen
            // ticks instead of snapping.
            leg.flightSway = leg.flightSway.add(want.subtract(leg.flightSway).scale(0.08));
            // The rest foot pulled slightly towards the hip, plus the sway.
            Vec3 rest = leg.restFootLocal(core);
            Vec3 hip = leg.hipLocal(core);
            // 12% of the way from rest towards the hip tucks the foot up slightly while airborne.
            leg.flightFoot = rest.add(hip.subtract(rest).scale(0.12)).add(leg.flightSway);
            leg.state = LegRuntime.State.STANCE;
            leg.grounded = false;
            leg.takeoff = null;
            leg.hangLift = 0;
            leg.anchor = pose.transformPosition(leg.flightFoot);
            lowestFoot = Math.min(lowestFoot, leg.anchor.y);

            // The floor is searched from this hip rather than from the core.
            Vec3 hipW = pose.transformPosition(hip);
            TerrainProbe.Ground g = TerrainProbe.down(level, hipW, reach + GROUND_PROBE, sub);
            // The floor is the highest hit under any hip; hips with no hit within reach +
            // GROUND_PROBE are ignored.
            if (g != null) groundTop = Math.max(groundTop, g.point().y);
        }

        // Height error. The target rides a slow sine so the hover never holds perfectly still.
        double bob = 0.12 * Math.sin(gameTime * 0.09) * thrust;
        // With no floor found under any hip, the error is 0 and the height is held. The hover
        // height is multiplied by thrust, so the target starts at the floor and rises as the jets
        // spool up.
        be.heightError = groundTop == Double.NEGATIVE_INFINITY ? 0  // no floor found
            : (groundTop + be.hoverHeight * thrust + bob) - lowestFoot;

        // Target velocity scales with spool.
        be.targetVelocity.set(commandVel.x * thrust * FLIGHT_SPEED, 0, commandVel.z * thrust * FLIGHT_SPEED);
        be.gaitLag = 0;

        // The hull leans with what it is doing: pitch from forward speed and acceleration, bank from
        // the turn rate, each eased in and scaled by thrust.
        Vec3 ahead = Vec3.atLowerCornerOf(facing.getNormal());
        double forward = vLocal.x * ahead.x + vLocal.z * ahead.z;
        // The acceleration is read off the measured speed.
        double accel = (forward - be.lastFlightSpeed) / 0.05;
        be.lastFlightSpeed = forward;
        // Full lean at the top flight speed of the slowest leg's gait, less below it; square-rooted so
        // the lean builds early.
        double slowest = Double.MAX_VALUE;
        for (LegRuntime leg : legs) {
            slowest = Math.min(slowest, leg.gait().speed());
        }
        // Uses the last and highest gear entry; for example, slowest speed 1, top gear 2 and
        // FLIGHT_SPEED 2.5 give 5.
        double walkSpeed = slowest * WalkerBrain.GEAR_SPEED[WalkerBrain.GEAR_SPEED.length - 1] * FLIGHT_SPEED;
        // The max with 1.0 keeps a tiny or zero walkSpeed from dividing by nearly nothing. Half of
        // full speed already gives about 0.71 of the lean.
        double fraction = Math.sqrt(Math.min(1.0, Math.abs(forward) / Math.max(1.0, walkSpeed)));
        // Nose down into forward speed and against acceleration; the clamp applies before the
        // small sine wobble, so the total can exceed MAX_PITCH by up to 0.03.
        double pitch = clamp(-Math.signum(forward) * MAX_PITCH * fraction
            - 0.035 * accel, -MAX_PITCH, MAX_PITCH)
            + 0.03 * Math.sin(gameTime * 0.07);                         // a live hull never rests level
        // Bank scales with how fast it is turning, and more so at speed.
        double bank = clamp(-be.yawRate / FULL_TURN * MAX_BANK * (0.3 + 0.7 * fraction),
            -MAX_BANK, MAX_BANK) + 0.03 * Math.sin(gameTime * 0.053 + 1.0);
        // Both targets are scaled by thrust and eased at 8% per tick, so the hull levels out while
        // spooling down.
        be.flightPitch += (pitch * thrust - be.flightPitch) * 0.08;
        be.flightRoll += (bank * thrust - be.flightRoll) * 0.08;

        // Nothing walks while airborne, so the gait's bookkeeping is parked: every foot counts as stance,
        // the support is the whole machine, and the walking motion fades out.
        be.stanceCount = legs.size();
        be.supportScale = 1;
        be.comSupported = true;
        be.supportPoint = null;
        be.terrainNormal.set(0, 1, 0);
        be.urgency = 0;
        be.crouch = 0;
        be.motionRoll *= 0.9;
        be.motionBob *= 0.9;

        // Periodically re-light the nozzles, or keep them dark while the jets spool down.
        if (gameTime % 40L == 0L) {
            light(be, !be.jetsStopping);
        }
    }

    private static double clamp(double value, double lo, double hi) {
        return Math.max(lo, Math.min(hi, value));
    }

    // ── Presentation ──────────────────────────────────────────────────────────────────────────────────

    /** Sets every jet foot's nozzle lit or dark, together. */
    public static void light(WalkerCoreBlockEntity be, boolean on) {
        if (!(be.getLevel() instanceof ServerLevel level)) return;
        for (LegRuntime leg : be.walking()) {
            if (leg.built.footKind != dev.torbevia.content.LegFootBlock.Kind.JET) continue;
            BlockPos pos = leg.built.footBlockPlot();
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof JetFootBlock && state.getValue(JetFootBlock.LIT) != on) {
                // Flag 3 both updates neighbours and sends the change to clients.
                level.setBlock(pos, state.setValue(JetFootBlock.LIT, on), 3);
            }
        }
    }

    // ── Internals ─────────────────────────────────────────────────────────────────────────────────────

    static void tell(WalkerCoreBlockEntity be, ServerSubLevel sub, String key) {
        if (!(be.getLevel() instanceof ServerLevel level)) return;
        // The distance is measured from the core's position in the world, carried through the
        // sub-level's pose, so it works while the hull moves.
        Vec3 at = sub.logicalPose().transformPosition(Vec3.atCenterOf(be.getBlockPos()));
        for (ServerPlayer p : level.players()) {
            // Compares squared distance against 24 squared, which is a 24-block radius.
            if (p.position().distanceToSqr(at) < 24 * 24) {
                p.displayClientMessage(Component.translatable(key), true);
            }
        }
    }
}
