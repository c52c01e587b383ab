package dev.torbevia.walker;

import dev.torbevia.core.JointChain;
import dev.torbevia.core.LegGait;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One leg's runtime state inside a walker.
 */
public final class LegRuntime {
    public enum State {STANCE, SWING}

    public final BuiltLeg built;
    /** Azimuth of the leg around the core, in radians. */
    public final double baseYaw;
    public final int order;
    public final int side;

    /** Whether this leg is an arm rather than a walking leg. */
    public final boolean arm;
    public double armSwing, armSwingVel;
    public double elbowBend, elbowBendVel;
    public int shoulder;
    public int elbow = -1;
    public double armForwardSign;
    public double elbowForwardSign;
    public double armSwingCentre;
    @Nullable public boolean[] stillJoints;
    @Nullable public double[] armBase;

    public State state = State.STANCE;
    public boolean grounded;
    /** Planted foot position, returned by {@link #footWorld} while in stance. */
    public Vec3 anchor = Vec3.ZERO;
    /** Start and end of the current swing; {@link #footWorld} interpolates
     *  between them. */
    public Vec3 swingFrom = Vec3.ZERO;
    public Vec3 swingTo = Vec3.ZERO;
    /** Time the current swing started; the swing is sampled against it. */
    public long swingStart;
    public int swingTicks = 1;
    public double swingHeight;
    public int blockedTicks;
    public int outOfReachTicks;
    public int hangTicks;
    public long landedAt;
    public int missedGround;
    public boolean settled;
    @Nullable public Vec3 actualFoot;
    @Nullable public Vec3 lastFoothold;
    /** Friction of the surface under this foot (see {@link TerrainProbe#frictionOf}). */
    public double friction = 1.0;
    /** Sideways offset added to the neutral stance position. */
    public Vec3 spread = Vec3.ZERO;
    /** Extra height added to the hanging foot position. */
    public double hangLift;
    /** Foot position at takeoff; the air foot blends from it to the hang pose. */
    @Nullable public Vec3 takeoff;
    public int manualSide = 1;
    @Nullable public JointChain armChain;

    /** Air foot target that replaces the hang pose when set. */
    @Nullable public Vec3 flightFoot;
    /** Manually commanded foot target; takes precedence over every other air target. */
    @Nullable public Vec3 manualFoot;
    @Nullable public WalkerCargo.Grip grip;
    public double gripStrain;
    @Nullable public WalkerLimbs.Track manualAim;
    @Nullable public WalkerLimbs.Track manualHand;

    /** Whether the foot is held by a manual target or a grip. */
    public boolean heldElsewhere() {
        return manualFoot != null || grip != null;
    }

    public Vec3 flightSway = Vec3.ZERO;
    public long takeoffTime;
    public int flightTicks = 1;

    @Nullable
    private LegGait gait;
    private double halfStride = -1;
    public int footingCooldown;
    public static final int FOOTING_COOLDOWN = 10;
    /** Number of non-arm legs on the walker, set by {@link #countLegs}. */
    private int walkingLegs;
    public static final double BIPED_DIP = 0.12;
    /** When set, the hanging foot drops by its full available reach instead
     *  of a partial droop. */
    public boolean reachForGround;
    public static final double HANG_DROOP = 0.2;

    public LegRuntime(BuiltLeg built, double baseYaw, int order, int side, boolean arm) {
        this.built = built;
        this.baseYaw = baseYaw;
        this.order = order;
        this.side = side;
        this.arm = arm;
    }

    /** The leg's gait, built on first use and rebuilt after the walking-leg
     *  count changes. */
    public LegGait gait() {
        // The gait depends on biped(), so it must be dropped whenever the walking-leg count
        // changes; countLegs does that.
        if (gait == null) gait = gaitOf(built, biped());
        return gait;
    }

    /** True for a walking leg when only one or two legs walk. */
    public boolean biped() {
        // Zero walking legs counts as not biped, so a walker made only of arms keeps the default
        // gait.
        return !arm && walkingLegs > 0 && walkingLegs <= 2;
    }

    /** Counts the walking legs and drops the cached gait and stride of every
     *  leg whose count changed. */
    public static void countLegs(List<LegRuntime> legs) {
        int walking = 0;
        for (LegRuntime leg : legs) if (!leg.arm) walking++;
        for (LegRuntime leg : legs) {
            // Legs whose count did not change keep their cached gait and stride.
            if (leg.walkingLegs == walking) continue;
            leg.walkingLegs = walking;
            leg.gait = null;
            leg.halfStride = -1;
        }
    }

    /** Half of the foot's travel per step, derived from the chain's reach
     *  around the stance height. Cached until the gait is rebuilt. */
    public double maxHalfStride() {
        if (halfStride < 0) {
            LegGait gait = gait();
            double side = gait.planar() ? planeOffset() : 0;
            // For a planar leg, the reach is first reduced to the circle left in the walk plane,
            // e.g. reach 3 and plane offset 1 give r = sqrt(8) ≈ 2.83.
            double r = Math.sqrt(Math.max(0, built.chain.reach() * built.chain.reach() - side * side));
            // A biped plans its stride at a slightly lower stance height.
            double h = gait.standHeight() * (biped() ? 0.88 : 1);
            double out = gait.planar() ? restAlong() : gait.reach();
            double around = Math.sqrt(Math.max(0, r * r - h * h));
            // A planar leg subtracts its rest offset linearly; otherwise the offset is removed in
            // quadrature, e.g. around 2 and out 1.2 give half = 1.6.
            double half = gait.planar() ? around - Math.abs(out) : Math.sqrt(Math.max(0, around * around - out * out));
            // Only 52% of the geometric half-range is used, with a floor of 0.4, e.g. half 1.6
            // gives 0.832.
            halfStride = Math.max(0.4, 0.52 * half);
        }
        return halfStride;
    }

    /** The rest foot's offset from the hip along the leg's yaw axis. */
    public double restAlong() {
        double[] hip = built.restPivots[0];
        double[] foot = built.standFoot;
        double dx = foot[0] - hip[0];
        double dz = foot[2] - hip[2];
        // Projects the hip-to-foot offset onto the yaw axis; planeOffset below uses the
        // perpendicular projection with the same angle.
        return dx * Math.cos(baseYaw) - dz * Math.sin(baseYaw);
    }

    /** The rest foot's offset across that axis: the plane the leg walks in.
     *  Zero for a non-planar gait. */
    public double planeOffset() {
        if (!gait().planar()) return 0;
        double[] hip = built.restPivots[0];
        double[] foot = built.standFoot;
        double dx = foot[0] - hip[0];
        double dz = foot[2] - hip[2];
        return dx * Math.sin(baseYaw) + dz * Math.cos(baseYaw);
    }

    /** Hip pivot at rest, in the core's local coordinates. */
    public Vec3 hipLocal(BlockPos corePos) {
        double[] p = built.restPivots[0];
        return Vec3.atLowerCornerOf(corePos).add(p[0], p[1], p[2]);
    }

    /** The standing foot position, in the core's local coordinates. */
    public Vec3 restFootLocal(BlockPos corePos) {
        double[] p = built.standFoot;
        return Vec3.atLowerCornerOf(corePos).add(p[0], p[1], p[2]);
    }

    /** Where the foot hangs without ground: below the rest foot, by the drop
     *  left within 92% of the chain's reach, scaled by {@link #HANG_DROOP}
     *  unless reaching for ground. */
    public Vec3 hangFootLocal(BlockPos corePos) {
        double[] hip = built.restPivots[0];
        double[] foot = built.standFoot;
        double dx = foot[0] - hip[0];
        double dy = foot[1] - hip[1];
        double dz = foot[2] - hip[2];
        double r = 0.92 * built.chain.reach();
        double room = r * r - dx * dx - dz * dz;
        // The drop is the vertical room inside 92% of reach plus dy (negative when the foot is
        // below the hip), never negative; with no horizontal room the foot does not drop.
        double down = room > 0 ? Math.max(0, dy + Math.sqrt(room)) : 0;
        return restFootLocal(corePos).add(0, -(reachForGround ? 1.0 : HANG_DROOP) * down, 0);
    }

    /** Fraction of the reach beyond the standing distance that counts as comfortable. */
    public static final double COMFORT_SLACK = 0.35;

    /** How far the foot may comfortably reach: the standing distance plus
     *  {@link #COMFORT_SLACK} of the remaining reach. */
    public double comfortReach(BlockPos corePos) {
        double stand = hipLocal(corePos).distanceTo(restFootLocal(corePos));
        double reach = built.chain.reach();
        // Capped at the full reach, and a stand distance already beyond reach adds no slack.
        return Math.min(reach, stand + COMFORT_SLACK * Math.max(0, reach - stand));
    }

    /** Smoothstep from 0 to 1 after takeoff, over half the flight time but at
     *  least four ticks. */
    public double takeoffBlend(double time) {
        // The divisor is at least 4 ticks, so short flights still blend over 4 ticks rather than
        // snapping.
        double p = Math.max(0, Math.min(1, (time - takeoffTime) / Math.max(4.0, 0.5 * flightTicks)));
        return p * p * (3 - 2 * p);
    }

    /** Foot target while airborne: the manual foot, then the flight foot,
     *  otherwise the hang pose blended in from the takeoff pose. */
    public Vec3 airFootLocal(BlockPos corePos, double time, UnaryOperator<Vec3> toPlot) {
        if (manualFoot != null) return manualFoot;
        if (flightFoot != null) return flightFoot;
        Vec3 hang = hangFootLocal(corePos).add(0, hangLift, 0);
        if (takeoff == null) return hang;
        double e = takeoffBlend(time);
        // The takeoff point goes through toPlot before blending, while the hang pose is used as
        // is.
        return e >= 1 ? hang : toPlot.apply(takeoff).lerp(hang, e);
    }

    public final int[] reachBudget = {REACH_BUDGET};
    public static final int REACH_BUDGET = 8;
    public static final double SPEED_LENGTH = 6.0;

    /** Whether a target, given relative to the hip in the leg's yaw frame
     *  (along, up, across), can be reached. A leg without a swivel rejects
     *  targets off its walk plane. */
    public boolean reachableLocal(double[] local, BlockPos corePos) {
        return reachableLocal(local, corePos, 0.25);
    }

    public boolean reachableLocal(double[] local, BlockPos corePos, double planarTolerance) {
        // A leg without a swivel cannot leave its walk plane, so targets more than the tolerance
        // across it are rejected before solving.
        if (!built.hasSwivel && Math.abs(local[2] - planeOffset()) > planarTolerance) return false;
        // Without a swivel the across component is snapped onto the walk plane.
        double side = built.hasSwivel ? local[2] : planeOffset();
        double c = Math.cos(baseYaw), s = Math.sin(baseYaw);
        Vec3 hip = hipLocal(corePos).subtract(Vec3.atLowerCornerOf(corePos));
        // Rotates (along, across) by baseYaw into core-local x and z and adds the hip; this is the
        // inverse of restAlong and planeOffset.
        double[] target = {hip.x + local[0] * c + side * s, hip.y + local[1], hip.z - local[0] * s + side * c};
        // reachBudget is passed as a mutable one-element array, so the chain can spend from it
        // across calls.
        return built.chain.reachable(target, built.angles, 0.12, reachBudget);
    }

    /** Builds the leg's gait from its assembled shape. Legs with two or more
     *  hinges stand slightly crouched. */
    private static LegGait gaitOf(BuiltLeg leg, boolean biped) {
        double[] hip = leg.restPivots[0];
        double dx = leg.standFoot[0] - hip[0];
        double dz = leg.standFoot[2] - hip[2];
        double vertical = hip[1] - leg.standFoot[1];
        long hinges = leg.joints.stream().filter(j -> !j.swivel).count();
        double crouch = biped ? 0.06 : 0.15;
        // Crouching takes 6% (biped) or 15% of the vertical drop; the stand height never falls
        // below 0.5.
        double stand = Math.max(0.5, hinges >= 2 ? vertical - crouch * vertical : vertical);
        double length = leg.chain.reach();
        return new LegGait(
                !leg.hasSwivel,
                Math.hypot(dx, dz),
                stand,
                Math.max(0.8, (biped ? 0.5 : 0.35) * length),
                Math.max(0.4, Math.min(Math.max(1.5, 0.12 * length), 0.2 * stand)),
                2.2 * sizeScale(length));
    }

    /** Scale for size-proportional margins: 1 up to a reach of
     *  {@link #SPEED_LENGTH}, growing with the square root beyond. */
    public static double sizeScale(double length) {
        // A reach of 24 gives sqrt(4) = 2.
        return Math.sqrt(Math.max(1.0, length / SPEED_LENGTH));
    }

    /** Neutral stance foot position in the core's local coordinates,
     *  including the {@link #spread} offset. */
    public Vec3 neutralLocal(BlockPos corePos) {
        LegGait gait = gait();
        double c = Math.cos(baseYaw);
        double s = Math.sin(baseYaw);
        if (gait.planar()) {
            double along = restAlong();
            double side = planeOffset();
            return hipLocal(corePos).add(
                    c * along + s * side + spread.x,
                    -gait.standHeight(),
                    -s * along + c * side + spread.z);
        }
        return hipLocal(corePos).add(
                c * gait.reach() + spread.x,
                -gait.standHeight(),
                -s * gait.reach() + spread.z);
    }

    /** Foot position at a given time: the anchor in stance, otherwise a
     *  smoothstep swing with a lifted arc that returns to zero at touchdown. */
    public Vec3 footWorld(double time) {
        if (state != State.SWING) return anchor;
        // Clamped, so times outside the swing give its endpoints; swingTicks is kept at least 1 on
        // load.
        double t = Math.max(0, Math.min(1, (time - swingStart) / swingTicks));
        double s = t * t * (3 - 2 * t);
        // The lift is zero at both ends, so the foot takes off and lands at the interpolated
        // points.
        double lift = Math.pow(Math.sin(Math.PI * t), 0.6); // fuller than sin
        return swingFrom.lerp(swingTo, s).add(0, swingHeight * lift, 0);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("yaw", baseYaw);
        tag.putInt("order", order);
        tag.putInt("side", side);
        tag.putBoolean("arm", arm);
        // Only the swing state is saved; every other runtime field starts at its default after
        // load.
        tag.putBoolean("swing", state == State.SWING);
        tag.putBoolean("grounded", grounded);
        putVec(tag, "a", anchor);
        putVec(tag, "f", swingFrom);
        putVec(tag, "t", swingTo);
        tag.putLong("ss", swingStart);
        tag.putInt("st", swingTicks);
        tag.putDouble("sh", swingHeight);
        tag.put("built", built.save());
        return tag;
    }

    /** Rebuilds one leg. Null if the built pose is missing. */
    @Nullable
    public static LegRuntime load(CompoundTag tag) {
        if (!tag.contains("built")) return null;
        LegRuntime leg = new LegRuntime(BuiltLeg.load(tag.getCompound("built")),
                tag.getDouble("yaw"), tag.getInt("order"), tag.getInt("side"),
                tag.getBoolean("arm"));
        leg.state = tag.getBoolean("swing") ? State.SWING : State.STANCE;
        leg.grounded = tag.getBoolean("grounded");
        leg.anchor = getVec(tag, "a");
        leg.swingFrom = getVec(tag, "f");
        leg.swingTo = getVec(tag, "t");
        leg.swingStart = tag.getLong("ss");
        // A stored value of 0 or less becomes 1 so footWorld never divides by zero.
        leg.swingTicks = Math.max(1, tag.getInt("st"));
        leg.swingHeight = tag.getDouble("sh");
        return leg;
    }

    private static void putVec(CompoundTag tag, String key, Vec3 v) {
        tag.putDouble(key + "x", v.x);
        tag.putDouble(key + "y", v.y);
        tag.putDouble(key + "z", v.z);
    }

    private static Vec3 getVec(CompoundTag tag, String key) {
        return new Vec3(tag.getDouble(key + "x"), tag.getDouble(key + "y"), tag.getDouble(key + "z"));
    }
}
