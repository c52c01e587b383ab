/*
 * Runs the walker's server-side control each tick: it turns the packed input bit field into gear,
 * throttle, strafe, turning, jumps and mode toggles, then either hands off to flight or swimming
 * or runs the legged gait itself. The gait pass lands swinging feet and re-anchors feet that slid.
 * It drops stance feet that lost reach or ground, rates each stance leg by how much it needs to
 * step, and lets the neediest legs swing within limits set by swing count, neighbouring legs and
 * the support polygon, searching for footholds around each goal. From the planted feet it then
 * derives the body's height error, terrain normal, support scale and target velocity, and finally
 * swings the arm chains. All state that lasts between ticks lives on WalkerCoreBlockEntity and
 * LegRuntime; the only other shared state is TRAVEL, a thread-local heading that plan sets before
 * the footholds that findFoothold reads in the same call.
 */
package dev.torbevia.walker;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.WalkersConfig;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.WalkerCoreBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.core.LegGait;
import dev.torbevia.core.SupportPolygon;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Holds only static helpers; each call works on the block entity and legs passed in, plus the
 * TRAVEL thread-local.
 */
public final class WalkerBrain {

    private WalkerBrain() {}

    /**
     * Bit flags of the packed input int; bits 8 to 10 carry the gear index, which is why the later
     * key flags resume at bit 11.
     */
    public static final int KEY_FORWARD = 1, KEY_BACK = 2, KEY_LEFT = 4, KEY_RIGHT = 8;
    public static final int KEY_UP = 16, KEY_DOWN = 32;
    public static final int KEY_JUMP = 64, KEY_GALLOP = 128;
    /**
     * The gear field is three bits wide at bit 8, so it can hold 0 to 7, though gearOf caps it at
     * the last GEAR_SPEED index.
     */
    public static final int GEAR_SHIFT = 8, GEAR_MASK = 7;
    public static final int KEY_USE = 1 << 11, KEY_ATTACK = 1 << 12,
            KEY_DROP = 1 << 13, KEY_INVENTORY = 1 << 14;
    public static final int KEY_FLIGHT = 1 << 15;
    public static final int KEY_DASH = 1 << 16;
    public static final int KEY_GRAB = 1 << 17;
    public static final int KEY_CRAB = 1 << 18;
    public static final int KEY_LATCH = 1 << 19;
    // Bits kept from the latched input: movement keys, the gear field and crab mode.
    public static final int LATCH_KEEP =
            KEY_FORWARD | KEY_BACK | KEY_LEFT | KEY_RIGHT
                    | (GEAR_MASK << GEAR_SHIFT) | KEY_CRAB;

    /**
     * Fraction of the forward speed given to sideways motion when crab mode turns left/right keys
     * into strafing.
     */
    static final double CRAB_SPEED = 0.7;

    /**
     * bodyRising uses these two: upward speed above 0.3 while heightError is below -0.4 counts as
     * the body being lifted past its target.
     */
    static final double LIFT_SPEED = 0.3;
    static final double LIFT_MARGIN = 0.4;

    /**
     * Serves several roles: the upper limit of heightOffset as a fraction of stand height, the
     * shortest swing time in seconds, and the tolerance a hanging foot may reach below its rest
     * height when planting.
     */
    static final double TOUCH = 0.15;

    /**
     * Mouse turning may reach 1.5 times the key turn rate, speeds up at 10 rad/s² (0.5 per tick)
     * and is smoothed by 60% per tick.
     */
    static final double MOUSE_TURN_MAX = 1.5;
    static final double MOUSE_TURN_ACCEL = 10.0;
    static final double MOUSE_TURN_SMOOTH = 0.6;

    /**
     * The charge rises by 1/30 per tick, so a full charge takes 30 ticks.
     */
    public static final int JUMP_CHARGE_TICKS = 30;
    /**
     * The horizontal launch push is the vertical jump speed times tan(32°).
     */
    static final double JUMP_ANGLE = Math.toRadians(32);
    /**
     * Throttle multiplier while gallop is held together with forward or back.
     */
    static final double GALLOP_SPEED = 1.7;

    /**
     * Throttle multiplier for each gear index 0 to 4.
     */
    public static final double[] GEAR_SPEED = {0.5, 1.0, 2.2, 4.0, 5.5};

    /**
     * Minimum absolute rpm that unlocks each gear; maxGear walks this table.
     */
    public static final int[] GEAR_RPM = {0, 16, 32, 64, 128};

    /**
     * Fraction of the fitted ground slope that the target normal follows, and the largest tilt it
     * may have.
     */
    static final double TILT_FOLLOW = 0.9;
    static final double MAX_TILT = Math.toRadians(35);

    /**
     * Longest look-ahead time in seconds for terrain probes; updateUrgency also uses multiples of
     * it as fall-speed thresholds (8 × 0.5 = 4, 4 × 0.5 = 2).
     */
    private static final double LEAD_TIME = 0.5;

    /**
     * A foot may drift from its target by this fraction of its stride before it asks to step.
     */
    private static final double STEP_TRIGGER = 0.7;

    /**
     * Minimum ticks after landing before a leg may lift again with a modest need, while walking
     * and while idle.
     */
    private static final int REST_WALKING = 6;
    private static final int REST_STANDING = 40;

    /**
     * How far an idle foot may sit from its target before the settle step moves it.
     */
    private static final double SETTLE_DISTANCE = 0.6;

    /**
     * Base turn rate in rad/s and its acceleration in rad/s², applied over 0.05 s ticks.
     */
    private static final double TURN_RATE = 0.8;
    private static final double TURN_ACCEL = 1.5;

    /**
     * Extra height above the step height from which a landing foot probes down, and half of it is
     * added to the obstacle clearance of a swing.
     */
    private static final double FOOT_CLEARANCE = 0.6;

    private static final double ARM_SWING = Math.toRadians(30);

    private static final double ARM_SWING_RUN = Math.toRadians(30);

    private static final double ELBOW_BEND = Math.toRadians(12);

    private static final double ELBOW_BEND_RUN = Math.toRadians(25);

    private static final double ELBOW_SWING = Math.toRadians(25);
    /**
     * Natural frequency of the critically damped arm spring in spring().
     */
    private static final double ARM_SPRING = 9.0;
    private static final double ARM_RETURN = 0.15;

    /**
     * Factor on jump height when the jets burn fuel at launch.
     */
    private static final double JET_JUMP = 3.0;

    /**
     * Keys removed from the input while unpowered; any of them held also makes plan re-read the
     * gear field.
     */
    public static final int MOVE_KEYS = KEY_FORWARD | KEY_BACK | KEY_LEFT | KEY_RIGHT
            | KEY_UP | KEY_DOWN | KEY_JUMP | KEY_GALLOP;

    public static final double MAX_LEAN = Math.toRadians(25);

    /**
     * Most the lean angles may change per tick, in radians.
     */
    private static final double LEAN_RATE = 0.03;

    /**
     * Gap kept between the hull underside and the ground below it.
     */
    static final double HULL_CLEARANCE = 0.6;

    /**
     * Gap left under the hull when parked, and the most parkDrop may change per tick.
     */
    private static final double PARK_CLEARANCE = 0.3;

    private static final double PARK_RATE = 0.04;

    /**
     * Shifts the gear field down and masks three bits, then caps at 4; for example input 0x301
     * gives (0x301 >> 8) & 7 = 3.
     */
    public static int gearOf(int input) {
        return Math.min(GEAR_SPEED.length - 1, (input >> GEAR_SHIFT) & GEAR_MASK);
    }

    /**
     * Returns the highest gear whose rpm threshold is at most |rpm|; for rpm -40 the thresholds 16
     * and 32 pass and 64 fails, giving gear 2, and gear 0 is available even at 0 rpm.
     */
    public static int maxGear(float rpm) {
        int gear = 0;
        while (gear + 1 < GEAR_RPM.length && Math.abs(rpm) >= GEAR_RPM[gear + 1]) gear++;
        return gear;
    }

    /**
     * Per-tick entry point; it returns early without a level or walking legs, so nothing below
     * runs for a walker with no legs.
     */
    public static void tick(WalkerCoreBlockEntity be, ServerSubLevel sub) {
        var level = be.getLevel();
        if (level == null) return;
        List<LegRuntime> legs = be.walking();
        if (legs.isEmpty()) return;
        // Counts consecutive unpowered ticks and resets to 0 on any powered tick.
        be.unpoweredTicks = be.isPowered() ? 0 : be.unpoweredTicks + 1;
        // Climbing is updated before the pose is read so plan sees this tick's surface frame.
        WalkerClimb.update(be, sub, legs, level.getGameTime());

        // Stores a copy of the orientation so later changes to the sub-level pose do not reach the
        // block entity's copy.
        be.hullOrientation = new Quaterniond(sub.logicalPose().orientation());

        double scale = WalkerFrame.scaleOf(sub.logicalPose());
        be.frameScale = scale;
        // Planning runs directly on the logical pose only when the walker is upright and at unit
        // scale within 1e-9; otherwise plan receives a pose mapped through toSurface and the
        // scale, and runs inside WalkerFrame.with.
        boolean upright = be.upright() && Math.abs(scale - 1.0) < 1e-9;
        if (upright) {
            plan(be, sub, sub.logicalPose());
        } else {
            WalkerFrame.with(be.toSurface, scale,
                    () -> plan(be, sub, WalkerFrame.pose(sub.logicalPose(), be.toSurface, scale)));
        }
    }

    /**
     * Does one full gait tick in plan coordinates; the order matters because later stages read
     * fields set by earlier ones (urgency, stanceCount, gaitLag) and several read last tick's
     * values. The flight and swim branches return early and skip all leg stepping.
     */
    private static void plan(WalkerCoreBlockEntity be, ServerSubLevel sub,
                             Pose3dc pose) {
        var level = be.getLevel();
        List<LegRuntime> legs = be.walking();
        if (level == null || legs.isEmpty()) return;
        // The reach budget is refilled for every leg at the start of each plan.
        for (LegRuntime leg : legs) {
            leg.reachBudget[0] = LegRuntime.REACH_BUDGET;
        }
        long now = level.getGameTime();
        BlockPos core = be.getBlockPos();
        int n = legs.size();
        boolean biped = legs.get(0).biped();

        boolean dirty = false;

        // Input older than 10 ticks is treated as lost: the latched input takes over and lean
        // targets return to zero.
        if (now - be.lastInputTime > 10) {
            be.input = be.latchedInput;
            be.leanPitchTarget = 0;
            be.leanRollTarget = 0;
        }
        boolean powered = be.isPowered();
        // Parking silences every key; lacking power strips only the movement keys, so toggles such
        // as flight or grab still arrive.
        int keys = be.parked ? 0 : (powered ? be.input : (be.input & ~MOVE_KEYS));
        boolean drivable = powered && !be.parked;
        int gearCap = maxGear(be.getTheoreticalSpeed());
        // Load is worked out from the raw input, not the power-filtered keys, so unpowered
        // movement requests still count toward it.
        be.setLoad(WalkerEnergy.load(be, legs,
                be.parked ? 0 : be.input, gearCap));

        // Lean eases toward its target by at most LEAN_RATE per tick, and back toward zero when
        // the walker cannot be driven.
        be.leanRoll += clamp((drivable ? be.leanRollTarget : 0) - be.leanRoll, -LEAN_RATE, LEAN_RATE);
        be.leanPitch += clamp((drivable ? be.leanPitchTarget : 0) - be.leanPitch, -LEAN_RATE, LEAN_RATE);
        // The gear is only re-read while a movement key is held, so releasing the keys keeps the
        // last gear.
        if ((keys & MOVE_KEYS) != 0) {

            be.gear = gearOf(keys);
        }

        // Capping every tick makes a drop in rotation speed downshift even with no keys held.
        be.gear = Math.min(be.gear, gearCap);

        // The shortest stand height and slowest speed among the legs set the limits for the whole
        // body.
        double standHeight = Double.MAX_VALUE;
        double baseSpeed = Double.MAX_VALUE;
        for (LegRuntime leg : legs) {
            standHeight = Math.min(standHeight, leg.gait().standHeight());
            baseSpeed = Math.min(baseSpeed, leg.gait().speed());
        }
        // Height offset moves 0.05 per tick and is held between -0.6 and +0.15 times stand height;
        // with stand height 2 that is [-1.2, 0.3].
        if ((keys & KEY_UP) != 0) be.heightOffset += 0.05;
        if ((keys & KEY_DOWN) != 0) be.heightOffset -= 0.05;
        be.heightOffset = Math.max(-0.6 * standHeight,
                Math.min(TOUCH * standHeight, be.heightOffset));

        boolean jumpHeld = (keys & KEY_JUMP) != 0;
        // Ground contact needs no air ticks and at least half the legs in stance (at least one);
        // stanceCount is last tick's value, set near the end of plan.
        boolean grounded = be.airTicks == 0 && be.stanceCount >= Math.max(1, n / 2);
        if (be.airTicks > 0) be.airTicks--;
        boolean jumpNow = false;
        // Charging only starts or continues while grounded, upright and with no jump velocity
        // pending; a fresh charge restarts from 0.
        if (jumpHeld && grounded && be.jumpVelocity == 0 && be.upright()) {
            if (!be.jumpCharging) be.jumpCharge = 0;
            be.jumpCharging = true;
            be.jumpCharge = Math.min(1.0, be.jumpCharge + 1.0 / JUMP_CHARGE_TICKS);

            // The direction held during the charge is stored as the aim, because drive strips
            // those keys so the walker does not walk while crouched.
            be.jumpAim = keys & (KEY_FORWARD | KEY_BACK | KEY_LEFT | KEY_RIGHT);
        } else if (be.jumpCharging) {
            be.jumpCharging = false;

            // The jump fires only on release while still grounded; a charge cut short by leaving
            // the ground ends without a launch.
            jumpNow = !jumpHeld && grounded;
        }

        // The crouch deepens from 0.1 to 0.45 times stand height as the charge goes from 0 to 1.
        be.crouch = be.jumpCharging ? (0.1 + 0.35 * be.jumpCharge) * standHeight : 0;

        // A jet jump needs flight-capable legs, not already flying, lava fuel, and legs that are
        // not flooded.
        boolean canJetJump = WalkerFlight.canFly(legs) && !be.flying
                && WalkerFuel.hasLava(be) && !WalkerFlight.flooded(be, legs);
        // Jets light when charging starts; jetJumpTicks -1 marks them as armed but not yet
        // launched.
        if (canJetJump && be.jumpCharging && !be.jetJump) {
            WalkerFlight.light(be, true);
            be.jetJump = true;
            be.jetJumpTicks = -1;
        }
        // jetJumpTicks is set to 0 at launch and counts up; the jet jump ends on landing after
        // more than 10 ticks, on a charge abandoned before launch, when flight takes over, or on
        // flooding.
        if (be.jetJump) {
            if (jumpNow) be.jetJumpTicks = 0;
            else if (be.jetJumpTicks >= 0) be.jetJumpTicks++;
            boolean landed = be.jetJumpTicks > 10 && grounded;
            boolean failed = be.jetJumpTicks < 0 && !be.jumpCharging;
            if (landed || failed || be.flying || WalkerFlight.flooded(be, legs)) {
                // Jets stay lit if flight has taken over the jet jump.
                if (!be.flying) WalkerFlight.light(be, false);
                be.jetJump = false;
            }
        }

        // While charging, direction and gallop keys are removed from driving so they only aim the
        // jump.
        int drive = be.jumpCharging ? keys & ~(KEY_FORWARD | KEY_BACK | KEY_LEFT | KEY_RIGHT | KEY_GALLOP) : keys;
        boolean gallop = (drive & KEY_GALLOP) != 0 && (drive & (KEY_FORWARD | KEY_BACK)) != 0;
        // For example gear 2 while galloping gives 2.2 × 1.7 = 3.74.
        double throttle = GEAR_SPEED[be.gear] * (gallop ? GALLOP_SPEED : 1.0);

        double targetThrottle = ((drive & KEY_FORWARD) != 0 ? 1 : 0) - ((drive & KEY_BACK) != 0 ? 1 : 0);
        // Throttle moves toward its target by 0.08 per tick, so full forward from rest takes about
        // 13 ticks.
        be.throttle += Math.max(-0.08, Math.min(0.08, targetThrottle - be.throttle));

        double keyTurn = ((drive & KEY_LEFT) != 0 ? 1 : 0) - ((drive & KEY_RIGHT) != 0 ? 1 : 0);
        boolean crabbing = (drive & KEY_CRAB) != 0;

        // In crab mode left/right strafe instead of turning, so they do not count as key turning.
        boolean keyTurning = keyTurn != 0 && !crabbing;

        // The mouse delta gathered since the last tick is divided by the 0.05 s tick to make a
        // per-second rate, then cleared so each delta is used once.
        double wantRate = drivable && !keyTurning ? (be.mouseTurn / 0.05) : 0.0;
        be.mouseTurn = 0;
        be.mouseTurnRate += (wantRate - be.mouseTurnRate) * MOUSE_TURN_SMOOTH;

        // Mouse turning stays active for 4 ticks after the last movement so the turn eases out
        // instead of stopping at once.
        if (Math.abs(wantRate) > 1e-6) be.mouseTurnTicks = 4;
        else if (be.mouseTurnTicks > 0) be.mouseTurnTicks--;
        boolean mouseTurning = be.mouseTurnTicks > 0 && !keyTurning;
        double turn = keyTurning ? keyTurn : 0;

        double strafeTarget = 0;
        // Left (keyTurn +1) gives strafe -1, which along strafeDir = (-front.z, 0, front.x) moves
        // the body sideways.
        if (crabbing) strafeTarget = -keyTurn;
        be.strafe += Math.max(-0.08, Math.min(0.08, strafeTarget - be.strafe));
        // The gallop phase advances 2π/9 per tick, giving one bounce every 9 ticks.
        if (gallop) be.gallopPhase += 2 * Math.PI / 9;

        // Uses last tick's gaitLag: responsiveness is 1 while the lag is at most 1.2 and falls
        // linearly to 0.1 at a lag of 2.1.
        double responsiveness = Math.max(0.1, Math.min(1.0, (2.2 - be.gaitLag) / 1.0));

        Direction forward = be.getBlockState().getValue(WalkerCoreBlock.FACING);
        // The front direction comes from the core block's facing, flattened onto the horizontal;
        // when that points straight up or down, -Z is used.
        Vec3 planFrontWorld = pose.transformNormal(Vec3.atLowerCornerOf(forward.getNormal()));
        Vec3 frontDir = new Vec3(planFrontWorld.x, 0, planFrontWorld.z);
        frontDir = frontDir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, -1) : frontDir.normalize();

        var fwdNow = pose.orientation().transform(new Vector3d(1, 0, 0));
        // Current heading is the yaw of the body's +X axis, measured as atan2(-z, x).
        double yawNow = Math.atan2(-fwdNow.z, fwdNow.x);

        // On the first tick the desired yaw starts at the actual heading so the walker does not
        // spin to a default.
        if (!be.yawInitialised) { be.desiredYaw = yawNow; be.yawInitialised = true; }

        if (jumpNow) {
            // The burn is only attempted when a jet jump is possible, and if it fails the jump
            // goes ahead at normal height.
            launchJump(be, level, keys | be.jumpAim, frontDir, standHeight, canJetJump && WalkerFuel.burn(be, 100.0));
            dirty = true;
        }

        // The most twisted grounded stance leg sets swivelCap: 1.0 up to a swivel use of 0.8,
        // falling to the 0.3 floor at 1.0.
        double cruiseMaxSwivel = 0;
        for (LegRuntime leg : legs) {
            if (leg.state == LegRuntime.State.STANCE && leg.grounded)
                cruiseMaxSwivel = Math.max(cruiseMaxSwivel,
                        leg.built.chain.swivelUse(leg.built.angles));
        }
        double swivelCap = clamp(1.0 - 3.5 * (cruiseMaxSwivel - 0.8), 0.3, 1.0);
        // Faster travel turns slower; |throttle| 1 at gear 4 (4.0) gives 1/(1 + 0.6) = 0.625.
        double slowFactor = 1.0 / (1.0 + 0.15 * Math.abs(be.throttle) * throttle);
        // gaitRelax is 1 up to a lag of 1.4 and bottoms out at 0.65; turnLimit follows gaitRelax ×
        // swivelCap at 10% per tick.
        double gaitRelax = Math.max(0.65, Math.min(1.0, (2.6 - be.gaitLag) / 1.2));
        be.turnLimit += (gaitRelax * swivelCap - be.turnLimit) * 0.1;
        // The factor 0.6 + 0.4 × min(throttle, 2) is 1.0 at throttle 1 and 1.4 at throttle 2 or
        // more.
        double wantedTurn = TURN_RATE * (0.6 + 0.4 * Math.min(throttle, 2.0)) * be.turnLimit * slowFactor;

        double wantedYawRate = mouseTurning
                ? clamp(be.mouseTurnRate, -MOUSE_TURN_MAX * wantedTurn, MOUSE_TURN_MAX * wantedTurn)
                : turn * wantedTurn;
        double accel = mouseTurning ? MOUSE_TURN_ACCEL : TURN_ACCEL;
        // Turn rate changes per tick by at most accel × 0.05: 0.075 rad/s for keys, 0.5 rad/s for
        // the mouse.
        be.turnRate += clamp(wantedYawRate - be.turnRate, -accel * 0.05, accel * 0.05);
        be.yawRate = be.turnRate;
        be.desiredYaw += be.yawRate * 0.05;

        // Keep the desired yaw within 0.3 rad of the actual heading.
        double err = wrap(be.desiredYaw - yawNow);
        // wrap puts the difference in [-π, π] so a heading that crosses ±π is not seen as a near
        // full-circle error; an error of 0.5 sets desiredYaw to yawNow + 0.3.
        be.desiredYaw = Math.abs(err) > 0.3 ? yawNow + Math.copySign(0.3, err) : be.desiredYaw;

        var comLocal = sub.getMassTracker().getCenterOfMass();
        // The mass tracker's centre of mass is used when present, otherwise the centre of the core
        // block.
        Vec3 com = comLocal != null ? pose.transformPosition(
                new Vec3(comLocal.x(), comLocal.y(), comLocal.z()))
                : pose.transformPosition(Vec3.atCenterOf(core));
        Vec3 strafeDir = new Vec3(-frontDir.z, 0, frontDir.x);
        Vec3 cmd = frontDir.scale(be.throttle).add(strafeDir.scale(be.strafe * CRAB_SPEED));
        // The command is normalised only when longer than 1, so a diagonal such as throttle 1 with
        // strafe 1 (length √1.49 ≈ 1.22) is no faster than straight travel; it is then scaled by
        // baseSpeed × throttle.
        Vec3 commandVel = (cmd.lengthSqr() > 1 ? cmd.normalize() : cmd)
                .scale(baseSpeed * throttle);

        // Idle means almost no throttle or strafe and no turning; leaving idle clears settled so
        // legs settle again at the next stop.
        boolean idle = Math.abs(be.throttle) < 0.05 && Math.abs(be.strafe) < 0.05
                && turn == 0 && !mouseTurning;
        be.idleTicks = idle ? be.idleTicks + 1 : 0;
        if (!idle) for (LegRuntime leg : legs) leg.settled = false;

        // Flight, dash and grab keys only count while input is fresh within 10 ticks; flight and
        // grab act on the press edge, dash on hold and release.
        boolean flyKey = (be.input & KEY_FLIGHT) != 0
                && now - be.lastInputTime <= 10;
        if (flyKey && !be.flightKeyHeld) {
            // Climbers that cannot fly use the flight key to toggle suction instead.
            if (!WalkerFlight.canFly(legs) && WalkerClimb.canClimb(legs)) {
                be.suctionOff = !be.suctionOff;
                WalkerFlight.tell(be, sub, be.suctionOff
                        ? "let_it_walk.suction.off" : "let_it_walk.suction.on");
                dirty = true;
            } else {
                dirty |= WalkerFlight.toggle(be, sub, legs, powered);
            }
        }
        be.flightKeyHeld = flyKey;
        boolean dashKey = (be.input & KEY_DASH) != 0
                && now - be.lastInputTime <= 10;
        if (dashKey && powered) {
            if (!be.dashKeyHeld) be.dashCharge = 0;
            // Dash charge fills in CHARGE_TICKS; release fires with strength 0.3 to 1.0.
            be.dashCharge = Math.min(1.0, be.dashCharge + 1.0 / WalkerDash.CHARGE_TICKS);
        } else if (be.dashKeyHeld && powered) {
            dirty |= WalkerDash.fire(be, sub, now,
                    0.3 + 0.7 * be.dashCharge);
            be.dashCharge = 0;
        }
        be.dashKeyHeld = dashKey;
        boolean grabKey = (be.input & KEY_GRAB) != 0
                && now - be.lastInputTime <= 10;
        if (grabKey && !be.grabKeyHeld) WalkerGrab.toggle(be, sub);
        be.grabKeyHeld = grabKey;
        if (be.dashCarry > 0) be.dashCarry--;

        // Flight ends at once if the legs can no longer fly or jet flight is off in the config;
        // loss of power or parking only starts the jets' shutdown, once, through jetsStopping.
        if (be.flying && (!WalkerFlight.canFly(legs)
                || !WalkersConfig.jetFlight())) {
            WalkerFlight.stop(be, legs);
            dirty = true;
        } else if (be.flying && (!powered || be.parked) && !be.jetsStopping) {
            be.jetsStopping = true;
            WalkerFlight.light(be, false);
            dirty = true;
        }
        // Outside flight and swimming the flight pitch and roll decay by 10% per tick.
        if (!be.flying && !be.swimming) { be.flightPitch *= 0.9; be.flightRoll *= 0.9; }

        if (be.flying) {
            var flyHandle = RigidBodyHandle.of(sub);
            // Rigid-body velocity is mapped through toSurface and divided by frameScale into plan
            // units; with no handle it is zero.
            Vector3d vPlot = flyHandle != null
                    ? be.toSurface.transform(flyHandle.getLinearVelocity(new Vector3d())).div(be.frameScale)
                    : new Vector3d();
            WalkerFlight.tick(be, sub, legs, commandVel, vPlot, keys, now);

            // Running goes from 0 at |throttle| × throttle = 1 to 1 at 3.
            swingArms(be, legs, pose, core, frontDir, forward, now,
                    clamp((Math.abs(be.throttle) * throttle - 1.0) / 2.0, 0.0, 1.0));
            // After flying or swimming, clients are synced when something changed or every 10
            // ticks, and the rest of the gait is skipped.
            if (dirty || now % 10 == 0) be.syncToClients();
            return;
        }
        var swimHandle = RigidBodyHandle.of(sub);
        Vector3d vPlot = swimHandle != null
                ? be.toSurface.transform(swimHandle.getLinearVelocity(new Vector3d())).div(be.frameScale)
                : new Vector3d();
        // A true result means swimming handled this tick.
        if (WalkerSwim.tick(be, sub, legs, pose, com, commandVel, vPlot, now)) {
            swingArms(be, legs, pose, core, frontDir, forward, now, 0);
            if (dirty || now % 10 == 0) be.syncToClients();
            return;
        }

        WalkerLimbs.update(be, pose, core);

        // Landing: each swing whose time has run out probes down from the actual foot's x/z at the
        // planned height, starting stepHeight + 0.6 above and covering stepHeight × 2 + 1.5.
        for (LegRuntime leg : legs) {
            if (leg.state != LegRuntime.State.SWING) continue;
            if (now < leg.swingStart + leg.swingTicks) continue;

            LegGait gait = leg.gait();
            Vec3 dropPoint = leg.actualFoot != null
                    ? new Vec3(leg.actualFoot.x, leg.swingTo.y, leg.actualFoot.z)
                    : leg.swingTo;
            var hit = TerrainProbe.down(level,
                    dropPoint.add(0, gait.stepHeight() + FOOT_CLEARANCE, 0),
                    gait.stepHeight() * 2 + 1.5, sub);
            if (hit != null && TerrainProbe.standable(hit)) {
                leg.anchor = hit.point();
                leg.friction = hit.friction();
                leg.grounded = true;
                footfall(level, hit, 1.0f, leg);
            } else {
                // Without standable ground the foot still ends its swing, but stays ungrounded so
                // the hanging logic below takes over.
                leg.anchor = leg.swingTo;
                leg.grounded = false;
            }
            leg.state = LegRuntime.State.STANCE;
            leg.landedAt = now;
            dirty = true;
        }

        // Skating: a grounded stance foot more than 0.45 horizontally from its anchor is
        // re-anchored on the ground under where it really is, and the slide is added to the skated
        // statistic.
        for (LegRuntime leg : legs) {
            if (leg.state != LegRuntime.State.STANCE) continue;

            if (leg.actualFoot == null || !leg.grounded) continue;
            if (Math.hypot(leg.actualFoot.x - leg.anchor.x,
                    leg.actualFoot.z - leg.anchor.z) <= 0.45) continue;
            var hit = TerrainProbe.down(level, new Vec3(leg.actualFoot.x,
                    leg.anchor.y + 1.0, leg.actualFoot.z), 3.0, sub);
            if (hit == null || !TerrainProbe.standable(hit)) continue;
            be.skated += Math.hypot(hit.point().x - leg.anchor.x,
                    hit.point().z - leg.anchor.z);
            if (WalkerPhysics.DEBUG) {

                Vec3 hipW = pose.transformPosition(leg.hipLocal(core));
                TorbeVia.LOGGER.info(
                        "[walker-skate] t={} leg {}/{} slid {} landed {} ago swivel={} "
                                + "hipToAnchor={} hipToFoot={} yawRate={} angles={}",
                        now, leg.side, leg.order,
                        String.format("%.2f", Math.hypot(hit.point().x - leg.anchor.x,
                                hit.point().z - leg.anchor.z)),
                        now - leg.landedAt,
                        String.format("%.2f",
                                leg.built.chain.swivelUse(leg.built.angles)),
                        String.format("%.2f", hipW.distanceTo(leg.anchor)),
                        String.format("%.2f", hipW.distanceTo(leg.actualFoot)),
                        String.format("%.2f", be.yawRate),
                        Arrays.toString(
                                Arrays.stream(leg.built.angles)
                                        .map(a -> Math.round(Math.toDegrees(a)))
                                        .toArray()));
            }
            leg.anchor = hit.point();
            dirty = true;
        }

        var handle = RigidBodyHandle.of(sub);
        // Velocity comes from the rigid body and is mapped into plan units the same way as above;
        // vy is used for fall and lift tests.
        Vector3d velocityPlot = handle != null ? handle.getLinearVelocity(new Vector3d()) : new Vector3d();
        Vector3d velocity = be.toSurface.transform(new Vector3d(velocityPlot)).div(be.frameScale);
        double vy = velocity.y;
        double fallSpeed = Math.max(0, -vy);
        // Shove is judged as moving for the first 20 idle ticks, so along-heading changes while
        // stopping are not counted as a shove.
        Vec3 shove = updateUrgency(be, pose, velocity, fallSpeed, frontDir, be.idleTicks < 20);

        double urgency = be.urgency;

        // sagFeet counts grounded, free stance feet; farFeet counts those beyond comfortable
        // reach.
        int sagFeet = 0, farFeet = 0;
        for (LegRuntime leg : legs) {
            if (leg.state != LegRuntime.State.STANCE || leg.heldElsewhere() || !leg.grounded) continue;
            sagFeet++;
            if (pose.transformPosition(leg.hipLocal(core)).distanceTo(leg.anchor) > leg.comfortReach(core))
                farFeet++;
        }
        // A body rising quickly while still well below its target height, with at least half its
        // feet overstretched, is being lifted off; those feet let go.
        boolean bodyRising = be.upright() && vy > LIFT_SPEED && be.heightError < -LIFT_MARGIN
                && sagFeet > 0 && farFeet * 2 >= sagFeet;

        // Driving means the command has a component along the horizontal part of terrainNormal
        // larger than 5% of its length.
        boolean driving = be.upright() && commandVel.lengthSqr() > 1e-4 && be.terrainNormal.x * commandVel.x
                + be.terrainNormal.z * commandVel.z > 0.05 * commandVel.length();
        int holdingFeet = sagFeet;
        for (LegRuntime leg : legs) {
            if (leg.state != LegRuntime.State.STANCE || leg.heldElsewhere()) continue;
            Vec3 hipW = pose.transformPosition(leg.hipLocal(core));
            boolean tooFar = leg.grounded && hipW.distanceTo(leg.anchor) > leg.comfortReach(core);
            // While driving, only trailing overstretched feet level with or above standing depth
            // let go, and holdingFeet drops with each so more than two always stay.
            if (tooFar && (bodyRising || (driving && leg.anchor.y > hipW.y - leg.gait().standHeight()
                    && trailing(leg, hipW, commandVel) && holdingFeet > 2))) {
                be.lostFooting++;
                leg.grounded = false;
                leg.outOfReachTicks = 0;
                holdingFeet--;
                dirty = true;
            }

            boolean steppedDown = leg.anchor.y < hipW.y - 0.5 * leg.gait().standHeight();
            // Beyond reach + 0.35 a foot is dropped at once if falling faster than 3 or if it did
            // not step down; a foot that stepped down gets up to 12 ticks.
            if (leg.grounded && hipW.distanceTo(leg.anchor) > leg.built.chain.reach() + 0.35) {
                // A foot that stepped down may stay out of reach for a few ticks.
                if (vy < -3.0 || !steppedDown || ++leg.outOfReachTicks > 12) {
                    be.lostFooting++;
                    leg.grounded = false;
                    leg.outOfReachTicks = 0;
                    dirty = true;
                }
            } else {
                leg.outOfReachTicks = 0;
            }

            if (leg.grounded) {
                // Probes 0.5 above the anchor for 1.0 down; two missed ticks in a row unplant the
                // foot.
                if (TerrainProbe.down(level, leg.anchor.add(0, 0.5, 0), 1.0, sub) != null) {
                    leg.missedGround = 0;
                } else if (++leg.missedGround >= 2) {
                    leg.grounded = false;
                    leg.missedGround = 0;
                    dirty = true;
                }
            }
            if (leg.grounded) { leg.hangLift = 0; leg.takeoff = null; continue; }

            // Ungrounded stance feet: when not upright or while climbing they plant on any
            // standable ground found.
            leg.reachForGround = !be.upright() || be.climbing;
            Vec3 restFoot = pose.transformPosition(leg.hangFootLocal(core));
            var upProbe = TerrainProbe.down(level, new Vec3(restFoot.x, hipW.y, restFoot.z),
                    Math.max(0.5, hipW.y - restFoot.y) + 1.0 + fallSpeed * 0.05, sub);
            // hangLift raises a hanging foot to just above the terrain below its rest position,
            // rising 50% of the gap per tick and falling 25%.
            double hangTarget = upProbe == null ? 0
                    : Math.max(0, upProbe.point().y + 0.05 - restFoot.y);
            leg.hangLift += (hangTarget - leg.hangLift)
                    * (hangTarget > leg.hangLift ? 0.5 : 0.25);
            // While airborne or rising faster than 1, hanging feet follow the air pose instead of
            // looking for ground.
            if (be.airTicks > 0 || vy > 1.0) {

                leg.anchor = pose.transformPosition(
                        leg.airFootLocal(core, now, pose::transformPositionInverse));
                continue;
            }

            // The probe reaches further when falling faster (at least 0.3 past the rest foot), so
            // fast falls still find ground.
            TerrainProbe.Ground down = TerrainProbe.down(level, new Vec3(restFoot.x, hipW.y, restFoot.z),
                    Math.max(0.5, hipW.y - restFoot.y)
                            + Math.max(0.3, fallSpeed * 0.1),
                    sub);
            if (leg.footingCooldown > 0) leg.footingCooldown--;
            // Footing cooldown is ignored once the fall is faster than 2.
            boolean canPlant = leg.footingCooldown == 0 || fallSpeed > 2.0;
            // Otherwise ground must be no lower than the lifted rest foot minus TOUCH (less when
            // falling) and within comfortable reach plus up to 0.5.
            if (canPlant && down != null && TerrainProbe.standable(down)
                    && (leg.reachForGround || (down.point().y
                    >= restFoot.y + leg.hangLift - TOUCH - fallSpeed * 0.05
                    && hipW.distanceTo(down.point())
                    <= leg.comfortReach(core) + Math.min(0.5, fallSpeed * 0.05)))) {
                leg.anchor = down.point();
                leg.friction = down.friction();
                leg.grounded = true;
                dirty = true;
                footfall(level, down, 1.0f + (float) Math.min(1.0, fallSpeed / 8.0), leg);
            } else {
                leg.anchor = restFoot;
            }
        }

        // Park spread is only recomputed when the parked state changes.
        if (be.parked != be.spreadForParked) {
            be.spreadForParked = be.parked;
            for (LegRuntime leg : legs) {
                leg.spread = be.parked ? parkSpread(legs, leg, core) : Vec3.ZERO;
                leg.settled = false;
            }
            dirty = true;
        }

        // Shove compensation shifts foot targets by 0.45 × shove at urgency 0.5 or more,
        // proportionally less below.
        Vec3 comp = shove.scale(0.45 * Math.min(1.0, urgency * 2.0));
        // A stance leg that wants to step: its need (lift of 1.0 or more), target foot and world
        // hip.
        record Defect(LegRuntime leg, double defect, Vec3 targetFoot, Vec3 hip) {}
        List<Defect> defects = new ArrayList<>();
        double gaitLag = 0.0;
        for (LegRuntime leg : legs) {
            if (leg.state != LegRuntime.State.STANCE || leg.heldElsewhere()) continue;
            LegGait gait = leg.gait();
            Vec3 hip = pose.transformPosition(leg.hipLocal(core));

            Vec3 nominal = pose.transformPosition(leg.neutralLocal(core));

            Vec3 com2own = nominal.subtract(com);
            // Foot velocity adds the yaw rotation about the centre of mass, ω × r = (ω·r.z, 0,
            // -ω·r.x), so outer feet on a turn lead further.
            Vec3 footVel = commandVel.add(be.yawRate * com2own.z, 0, -be.yawRate * com2own.x);

            // The stride target is half a second of foot travel, capped by the leg's half stride.
            double targetStride = Math.min(footVel.length() * 0.5, leg.maxHalfStride());
            Vec3 lead = footVel.lengthSqr() > 1.0e-9
                    ? footVel.normalize().scale(targetStride) : Vec3.ZERO;
            Vec3 target = nominal.add(lead.x + comp.x, 0, lead.z + comp.z);
            double offTarget = Math.hypot(leg.anchor.x - target.x, leg.anchor.z - target.z);
            // lift is the off-target distance over the tolerance, scaled up by urgency; offTarget
            // 0.7 with stride 1.0 gives tolerance 0.7 and lift 1.0, just enough to step.
            double tolerance = Math.max(gait.stride() * STEP_TRIGGER,
                    1.5 * targetStride);
            double lift = offTarget / Math.max(0.2, tolerance)
                    * (1.0 + 1.2 * urgency);

            double[] localFoot = legFrame(leg, pose, core, leg.anchor);
            if (gait.planar()) {
                // Planar legs also step when the foot strays from their plane; 0.54 of offset
                // gives a lift of 1.0.
                double outward = Math.abs(localFoot[2] - leg.planeOffset());
                lift = Math.max(lift, outward / 0.54);
            }

            if (!leg.grounded) {
                // Ungrounded stance legs get 3.0, above the 2.5 that bypasses the rest cap.
                lift = Math.max(lift, 3.0);
            } else {
                // gaitLag tracks the worst grounded lift, but blocked trailing feet count at most
                // 1.0.
                gaitLag = Math.max(gaitLag,
                        (be.upright() ? leg.blockedTicks > 1 : be.climbing && leg.blockedTicks > 4)
                                && trailing(leg, hip, commandVel) ? Math.min(lift, 1.0) : lift);
            }
            // A foot outside reach with a 0.6 margin gets 2.5, which bypasses the rest cap below.
            if (!leg.reachableLocal(localFoot, core, 0.6)) lift = Math.max(lift, 2.5);
            double swivel = leg.built.chain.swivelUse(leg.built.angles);
            // Heavy swivel forces a step, for example swivel 0.9 gives 1.3.
            if (swivel > 0.75) lift = Math.max(lift, 1.0 + (swivel - 0.75) * 2.0);

            // After 15 idle ticks a foot more than SETTLE_DISTANCE off target steps once to
            // settle.
            if (idle && be.idleTicks > 15 && !leg.settled && offTarget > SETTLE_DISTANCE) lift = Math.max(lift, 1.05);

            // Staggered collision check, one leg group per tick.
            if ((now + leg.order * 3 + (leg.side > 0 ? 1 : 0)) % 8 == 0
                    && LegCollision.hitsBlocks(level, LegCollision.joints(leg, pose, core, leg.anchor))) {
                lift = Math.max(lift, 1.6);
            }

            // Rest time is 2 ticks when urgent, 40 when idle, otherwise 6 / throttle divided by up
            // to 3 while turning, at least 2; throttle 2.2 straight gives round(2.73) = 3.
            int minRest = urgency > 0.3 ? 2
                    : idle ? REST_STANDING
                    : (int) Math.max(2, Math.round(REST_WALKING / Math.max(1, throttle)
                    / (1.0 + 2.0 * Math.min(1.0, Math.abs(be.yawRate)))));
            // Legs that landed recently are held below the step threshold unless the need is 2.5
            // or more.
            if (lift < 2.5 && now - leg.landedAt < minRest) lift = Math.min(lift, 0.99);
            if (lift >= 1.0) defects.add(new Defect(leg, lift, target, hip));
        }

        // Look ahead: each leg probes the ground under its neutral point moved by the command for
        // leadT, capped so the shift stays within its half stride; the difference to the ground
        // under the neutral point gives a descent rate.
        double aheadY = 0;
        int aheadFeet = 0;
        List<Double> torsoFalls = new ArrayList<>();
        for (LegRuntime leg : legs) {
            // Any swinging leg makes the lag at least 1.0.
            if (leg.state == LegRuntime.State.SWING) gaitLag = Math.max(gaitLag, 1.0);
            Vec3 nominal = pose.transformPosition(leg.neutralLocal(core));
            double leadT = Math.min(LEAD_TIME, leg.maxHalfStride() / Math.max(1.0e-6, commandVel.length()));
            Vec3 ahead = nominal.add(commandVel.x * leadT, 0, commandVel.z * leadT);
            Vec3 hipW = pose.transformPosition(leg.hipLocal(core));
            double probeUp = climbHeight(leg);
            var hit = TerrainProbe.downFromAbove(level, new Vec3(ahead.x, hipW.y + probeUp, ahead.z),
                    leg.gait().standHeight() * 1.6 + 0.7 + probeUp, sub);
            if (hit != null && TerrainProbe.standable(hit)) {
                double groundY = hit.point().y;
                aheadY += groundY;
                aheadFeet++;
                if (commandVel.lengthSqr() > 0.01) {
                    var here = TerrainProbe.downFromAbove(level, new Vec3(nominal.x, hipW.y + probeUp, nominal.z),
                            leg.gait().standHeight() * 1.6 + 0.7 + probeUp, sub);
                    if (here != null && TerrainProbe.standable(here))
                        torsoFalls.add((groundY - here.point().y) / leadT);
                }
            }
        }
        double averageFall = 0;
        // With enough samples while upright, the median rate is used, clamped between -1.2 ×
        // command speed and 0, so only descents count.
        if (be.upright() && torsoFalls.size() >= Math.max(2, legs.size() / 2)) {
            torsoFalls.sort(null);
            averageFall = Math.max(-1.2 * commandVel.length(),
                    Math.min(0, torsoFalls.get((torsoFalls.size() - 1) / 2)));
        }
        // Eased by 25% per tick; gaitLag is stored for responsiveness and turn limiting on the
        // next tick.
        be.groundFallRate += (averageFall - be.groundFallRate) * 0.25;
        be.gaitLag = gaitLag;
        if (WalkerPhysics.DEBUG && now % 20 == 0) {
            StringBuilder sb = new StringBuilder();
            for (Defect defect : defects) {
                double[] l = legFrame(defect.leg, pose, core, defect.leg.anchor);
                sb.append(String.format(Locale.ROOT,
                        " [%d/%d need=%.2f reach=%s local=(%.2f %.2f %.2f) dist=%.2f/%.2f]",
                        defect.leg.side, defect.leg.order, defect.defect,
                        anchorReachable(defect.leg, pose, core), l[0], l[1], l[2],
                        Math.sqrt(l[0]*l[0]+l[1]*l[1]+l[2]*l[2]), defect.leg.built.chain.reach()));
            }
            TorbeVia.LOGGER.info(
                    "[walker-gait] t={} lag={} gaitScale={} swinging={}{}",
                    now, String.format("%.2f", gaitLag), String.format("%.2f", responsiveness),
                    legs.stream().filter(leg -> leg.state == LegRuntime.State.SWING).count(), sb);
        }
        // Neediest legs first.
        defects.sort(Comparator.comparingDouble(d -> -d.defect));
        boolean diagonal = gallop && n == 4;
        // Swing budget: diagonal gallop with four legs 2; three or fewer legs 1; four legs 2 from
        // gear 2 up, else 1; more legs n / 2, so six legs give 3.
        int maxSwing = diagonal ? 2 : n <= 3 ? 1 : n == 4 ? (be.gear >= 2 ? 2 : 1) : n / 2;
        // Support margin needed to lift: -1.0 disables the check for self-balancing, galloping or
        // fast walkers; six or more legs need 0.05 and others -0.35.
        double requiredMargin = be.selfBalancing() || gallop || throttle >= 2.0
                ? -1.0 : n >= 6 ? 0.05 : -0.35;
        // High urgency allows half the legs to swing and drops the support check.
        if (urgency > 0.5) {
            if (n >= 4) maxSwing = Math.max(maxSwing, n / 2);
            requiredMargin = -1.0;
        }
        int swingCount = 0;
        for (LegRuntime leg : legs) if (leg.state == LegRuntime.State.SWING) swingCount++;
        // The heading is set only while moving straight without urgency; TRAVEL passes it to
        // findFoothold, which rejects footholds well behind the foot.
        Vec3 heading = commandVel.horizontalDistance() > 0.05
                && Math.abs(be.yawRate) < 0.15 && urgency <= 0.5
                ? new Vec3(commandVel.x, 0, commandVel.z).normalize() : null;
        TRAVEL.set(heading);
        // No new steps while airborne or while every foot is off the ground and the body is
        // rising.
        boolean flying = be.airTicks > 0
                || (legs.stream().noneMatch(l -> l.grounded) && vy > 0.5);
        for (Defect defect : defects) {
            if (swingCount >= maxSwing || flying) break;
            LegRuntime leg = defect.leg;
            if (neighbourSwinging(legs, leg, diagonal)) continue;

            // If another leg is being placed by hand, this leg lifts only while some other stance
            // leg is grounded and not hand-held.
            if (n >= 2 && urgency <= 0.5 && leg.grounded && heldByHand(legs, leg)) {
                boolean otherDown = false;
                for (LegRuntime l : legs)
                    if (l != leg && l.state == LegRuntime.State.STANCE && l.grounded && l.manualFoot == null)
                        otherDown = true;
                if (!otherDown) continue;
            }

            // Needs below 2.0 must keep the centre of mass within the required margin of the
            // remaining grounded feet.
            if (n >= 3 && defect.defect < 2.0) {
                List<double[]> resting = new ArrayList<>();
                for (LegRuntime l : legs)
                    if (l != leg && l.state == LegRuntime.State.STANCE && l.grounded)
                        resting.add(new double[]{l.anchor.x, l.anchor.z});
                if (SupportPolygon.margin(resting, com.x, com.z) < requiredMargin) continue;
            }

            LegGait gait = leg.gait();
            // Swing speed is at least 3, grows with throttle, gallop and urgency, and by up to 3×
            // for hips far from the core while turning.
            double speed = Math.max(3.0, gait.speed() * 2.5) * Math.pow(throttle, 0.85)
                    * (gallop ? 1.3 : 1.0) * (1.0 + 1.5 * urgency)
                    * (1.0 + clamp(Math.abs(be.yawRate)
                    * leg.hipLocal(core).subtract(Vec3.atCenterOf(core)).horizontalDistance() / 2.5, 0.0, 2.0));
            Vec3 from = leg.grounded ? leg.anchor : leg.footWorld(now);
            // stepWait spreads steps out in time: 0.35 × distance / body speed, kept between 0.15
            // and 0.4 × size scale; distance 1 at speed 2 gives 0.175 s.
            double bodySpeed = Math.max(Math.hypot(velocity.x, velocity.z),
                    commandVel.length() * responsiveness);
            double distance = from.distanceTo(defect.targetFoot);
            double stepWait = idle || bodySpeed < 0.3 || urgency > 0.5 ? 0
                    : clamp(0.35 * distance / bodySpeed, 0.15,
                    0.4 * LegRuntime.sizeScale(leg.built.chain.reach()));
            // carry is the body's travel during the swing, added to the target so the foot lands
            // where the target will be.
            double time = Math.max(Math.max(TOUCH, distance / speed), stepWait);
            Vec3 carry = new Vec3(velocity.x, 0, velocity.z).scale(time);
            Vec3 goal = defect.targetFoot.add(carry);

            // Fallbacks in order: the full goal, then 70% and 40% of the way from the neutral
            // point with carry scaled, then the neutral point, then points 1.0, 1.6 and 0.6 along
            // from → goal for grounded feet.
            var hit = findFoothold(level, sub, pose, core, legs, leg, defect.hip, goal, carry);
            Vec3 nominal = pose.transformPosition(leg.neutralLocal(core));
            for (double bias : new double[]{0.7, 0.4}) {
                if (hit != null) break;
                hit = findFoothold(level, sub, pose, core, legs, leg, defect.hip,
                        nominal.lerp(goal, bias), carry.scale(bias));
            }
            if (hit == null) hit = findFoothold(level, sub, pose, core, legs, leg,
                    defect.hip, nominal, Vec3.ZERO);

            if (hit == null && leg.grounded) {
                Vec3 toGoal = new Vec3(goal.x - from.x, 0, goal.z - from.z);
                if (toGoal.lengthSqr() > 1.0e-6)
                    for (double length : new double[]{1.0, 1.6, 0.6}) {
                        hit = findFoothold(level, sub, pose, core, legs, leg, defect.hip,
                                from.add(toGoal.normalize().scale(length)), Vec3.ZERO);
                        if (hit != null) break;
                    }
            }

            // No foothold found: swing the foot through the air towards the goal.
            if (hit == null && be.upright() && !idle && leg.grounded && leg.blockedTicks >= 1) {
                // The blind swing aims standHeight below the hip at the goal; trailing feet skip
                // the deep ground check, and steps more than 0.6 against the heading are refused.
                int otherStance = 0;
                for (LegRuntime l : legs) if (l != leg && l.state == LegRuntime.State.STANCE && l.grounded) otherStance++;
                boolean keepLimbGoing = trailing(leg, defect.hip, commandVel);
                boolean hasSolidGround = keepLimbGoing || TerrainProbe.down(level,
                        new Vec3(goal.x, defect.hip.y, goal.z),
                        gait.standHeight() * 3.0 + 2.0, sub) != null;
                boolean goingForward = heading == null
                        || (goal.x - from.x) * heading.x + (goal.z - from.z) * heading.z >= -0.6;
                if ((otherStance >= 1 || !heldByHand(legs, leg)) && hasSolidGround && goingForward) {
                    Vec3 raised = new Vec3(goal.x, defect.hip.y - gait.standHeight(), goal.z);
                    leg.swingFrom = from;
                    leg.swingTo = raised;
                    leg.swingTicks = (int) Math.max(3L,
                            Math.min(Math.round(14.0 * LegRuntime.sizeScale(leg.built.chain.reach())),
                                    Math.round(Math.max(from.distanceTo(raised) / speed, stepWait) * 20)));
                    leg.swingHeight = gait.stepHeight();
                    leg.swingStart = now;
                    leg.state = LegRuntime.State.SWING;
                    leg.blockedTicks = 0;
                    // The cooldown covers the swing plus FOOTING_COOLDOWN so the foot does not
                    // plant on whatever it passes.
                    leg.footingCooldown = LegRuntime.FOOTING_COOLDOWN + leg.swingTicks;
                    be.stepCount++;
                    be.airSteps++;
                    swingCount++;
                    dirty = true;
                    continue;
                }
            }
            if (hit == null) {
                // After more than 1 blocked tick (4 when not upright), a trailing foot lets go if
                // enough other feet stay planted: 2 when upright, otherwise at least half the
                // legs.
                leg.blockedTicks++;
                be.blockedTotal++;

                if (leg.grounded && leg.blockedTicks > (be.upright() ? 1 : 4)
                        && trailing(leg, defect.hip, commandVel)) {
                    int otherStance = 0;
                    for (LegRuntime l : legs) if (l != leg && l.state == LegRuntime.State.STANCE && l.grounded) otherStance++;
                    if (otherStance >= (be.upright() ? 2 : Math.max(2, (n + 1) / 2))) {
                        leg.grounded = false;
                        leg.blockedTicks = 0;
                        leg.footingCooldown = LegRuntime.FOOTING_COOLDOWN;
                        be.letGo++;
                        dirty = true;
                    }
                }
                continue;
            }

            double strideLength = from.distanceTo(hit.point());
            if (heading != null && leg.grounded) {
                double travelled = (hit.point().x - from.x) * heading.x + (hit.point().z - from.z) * heading.z;
                // Steps landing more than 0.6 behind along the heading are counted as back steps.
                if (travelled < -0.6) be.backSteps++;
            }
            leg.swingFrom = from;
            leg.swingTo = hit.point();

            double swingTime = Math.max(strideLength / speed, stepWait);
            // Swing ticks are the time × 20, at least 3 (2 when urgent) and at most 14 × size
            // scale; stride 1.2 at speed 3 gives 0.4 s, 8 ticks.
            leg.swingTicks = (int) Math.max(urgency > 0.5 ? 2L : 3L,
                    Math.min(Math.round(14.0 * LegRuntime.sizeScale(leg.built.chain.reach())),
                            Math.round(swingTime * 20)));
            // Height is the larger of step height and 10% of stride (capped at 0.3 × stand
            // height), cut by up to 40% under urgency, but never below the obstacle clearance plus
            // 0.3.
            double lift = Math.min(0.1 * strideLength, 0.3 * gait.standHeight());
            double want = Math.max(Math.max(gait.stepHeight(), lift) * (1.0 - 0.4 * urgency),
                    clearance(level, sub, from, hit.point(), gait) + FOOT_CLEARANCE / 2);
            leg.swingHeight = want;
            leg.swingStart = now;
            leg.state = LegRuntime.State.SWING;
            be.swingTicksTotal += leg.swingTicks;
            be.swingHeightTotal += leg.swingHeight;
            // A step taken while idle marks the leg settled so the settle rule does not keep
            // re-triggering it.
            if (idle) leg.settled = true;
            leg.blockedTicks = 0;
            be.stepCount++;
            swingCount++;
            dirty = true;
        }

        double sumY = 0, sumGround = 0, sumStand = 0, mu = 0;
        int count = 0;
        List<double[]> planted = new ArrayList<>();
        List<Vec3> plantedPos = new ArrayList<>();
        int struggling = 0;
        for (LegRuntime leg : legs) {
            // Legs blocked for more than 10 ticks slow the body below.
            if (leg.blockedTicks > 10) struggling++;
            if (leg.state != LegRuntime.State.STANCE || !leg.grounded) continue;
            count++;

            plantedPos.add(leg.anchor);
            Vec3 hipW = pose.transformPosition(leg.hipLocal(core));
            var under = TerrainProbe.downFromAbove(level, hipW.add(0, 1.0, 0),
                    leg.gait().standHeight() * 2.0 + 3.0, sub);
            // The ground under each planted hip is averaged, falling back to the anchor height
            // when none is found.
            sumGround += (under != null && TerrainProbe.standable(under)) ? under.point().y : leg.anchor.y;
            sumY += hipW.y;
            sumStand += leg.gait().standHeight();
            mu += leg.friction;
            planted.add(new double[]{leg.anchor.x, leg.anchor.z});
        }
        // stanceCount is the grounded test next tick.
        be.stanceCount = count;
        be.unsupportedTicks = count > 0 ? 0 : be.unsupportedTicks + 1;

        updateParkDrop(be, level, sub, pose, core, standHeight, now);
        updateBodyMotion(be, legs, velocity, frontDir, standHeight, count > 0 && be.airTicks == 0 && !be.parked);
        if (count > 0) {
            // Bipeds stepping up weigh the ground ahead at 0.75, others at 0.5, but the blend
            // never lowers feet height by more than 0.35 × stand height.
            double feetY = sumGround / count;
            if (aheadFeet > 0) {
                double ahead = aheadY / aheadFeet;

                double blend = biped && ahead > feetY ? 0.75 : 0.5;
                feetY = Math.max(feetY - 0.35 * standHeight, (1 - blend) * feetY + blend * ahead);
            }
            double bounce = gallop ? 0.06 * standHeight * Math.sin(be.gallopPhase) : 0;
            // Positive heightError asks the body to rise; offset, park drop, crouch, gallop bounce
            // and motion bob all shift the target.
            be.heightError = feetY + sumStand / count + be.heightOffset
                    - be.parkDrop - be.crouch + bounce + be.motionBob - sumY / count;

            // Never ask the body to rise higher than the planted legs can reach.
            double maxLeg = Double.MAX_VALUE;
            for (LegRuntime leg : legs) {
                if (leg.state != LegRuntime.State.STANCE || !leg.grounded) continue;
                Vec3 hipW = pose.transformPosition(leg.hipLocal(core));
                double horizontal = Math.hypot(hipW.x - leg.anchor.x, hipW.z - leg.anchor.z);
                // The hip may rise until the leg is 95% straight (99% for bipeds); reach 2.85 with
                // 1.5 horizontal allows √(8.12 − 2.25) ≈ 2.42 above the anchor.
                double reach = (biped ? 0.99 : 0.95) * leg.built.chain.reach();
                maxLeg = Math.min(maxLeg,
                        leg.anchor.y + Math.sqrt(Math.max(0, reach * reach - horizontal * horizontal)) - hipW.y);
            }
            be.heightError = Math.min(be.heightError, maxLeg);

            Vec3 ahead = commandVel.lengthSqr() > 1.0e-4
                    ? commandVel.normalize().scale(1.5 + 0.5 * commandVel.length()) : Vec3.ZERO;
            double[] hull = hullClearanceRaise(be, level, sub, pose, ahead);
            boolean downhill = ahead != Vec3.ZERO
                    && be.terrainNormal.x * ahead.x + be.terrainNormal.z * ahead.z
                    > 0.05 * ahead.length();

            // The front need may exceed maxLeg by 0.5; the rear floor is capped at maxLeg and
            // dropped altogether when going downhill; parking skips the raise.
            double floor = downhill ? Double.NEGATIVE_INFINITY : Math.min(hull[1], maxLeg);
            if (!be.parked)
                be.heightError = Math.max(be.heightError,
                        Math.max(Math.min(hull[0], maxLeg + 0.5), floor));
            if (WalkerPhysics.DEBUG && be.hullClearance < 0.3) {
                TorbeVia.LOGGER.info(
                        "[walker-belly] t={} clearance={} raise={} hErr={} vy={} stance={} support={} tiltY={}",
                        now, String.format("%.2f", be.hullClearance),
                        String.format("%.2f/%.2f", hull[0], hull[1]),
                        String.format("%.2f", be.heightError),
                        String.format("%.2f", vy), count,
                        String.format("%.2f", be.supportScale),
                        String.format("%.3f", be.terrainNormal.y));
            }
            be.friction = mu / count;
        }
        double margin = SupportPolygon.margin(planted, com.x, com.z);
        // Fewer than three legs never count as unsupported here.
        be.comSupported = n < 3 || margin > -0.05;
        int hanging = 0;
        for (LegRuntime leg : legs) {
            // hangTicks counts ticks a stance leg stays ungrounded; more than 15 counts as
            // hanging.
            leg.hangTicks = leg.state == LegRuntime.State.STANCE && !leg.grounded ? leg.hangTicks + 1 : 0;
            if (leg.hangTicks > 15) hanging++;
        }
        // With too few feet or any hanging leg, support scales by 1 + (margin + 0.8)/0.8 within
        // [0.15, 1]; margin -0.4 gives 0.5.
        be.supportScale = !be.selfBalancing() && (count < Math.max(2, (n + 1) / 2) || hanging != 0)
                ? Math.max(0.15, Math.min(1.0, 1.0 + (margin + 0.8) / 0.8))
                : 1.0;
        be.supportPoint = planted.isEmpty() ? null : centroid(plantedPos);
        be.tippingOver = false;
        // A biped on one foot with the other hanging tips when the centre of mass is more than 0.6
        // from that foot; 1.2 off gives support 0.5.
        if (biped && count == 1 && hanging >= 1 && !plantedPos.isEmpty() && be.airTicks == 0
                && !heldByHand(legs, null)) {
            var f = plantedPos.get(0);
            double off = Math.hypot(com.x - f.x, com.z - f.z);
            if (off > 0.6) {
                be.supportScale = Math.max(0.15, 1.0 - (off - 0.6) / 1.2);
                be.comSupported = false;
                be.tippingOver = true;
            }
        }
        updateTerrainNormal(be, plantedPos, sagTowardsHangingLegs(legs, pose, core));
        // Target speed shrinks to 30% while a leg struggles and to half with fewer than half the
        // feet planted.
        double scale = responsiveness;
        if (struggling > 0) scale *= 0.3;
        if (count < Math.max(1, n / 2)) scale *= 0.5;
        be.targetVelocity.set(commandVel.x * scale, 0, commandVel.z * scale);

        swingArms(be, legs, pose, core, frontDir, forward, now,
                clamp((Math.abs(be.throttle) * throttle - 1.0) / 2.0, 0.0, 1.0));

        // Sync every 10 ticks while moving or turning, 40 when still, or at once when something
        // changed.
        if (dirty || now % ((Math.abs(be.throttle) > 0.01 || Math.abs(be.strafe) > 0.01 || be.yawRate != 0) ? 10 : 40) == 0)
            be.syncToClients();
    }

    /**
     * Fits a plane through three or more planted feet, caps its tilt, adds the sag toward hanging
     * legs and eases the stored normal 12% toward the result; one or two planted feet leave it
     * unchanged, and none targets straight up plus sag.
     */
    static void updateTerrainNormal(WalkerCoreBlockEntity be, List<Vec3> planted, Vec3 sag) {
        Vector3d target = new Vector3d(0, 1, 0);
        if (planted.size() >= 3) {
            // Least-squares plane y = a*x + b*z through the planted feet.
            double mx = 0, my = 0, mz = 0;
            for (Vec3 p : planted) { mx += p.x; my += p.y; mz += p.z; }
            mx /= planted.size();
            my /= planted.size();
            mz /= planted.size();
            double ridge = 0.5;
            // Adding 0.5 to the x and z variances keeps the determinant positive for feet in a
            // line and pulls the slopes toward zero; the normal equations are then solved by
            // Cramer's rule.
            double xx = ridge, zz = ridge, xz = 0, xy = 0, zy = 0;
            for (Vec3 p : planted) {
                double dx = p.x - mx, dy = p.y - my, dz = p.z - mz;
                xx += dx * dx;
                zz += dz * dz;
                xz += dx * dz;
                xy += dx * dy;
                zy += dz * dy;
            }
            double det = xx * zz - xz * xz;
            if (det > 1e-9) {
                double slopeX = (xy * zz - zy * xz) / det;
                double slopeZ = (zy * xx - xy * xz) / det;
                target.set(-slopeX * TILT_FOLLOW, 1, -slopeZ * TILT_FOLLOW).normalize();
                double maxSin = Math.sin(MAX_TILT);
                double horizontal = Math.hypot(target.x, target.z);
                // A normal tilted past MAX_TILT is rescaled to exactly that angle.
                if (horizontal > maxSin) {
                    double k = maxSin / horizontal;
                    target.set(target.x * k, Math.cos(MAX_TILT), target.z * k);
                }
            }
        } else if (!planted.isEmpty()) {
            return;
        }
        // The sag vector is horizontal with length tan(angle), so adding it to an upright normal
        // tilts it by that angle.
        if (sag != Vec3.ZERO) target.add(sag.x, 0, sag.z).normalize();
        be.terrainNormal.lerp(target, 0.12).normalize();
        if (WalkerPhysics.DEBUG && be.getLevel() != null && be.getLevel().getGameTime() % 20 == 0) {
            StringBuilder sb = new StringBuilder();
            for (Vec3 p : planted)
                sb.append(String.format(Locale.ROOT, " (%.2f %.2f %.2f)", p.x, p.y, p.z));
            TorbeVia.LOGGER.info("[walker-tilt] n=({}, {}, {}) feet{}",
                    String.format("%.3f", be.terrainNormal.x),
                    String.format("%.3f", be.terrainNormal.y),
                    String.format("%.3f", be.terrainNormal.z), sb);
        }
    }

    static final double MAX_SAG = Math.toRadians(20);

    /**
     * Points from the centroid of grounded hips toward the centroid of all stance hips, which
     * leans toward the hanging ones; the angle is 20° × min(1, 2 × hanging / legs), so 2 of 4
     * hanging gives the full 20°.
     */
    static Vec3 sagTowardsHangingLegs(List<LegRuntime> legs, Pose3dc pose, BlockPos core) {
        double fx = 0, fz = 0, gx = 0, gz = 0;
        int all = 0, grounded = 0, hanging = 0;
        for (LegRuntime l : legs) {
            if (l.state != LegRuntime.State.STANCE || l.heldElsewhere()) continue;
            Vec3 h = pose.transformPosition(l.hipLocal(core));
            fx += h.x;
            fz += h.z;
            all++;
            if (l.grounded) {
                gx += h.x;
                gz += h.z;
                grounded++;
            } else hanging++;
        }
        if (hanging == 0 || grounded == 0) return Vec3.ZERO;
        double sx = fx / all - gx / grounded;
        double sz = fz / all - gz / grounded;
        double mag = Math.hypot(sx, sz);
        if (mag < 0.001) return Vec3.ZERO;
        double sag = MAX_SAG * Math.min(1.0, 2.0 * hanging / legs.size());
        double k = Math.tan(sag) / mag;
        return new Vec3(sx * k, 0, sz * k);
    }

    @Nullable
    private static Vec3 centroid(List<Vec3> points) {
        if (points.isEmpty()) return null;
        double x = 0, y = 0, z = 0;
        for (var p : points) { x += p.x; y += p.y; z += p.z; }
        return new Vec3(x / points.size(), y / points.size(), z / points.size());
    }

    /**
     * Converts the plot-frame hit to world space before playing the footstep at 0.8 × volume with
     * pitch 0.8 to 1.2.
     */
    static void footfall(Level level, TerrainProbe.Ground plot, float volume, LegRuntime leg) {
        var hit = new TerrainProbe.Ground(WalkerFrame.toWorld(plot.point()),
                WalkerFrame.toWorldDirection(plot.normal()), plot.state(), plot.friction());
        var pos = hit.point();
        level.playSound(null, pos.x, pos.y, pos.z, ModContent.FOOTSTEP.get(),
                SoundSource.BLOCKS,
                0.8f * volume, 0.8f + level.random.nextFloat() * 0.4f);
    }

    /**
     * Neighbours are adjacent legs on the same side, or the opposite leg at the same order unless
     * in diagonal gallop; with three or fewer legs any other swinging leg blocks.
     */
    private static boolean neighbourSwinging(List<LegRuntime> legs, LegRuntime leg, boolean gallop) {
        for (LegRuntime other : legs) {
            if (other == leg || other.state != LegRuntime.State.SWING) continue;
            boolean neighbour = (other.side == leg.side && Math.abs(other.order - leg.order) == 1)
                    || (!gallop && other.side != leg.side && other.order == leg.order);
            if (neighbour || legs.size() <= 3) return true;
        }
        return false;
    }

    /**
     * Expresses a world foot relative to the hip in the leg's own frame, rotated by baseYaw, as
     * {x, y, z}.
     */
    static double[] legFrame(LegRuntime leg, Pose3dc plotPose, BlockPos core, Vec3 worldFoot) {
        Vec3 plot = plotPose.transformPositionInverse(worldFoot);
        Vec3 rel = plot.subtract(leg.hipLocal(core));
        double c = Math.cos(leg.baseYaw), s = Math.sin(leg.baseYaw);
        return new double[]{ rel.x * c - rel.z * s, rel.y, rel.x * s + rel.z * c };
    }

    private static boolean anchorReachable(LegRuntime leg, Pose3dc pose, BlockPos core) {
        return reachable(leg, pose, core, leg.anchor);
    }

    static boolean reachable(LegRuntime leg, Pose3dc pose, BlockPos core, Vec3 worldFoot) {
        return leg.reachableLocal(legFrame(leg, pose, core, worldFoot), core);
    }

    /**
     * Travel heading published by plan for findFoothold in the same call; null disables the
     * backward check.
     */
    private static final ThreadLocal<Vec3> TRAVEL = new ThreadLocal<>();

    private static final double BACK_SHUFFLE = 0.6;

    /**
     * Least horizontal gap between this foot and any other foot's anchor or swing target.
     */
    private static final double FOOT_SPACING = 0.6;

    /**
     * Tries candidate points around the target and keeps the best-scoring standable hit; planar
     * legs first move the target onto their plane and search along its outward axis, others search
     * three rings of eight points with each ring turned by its radius.
     */
    @Nullable
    private static TerrainProbe.Ground findFoothold(Level level, ServerSubLevel sub, Pose3dc pose,
                                           BlockPos core, List<LegRuntime> legs, LegRuntime leg, Vec3 hip, Vec3 target, Vec3 carry) {
        LegGait gait = leg.gait();
        if (gait.planar()) {
            double side = legFrame(leg, pose, core, target.subtract(carry))[2] - leg.planeOffset();
            Vec3 lateral = pose.transformNormal(
                    new Vec3(Math.sin(leg.baseYaw), 0, Math.cos(leg.baseYaw)));
            target = target.subtract(lateral.scale(side));
        }
        List<double[]> offsets = new ArrayList<>();
        offsets.add(new double[]{0, 0});
        if (gait.planar()) {

            Vec3 out = pose.transformNormal(
                    new Vec3(Math.cos(leg.baseYaw), 0, -Math.sin(leg.baseYaw)));
            Vec3 axis = new Vec3(out.x, 0, out.z).normalize();
            for (double d : new double[]{0.3, -0.3, 0.6, -0.6, 0.9, -0.9, 1.2, -1.2, 1.6, -1.6,
                    2.0, -2.0, 2.5, -2.5, 3.0, -3.0})
                offsets.add(new double[]{axis.x * d, axis.z * d});
        } else {

            for (double ring : new double[]{0.35, 0.7, 1.05})
                for (int k = 0; k < 8; k++) {
                    double a = k * Math.PI / 4 + ring;
                    offsets.add(new double[]{Math.cos(a) * ring, Math.sin(a) * ring});
                }
        }
        double restingY = hip.y - gait.standHeight();
        double probe = Math.max(gait.standHeight() + gait.stepHeight() * 2 + 1.5, leg.built.chain.reach() + 0.5);
        double reachCap = leg.built.chain.reach() * 1.05;
        double probeUp = climbHeight(leg);

        TerrainProbe.Ground best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        int noGround = 0, unreachable = 0, wrongWay = 0, nearFeet = 0;
        double[] firstFail = null;
        for (double[] o : offsets) {
            double tx = target.x + o[0], tz = target.z + o[1];

            // Rejected at once beyond 1.05 × reach horizontally from the hip.
            if (Math.hypot(tx - hip.x, tz - hip.z) > reachCap) { unreachable++; continue; }

            if (tooCloseToOtherFeet(legs, leg, new Vec3(tx, 0, tz))) { nearFeet++; continue; }

            Vec3 travel = TRAVEL.get();
            // Grounded feet skip candidates more than BACK_SHUFFLE behind their anchor along the
            // travel heading.
            if (travel != null && leg.grounded)
                if ((tx - leg.anchor.x) * travel.x + (tz - leg.anchor.z) * travel.z < -BACK_SHUFFLE) {
                    wrongWay++; continue;
                }

            Vec3 from = new Vec3(tx, hip.y + probeUp, tz);
            var hit = TerrainProbe.downFromAbove(level, from, probe + probeUp - 0.3, sub);
            if (hit == null || !TerrainProbe.standable(hit)) { noGround++; continue; }

            // Reach is checked with carry removed, against where the foot sits relative to the
            // current body.
            Vec3 footPlot = hit.point().subtract(carry);

            double penalty = 0;
            double[] local = legFrame(leg, pose, core, footPlot);
            // A point out of reach is still allowed, with a 0.5 penalty, when it lies below
            // resting height and would be reachable 0.35 × stand height higher.
            if (!leg.reachableLocal(local, core)) {
                double dip = 0.35 * gait.standHeight();
                if (hit.point().y < restingY
                        && leg.reachableLocal(new double[]{local[0], local[1] + dip, local[2]}, core))
                    penalty += 0.5;
                else {
                    if (firstFail == null) firstFail = local;
                    unreachable++;
                    continue;
                }
            }

            if (!gait.planar()) {
                // Non-planar legs need the foot at least 0.3 × reach out in front and within 70°
                // of the leg's axis.
                if (local[0] < 0.3 * gait.reach() || Math.abs(Math.atan2(local[2], local[0])) > Math.toRadians(70)) { wrongWay++; continue; }
            }
            List<Vec3> joints = LegCollision.joints(leg, pose, core, hit.point());
            if (LegCollision.hitsBlocks(level, joints)) penalty += 2.5;
            // The score penalises distance from the target, height away from resting depth, slope
            // and the penalties; a collision costs 2.5.
            double score = -Math.hypot(o[0], o[1])

                    - 0.6 * Math.abs(hit.point().y - restingY)
                    - 1.5 * (1 - hit.normal().y) - penalty;
            if (score > bestScore) { bestScore = score; best = hit; }
            // A near, flat, level candidate without penalty ends the search early.
            if (penalty == 0 && Math.hypot(o[0], o[1]) <= 0.4
                    && Math.abs(hit.point().y - restingY) < 0.5 && hit.normal().y > 0.95) break;
        }
        leg.lastFoothold = best != null ? best.point() : null;
        if (best == null && WalkerPhysics.DEBUG) {
            double[] localTarget = legFrame(leg, pose, core, target);
            TorbeVia.LOGGER.info(
                    "[walker-foothold] leg {}/{}: none (noGround={} unreachable={} cone={} nearFeet={}) "
                            + "target local=({}, {}, {}) first unreachable={}",
                    leg.side, leg.order, noGround, unreachable, wrongWay, nearFeet,
                    String.format("%.2f", localTarget[0]),
                    String.format("%.2f", localTarget[1]),
                    String.format("%.2f", localTarget[2]),
                    firstFail == null ? "-" : String.format("(%.2f, %.2f, %.2f)",
                            firstFail[0], firstFail[1], firstFail[2]));
        }
        return best;
    }

    /**
     * Probes start at least 0.3, or 0.6 × stand height, above the hip so footholds on raised
     * ground are found.
     */
    private static double climbHeight(LegRuntime leg) {
        return Math.max(0.3, 0.6 * leg.gait().standHeight());
    }

    /**
     * True when the anchor is behind the hip along the heading; a near-zero heading is never
     * trailing.
     */
    private static boolean trailing(LegRuntime leg, Vec3 hip, Vec3 heading) {
        return heading.lengthSqr() > 1.0e-4
                && (leg.anchor.x - hip.x) * heading.x + (leg.anchor.z - hip.z) * heading.z < 0;
    }

    private static boolean tooCloseToOtherFeet(List<LegRuntime> legs, LegRuntime leg, Vec3 foot) {
        for (LegRuntime other : legs) {
            if (other == leg) continue;
            // Swinging legs are judged by where they will land.
            Vec3 theirs = other.state == LegRuntime.State.SWING ? other.swingTo : other.anchor;
            if (Math.hypot(theirs.x - foot.x, theirs.z - foot.z) < FOOT_SPACING) return true;
        }
        return false;
    }

    /**
     * With a null leg this checks every leg.
     */
    private static boolean heldByHand(List<LegRuntime> legs, LegRuntime leg) {
        for (LegRuntime other : legs)
            if (other != leg && other.manualFoot != null) return true;
        return false;
    }

    /**
     * Samples at 1/4, 1/2 and 3/4 of the step and returns the highest terrain above the higher
     * endpoint, or 0.
     */
    private static double clearance(Level level, ServerSubLevel sub, Vec3 from, Vec3 to, LegGait gait) {
        double top = Math.max(from.y, to.y);
        double reach = gait.stepHeight() * 3 + 1.0;
        double worst = 0;
        for (int i = 1; i <= 3; i++) {
            Vec3 p = from.lerp(to, i / 4.0);
            var h = TerrainProbe.down(level, new Vec3(p.x, top + reach, p.z), reach + 1.0, sub);
            if (h != null) worst = Math.max(worst, h.point().y - top);
        }
        return worst;
    }

    /**
     * Urgency is the largest of a shove weight, a tilt weight and a fall-recovery weight; it rises
     * at once and falls by 0.05 per tick.
     */
    private static Vec3 updateUrgency(WalkerCoreBlockEntity be, Pose3dc pose,
                                      Vector3d velocity, double fallSpeed, Vec3 heading, boolean moving) {
        Vec3 shove = new Vec3(velocity.x - be.targetVelocity.x, 0, velocity.z - be.targetVelocity.z);
        // While moving, the part of the shove along the heading is removed so speeding up or
        // braking is not a shove.
        if (moving) shove = shove.subtract(heading.scale(shove.dot(heading)));

        var upWorld = pose.orientation().transform(new Vector3d(0, 1, 0));
        var terrain = be.terrainNormal;
        double cosTilt = upWorld.dot(terrain) / Math.max(1.0e-9, terrain.length());
        // Intended lean and motion roll are subtracted so chosen leaning does not count as tilt.
        double tilt = Math.acos(clamp(cosTilt, -1, 1))
                - Math.hypot(be.leanRoll + be.motionRoll, be.leanPitch);

        // A fall faster than 4 with no stance legs arms 20 recovery ticks; they weigh 0.7 once the
        // fall slows below 2.
        if (fallSpeed > LEAD_TIME * 8 && be.stanceCount == 0) be.recoverTicks = 20;
        else if (be.recoverTicks > 0) be.recoverTicks--;
        // Shove 1.45 gives 0.5; tilt 0.265 rad gives 0.5.
        double shoveWeight = clamp((shove.length() - 0.7) / 1.5, 0, 1);
        double tiltWeight = clamp((tilt - 0.14) / 0.25, 0, 1);
        double fallWeight = be.recoverTicks > 0 && fallSpeed < LEAD_TIME * 4 ? 0.7 : 0;
        double target = Math.max(Math.max(shoveWeight, tiltWeight), fallWeight);
        // Cause codes 1, 2, 3 mark shove, tilt or fall as the strongest factor, when above 0.3.
        if (target > 0.3)
            be.urgencyCause = target == shoveWeight ? 1 : target == tiltWeight ? 2 : 3;
        be.urgency = target >= be.urgency ? target : Math.max(target, be.urgency - 0.05);
        be.lastFallSpeed = fallSpeed;
        return shove;
    }

    /**
     * Swings each free arm's shoulder opposite the mean stride of the legs on its side, or with
     * the other side's legs when its side has none, through a spring; the elbow bends more when
     * moving, running or swung forward, and every change is limited to 0.15 rad per tick.
     */
    private static void swingArms(WalkerCoreBlockEntity be, List<LegRuntime> legs,
                                  Pose3dc plotPose, BlockPos core, Vec3 heading, Direction forwardFacing, long now, double running) {

        Vec3 forward = Vec3.atLowerCornerOf(forwardFacing.getNormal());
        for (LegRuntime arm : be.legs) {
            if (!arm.arm || arm.built.angles.length == 0) continue;
            if (arm.heldElsewhere()) continue;

            // Shoulder and elbow are found once, on first use.
            if (arm.armBase == null) findArmJoints(arm, forward);

            // Mirror the stride of the legs on the same side, or the other side if none.
            double sum = 0;
            int pairs = 0;
            for (boolean sameSide : new boolean[]{true, false}) {
                if (pairs > 0) break;

                for (LegRuntime l : legs) {
                    if ((l.side == arm.side) != sameSide) continue;
                    Vec3 neutral = plotPose.transformPosition(l.neutralLocal(core));
                    Vec3 foot = l.footWorld(now);
                    double offset = ((foot.x - neutral.x) * heading.x + (foot.z - neutral.z) * heading.z)
                            / l.maxHalfStride();

                    sum += sameSide ? offset : -offset;
                    pairs++;
                }
            }
            double target = pairs == 0 ? 0 : clamp(sum / pairs, -1, 1);

            // The centre follows the target at 3% per tick, removing a steady offset so the arm
            // swings around its rest pose.
            arm.armSwingCentre += (target - arm.armSwingCentre) * 0.03;
            double centred = clamp(target - arm.armSwingCentre, -1, 1);
            double[] base = arm.armBase;

            // Joints other than shoulder and elbow return to the base pose.
            for (int i = 0; i < base.length; i++) {
                if (i == arm.shoulder || i == arm.elbow) continue;
                arm.built.angles[i] += clamp(base[i] - arm.built.angles[i], -0.15, 0.15);
            }

            // Still joints are refreshed every 10 ticks; a still joint is not swung.
            if (arm.stillJoints == null || now % 10 == 0) arm.stillJoints = stillJoints(be, arm);
            boolean shoulderStill = arm.stillJoints[arm.shoulder];
            boolean elbowStill = arm.elbow >= 0 && arm.stillJoints[arm.elbow];

            // Amplitude goes from 30° walking to 60° at full run.
            double amp = ARM_SWING + ARM_SWING_RUN * running;
            double wantSwing = shoulderStill ? 0
                    : -centred * amp * arm.armForwardSign;
            var swing = spring(arm.armSwing, arm.armSwingVel, wantSwing);
            arm.armSwing = swing[0];
            arm.armSwingVel = swing[1];
            arm.built.angles[arm.shoulder] += clamp(
                    base[arm.shoulder] + arm.armSwing - arm.built.angles[arm.shoulder], -0.15, 0.15);

            if (arm.elbow >= 0) {
                double moving = clamp(Math.abs(centred) * 3.0 + running, 0, 1);
                double ahead = clamp(arm.armSwing * arm.armForwardSign / amp, 0, 1);
                double wantBend = elbowStill ? 0
                        : arm.elbowForwardSign * moving * (ELBOW_BEND + ELBOW_BEND_RUN * running
                        + ELBOW_SWING * ahead);
                var bend = spring(arm.elbowBend, arm.elbowBendVel, wantBend);
                arm.elbowBend = bend[0];
                arm.elbowBendVel = bend[1];
                arm.built.angles[arm.elbow] += clamp(
                        base[arm.elbow] + arm.elbowBend - arm.built.angles[arm.elbow], -0.15, 0.15);
            }
        }
    }

    /**
     * A joint counts as still only when its block is loaded and is a LegJointBlockEntity reporting
     * still.
     */
    private static boolean[] stillJoints(WalkerCoreBlockEntity core, LegRuntime arm) {
        boolean[] out = new boolean[arm.built.angles.length];
        if (core.getLevel() == null) return out;
        for (int i = 0; i < out.length && i < arm.built.joints.size(); i++) {
            BlockPos at = BlockPos.containing(arm.built.joints.get(i).parentPlot);
            out[i] = core.getLevel().isLoaded(at)
                    && core.getLevel().getBlockEntity(at) instanceof LegJointBlockEntity j && j.still();
        }
        return out;
    }

    /**
     * A critically damped spring (damping 2ω) stepped over 0.05 s, with velocity capped at ±5.
     */
    private static double[] spring(double angle, double velocity, double target) {
        double accel = ARM_SPRING * ARM_SPRING * (target - angle) - 2 * ARM_SPRING * velocity;
        velocity = clamp(velocity + accel * 0.05, -5.0, 5.0);
        return new double[]{angle + velocity * 0.05, velocity};
    }

    /**
     * Uses forward kinematics of the rest pose; each joint's sweep, axis × (hand − joint), is the
     * hand's motion for that joint. The first joint sweeping the hand along forward becomes the
     * shoulder, and the next one more than 1.5 from it becomes the elbow.
     */
    static void findArmJoints(LegRuntime arm, Vec3 forward) {

        double[] base = arm.built.restOffsets.length == arm.built.angles.length
                ? arm.built.restOffsets.clone() : arm.built.angles.clone();
        arm.armBase = base;
        int n = base.length;
        double[][] axes = new double[n][];
        double[][] positions = arm.built.chain.forward(base, axes);
        double[] hand = positions[n];
        arm.shoulder = 0;
        arm.armForwardSign = 0;
        arm.elbow = -1;
        for (int i = 0; i < n; i++) {
            Vec3 toHand = new Vec3(hand[0] - positions[i][0], hand[1] - positions[i][1], hand[2] - positions[i][2]);
            Vec3 axis = new Vec3(axes[i][0], axes[i][1], axes[i][2]);
            Vec3 sweep = axis.cross(toHand);

            // Joints that barely move the hand, or move it mostly sideways, are skipped.
            if (sweep.lengthSqr() < 0.25) continue;
            double along = sweep.normalize().dot(forward);
            if (Math.abs(along) < 0.3) continue;
            if (arm.armForwardSign == 0) {
                arm.shoulder = i;
                arm.armForwardSign = Math.signum(along);
            } else if (Vector3d.distance(positions[i][0], positions[i][1], positions[i][2],
                    positions[arm.shoulder][0], positions[arm.shoulder][1], positions[arm.shoulder][2])
                    > 1.5) {
                arm.elbow = i;
                arm.elbowForwardSign = Math.signum(along);
                return;
            }
        }
    }

    /**
     * Jump height goes from low (0.35 × stand height, 1 to 3) to high (2 × stand height, up to 12)
     * with the charge; stand height 2 at half charge gives 1 + 3 × 0.5 = 2.5, launched at √(2 g h
     * × scale).
     */
    private static void launchJump(WalkerCoreBlockEntity be, Level level, int keys, Vec3 frontDir, double standHeight, boolean jets) {
        List<LegRuntime> legs = be.walking();

        double gravity = WalkerPhysics.fallGravity(level);
        double lowJump = clamp(0.35 * standHeight, 1.0, 3.0), highJump = clamp(2.0 * standHeight, lowJump + 1.0, 12.0);
        double want = (lowJump + (highJump - lowJump) * be.jumpCharge) * (jets ? JET_JUMP : 1.0);
        be.jumpVelocity = Math.sqrt(2 * gravity * want * be.frameScale);
        double fwd = ((keys & KEY_FORWARD) != 0 ? 1 : 0) - ((keys & KEY_BACK) != 0 ? 1 : 0);
        // Right is positive here, the opposite sign to keyTurn.
        double side = ((keys & KEY_RIGHT) != 0 ? 1 : 0) - ((keys & KEY_LEFT) != 0 ? 1 : 0);
        Vec3 horizontal = frontDir.scale(fwd).add(new Vec3(-frontDir.z, 0, frontDir.x).scale(side));

        Vec3 push = horizontal.lengthSqr() > 1.0e-6
                ? horizontal.normalize().scale(be.jumpVelocity * Math.tan(JUMP_ANGLE)) : null;

        be.jumpPush = push;
        be.jumpCharge = 0;
        be.airTicks = 5;
        be.crouch = 0;

        // Expected flight of 2v/g seconds at 20 ticks per second gives 40 v / g ticks.
        int airTicks = (int) Math.ceil(40.0 * be.jumpVelocity / Math.max(0.001, gravity));
        long now = level.getGameTime();
        for (LegRuntime leg : legs) {
            leg.takeoff = leg.actualFoot != null ? leg.actualFoot : leg.footWorld(now);
            leg.takeoffTime = now;
            leg.flightTicks = airTicks;
            leg.state = LegRuntime.State.STANCE;
            leg.grounded = false;
        }
    }

    private static final double MOTION_TILT = Math.toRadians(3.5);
    private static final double MOTION_DIP = 0.05;

    /**
     * Rolls the body while turning at speed and, for non-bipeds, toward the side with more legs
     * swinging; it dips with the share of swinging legs, and both ease toward their targets.
     */
    private static void updateBodyMotion(WalkerCoreBlockEntity be, List<LegRuntime> legs, Vector3d velocity, Vec3 heading, double standHeight, boolean grounded) {
        double forward = velocity.x * heading.x + velocity.z * heading.z;
        int leftSwinging = 0, rightSwinging = 0, swinging = 0;
        for (LegRuntime leg : legs) {
            if (leg.state != LegRuntime.State.SWING) continue;
            swinging++;
            if (leg.side < 0) leftSwinging++;
            else rightSwinging++;
        }
        double n = Math.max(1, legs.size());
        double locomotion = clamp(Math.abs(forward) / 2.0 + Math.abs(be.yawRate), 0, 1);
        double tilt = 0;
        double bob = 0;
        if (grounded) {
            double gaitWeight = !legs.isEmpty() && legs.get(0).biped() ? 0 : 0.1;
            tilt = clamp(-be.yawRate * forward * 0.04
                            + gaitWeight * (rightSwinging - leftSwinging) / n * locomotion,
                    -MOTION_TILT, MOTION_TILT);
            bob = -MOTION_DIP * standHeight * swinging / n * locomotion;
        }
        be.motionRoll += (tilt - be.motionRoll) * 0.15;
        be.motionBob += (bob - be.motionBob) * 0.2;
    }

    /**
     * Pushes each foot outward from the centroid of all hips by at least 0.7; planar legs move
     * only along their own axis, and not at all when that axis lies mostly across the radial
     * direction.
     */
    private static Vec3 parkSpread(List<LegRuntime> legs, LegRuntime leg, BlockPos core) {
        double cx = 0, cz = 0;
        for (LegRuntime other : legs) {
            Vec3 o = other.hipLocal(core);
            cx += o.x / legs.size();
            cz += o.z / legs.size();
        }
        Vec3 hip = leg.hipLocal(core);
        Vec3 radial = new Vec3(hip.x - cx, 0, hip.z - cz);
        Vec3 forward = new Vec3(Math.cos(leg.baseYaw), 0, -Math.sin(leg.baseYaw));
        if (radial.lengthSqr() < 0.01) radial = forward;
        radial = radial.normalize();

        if (leg.gait().planar()) {
            double d = radial.dot(forward);
            if (Math.abs(d) < 0.3) return Vec3.ZERO;
            radial = forward.scale(Math.signum(d));
        }
        return radial.scale(Math.max(0.7, 0.2 * leg.gait().reach()));
    }

    /**
     * Every 5 ticks while parked, probes under the hull's four corners and centre and aims to
     * lower the body until 0.3 is left; it then eases parkDrop 0.04 per tick toward the goal, and
     * back to 0 when not parked.
     */
    private static void updateParkDrop(WalkerCoreBlockEntity be, Level level,
                                       ServerSubLevel sub, Pose3dc pose,
                                       BlockPos core, double standHeight, long now) {
        if (!be.parked) { be.parkGoal = 0; }
        else if (now % 5 == 0) {
            BoundingBox3ic box = sub.getPlot().getBoundingBox();
            double ground = Double.MAX_VALUE;
            double[][] footprint = {
                    {box.minX(), box.minZ()}, {box.maxX(), box.minZ()},
                    {box.minX(), box.maxZ()}, {box.maxX(), box.maxZ()},
                    {(box.minX() + box.maxX()) / 2.0, (box.minZ() + box.maxZ()) / 2.0}
            };
            for (double[] column : footprint) {
                Vec3 hull = pose.transformPosition(new Vec3(column[0] + 0.5, box.minY(), column[1] + 0.5));
                var hit = TerrainProbe.down(level, hull, 8, sub);
                if (hit != null) ground = Math.min(ground, hull.y - hit.point().y);
            }
            // With no ground found, the drop is 0.6 × stand height.
            double wanted = ground == Double.MAX_VALUE
                    ? 0.6 * standHeight
                    : ground - PARK_CLEARANCE;
            // Only drop as far as the planted legs can still follow.
            if (wanted > 0 && !legsReach(be, pose, core, wanted)) {
                // Five halvings find the largest drop the planted legs can follow, to within
                // wanted/32.
                double low = 0, high = wanted;
                for (int i = 0; i < 5; i++) {
                    double mid = (low + high) / 2.0;
                    if (legsReach(be, pose, core, mid)) low = mid;
                    else high = mid;
                }
                wanted = low;
            }
            // The goal includes the current drop and height error and stays within 0 to 0.9 ×
            // stand height.
            be.parkGoal = clamp(be.parkDrop + be.heightError + wanted,
                    0, 0.9 * standHeight);
        }
        be.parkDrop += clamp(be.parkGoal - be.parkDrop, -PARK_RATE, PARK_RATE);
    }

    /**
     * Returns the lift needed for hull clearance ahead ({front, rear}, negative infinity when
     * nothing is found) and stores the smallest gap below the hull.
     */
    private static double[] hullClearanceRaise(WalkerCoreBlockEntity be,
                                                 Level level, ServerSubLevel sub,
                                                 Pose3dc pose, Vec3 ahead) {
        // The underside list is rebuilt only when the structure signature changes.
        if (be.undersides == null || be.undersideSignature != be.structureSignature) {
            be.undersides = undersides(level, sub);
            be.undersideSignature = be.structureSignature;
        }
        double front = Double.NEGATIVE_INFINITY, rear = Double.NEGATIVE_INFINITY;
        double least = Double.MAX_VALUE;
        Vec3 centre = pose.transformPosition(Vec3.atCenterOf(be.getBlockPos()));
        for (Vec3 block : be.undersides) {
            Vec3 world = pose.transformPosition(block);
            boolean isFront = ahead != Vec3.ZERO
                    && (world.x - centre.x) * ahead.x + (world.z - centre.z) * ahead.z > 0;
            var below = TerrainProbe.down(level, world.add(0, 1.0, 0), 6, sub);
            if (below != null) {
                double need = below.point().y + HULL_CLEARANCE - world.y;
                if (isFront) front = Math.max(front, need);
                else rear = Math.max(rear, need);
                least = Math.min(least, world.y - below.point().y);
            }
            if (ahead == Vec3.ZERO) continue;
            var forward = TerrainProbe.down(level,
                    world.add(ahead.x, 1.5, ahead.z), 6.5, sub);
            if (forward != null)
                front = Math.max(front, forward.point().y + HULL_CLEARANCE - world.y);
        }
        be.hullClearance = least;
        return new double[]{front, rear};
    }

    /**
     * Takes the lowest solid block of each column in the plot; above 24 columns it keeps the
     * lowest 8 plus every step-th, so 100 columns keep 8 + 19.
     */
    private static List<Vec3> undersides(Level level, ServerSubLevel sub) {
        BoundingBox3ic box = sub.getPlot().getBoundingBox();
        List<Vec3> all = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++)
            for (int z = box.minZ(); z <= box.maxZ(); z++)
                for (int y = box.minY(); y <= box.maxY(); y++)
                    if (!level.getBlockState(cursor.set(x, y, z))
                            .getCollisionShape(level, cursor).isEmpty()) {
                        all.add(new Vec3(x + 0.5, y, z + 0.5));
                        break;
                    }
        if (all.size() <= 24) return all;

        // Keep the lowest eight and a thinned-out sample of the rest.
        all.sort(Comparator.comparingDouble(p -> p.y));
        List<Vec3> sample = new ArrayList<>(all.subList(0, 8));
        int step = Math.max(1, (all.size() - 8) / 16);
        for (int i = 8; i < all.size(); i += step) sample.add(all.get(i));
        return sample;
    }

    /**
     * Checks that every grounded stance foot stays reachable with the body lowered by liftOffset.
     */
    private static boolean legsReach(WalkerCoreBlockEntity be, Pose3dc pose,
                                     BlockPos core, double liftOffset) {
        List<LegRuntime> legs = be.walking();
        for (LegRuntime leg : legs) {
            if (leg.state != LegRuntime.State.STANCE || !leg.grounded) continue;
            double[] local = legFrame(leg, pose, core, leg.anchor);
            local[1] += liftOffset;
            if (!leg.reachableLocal(local, core)) return false;
        }
        return true;
    }

    static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
    /**
     * Maps an angle into [-π, π].
     */
    static double wrap(double a) {
        while (a > Math.PI) a -= 2 * Math.PI;
        while (a < -Math.PI) a += 2 * Math.PI;
        return a;
    }
}
