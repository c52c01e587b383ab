package dev.torbevia.walker;

import dev.torbevia.content.LegFootBlock;
import dev.torbevia.content.SpikedFootBlock;
import dev.torbevia.content.WalkerCoreBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Climbing: turns the walker's surface frame toward walls and slopes it walks
 * onto, and back to plain gravity when it can no longer climb.
 */
public final class WalkerClimb {
    /** Largest turn taken per update toward a new surface. */
    private static final double TURN_STEP = Math.toRadians(4.5);
    /** How far a found surface must differ from the current one before it
     *  becomes the target. */
    private static final double NEW_SURFACE = Math.toRadians(35.0);
    /** Ticks without power after which the walker stops climbing. */
    private static final int UNPOWERED_HOLD = 20;

    private WalkerClimb() {
    }

    /** Arm or disarm the spiked feet of the walking legs. */
    private static void arm(WalkerCoreBlockEntity be, boolean on) {
        if (!(be.getLevel() instanceof ServerLevel level)) {
            return;
        }
        for (LegRuntime leg : be.walking()) {
            if (leg.built.footKind != LegFootBlock.Kind.CLIMB) {
                continue;
            }
            BlockPos pos = leg.built.footBlockPlot();
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof SpikedFootBlock
                && state.getValue(SpikedFootBlock.ARMED) != on) {
                level.setBlock(pos, state.setValue(
                    SpikedFootBlock.ARMED, on), 3);
            }
        }
    }

    /** The walker can climb when at least half of its legs (and at least one)
     *  end in a climbing foot. */
    public static boolean canClimb(List<LegRuntime> legs) {
        int climbing = 0;
        for (LegRuntime leg : legs) {
            if (leg.built.footKind == LegFootBlock.Kind.CLIMB) {
                climbing++;
            }
        }
        // Half rounded up, so odd counts need the majority: 3 legs need 2 climbing feet, 5 need 3.
        // An empty list needs 1 and so never climbs.
        return climbing >= Math.max(1, (legs.size() + 1) / 2);
    }

    /**
     * Runs once per tick. It keeps be.climbing, the spike state and the surface frame in step, and
     * turns at most TURN_STEP per call toward be.targetUp.
     */
    public static void update(WalkerCoreBlockEntity be, ServerSubLevel sub, List<LegRuntime> legs, long time) {
        boolean able = !legs.isEmpty() && canClimb(legs) && !be.flying && !be.suctionOff
            && be.unpoweredTicks < UNPOWERED_HOLD;
        be.climbing = able;
        // Re-arm on every change, and every 40 ticks in case a foot block was replaced.
        if (able != be.spikesArmed || time % 40 == 0) {
            be.spikesArmed = able;
            arm(be, able);
        }
        if (!able) {
            // Without climbing, return to plain gravity.
            if (!be.upright()) {
                // The walker is not upright, so this jumps straight back to world up in one call,
                // with no stepping.
                turnTo(be, legs, new Vector3d(0.0, 1.0, 0.0));
            }
            // A stale target would resume the turn as soon as climbing is allowed again.
            be.targetUp = null;
            return;
        }

        // Tilted with no foot in stance: after half a second of that, give up
        // the surface and turn back to plain gravity.
        if (be.upright() || be.stanceCount != 0) {
            be.unheldTicks = 0;
        } else if (++be.unheldTicks > 10) {
            turnTo(be, legs, new Vector3d(0.0, 1.0, 0.0));
            be.targetUp = null;
        }

        // Look for a new surface every few ticks while the throttle is up.
        if (be.targetUp == null && be.throttle > 0.3 && time >= be.nextSurfaceCheck) {
            be.nextSurfaceCheck = time + 4;
            Vector3d found = nextSurface(be, sub, legs);
            // Surfaces within 35 degrees of the current up are ignored, so small bumps never start
            // a turn.
            if (found != null && found.angle(be.surfaceUp) > NEW_SURFACE) {
                be.targetUp = found;
            }
        }

        if (be.targetUp == null) {
            return;
        }
        double left = be.surfaceUp.angle(be.targetUp);
        // Once within one step, it snaps to the exact target and clears it, which ends the turn
        // without overshoot.
        if (left <= TURN_STEP) {
            turnTo(be, legs, new Vector3d(be.targetUp));
            be.targetUp = null;
            return;
        }
        // One short turn toward the target instead of all of it at once.
        Quaterniond step = new Quaterniond().rotationTo(be.surfaceUp, be.targetUp);
        // Slerp from identity by TURN_STEP/left turns by exactly TURN_STEP. For example, with 90
        // degrees left, the fraction is 0.05, which gives 4.5 degrees.
        Quaterniond part = new Quaterniond().slerp(step, TURN_STEP / left);
        turnTo(be, legs, part.transform(new Vector3d(be.surfaceUp)).normalize());
    }

    /**
     * The surface ahead: a wall the hull faces, or failing that a slope that
     * falls away in front of it. {@code null} means no new surface was found.
     */
    @Nullable
    private static Vector3d nextSurface(WalkerCoreBlockEntity be, ServerSubLevel sub,
                                        List<LegRuntime> legs) {
        Level level = be.getLevel();
        if (level == null) {
            return null;
        }
        Pose3dc pose = sub.logicalPose();
        Vec3 up = new Vec3(be.surfaceUp.x, be.surfaceUp.y, be.surfaceUp.z);
        Direction facing = be.getBlockState().getValue(WalkerCoreBlock.FACING);
        Vec3 fwd = pose.transformNormal(Vec3.atLowerCornerOf(facing.getNormal()));
        // Removes the part of forward that lies along up, so probes run along the current surface.
        // If forward lies along up, nothing is left and the method gives up.
        fwd = fwd.subtract(up.scale(fwd.dot(up)));
        if (fwd.lengthSqr() < 1e-6) {
            return null;
        }
        fwd = fwd.normalize();

        // Longest leg reach and lowest stand height, scaled into world units.
        double reach = 0;
        double stand = Double.MAX_VALUE;
        for (LegRuntime leg : legs) {
            reach = Math.max(reach, leg.built.chain.reach());
            stand = Math.min(stand, leg.gait().standHeight());
        }
        double scale = WalkerFrame.scaleOf(pose);
        reach *= scale;
        stand *= scale;

        Vec3 centre = pose.transformPosition(Vec3.atCenterOf(be.getBlockPos()));
        // The wall probe reaches 10% past the longest leg plus one block.
        BlockHitResult wall = clip(level, sub, centre, centre.add(fwd.scale(reach * 1.1 + 1.0)));
        if (wall != null) {
            // Only a wall that faces back toward the hull counts.
            Vec3 n = Vec3.atLowerCornerOf(wall.getDirection().getNormal());
            // Below -0.7 means the wall faces within about 45 degrees of straight back at the
            // hull.
            if (n.dot(fwd) < -0.7) {
                // The wall must also continue at standing height.
                Vec3 high = centre.add(up.scale(stand));
                if (clip(level, sub, high, high.add(fwd.scale(reach * 1.4 + 1.0))) != null) {
                    return new Vector3d(n.x, n.y, n.z);
                }
            }
            // A wall hit that fails either test still blocks the slope search.
            return null;
        }

        // No wall: check for a slope falling away ahead. The hover height is
        // the average height of the hull above its planted feet, or the stand
        // height when none are planted.
        double height = 0;
        int planted = 0;
        Pose3dc framed = WalkerFrame.pose(pose, be.toSurface);
        // This height is measured in the surface frame, the same frame as the leg anchors, and is
        // then scaled to world units.
        double centreUp = framed.transformPosition(Vec3.atCenterOf(be.getBlockPos())).y;
        for (LegRuntime leg : legs) {
            if (!leg.grounded) {
                continue;
            }
            height += centreUp - leg.anchor.y;
            planted++;
        }
        height = planted > 0 ? height / planted * scale : stand;
        // Below half a block of hover, the walker is treated as having no room to step over an
        // edge.
        if (height < 0.5) {
            return null;
        }
        Vec3 ahead = centre.add(fwd.scale(reach * 0.8));
        // Both probe ends must be in loaded chunks, so the probes never read unloaded terrain.
        if (!loaded(level, ahead) || !loaded(level, ahead.subtract(up.scale(height * 2 + 1.0)))) {
            return null;
        }
        if (clip(level, sub, centre, ahead) != null
            || clip(level, sub, ahead, ahead.subtract(up.scale(height * 2 + 1.0))) != null) {
            return null; // something solid ahead or under the point ahead
        }
        // This point is one block deeper than the hull hovers, and it must be open air.
        Vec3 below = ahead.subtract(up.scale(height + 1.0));
        if (!open(level, below)) {
            return null;
        }
        if (clip(level, sub, ahead, below) != null) {
            return null;
        }
        // Looking back toward the hull from under the edge finds the face the walker would climb
        // down onto.
        BlockHitResult face = clip(level, sub, below, below.subtract(fwd.scale(reach * 1.5)));
        if (face == null) {
            return null;
        }
        // The face found looking back must face forward, away from the hull.
        Vec3 n = Vec3.atLowerCornerOf(face.getDirection().getNormal());
        return n.dot(fwd) > 0.7 ? new Vector3d(n.x, n.y, n.z) : null;
    }

    @Nullable
    private static BlockHitResult clip(Level level, ServerSubLevel own, Vec3 from, Vec3 to) {
        ClipContext ctx = new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty());
        // The hull is skipped only when Sable's clip extension is present on the context.
        if (ctx instanceof ClipContextExtension ext) {
            // The hull's own blocks are not a surface.
            ext.sable$setIgnoredSubLevel(own);
        }
        BlockHitResult hit = level.clip(ctx);
        if (hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        // The open() check on the start point also drops rays that begin inside a block the clip
        // did not flag as inside.
        if (hit.isInside() || !open(level, from)) {
            return null; // the ray started inside a block
        }
        // Blocks of other sub-levels are not terrain.
        if (Sable.HELPER.getContaining(level, hit.getBlockPos()) != null) {
            return null;
        }
        return hit;
    }

    private static boolean loaded(Level level, Vec3 p) {
        return level.isLoaded(BlockPos.containing(p));
    }

    private static boolean open(Level level, Vec3 p) {
        BlockPos pos = BlockPos.containing(p);
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Turn the surface frame so that {@code up} becomes its up direction.
     * Every stored leg point and the walker's frame-relative vectors are
     * turned by the same rotation, so they stay where they were in the world.
     */
    public static void turnTo(WalkerCoreBlockEntity be, List<LegRuntime> legs, Vector3d up) {
        // The old frame is copied here because be.toSurface is overwritten later in the method.
        Quaterniondc before = new Quaterniond(be.toSurface);
        Quaterniond after = WalkerFrame.toSurface(up);
        // delta = after * before^-1: rotate old-frame points into the new frame
        Quaterniond delta = new Quaterniond(after).mul(new Quaterniond(before).conjugate());
        for (LegRuntime leg : be.legs) {
            leg.anchor = WalkerFrame.turn(delta, leg.anchor);
            leg.swingFrom = WalkerFrame.turn(delta, leg.swingFrom);
            leg.swingTo = WalkerFrame.turn(delta, leg.swingTo);
            if (leg.takeoff != null) {
                leg.takeoff = WalkerFrame.turn(delta, leg.takeoff);
            }
            if (leg.actualFoot != null) {
                leg.actualFoot = WalkerFrame.turn(delta, leg.actualFoot);
            }
            if (leg.lastFoothold != null) {
                leg.lastFoothold = WalkerFrame.turn(delta, leg.lastFoothold);
            }
        }
        if (be.supportPoint != null) {
            be.supportPoint = WalkerFrame.turn(delta, be.supportPoint);
        }
        // These vectors are turned in place. They must stay non-null, because unlike the leg
        // points they have no null check.
        delta.transform(be.terrainNormal);
        delta.transform(be.targetVelocity);
        // Keep the heading: move the desired yaw by however much the frame
        // change moved the hull's yaw.
        be.desiredYaw += yawIn(after, be) - yawIn(before, be);

        be.toSurface.set(after);
        be.surfaceUp.set(up).normalize();
        // Cached underside data belongs to the old frame.
        be.undersides = null;
    }

    /** Yaw of the hull's x axis as seen through the given frame; zero when
     *  the hull orientation is not known yet. */
    private static double yawIn(Quaterniondc frame, WalkerCoreBlockEntity be) {
        if (be.hullOrientation == null) {
            return 0;
        }
        Vector3d x = new Quaterniond(frame).mul(be.hullOrientation).transform(new Vector3d(1, 0, 0));
        // Yaw is measured about +y from +x, and negating z makes it counter-clockwise seen from
        // above.
        return Math.atan2(-x.z, x.x);
    }

}
