/*
 * Static helpers that move and maintain the physical legs of a walker core: solve steps each leg's
 * stored joint angles toward a foot or grip target, and substep turns those angles into a world
 * pose for every segment body, teleports it there and sets its velocity from how far its pose
 * moved since the previous substep. The state they share lives on the block entity and each
 * BuiltLeg: the angles, the previous desired poses, and the lists of contact filter, cross filter
 * and world-hold constraints. The ensure and hold methods rebuild a whole list of constraints as
 * soon as one handle in it is no longer valid, and releaseAll and releaseWorldHolds take them off
 * again. The remaining methods summarise the segment bodies: their foot position, total mass, a
 * change signature and how many are missing.
 */
package dev.torbevia.walker;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.core.JointChain;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Drives the built legs: steps their joint angles toward the foot targets, poses each segment body
 * by teleporting it, and keeps the contact filters between the walker's own bodies.
 */
public final class BuiltLegDriver {

    /** Cap on the linear and angular speed given to a posed segment. */
    private static final double MAX_SPEED = 40.0;

    /** Per-call cap on joint motion (rad), so one frame cannot snap a joint. */
    private static final double MAX_JOINT_STEP = 0.2;

    /** Per-call joint cap for a limb moved by hand. */
    private static final double MANUAL_JOINT_STEP = 0.15;
    /** Share of the chain's reach that a hand-moved tip may travel per call. */
    private static final double MANUAL_HAND_STEP = 0.08;

    /**
     * Only static methods are used; the class has no instances.
     */
    private BuiltLegDriver() {}

    /**
     * Makes sure every built leg has contact filters between the hull and its segments and between
     * neighbouring segments, rebuilding a leg's filters once any of them is invalid. Returns false
     * if some body could not be found.
     */
    public static boolean ensureContactFilters(WalkerCoreBlockEntity be, ServerLevel level) {
        // Without a sub-level container no filters can be made, so the caller is told they are not
        // in place.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return false;
        }
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        // Becomes false as soon as a hull or segment body cannot be found; the loop still goes on
        // to the other legs and segments.
        boolean all = true;
        for (LegRuntime leg : be.legs) {
            BuiltLeg built = leg.built;
            // && binds tighter than ||, so a leg is skipped when it has no joints, or when its
            // filter list is non-empty and every handle in it is valid; an empty list is always
            // rebuilt, so a leg whose bodies are all empty is tried again on every call.
            if (built.joints.isEmpty()
                    || !built.contactFilters.isEmpty()
                    && built.contactFilters.stream().allMatch(PhysicsConstraintHandle::isValid)) {
                continue;
            }
            // Valid leftovers are removed before rebuilding, so a leg never ends up with two
            // filters for the same pair.
            releaseFilters(built);
            // The hull is the parent body of the first joint, and its anchor is that joint's
            // parent plot point.
            ServerSubLevel hull = sub(container, built.joints.get(0).parent);
            if (hull == null) {
                all = false;
                continue;
            }
            Vec3 hullAnchor = built.joints.get(0).parentPlot;
            // Runs over the shorter of the segment and joint lists. Segment k gets a filter
            // against the hull using joint 0's parentPlot and joint k's childPlot; for example
            // segment 2 pairs hull at joints[0].parentPlot with its own joints[2].childPlot.
            for (int k = 0; k < built.segments.size() && k < built.joints.size(); k++) {
                ServerSubLevel seg = sub(container, built.segments.get(k));
                if (seg == null) {
                    all = false;
                    continue;
                }
                Vec3 segAnchor = built.joints.get(k).childPlot;
                addFilter(pipeline, built, hull, seg, hullAnchor, segAnchor);
                // Neighbouring segments k-1 and k are also filtered, anchored at joint k's parent
                // and child plot points. A missing parent is not counted again here, because its
                // own turn of the loop already cleared all.
                if (k > 0) {
                    ServerSubLevel parent = sub(container, built.segments.get(k - 1));
                    if (parent != null) {
                        addFilter(pipeline, built, parent, seg, built.joints.get(k).parentPlot,
                                segAnchor);
                    }
                }
            }
        }
        // Segments of different legs do not collide with each other either.
        return ensureCrossFilters(be, container, pipeline) && all;
    }

    /**
     * Adds one contact filter for every pair of segments that belong to two different legs. With j
     * > i each pair of legs is handled once; two legs of 3 and 4 segments give 3 × 4 = 12 filters.
     */
    private static boolean ensureCrossFilters(WalkerCoreBlockEntity be,
                                              ServerSubLevelContainer container,
                                              PhysicsPipeline pipeline) {
        // Same rebuild rule as the leg filters: a non-empty list with all handles valid is kept,
        // anything else is rebuilt in full.
        if (!be.crossFilters.isEmpty()
                && be.crossFilters.stream().allMatch(PhysicsConstraintHandle::isValid)) {
            return true;
        }
        // Only still-valid handles are removed; the list is cleared either way.
        for (PhysicsConstraintHandle h : be.crossFilters) {
            if (h.isValid()) {
                h.remove();
            }
        }
        be.crossFilters.clear();
        boolean all = true;
        for (int i = 0; i < be.legs.size(); i++) {
            BuiltLeg a = be.legs.get(i).built;
            for (int j = i + 1; j < be.legs.size(); j++) {
                BuiltLeg b = be.legs.get(j).built;
                // When segment ka of leg a is missing, all its pairings are skipped and the result
                // is marked incomplete.
                for (int ka = 0; ka < a.segments.size() && ka < a.joints.size(); ka++) {
                    ServerSubLevel sa = sub(container, a.segments.get(ka));
                    if (sa == null) {
                        all = false;
                        continue;
                    }
                    for (int kb = 0; kb < b.segments.size() && kb < b.joints.size(); kb++) {
                        ServerSubLevel sb = sub(container, b.segments.get(kb));
                        if (sb == null) {
                            all = false;
                            continue;
                        }
                        // No constraints on empty sub-levels: the physics engine can stop on them.
                        if (ConstraintGuard.empty(sa) || ConstraintGuard.empty(sb)) {
                            continue;
                        }
                        // Each side is anchored at its own segment's joint child plot point, with
                        // an identity rotation.
                        Vec3 pa = a.joints.get(ka).childPlot;
                        Vec3 pb = b.joints.get(kb).childPlot;
                        PhysicsConstraintHandle h = pipeline.addConstraint(sa, sb,
                                new FreeConstraintConfiguration(
                                        new Vector3d(pa.x, pa.y, pa.z), new Vector3d(pb.x, pb.y, pb.z),
                                        new Quaterniond()));
                        // A null handle is skipped without clearing all, so the call can report
                        // success while a pair has no filter. Contacts are switched off right
                        // after the constraint is made, and the handle is kept so it can be
                        // checked and removed later.
                        if (h != null) {
                            h.setContactsEnabled(false);
                            be.crossFilters.add(h);
                        }
                    }
                }
            }
        }
        return all;
    }

    /**
     * Shared builder for the hull and neighbour filters of one leg. ConstraintGuard.empty treats
     * null as not empty, and the callers never pass null here.
     */
    private static void addFilter(PhysicsPipeline pipeline, BuiltLeg built, ServerSubLevel a,
                                  ServerSubLevel b, Vec3 anchorA, Vec3 anchorB) {
        if (ConstraintGuard.empty(a) || ConstraintGuard.empty(b)) {
            return;
        }
        PhysicsConstraintHandle h = pipeline.addConstraint(a, b, new FreeConstraintConfiguration(
                new Vector3d(anchorA.x, anchorA.y, anchorA.z),
                new Vector3d(anchorB.x, anchorB.y, anchorB.z),
                new Quaterniond()));
        // The handle joins the leg's own list, which ensureContactFilters checks for validity on
        // its next call.
        if (h != null) {
            h.setContactsEnabled(false);
            built.contactFilters.add(h);
        }
    }

    /**
     * Steps each leg's joint angles toward the solution for its target, by at most a capped amount
     * per call.
     */
    public static void solve(WalkerCoreBlockEntity be, ServerSubLevel body, long time) {
        BlockPos core = be.getBlockPos();
        // The scale and the frame pose both come from the body's logical pose. framePose's inverse
        // maps a world position into the frame, and subtracting the core block corner then gives
        // chain coordinates.
        double scale = WalkerFrame.scaleOf(body.logicalPose());
        Pose3dc framePose = WalkerFrame.pose(body.logicalPose(), be.toSurface, scale);
        for (LegRuntime leg : be.legs) {
            // An arm that has neither a hand-placed foot nor a grip is left alone, and its angles
            // keep their last values.
            if (leg.arm && leg.manualFoot == null && leg.grip == null) {
                continue;
            }
            BuiltLeg built = leg.built;
            // A grip is only used when its segment index falls inside segmentOffsets; otherwise
            // the leg goes on to ordinary foot targeting below.
            if (leg.grip != null && leg.grip.segment() < built.segmentOffsets.length) {
                // Hold the limb on the thing it carries: the grip point, given in plot
                // coordinates, is solved toward the grip's world position.
                WalkerCargo.Grip grip = leg.grip;
                Vec3 off = built.segmentOffsets[grip.segment()];
                // Grip point in chain rest coordinates: the plot point plus the segment's offset.
                // For example plot (0.5, 0, 0) with offset (0, 2, 0) gives (0.5, 2, 0).
                double[] rest = {grip.plot().x + off.x, grip.plot().y + off.y, grip.plot().z + off.z};
                // The world position is brought into the surface frame (turned, then divided by
                // the body scale) before the inverse frame transform, then made relative to the
                // core block, matching the chain's coordinates.
                Vec3 at = framePose.transformPositionInverse(
                        WalkerFrame.intoFrame(be.toSurface, scale, grip.world()))
                        .subtract(Vec3.atLowerCornerOf(core));
                // The solver works on a copy, so built.angles changes only by the capped step
                // below; the value it returns is kept as the leg's grip strain.
                double[] goal = built.angles.clone();
                leg.gripStrain = built.chain.solvePoint(grip.segment(), rest,
                        new double[] {at.x, at.y, at.z}, goal, 10);
                // Each joint moves by at most 0.2 rad per call. A gap of 0.5 moves +0.2, and a gap
                // of -0.05 is closed in one call.
                for (int i = 0; i < goal.length; i++) {
                    built.angles[i] += Math.max(-MAX_JOINT_STEP,
                            Math.min(MAX_JOINT_STEP, goal[i] - built.angles[i]));
                }
                continue;
            }
            Vec3 t;
            if (leg.state == LegRuntime.State.STANCE && !leg.grounded) {
                // A stance foot that has not touched ground follows its air path instead.
                t = leg.airFootLocal(core, time, framePose::transformPositionInverse)
                        .subtract(Vec3.atLowerCornerOf(core));
            } else {
                // The foot target is sampled one tick ahead and lifted slightly before being
                // brought into chain coordinates.
                Vec3 foot = leg.footWorld(time + 1L).add(0.0, 0.04, 0.0);
                t = framePose.transformPositionInverse(foot).subtract(Vec3.atLowerCornerOf(core));
            }
            double[] goal = built.angles.clone();
            // An arm solves with its own arm chain when it has one; every other case uses the
            // built chain.
            JointChain chain = leg.arm && leg.armChain != null ? leg.armChain : built.chain;
            boolean byHand = leg.manualFoot != null;
            // Under a hand the plain solver is used, so the limb goes where it is put rather than
            // to the nearest way round it.
            double err = byHand
                    ? chain.solve(new double[] {t.x, t.y, t.z}, goal, 10)
                    : chain.solveRobust(new double[] {t.x, t.y, t.z}, goal, 6, 0.05);
            double step = byHand ? MANUAL_JOINT_STEP : MAX_JOINT_STEP;
            // Every joint's change is clamped to ±step, the hand-move cap or the normal cap.
            double[] delta = new double[goal.length];
            for (int i = 0; i < goal.length; i++) {
                delta[i] = Math.max(-step, Math.min(step, goal[i] - built.angles[i]));
            }
            if (byHand) {
                // Cap how far the tip actually moves, so a long outreach cannot become one big
                // jump within the per-joint cap.
                double[] next = built.angles.clone();
                // The clamped step is tried on a copy, and forward kinematics compares where the
                // chain's last point was and would be.
                for (int i = 0; i < next.length; i++) {
                    next[i] += delta[i];
                }
                double[][] from = chain.forward(built.angles, null);
                double[][] to = chain.forward(next, null);
                double moved = JointChain.dist(from[from.length - 1], to[to.length - 1]);
                // Tip travel is capped at 8% of the chain's reach, but never below 0.1: a reach of
                // 5 allows 0.4 and a reach of 1 allows 0.1. If the tip would move 0.8 against a
                // cap of 0.4, every joint delta is halved.
                double most = Math.max(0.1, MANUAL_HAND_STEP * chain.reach());
                if (moved > most) {
                    for (int i = 0; i < delta.length; i++) {
                        delta[i] *= most / moved;
                    }
                }
            }
            for (int i = 0; i < goal.length; i++) {
                built.angles[i] += delta[i];
            }
            // Debug output for the first leg only, every 20 ticks. lastLogTime stops a second call
            // in the same tick from logging the same line again.
            if (WalkerPhysics.DEBUG && time % 20L == 0L && leg == be.legs.get(0)
                    && time != built.lastLogTime) {
                built.lastLogTime = time;
                log("t={} {} target=({}, {}, {}) err={} hErr={}", time, leg.state, f(t.x),
                        f(t.y), f(t.z), f(err), f(be.heightError));
            }
        }
    }

    /**
     * Poses every segment from the current joint angles by teleporting it, and sets its velocity to
     * the change of its desired pose. Returns the pose given to each segment.
     */
    public static Map<UUID, WalkerCargo.Pose> substep(WalkerCoreBlockEntity be, ServerSubLevel body, double dt) {
        // Stays empty on a client level or when there is no container, and segments that are
        // skipped below get no entry.
        Map<UUID, WalkerCargo.Pose> posed = new HashMap<>();
        if (!(be.getLevel() instanceof ServerLevel level)) {
            return posed;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return posed;
        }
        Quaterniondc bodyRotation = body.logicalPose().orientation();
        Vec3 core = Vec3.atLowerCornerOf(be.getBlockPos());
        for (LegRuntime leg : be.legs) {
            BuiltLeg built = leg.built;
            // Only as many segments are posed as the segment, joint and offset lists all cover.
            int n = Math.min(Math.min(built.segments.size(), built.joints.size()),
                    built.segmentOffsets.length);
            if (!finite(built.angles) || !finite(body.logicalPose().position())) {
                // Non-finite angles would hand NaN poses to the physics engine; reset the limb to
                // its rest shape instead.
                badPose(be, leg);
                Arrays.fill(built.angles, 0.0);
                // Dropping the previous poses makes the next substep start from zero velocity
                // instead of reading the reset as a jump.
                built.prevDesired = null;
                continue;
            }
            // The history arrays are remade when the segment count changes, which also clears the
            // old poses.
            if (built.prevDesired == null || built.prevDesired.length != n) {
                built.prevDesired = new Vec3[n];
                built.prevDesiredRot = new Quaterniond[n];
            }
            // pts[k] is the posed pivot of joint k in chain coordinates for the current angles.
            double[][] pts = built.chain.forward(built.angles, null);
            // Rotation accumulated along the chain so far.
            Quaterniond q = new Quaterniond();
            for (int k = 0; k < n; k++) {
                double[] a = built.restAxes[k];
                // Rotation k about its rest axis is appended to the running product before any
                // segment checks, so a skipped segment still passes its rotation on to the
                // segments after it.
                q.mul(new Quaterniond().fromAxisAngleRad(a[0], a[1], a[2], built.angles[k]));
                ServerSubLevel seg = sub(container, built.segments.get(k));
                if (seg == null || ConstraintGuard.empty(seg)) {
                    continue;
                }
                RigidBodyHandle h = RigidBodyHandle.of(seg);
                if (h == null || !h.isValid()) {
                    continue;
                }
                Vector3dc sp = seg.logicalPose().rotationPoint();
                Vec3 off = built.segmentOffsets[k];
                double[] pr = built.restPivots[k];
                double[] pc = pts[k];
                // The segment's rotation point, moved by its offset, is taken relative to its rest
                // pivot, rotated by q and placed on the posed pivot. For example (0, 3, 0) about
                // pivot (0, 2, 0), with q a quarter turn about z and posed pivot (0, 2, 0), gives
                // (-1, 2, 0).
                Vector3d rel = q.transform(new Vector3d(
                        sp.x() + off.x - pr[0], sp.y() + off.y - pr[1], sp.z() + off.z - pr[2]))
                        .add(pc[0], pc[1], pc[2]);
                // Chain coordinates are relative to the core block corner; the body pose then
                // takes them into the world.
                Vec3 desired = body.logicalPose().transformPosition(
                        core.add(rel.x, rel.y, rel.z));
                // World orientation is the body rotation followed by the accumulated chain
                // rotation.
                Quaterniond qDesired = new Quaterniond(bodyRotation).mul(q);
                // Velocities from the change of the desired pose since the last substep.
                Vec3 prev = built.prevDesired[k];
                // The first substep after a reset gets zero velocity; otherwise it is the
                // displacement over dt, so 0.1 moved in 0.05 gives 2.
                Vector3d v = prev == null
                        ? new Vector3d()
                        : new Vector3d((desired.x - prev.x) / dt, (desired.y - prev.y) / dt,
                        (desired.z - prev.z) / dt);
                if (v.length() > MAX_SPEED) {
                    v.normalize(MAX_SPEED);
                }
                Quaterniond prevRot = built.prevDesiredRot[k];
                Vector3d w = new Vector3d();
                if (prevRot != null) {
                    // d is the rotation from the previous desired orientation to the new one.
                    Quaterniond d = new Quaterniond(qDesired).mul(new Quaterniond(prevRot).conjugate());
                    if (d.w < 0.0) {
                        // Take the shorter way round.
                        d.set(-d.x, -d.y, -d.z, -d.w);
                    }
                    // Angular velocity is the rotation axis (d.xyz / sh) times the angle
                    // 2·atan2(sh, w), divided by dt. A quarter turn about y gives sh ≈ 0.707, an
                    // angle of π/2, and w = (0, π/2/dt, 0). When sh is tiny, w stays zero so
                    // nothing is divided by almost zero.
                    double sh = Math.sqrt(d.x * d.x + d.y * d.y + d.z * d.z);
                    if (sh > 1.0e-9) {
                        w = new Vector3d(d.x, d.y, d.z).mul(2.0 * Math.atan2(sh, d.w) / sh / dt);
                    }
                    if (w.length() > MAX_SPEED) {
                        w.normalize(MAX_SPEED);
                    }
                }
                // The new desired pose is stored before teleporting, so the next substep measures
                // from it.
                built.prevDesired[k] = desired;
                built.prevDesiredRot[k] = new Quaterniond(qDesired);
                h.teleport(new Vector3d(desired.x, desired.y, desired.z), qDesired);
                // Only while not gripping and upright.
                if (leg.grip == null && be.upright()) {
                    WalkerSnap.posed(seg, new Vector3d(desired.x, desired.y, desired.z), qDesired, v, w, dt);
                }
                // Add only the difference between the current and the desired velocity.
                Vector3d vNow = h.getLinearVelocity(new Vector3d());
                Vector3d wNow = h.getAngularVelocity(new Vector3d());
                posed.put(built.segments.get(k), new WalkerCargo.Pose(
                        new Vector3d(desired.x, desired.y, desired.z), new Quaterniond(qDesired),
                        new Vector3d(sp), new Vector3d(v), new Vector3d(w)));
                // sub with a destination vector leaves v and w unchanged, so the pose recorded
                // above keeps the desired velocities.
                h.addLinearAndAngularVelocity(v.sub(vNow, new Vector3d()),
                        w.sub(wNow, new Vector3d()));
            }
        }
        return posed;
    }

    /**
     * Holds every leg body fixed where it is, while the core counts as a block of the world. The
     * holds are rebuilt once any of them is invalid.
     */
    public static void holdInWorld(WalkerCoreBlockEntity be, ServerLevel level) {
        // An empty list counts as needing holds, so the holds are rebuilt on every call while
        // there are none.
        if (!be.worldHolds.isEmpty() && be.worldHolds.stream().allMatch(PhysicsConstraintHandle::isValid)) {
            return;
        }
        releaseWorldHolds(be);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        for (LegRuntime leg : be.legs) {
            for (UUID id : leg.built.segments) {
                ServerSubLevel seg = sub(container, id);
                // No constraints on missing or empty sub-levels.
                if (seg == null || ConstraintGuard.empty(seg)) {
                    continue;
                }
                Pose3dc p = seg.logicalPose();
                // The second body is null, so the segment is fixed against the world, with the
                // constraint built from its current rotation point, position and orientation so it
                // stays where it is now.
                PhysicsConstraintHandle h = pipeline.addConstraint(seg, null, new FixedConstraintConfiguration(
                        new Vector3d(p.rotationPoint()),
                        new Vector3d(p.position()),
                        new Quaterniond(p.orientation()).conjugate()));
                if (h != null) {
                    be.worldHolds.add(h);
                }
            }
        }
        // Logged each time the holds are rebuilt, and only if at least one hold was made.
        if (!be.worldHolds.isEmpty()) {
            TorbeVia.LOGGER.info("Walker core at {} is a block of the world: its {} leg bodies held where they are",
                    be.getBlockPos(), be.worldHolds.size());
        }
    }

    /**
     * Leaves the list empty, so the next holdInWorld call builds the holds again.
     */
    public static void releaseWorldHolds(WalkerCoreBlockEntity be) {
        for (PhysicsConstraintHandle h : be.worldHolds) {
            if (h.isValid()) {
                h.remove();
            }
        }
        be.worldHolds.clear();
    }

    /**
     * A sub-level counts as valid only when it has a rigid body handle and that handle reports
     * itself valid.
     */
    public static boolean valid(ServerSubLevel sub) {
        RigidBodyHandle h = RigidBodyHandle.of(sub);
        return h != null && h.isValid();
    }

    /**
     * An empty array counts as finite.
     */
    static boolean finite(double[] values) {
        for (double v : values) {
            if (!Double.isFinite(v)) {
                return false;
            }
        }
        return true;
    }

    static boolean finite(Vector3dc v) {
        return Double.isFinite(v.x()) && Double.isFinite(v.y()) && Double.isFinite(v.z());
    }

    /**
     * Static, so the log limit is shared by every walker rather than kept per core.
     */
    private static long lastBadPoseLog = -1L;

    private static void badPose(WalkerCoreBlockEntity be, LegRuntime leg) {
        // At most one line per 100 game ticks.
        long time = be.getLevel() == null ? 0L : be.getLevel().getGameTime();
        if (time - lastBadPoseLog < 100L) {
            return;
        }
        lastBadPoseLog = time;
        TorbeVia.LOGGER.warn("Walker at {}: leg {} (arm {}) has joint angles {} - reset; state {}, manual foot {}, held limb {}, grip {}, anchor {}",
                be.getBlockPos(), be.legs.indexOf(leg), leg.arm, Arrays.toString(leg.built.angles),
                leg.state, leg.manualFoot, be.manualLimb, leg.grip != null, leg.anchor);
    }

    /**
     * Records where each leg's last segment puts its foot plot point, taken into the surface frame
     * with the stored frameScale; the foot becomes null when that segment is missing or removed.
     */
    public static void updateActualFeet(WalkerCoreBlockEntity be, ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        for (LegRuntime leg : be.legs) {
            if (leg.built.segments.isEmpty()) {
                continue;
            }
            ServerSubLevel last = sub(container, leg.built.segments.get(leg.built.segments.size() - 1));
            leg.actualFoot = last != null
                    ? WalkerFrame.intoFrame(be.toSurface, be.frameScale, last.logicalPose().transformPosition(leg.built.footPlot))
                    : null;
        }
    }

    /**
     * Unlike sub, this keeps any non-null sub-level, including ones marked removed or not
     * server-side.
     */
    public static List<SubLevel> segments(WalkerCoreBlockEntity be) {
        List<SubLevel> out = new ArrayList<>();
        if (!(be.getLevel() instanceof ServerLevel level)) {
            return out;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return out;
        }
        for (LegRuntime leg : be.legs) {
            for (UUID s : leg.built.segments) {
                SubLevel sub = container.getSubLevel(s);
                if (sub != null) {
                    out.add(sub);
                }
            }
        }
        return out;
    }

    public static long signature(WalkerCoreBlockEntity be, ServerLevel level, ServerSubLevel hull) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // With no container every segment takes the missing branch.
        long h = 1469598103934665603L;
        h = mix(h, hull);
        for (LegRuntime leg : be.legs) {
            for (UUID id : leg.built.segments) {
                ServerSubLevel s = container != null ? sub(container, id) : null;
                // A missing segment still mixes in a fixed value, so the number and order of
                // missing bodies change the result.
                h = s != null ? mix(h, s) : h * 1099511628211L + 7L;
            }
        }
        return h;
    }

    private static long mix(long h, ServerSubLevel s) {
        MassData mass = s.getSelfMassTracker();
        // An absent or invalid mass tracker mixes in a different fixed value from a missing body.
        if (mass == null || mass.isInvalid()) {
            return h * 1099511628211L + 3L;
        }
        // Mass and centre of mass are rounded to thousandths, so 12.3456 enters as 12346 and
        // smaller changes leave the signature unchanged. Long multiplication simply wraps on
        // overflow.
        h = h * 1099511628211L + Math.round(mass.getMass() * 1000.0);
        Vector3dc com = mass.getCenterOfMass();
        if (com != null) {
            h = h * 1099511628211L + Math.round(com.x() * 1000.0);
            h = h * 1099511628211L + Math.round(com.y() * 1000.0);
            h = h * 1099511628211L + Math.round(com.z() * 1000.0);
        }
        return h;
    }

    /** Mass of the hull plus all live leg segments. */
    public static double totalMass(WalkerCoreBlockEntity be, ServerLevel level, ServerSubLevel hull) {
        // The hull is read through getMassTracker and the segments through getSelfMassTracker; an
        // invalid or absent tracker adds nothing.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        MassData hullMass = hull.getMassTracker();
        double mass = hullMass == null || hullMass.isInvalid() ? 0.0 : hullMass.getMass();
        for (LegRuntime leg : be.legs) {
            for (UUID id : leg.built.segments) {
                ServerSubLevel s = container != null ? sub(container, id) : null;
                MassData m = s != null ? s.getSelfMassTracker() : null;
                if (m != null && !m.isInvalid()) {
                    mass += m.getMass();
                }
            }
        }
        return mass;
    }

    /** Number of leg segment bodies that cannot be found or have been removed. */
    public static int missingBodies(WalkerCoreBlockEntity be, ServerLevel level) {
        // With no container this reports 0, so a result of 0 does not prove the bodies exist.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return 0;
        }
        int missing = 0;
        for (LegRuntime leg : be.legs) {
            for (UUID id : leg.built.segments) {
                // sub returns null for removed or non-server sub-levels too, so these count as
                // missing.
                if (sub(container, id) == null) {
                    missing++;
                }
            }
        }
        return missing;
    }

    /**
     * Takes off every leg's filters, the cross filters and the cargo constraints; world holds are
     * only released by releaseWorldHolds.
     */
    public static void releaseAll(WalkerCoreBlockEntity be) {
        for (LegRuntime leg : be.legs) {
            releaseFilters(leg.built);
        }
        for (PhysicsConstraintHandle h : be.crossFilters) {
            if (h.isValid()) {
                h.remove();
            }
        }
        be.crossFilters.clear();
        WalkerCargo.releaseAll(be);
    }

    /**
     * Only valid handles are removed, but the list is always cleared so the next ensure call
     * rebuilds it.
     */
    private static void releaseFilters(BuiltLeg built) {
        for (PhysicsConstraintHandle h : built.contactFilters) {
            if (h.isValid()) {
                h.remove();
            }
        }
        built.contactFilters.clear();
    }

    /**
     * Returns null for an unknown id, a sub-level that is not server-side, or one marked removed.
     */
    @Nullable
    private static ServerSubLevel sub(ServerSubLevelContainer container, UUID id) {
        SubLevel s = container.getSubLevel(id);
        return s instanceof ServerSubLevel ss && !ss.isRemoved() ? ss : null;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal point whatever the server's locale.
     */
    private static String f(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Arguments fill the logger's {} placeholders in order.
     */
    static void log(String msg, Object... args) {
        TorbeVia.LOGGER.info("[built-leg] " + msg, args);
    }
}
