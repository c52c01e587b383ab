package dev.torbevia.walker;

import dev.torbevia.content.WalkerCoreBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Swimming: once the water under the body is deeper than the walker stands
 * tall, the body floats at the surface and the legs paddle in circles. Near a
 * bank ahead, the body lifts and the front legs reach onto the bank.
 */
public final class WalkerSwim {

    /** Scale of the commanded velocity while swimming. */
    public static final double SWIM_SPEED = 0.8;
    /** Depth of the body's centre below the water surface. */
    static final double DRAFT = 0.35;

    /**
     * Each stroke rate is in cycles per second: row advances the phase by 2*pi*strokes*0.05 per
     * tick, assuming 20 ticks per second.
     */
    private static final double STROKES_BASE = 0.35;
    private static final double STROKES_PER_GEAR = 0.06;
    private static final double STROKES_PER_SPEED = 0.035;
    private static final double STROKE = 0.22;
    private static final double TUCK = 0.25;
    private static final double LIFT_RATE = 0.08;
    private static final double SINK_RATE = 0.15;

    private WalkerSwim() {
    }

    /** The water surface height above a point, or NaN when the point is not in water. */
    static double surface(Level level, Vec3 point) {
        Vec3 world = WalkerFrame.toWorld(point);
        BlockPos pos = BlockPos.containing(world);
        if (!level.getFluidState(pos).is(FluidTags.WATER)) {
            return Double.NaN;
        }
        int i = 0;
        // The upward scan is capped at 64 blocks, so a taller water column reports a surface at
        // most 64 blocks above the first block.
        while (i < 64 && level.getFluidState(pos.above()).is(FluidTags.WATER)) {
            pos = pos.above();
            i++;
        }
        // The fluid height is added to the top water block's Y, giving the actual water line for a
        // partly filled block.
        return WalkerFrame.fromWorld(new Vec3(world.x,
                pos.getY() + level.getFluidState(pos).getHeight(level, pos), world.z)).y;
    }

    /**
     * The swim controller. Returns true when the water owns the legs this tick.
     */
    static boolean tick(WalkerCoreBlockEntity be, ServerSubLevel sub, List<LegRuntime> legs,
                        Pose3dc pose, Vec3 com, Vec3 commandVel, Vector3d velocity, long time) {
        Level level = be.getLevel();
        if (level == null || be.flying || !be.upright()) {
            // flying or tipped over: no swimming
            if (be.swimming) {
                stop(be, legs);
            }
            return false;
        }
        // find the water surface
        double top = surface(level, com);
        if (Double.isNaN(top)) {
            // retry one block lower, then below standing height, for a body
            // just above the surface or one standing in the water
            top = surface(level, com.subtract(0.0, 1.0, 0.0));
        }
        if (Double.isNaN(top)) {
            top = surface(level, com.subtract(0.0, be.standComHeight + 0.5, 0.0));
        }
        if (Double.isNaN(top)) {
            if (!be.swimming) {
                // on land: learn the standing height
                learnStandHeight(be, legs, com);
            }
            if (be.swimming) {
                stop(be, legs);
            }
            return false;
        }
        TerrainProbe.Ground bed = TerrainProbe.down(level, com.add(0, 0.5, 0),
                be.standComHeight * 3.0 + 48.0, sub);
        // With no bed found within the probe range, the depth counts as infinite, so swimming
        // starts.
        double depth = bed == null ? Double.POSITIVE_INFINITY : top - bed.point().y;
        // The thresholds differ, 1.05 to start and 0.95 to stop times standComHeight plus 0.35, so
        // the walker does not flip between modes when the depth is near its height. For example,
        // with a height of 2 it starts above 2.45 and stops below 2.25.
        if (!be.swimming && depth > be.standComHeight * 1.05 + 0.35) {
            be.swimming = true;
        } else if (be.swimming && (depth < be.standComHeight * 0.95 + 0.35)) {
            stop(be, legs);
            return false;
        }
        if (!be.swimming) {
            return false;
        }

        // lookahead: when a bank rises ahead, lift the body toward standing
        // height above it
        Vec3 bank = (be.throttle > 0.1 || be.throttle < -0.1)
                ? bankAhead(be, sub, legs, pose, com, top)
                : null;
        double lift = bank == null ? 0.0
                : Math.max(0.0, bank.y + 0.9 * be.standComHeight - (top - DRAFT));
        // ease the lift, rising and sinking at capped rates
        double liftStep = Math.max(-SINK_RATE, Math.min(LIFT_RATE, lift - be.swimLift));
        be.swimLift += liftStep;
        // slow bob on the swell, fading as the body lifts
        double bob = 0.06 * Math.sin(time * 0.12) * Math.max(0.0, 1.0 - be.swimLift);
        // The target height is the surface minus the draft plus the eased lift and bob. The
        // controller reads this as an error against the current centre height.
        be.heightError = (top - DRAFT) + be.swimLift + bob - com.y;
        be.targetVelocity.set(commandVel.x * SWIM_SPEED, 0.0, commandVel.z * SWIM_SPEED);
        // the water carries the body: every leg counts as support
        be.gaitLag = 0.0;
        be.stanceCount = legs.size();
        be.supportScale = 1.0;
        be.comSupported = true;
        be.supportPoint = null;
        be.terrainNormal.set(0, 1, 0);
        be.urgency = 0.0;
        be.crouch = 0.0;
        // let motion roll and bob die out
        be.motionRoll *= 0.9;
        be.motionBob *= 0.9;
        // a gentle swell pitch and roll, plus a lean into turns
        double speed = Math.hypot(velocity.x, velocity.z);
        double pitch = 0.045 * Math.sin(time * 0.07) + 0.02 * Math.min(1.0, speed / 4.0);
        double roll = 0.055 * Math.sin(time * 0.05 + 1.0) - 0.15 * be.yawRate;
        // eased toward the target
        be.flightPitch += (pitch - be.flightPitch) * 0.08;
        be.flightRoll += (roll - be.flightRoll) * 0.08;
        row(be, legs, pose, speed, top, bank);
        if (time % 24L == 0L && be.swimStroke > 0.3) {
            Vec3 at = WalkerFrame.toWorld(com);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_SWIM,
                    SoundSource.BLOCKS, 0.5f, 0.7f + level.random.nextFloat() * 0.2f);
        }
        return true;
    }

    private static void row(WalkerCoreBlockEntity be, List<LegRuntime> legs, Pose3dc pose,
                            double speed, double top, @Nullable Vec3 bank) {
        BlockPos core = be.getBlockPos();
        Direction facing = be.getBlockState().getValue(WalkerCoreBlock.FACING);
        Vec3 ahead = Vec3.atLowerCornerOf(facing.getNormal());
        // turning counts as effort too, so a walker turning in place still paddles
        double paddling = Math.max(Math.abs(be.throttle),
                Math.min(1.0, Math.abs(be.yawRate) / WalkerSwim.SWIM_SPEED));
        // GEAR_SPEED is indexed by be.gear, so the gear must be a valid index into it.
        double strokes = paddling * (STROKES_BASE + STROKES_PER_GEAR * WalkerBrain.GEAR_SPEED[be.gear])
                + STROKES_PER_SPEED * speed;
        // The stroke-speed factor eases 10% per tick toward paddling effort plus speed/3, capped
        // at 1.
        be.swimPhase = (be.swimPhase + 2.0 * Math.PI * strokes * 0.05) % (2.0 * Math.PI);
        be.swimStroke += (Math.min(1.0, paddling + speed / 3.0) - be.swimStroke) * 0.1;

        // legs ahead of the body's centre reach for the bank
        Vec3 dirWorld = pose.transformNormal(ahead).scale(Math.signum(be.throttle));
        for (LegRuntime leg : legs) {
            double reach = leg.built.chain.reach();
            Vec3 rest = leg.restFootLocal(core);
            Vec3 hip = leg.hipLocal(core);
            Vec3 hipWorld = pose.transformPosition(hip);
            boolean onComingShore = bank != null && hipWorld.subtract(pose.position().x(),
                    hipWorld.y, pose.position().z()).dot(dirWorld) > 0.0;
            Vec3 foot;
            if (onComingShore) {
                // plant half a leg ahead of the hip, at the bank's height
                Vec3 onto = hipWorld.add(dirWorld.scale(0.5 * reach));
                foot = pose.transformPositionInverse(new Vec3(onto.x, bank.y, onto.z));
            } else {
                // paddle: circle around a foot tucked toward the hip, phased
                // by the leg's order and side
                double a = be.swimPhase + leg.order * Math.PI / 2.0
                        + (leg.side > 0 ? Math.PI : 0.0);
                Vec3 tucked = rest.add(hip.subtract(rest).scale(TUCK));
                double r = STROKE * reach * be.swimStroke;
                // The circle lies in the plane of the body's forward axis and vertical, with its
                // vertical radius half the horizontal one.
                foot = tucked.add(ahead.scale(r * Math.cos(a)))
                        .add(0.0, 0.5 * r * Math.sin(a), 0.0);
            }
            leg.flightFoot = foot;
            leg.state = LegRuntime.State.STANCE;
            leg.grounded = false;
            leg.takeoff = null;
            leg.hangLift = 0.0;
            leg.anchor = pose.transformPosition(foot);
            // occasional splashes where a paddle works at the surface
            if (be.getLevel() instanceof ServerLevel level
                    && be.swimStroke > 0.3
                    && Math.abs(leg.anchor.y - top) < 0.6
                    && level.random.nextInt(6) == 0) {
                Vec3 at = WalkerFrame.toWorld(new Vec3(leg.anchor.x, top, leg.anchor.z));
                level.sendParticles(ParticleTypes.SPLASH, at.x, at.y, at.z, 6, 0.3, 0.05, 0.3, 0.1);
            }
        }
    }

    /**
     * Ground ahead in the direction of travel lying between just below the
     * water line and the body's standing height above it, or null.
     */
    @Nullable
    private static Vec3 bankAhead(WalkerCoreBlockEntity be, ServerSubLevel sub,
                                  List<LegRuntime> legs, Pose3dc pose, Vec3 com, double top) {
        Level level = be.getLevel();
        if (level == null) {
            return null;
        }
        Direction facing = be.getBlockState().getValue(WalkerCoreBlock.FACING);
        Vec3 dir = pose.transformNormal(Vec3.atLowerCornerOf(facing.getNormal()));
        dir = new Vec3(dir.x, 0, dir.z);
        if (dir.lengthSqr() < 1e-6) {
            return null;
        }
        // The direction is flattened before normalising, so a pitched body still probes
        // horizontally; near-vertical facing gives up.
        dir = dir.normalize().scale(Math.signum(be.throttle));
        // probe as far as the foremost hip plus a leg's reach
        double front = 0.0;
        double reach = 0.0;
        for (LegRuntime leg : legs) {
            front = Math.max(front, pose.transformPosition(leg.hipLocal(be.getBlockPos())).subtract(com).dot(dir));
            reach = Math.max(reach, leg.built.chain.reach());
        }
        double highest = top + 0.9 * be.standComHeight; // highest ground that counts as a bank
        for (double d = 1.0; d <= front + 0.8 * reach; d += 0.5) {
            Vec3 p = com.add(dir.scale(d));
            TerrainProbe.Ground g = TerrainProbe.down(level, new Vec3(p.x, highest + 1.0, p.z),
                    be.standComHeight + 3.0, sub);
            // Ground counts as a bank only between 0.2 below the surface and 0.9 standing heights
            // above it; anything higher is treated as a wall and is passed over.
            if (g != null && g.point().y >= top - 0.2 && g.point().y <= highest) {
                return g.point();
            }
        }
        return null;
    }

    static void stop(WalkerCoreBlockEntity be, List<LegRuntime> legs) {
        be.swimming = false;
        be.swimLift = 0.0;
        be.swimStroke = 0.0;
        for (LegRuntime leg : legs) {
            leg.flightFoot = null;
            leg.grounded = false;
            leg.state = LegRuntime.State.STANCE;
        }
    }

    /**
     * The height is learned only when at least half the legs, and at least one, are planted. It
     * then eases 5% toward the centre height above the mean foot height.
     */
    private static void learnStandHeight(WalkerCoreBlockEntity be, List<LegRuntime> legs, Vec3 com) {
        double feet = 0.0;
        int n = 0;
        for (LegRuntime leg : legs) {
            if (leg.state == LegRuntime.State.STANCE && leg.grounded && leg.anchor != null) {
                feet += leg.anchor.y;
                n++;
            }
        }
        if (n < Math.max(1, legs.size() / 2)) {
            return;
        }
        be.standComHeight += ((com.y - feet / n) - be.standComHeight) * 0.05;
    }
}
