package dev.torbevia.walker;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.LegFootBlock;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.LimbMode;
import dev.torbevia.content.WalkerCoreBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Assembles a Walker core's whole attached mass into a set of sub-levels:
 * the main hull plus one independent sub-level per leg segment, each with
 * a registered joint from its parent.
 */
public final class BuiltLegAssembler {

    private BuiltLegAssembler() {}

    /** Counter of edits to walkers' built legs. */
    private static final AtomicInteger EDITS = new AtomicInteger();

    /** Call on every mutation of a walker's built legs. */
    public static void markEdited() {
        EDITS.incrementAndGet();
    }

    /** Mutation stamp; see {@link #markEdited()}. */
    public static int edits() {
        return EDITS.get();
    }

    /** Block cap for the hull. */
    private static final int MAX_BODY = 4096;
    /** Per-segment cap (a thigh, calf, foot...). */
    private static final int MAX_SEGMENT = 512;
    /** Joint cap per leg. */
    private static final int MAX_JOINTS_PER_LEG = 32;

    /**
     * Block access for the discovery walk: a block's state, whether it
     * may be carried, a joint's rest offset, limb mode and lock, and
     * whether two neighbouring blocks connect.
     */
    private interface View {
        BlockState state(BlockPos pos);

        default boolean assemblable(BlockState state) {
            return WalkerAssembler.canAssembleState(state);
        }

        default int offset(BlockPos pos) {
            return 0;
        }

        default LimbMode mode(BlockPos pos) {
            return LimbMode.LEG;
        }

        default @Nullable Direction lock(BlockPos pos) {
            return null;
        }

        default boolean joins(BlockPos from, Direction d, BlockPos to) {
            return true;
        }
    }

    /**
     * Whether a locked joint blocks the step from {@code from} to
     * {@code to}: a locked joint only connects through its lock face
     * and its own facing.
     */
    private static boolean lockedOut(View view, BlockPos from, BlockState fs,
            Direction d, BlockPos to, BlockState ts) {
        if (fs.getBlock() instanceof LegJointBlock) {
            Direction lock = view.lock(from);
            if (lock != null && d != lock
                    && d != fs.getValue(LegJointBlock.FACING)) {
                return true;
            }
        }
        if (ts.getBlock() instanceof LegJointBlock) {
            Direction lock = view.lock(to);
            return lock != null && d.getOpposite() != lock
                    && d.getOpposite() != ts.getValue(LegJointBlock.FACING);
        }
        return false;
    }

    /** One joint found on the chain. {@code parentSet} is -1 for the
     *  hull, otherwise the index of the segment set it mounts onto. */
    private record JointInfo(BlockPos pos, Direction facing,
            boolean swivel, double offset, int parentSet, int childSet,
            @Nullable Direction locked) {}

    /** A full joint chain: joints in order, the segment block sets
     *  between them, and the final foot contact point. */
    private record ChainInfo(List<JointInfo> joints,
                             List<Set<BlockPos>> segments,
                             Vec3 foot, boolean footed,
                             boolean armed,
                             LegFootBlock.Kind footKind) {}

    /** One planned leg: chain + world-plane stepping basis. */
    private record Planned(ChainInfo chain, Vec3 hingeAxis,
            double baseYaw, double along, double across, boolean swivel) {
        BlockPos root() {
            return chain.joints.get(0).pos;
        }
    }

    /** A full discovery result ({@link #analyse}). */
    private record Plan(Set<BlockPos> hull, List<Planned> legs) {
        /** A limb is an arm if any of its joints is in arm mode, or if
         *  it has no foot while another limb does. */
        boolean isArm(Planned p) {
            return p.chain.armed
                    || !p.chain.footed && legs.stream().anyMatch(q -> q.chain.footed);
        }

        long walkingLegs() {
            return legs.stream().filter(p -> !isArm(p)).count();
        }
    }

    /**
     * The discovery walk: gathers the hull, follows every leg chain off
     * it, picks each leg's stepping plane and sorts legs front to back
     * for the gait order. Null if the hull is too large.
     */
    private static @Nullable Plan analyse(View view, BlockPos corePos, Direction facing) {
        // The hull is gathered with no exclusions, so it claims every block reachable from the
        // core without crossing a joint facing; legs only ever take what is left.
        Set<BlockPos> hull = gather(view, corePos, Set.of(), MAX_BODY);
        if (hull == null) {
            return null;
        }
        // One shared used set across all chains means a block reached by two roots goes to
        // whichever root sorts first by BlockPos.asLong, so chain order decides ownership.
        Set<BlockPos> used = new HashSet<>(hull);
        List<ChainInfo> chains = new ArrayList<>();
        for (BlockPos root : roots(view, hull)) {
            ChainInfo chain = walkChain(view, root, used);
            if (chain != null) {
                chains.add(chain);
            }
        }

        Vec3 fwd = Vec3.atLowerCornerOf(facing.getNormal());
        Vec3 right = Vec3.atLowerCornerOf(facing.getClockWise().getNormal());
        double cx = 0, cz = 0;
        for (ChainInfo c : chains) {
            cx += c.joints.get(0).pos.getX() + 0.5;
            cz += c.joints.get(0).pos.getZ() + 0.5;
        }
        // Math.max guards the zero-chain case: with no chains cx and cz stay 0 rather than
        // becoming NaN.
        cx /= Math.max(1, chains.size());
        cz /= Math.max(1, chains.size());
        boolean anyFooted = chains.stream().anyMatch(ChainInfo::footed);
        List<Planned> planned = new ArrayList<>();
        for (ChainInfo c : chains) {
            boolean arm = c.armed || !c.footed && anyFooted;
            JointInfo root = c.joints.get(0);
            boolean swivel = c.joints.stream().anyMatch(JointInfo::swivel);
            // A leg whose foot sits straight below a downward root joint
            // is hanging.
            Vec3 builtReach = new Vec3(
                    c.foot.x - (root.pos.getX() + 0.5), 0,
                    c.foot.z - (root.pos.getZ() + 0.5));
            // 0.25 is a horizontal reach of 0.5 blocks squared, so a foot within half a block of
            // the root joint's column counts as straight below.
            boolean hanging = builtReach.lengthSqr() <= 0.25
                    && root.facing == Direction.DOWN;
            // Outward direction: forward for a hanging swivel leg, else the
            // built reach, else a horizontal root facing, else away from
            // the centre of the roots (right if at the centre).
            Vec3 out;
            if (swivel && hanging) {
                out = fwd;
            } else if (builtReach.lengthSqr() > 0.25) {
                out = builtReach.normalize();
            } else if (root.facing.getAxis().isHorizontal()) {
                out = Vec3.atLowerCornerOf(root.facing.getNormal());
            } else {
                out = new Vec3(root.pos.getX() + 0.5 - cx, 0,
                        root.pos.getZ() + 0.5 - cz);
                // 0.09 is 0.3 blocks squared; a root closer than that to the roots' centre has no
                // usable direction and falls back to the walker's right.
                out = out.lengthSqr() < 0.09 ? right : out.normalize();
            }
            // The first vertical swivel's rest offset turns the outward
            // direction with it.
            for (JointInfo j : c.joints) {
                if (j.swivel && j.facing.getAxis() == Direction.Axis.Y) {
                    // getStepY is +1 for UP and -1 for DOWN, so the same rest offset turns the
                    // outward direction the opposite way on a downward swivel.
                    double turn = j.offset * j.facing.getStepY();
                    // Rotation about +Y by turn radians in the XZ plane; with turn = pi/2, out
                    // (1,0,0) becomes (0,0,-1).
                    out = new Vec3(out.x * Math.cos(turn) + out.z * Math.sin(turn), 0,
                            -out.x * Math.sin(turn) + out.z * Math.cos(turn));
                    break;
                }
            }
            // Arms and non-swivel downward legs always step in the walker's forward plane; others
            // step along their outward direction.
            Vec3 plane = arm || (!swivel && root.facing == Direction.DOWN) ? fwd : out;
            // The hinge axis is horizontal and perpendicular to the stepping plane; for plane
            // (1,0,0) it is (0,1,0)x(1,0,0) = (0,0,-1).
            Vec3 axis = new Vec3(0, 1, 0).cross(plane).normalize();
            double dx = root.pos.getX() + 0.5 - cx;
            double dz = root.pos.getZ() + 0.5 - cz;
            // baseYaw uses -z so a plane of (0,0,-1) gives pi/2; along and across are the root's
            // offset from the roots' centre projected on forward and right.
            planned.add(new Planned(c, axis, Math.atan2(-plane.z, plane.x),
                    dx * fwd.x + dz * fwd.z, dx * right.x + dz * right.z, swivel));
        }
        // Gait order: front legs first.
        planned.sort(Comparator.comparingDouble((Planned p) -> -p.along));
        return new Plan(hull, planned);
    }

    /** Joint blocks in the body whose facing points at an assemblable
     *  block outside it, sorted by position. */
    private static List<BlockPos> roots(View view, Set<BlockPos> body) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : body) {
            BlockState s = view.state(p);
            if (!(s.getBlock() instanceof LegJointBlock)) {
                continue;
            }
            BlockPos child = p.relative(s.getValue(LegJointBlock.FACING));
            if (!body.contains(child) && view.assemblable(view.state(child))) {
                out.add(p);
            }
        }
        // Sorted by asLong so chain discovery, and with it block ownership between chains, does
        // not depend on HashSet iteration order.
        out.sort(Comparator.comparingLong(BlockPos::asLong));
        return out;
    }

    /** Follows one chain from its root joint: gathers each segment, then
     *  continues through the exit joint leading to a foot (else the one
     *  reaching lowest). Other branches are folded into the current
     *  segment. */
    private static @Nullable ChainInfo walkChain(View view, BlockPos rootJoint, Set<BlockPos> used) {
        List<JointInfo> joints = new ArrayList<>();
        List<Set<BlockPos>> segments = new ArrayList<>();
        int parentSet = -1;
        BlockPos joint = rootJoint;
        // MAX_JOINTS_PER_LEG bounds the chain length; a leg with more joints simply ends after 32
        // segments.
        while (joint != null && joints.size() < MAX_JOINTS_PER_LEG) {
            BlockState js = view.state(joint);
            Direction facing = js.getValue(LegJointBlock.FACING);
            Set<BlockPos> seg = gather(view, joint.relative(facing), used, MAX_SEGMENT);
            // A null segment (over MAX_SEGMENT) or an empty one (child not assemblable or already
            // used) ends the chain at the previous joint.
            if (seg == null || seg.isEmpty()) {
                break;
            }
            // Marking the segment used before scanning exits keeps later segments and other chains
            // from taking its blocks.
            used.addAll(seg);
            segments.add(seg);
            boolean swivel = ((LegJointBlock) js.getBlock()).isSwivel();
            joints.add(new JointInfo(joint, facing, swivel,
                    Math.toRadians(view.offset(joint)),
                    parentSet, segments.size() - 1, view.lock(joint)));
            // parentSet now names this segment, so the next joint found is recorded as mounted on
            // it.
            parentSet = segments.size() - 1;

            // Exit joints in this segment: those whose facing runs onto
            // another unused assemblable block.
            List<BlockPos> exits = new ArrayList<>();
            for (BlockPos p : seg) {
                BlockState s = view.state(p);
                if (!(s.getBlock() instanceof LegJointBlock)) {
                    continue;
                }
                BlockPos child = p.relative(s.getValue(LegJointBlock.FACING));
                // A joint facing back into its own segment or into an already used block is not an
                // exit.
                if (!seg.contains(child) && !used.contains(child)
                        && view.assemblable(view.state(child))) {
                    exits.add(p);
                }
            }
            exits.sort(Comparator.comparingLong(BlockPos::asLong));

            // Choose the chain's continuation before folding any branch in.
            joint = null;
            Set<BlockPos> nextTree = Set.of();
            double bestScore = Double.NEGATIVE_INFINITY;
            for (BlockPos p : exits) {
                Set<BlockPos> tree = gatherAll(view,
                        p.relative(view.state(p).getValue(LegJointBlock.FACING)), used);
                // A foot wins; otherwise the tree reaching lowest.
                boolean foot = false;
                int minY = Integer.MAX_VALUE;
                for (BlockPos t : tree) {
                    foot |= view.state(t).getBlock() instanceof LegFootBlock;
                    minY = Math.min(minY, t.getY());
                }
                // The million bonus puts any foot-bearing subtree above any footless one; between
                // equals, lower minY scores higher. Ties keep the earlier exit in asLong order.
                double score = (foot ? 1_000_000.0 : 0.0) - minY;
                if (score > bestScore) {
                    bestScore = score;
                    joint = p;
                    nextTree = tree;
                }
            }

            // Every other exit's subtree rides along in this segment.
            for (BlockPos p : exits) {
                if (p.equals(joint)) {
                    continue;
                }
                Set<BlockPos> exclude = new HashSet<>(used);
                // Excluding the chosen subtree stops a branch that touches it from pulling its
                // blocks into this segment.
                exclude.addAll(nextTree);
                Set<BlockPos> branch = gatherAll(view,
                        p.relative(view.state(p).getValue(LegJointBlock.FACING)), exclude);
                seg.addAll(branch);
                used.addAll(branch);
            }
        }
        if (segments.isEmpty()) {
            return null;
        }
        Set<BlockPos> last = segments.get(segments.size() - 1);
        LegFootBlock.Kind kind = null;
        for (BlockPos p : last) {
            // If the last segment holds several feet, the kind of whichever the set iterates last
            // wins.
            if (view.state(p).getBlock() instanceof LegFootBlock f) {
                kind = f.kind;
            }
        }
        // footed means a foot block sits in the last segment; a foot in an earlier segment does
        // not count.
        return new ChainInfo(joints, segments, footContact(view, last), kind != null,
                joints.stream().anyMatch(j -> view.mode(j.pos) == LimbMode.ARM),
                kind != null ? kind : LegFootBlock.Kind.NORMAL);
    }

    /** The segment's contact point: a foot block's bottom centre, else the
     *  centre of the segment's lowest layer. */
    private static Vec3 footContact(View view, Set<BlockPos> seg) {
        for (BlockPos p : seg) {
            if (view.state(p).getBlock() instanceof LegFootBlock) {
                // The first foot block found wins; y is its bottom face, not its centre.
                return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
            }
        }
        int minY = Integer.MAX_VALUE;
        for (BlockPos p : seg) {
            minY = Math.min(minY, p.getY());
        }
        double x = 0, z = 0;
        int n = 0;
        for (BlockPos p : seg) {
            if (p.getY() == minY) {
                x += p.getX() + 0.5;
                z += p.getZ() + 0.5;
                n++;
            }
        }
        // seg is never empty here, since walkChain only stores non-empty segments, so n is at
        // least 1.
        return new Vec3(x / n, minY, z / n);
    }

    /** BFS the connected assemblable mass from {@code origin}, never
     *  crossing a joint's facing, capped at {@code max}. Blocks in
     *  {@code exclude} are barriers; null if the cap is hit. */
    private static @Nullable Set<BlockPos> gather(View view, BlockPos origin, Set<BlockPos> exclude, int max) {
        // An excluded or non-assemblable origin yields an empty set, not null; callers treat empty
        // as no segment and null as over the cap.
        if (exclude.contains(origin) || !view.assemblable(view.state(origin))) {
            return Set.of();
        }
        Set<BlockPos> out = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        out.add(origin);
        queue.add(origin);
        while (!queue.isEmpty()) {
            BlockPos from = queue.poll();
            BlockState fromState = view.state(from);
            for (Direction d : Direction.values()) {
                BlockPos to = from.relative(d);
                if (out.contains(to) || exclude.contains(to)) {
                    continue;
                }
                BlockState toState = view.state(to);
                if (!view.assemblable(toState)) {
                    continue;
                }
                // A joint's facing side belongs to its child segment.
                if (fromState.getBlock() instanceof LegJointBlock
                        && fromState.getValue(LegJointBlock.FACING) == d) {
                    continue;
                }
                if (toState.getBlock() instanceof LegJointBlock
                        && toState.getValue(LegJointBlock.FACING) == d.getOpposite()) {
                    continue;
                }
                if (lockedOut(view, from, fromState, d, to, toState)) {
                    continue;
                }
                if (!view.joins(from, d, to)) {
                    continue;
                }
                // The cap is checked before adding, so the result holds at most max blocks and the
                // max+1'th reachable block turns the whole result into null.
                if (out.size() >= max) {
                    return null;
                }
                out.add(to);
                queue.add(to);
            }
        }
        return out;
    }

    /** Flood the assemblable mass from {@code origin} like {@link #gather},
     *  but also across joint facings, stopping at {@link #MAX_SEGMENT}
     *  blocks instead of failing. */
    private static Set<BlockPos> gatherAll(View view, BlockPos origin, Set<BlockPos> exclude) {
        Set<BlockPos> out = new HashSet<>();
        if (exclude.contains(origin) || !view.assemblable(view.state(origin))) {
            return out;
        }
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        out.add(origin);
        queue.add(origin);
        // Unlike gather this stops quietly; the result may be a truncated subtree of up to
        // MAX_SEGMENT plus one layer of neighbours added in the last pass.
        while (!queue.isEmpty() && out.size() < MAX_SEGMENT) {
            BlockPos from = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos to = from.relative(d);
                if (out.contains(to) || exclude.contains(to)
                        || !view.assemblable(view.state(to))
                        || lockedOut(view, from, view.state(from), d, to, view.state(to))
                        || !view.joins(from, d, to)) {
                    continue;
                }
                out.add(to);
                queue.add(to);
            }
        }
        return out;
    }

    private static View worldView(ServerLevel level) {
        return new View() {
            @Override
            public BlockState state(BlockPos pos) {
                return level.getBlockState(pos);
            }

            @Override
            public int offset(BlockPos pos) {
                return level.getBlockEntity(pos) instanceof LegJointBlockEntity j
                        ? j.restOffset() : 0;
            }

            @Override
            public LimbMode mode(BlockPos pos) {
                return level.getBlockEntity(pos) instanceof LegJointBlockEntity j
                        ? j.limbMode() : LimbMode.LEG;
            }

            @Override
            public @Nullable Direction lock(BlockPos pos) {
                return level.getBlockEntity(pos) instanceof LegJointBlockEntity j
                        ? j.locked() : null;
            }
        };
    }

    private static @Nullable Component problem(@Nullable Plan plan) {
        if (plan == null) {
            return Component.translatable("let_it_walk.assembly.failed",
                    Component.literal("too many blocks"));
        }
        // A build whose limbs are all arms, or that has no limbs at all, is refused.
        if (plan.walkingLegs() == 0) {
            return Component.translatable("let_it_walk.assembly.too_few_legs", 0);
        }
        return null;
    }

    /** A preview without connecting anything. */
    public record Preview(@Nullable Component problem, List<Set<BlockPos>> parts) {}

    /** Discovery without action, for the renderer:
     *  parts[0] = hull blocks, parts[1..] = one set per leg. */
    public static Preview preview(ServerLevel level, BlockPos corePos) {
        BlockState coreState = level.getBlockState(corePos);
        if (!coreState.hasProperty(WalkerCoreBlock.FACING)) {
            return new Preview(Component.translatable("let_it_walk.assembly.failed",
                    Component.literal("no Walker Core at " + corePos.toShortString())), List.of());
        }
        Plan plan = analyse(worldView(level), corePos, coreState.getValue(WalkerCoreBlock.FACING));
        Component problem = problem(plan);
        // plan == null is already covered by problem(); the extra test satisfies null analysis.
        if (problem != null || plan == null) {
            return new Preview(problem, List.of());
        }
        List<Set<BlockPos>> parts = new ArrayList<>();
        parts.add(plan.hull);
        for (Planned p : plan.legs) {
            Set<BlockPos> limb = new HashSet<>();
            for (Set<BlockPos> seg : p.chain.segments) {
                limb.addAll(seg);
            }
            parts.add(limb);
        }
        return new Preview(null, parts);
    }

    /** Connect the build. */
    public static Component assemble(ServerLevel level, BlockPos corePos) {
        BlockState coreState = level.getBlockState(corePos);
        if (!coreState.hasProperty(WalkerCoreBlock.FACING)) {
            return Component.translatable("let_it_walk.assembly.failed",
                    Component.literal("no Walker Core at " + corePos.toShortString()));
        }
        Plan plan = analyse(worldView(level), corePos, coreState.getValue(WalkerCoreBlock.FACING));
        Component problem = problem(plan);
        if (problem != null) {
            return problem;
        }
        // Probe the ground under each foot before the blocks move; arms
        // never count as grounded.
        List<TerrainProbe.Ground> grounds = new ArrayList<>();
        for (Planned p : plan.legs) {
            // The probe starts 0.01 below the foot contact so ground flush with the foot is found,
            // reaching up to 4 blocks down.
            TerrainProbe.Ground g = TerrainProbe.down(level, p.chain.foot.add(0, -0.01, 0), 4.0, null);
            // grounds is filled in plan.legs order, which matches the legs list from buildLegs, so
            // index i pairs them.
            grounds.add(g != null && TerrainProbe.standable(g) && !plan.isArm(p) ? g : null);
        }

        // The hull is assembled first, then one sub-level per segment.
        ServerSubLevel hull = (ServerSubLevel) SubLevelAssemblyHelper
                .assembleBlocks(level, corePos, plan.hull, bounds(plan.hull));
        // hullOff is the whole-block shift from world to the hull's plot; subtracting it from a
        // world position gives that position in the plot.
        Vec3 hullOff = offsetOf(hull, Vec3.atCenterOf(corePos), null, Vec3.ZERO);

        List<List<ServerSubLevel>> segs = new ArrayList<>();
        List<List<Vec3>> offs = new ArrayList<>();
        for (Planned p : plan.legs) {
            List<ServerSubLevel> s = new ArrayList<>();
            List<Vec3> o = new ArrayList<>();
            for (Set<BlockPos> seg : p.chain.segments) {
                // Any block of the segment serves as anchor; the offset is then measured at that
                // same anchor.
                BlockPos anchor = seg.iterator().next();
                ServerSubLevel sub = (ServerSubLevel) SubLevelAssemblyHelper
                        .assembleBlocks(level, anchor, seg, bounds(seg));
                s.add(sub);
                o.add(offsetOf(sub, Vec3.atCenterOf(anchor), null, Vec3.ZERO));
            }
            segs.add(s);
            offs.add(o);
        }

        List<LegRuntime> legs = buildLegs(level, plan, hull, hullOff, segs, offs, Vec3.atLowerCornerOf(corePos));

        // Seed each leg's anchor where its foot touches ground; a foot
        // without ground starts ungrounded at its built position.
        for (int i = 0; i < legs.size(); i++) {
            LegRuntime leg = legs.get(i);
            TerrainProbe.Ground g = grounds.get(i);
            leg.anchor = g != null ? g.point() : plan.legs.get(i).chain.foot;
            leg.grounded = g != null;
            if (g != null) {
                leg.friction = g.friction();
            }
        }
        // After assembly the core block lives in the hull's plot, so its block entity is looked up
        // there.
        BlockPos corePlot = BlockPos.containing(Vec3.atCenterOf(corePos).subtract(hullOff));
        if (level.getBlockEntity(corePlot) instanceof WalkerCoreBlockEntity core) {
            core.setLegs(legs);
            BuiltLegDriver.ensureContactFilters(core, level);
            core.structureSignature = BuiltLegDriver.signature(core, level, hull);
        }
        int total = plan.hull.size();
        for (Planned p : plan.legs) {
            for (Set<BlockPos> s : p.chain.segments) {
                total += s.size();
            }
        }
        return Component.translatable("let_it_walk.assembly.success",
                legs.stream().filter(l -> !l.arm).count(), total);
    }

    /** Rotates {@code axis} back through the rest turns of the swivels
     *  before joint {@code upTo}. */
    private static Vec3 unturned(Vec3 axis, List<JointInfo> joints, int upTo) {
        // Undoes swivel rest turns from joint upTo-1 back to 0 with Rodrigues' formula, so a hinge
        // axis given in the turned world frame is expressed in the unturned build frame.
        for (int i = upTo - 1; i >= 0; i--) {
            JointInfo s = joints.get(i);
            if (s.swivel && s.offset != 0) {
                Vec3 k = Vec3.atLowerCornerOf(s.facing.getNormal());
                double c = Math.cos(-s.offset);
                double sn = Math.sin(-s.offset);
                axis = axis.scale(c).add(k.cross(axis).scale(sn))
                        .add(k.scale(k.dot(axis) * (1 - c)));
            }
        }
        return axis.normalize();
    }

    /** Creates every leg chain's joints + runtime from known sub-levels. */
    private static List<LegRuntime> buildLegs(ServerLevel level, Plan plan, ServerSubLevel hull, Vec3 hullOff,
            List<List<ServerSubLevel>> segs, List<List<Vec3>> offs, Vec3 coreCorner) {
        List<LegRuntime> legs = new ArrayList<>();
        List<Double> leftAlong = new ArrayList<>();
        List<Double> rightAlong = new ArrayList<>();
        for (Planned p : plan.legs) {
            // Only walking legs are ranked per side; a leg's gait index is its position among
            // same-side legs in front-first order.
            if (!plan.isArm(p)) {
                (p.across < 0 ? leftAlong : rightAlong).add(p.along);
            }
        }
        for (int li = 0; li < plan.legs.size(); li++) {
            Planned p = plan.legs.get(li);
            List<ServerSubLevel> s = segs.get(li);
            List<Vec3> o = offs.get(li);
            List<BuiltLeg.Joint> joints = new ArrayList<>();
            double[][] pivots = new double[p.chain.joints.size()][];
            double[][] axes = new double[p.chain.joints.size()][];
            double[] offsets = new double[p.chain.joints.size()];
            for (int ji = 0; ji < p.chain.joints.size(); ji++) {
                JointInfo j = p.chain.joints.get(ji);
                Vec3 centre = Vec3.atCenterOf(j.pos);
                // A swivel turns about its facing; a hinge uses the leg's
                // axis carried back through earlier swivels.
                Vec3 axis = j.swivel ? Vec3.atLowerCornerOf(j.facing.getNormal())
                        : unturned(p.hingeAxis, p.chain.joints, ji);
                ServerSubLevel parent = j.parentSet < 0 ? hull : s.get(j.parentSet);
                Vec3 parentOff = j.parentSet < 0 ? hullOff : o.get(j.parentSet);
                ServerSubLevel child = s.get(j.childSet);
                Vec3 parentPlot = centre.subtract(parentOff);
                joints.add(new BuiltLeg.Joint(parent.getUniqueId(), child.getUniqueId(),
                        parentPlot, centre.subtract(o.get(j.childSet)),
                        axis, j.swivel));
                // Record the child, axis and mount on the joint block.
                if (level.getBlockEntity(BlockPos.containing(parentPlot))
                        instanceof LegJointBlockEntity jbe) {
                    jbe.setChild(child.getUniqueId(), axis, mountOf(plan, p, ji, jbe.mount()));
                    jbe.setInArm(plan.isArm(p));
                }
                offsets[ji] = j.offset;
                Vec3 rel = centre.subtract(coreCorner);
                pivots[ji] = new double[] { rel.x, rel.y, rel.z };
                axes[ji] = new double[] { axis.x, axis.y, axis.z };
            }
            Vec3 footRel = p.chain.foot.subtract(coreCorner);
            List<UUID> ids = new ArrayList<>();
            for (ServerSubLevel sub : s) {
                ids.add(sub.getUniqueId());
            }
            BuiltLeg built = new BuiltLeg(joints, ids,
                    pivots, axes, new double[] { footRel.x, footRel.y, footRel.z },
                    p.swivel, p.hingeAxis, offsets);
            // Foot position in the last segment's plot frame.
            built.footPlot = p.chain.foot.subtract(o.get(o.size() - 1));
            built.footKind = p.chain.footKind;
            built.segmentOffsets = new Vec3[ids.size()];
            for (int si = 0; si < ids.size(); si++) {
                built.segmentOffsets[si] = o.get(si).subtract(coreCorner);
            }
            // A root with across of exactly 0 counts as right side.
            int side = p.across < 0 ? -1 : 1;
            boolean arm = plan.isArm(p);
            // An arm starts in its rest offsets.
            if (arm) {
                System.arraycopy(built.restOffsets, 0, built.angles, 0, built.angles.length);
            }
            // indexOf relies on along values; two same-side legs with equal along share the first
            // one's index.
            legs.add(new LegRuntime(built, p.baseYaw, arm ? -1 : (side < 0 ? leftAlong : rightAlong).indexOf(p.along),
                    side, arm));
        }
        return legs;
    }

    /**
     * The face a joint mounts on: its lock if set; else the previous mount
     * if it still touches the parent or the previous joint; else the face
     * toward the previous joint; else its back face if the parent holds it;
     * else any other face touching the parent; else its back face.
     */
    private static Direction mountOf(Plan plan, Planned p, int ji, @Nullable Direction previous) {
        JointInfo j = p.chain.joints.get(ji);
        Set<BlockPos> parent = j.parentSet < 0 ? plan.hull
                : p.chain.segments.get(j.parentSet);
        BlockPos prev = ji > 0 ? p.chain.joints.get(ji - 1).pos : null;
        if (j.locked != null) {
            return j.locked;
        }
        // A previous mount equal to the facing is ignored, since the facing side belongs to the
        // child.
        if (previous != null && previous != j.facing) {
            BlockPos face = j.pos.relative(previous);
            if (parent.contains(face) || face.equals(prev)) {
                return previous;
            }
        }
        if (prev != null) {
            for (Direction d : Direction.values()) {
                if (d != j.facing && j.pos.relative(d).equals(prev)) {
                    return d;
                }
            }
        }
        Direction back = j.facing.getOpposite();
        if (parent.contains(j.pos.relative(back))) {
            return back;
        }
        for (Direction d : Direction.values()) {
            if (d != j.facing && parent.contains(j.pos.relative(d))) {
                return d;
            }
        }
        return back;
    }

    /** A sub-level's plot offset at {@code ref} (taken in {@code from}'s
     *  frame if given), rounded to whole blocks. */
    private static Vec3 offsetOf(SubLevel body, Vec3 ref,
            @Nullable SubLevel from, Vec3 fromOff) {
        Vec3 world = from == null ? ref
                : from.logicalPose().transformPosition(ref.subtract(fromOff));
        Vec3 off = ref.subtract(body.logicalPose().transformPositionInverse(world));
        // Rounding assumes a sub-level's plot is a whole-block shift of world at assembly;
        // fractional pose drift is discarded.
        return new Vec3(Math.round(off.x), Math.round(off.y), Math.round(off.z));
    }

    /** A block read from a body's plot: owning body index, plot position
     *  and state. */
    private record Source(int body, BlockPos plot, BlockState state) {}

    /**
     * Rebuilds a walker's legs from the blocks in its sub-levels, reusing
     * existing bodies where segments still match them. Returns whether a
     * build was found.
     */
    public static boolean rescan(WalkerCoreBlockEntity be, ServerLevel level,
            ServerSubLevel hullSub) {
        // Rebuilding moves blocks between sub-levels, which checkNotInActorTick forbids during an
        // actor tick.
        WalkerDeferred.checkNotInActorTick("Rebuilding a walker");
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return false;
        }
        BlockPos corePlot = be.getBlockPos();
        Vec3 coreCorner = Vec3.atLowerCornerOf(corePlot);

        // Body set: hull first (index 0), then every live segment body
        // of the current legs.
        List<ServerSubLevel> bodies = new ArrayList<>();
        List<BlockPos> bodyOffs = new ArrayList<>();
        Map<UUID, Integer> bodyIndex = new HashMap<>();
        bodies.add(hullSub);
        bodyOffs.add(BlockPos.ZERO);
        bodyIndex.put(hullSub.getUniqueId(), 0);
        for (LegRuntime leg : be.legs) {
            // Bounded by both lists because segments and segmentOffsets may differ in length;
            // extra ids are skipped.
            for (int k = 0; k < leg.built.segments.size() && k < leg.built.segmentOffsets.length; k++) {
                UUID id = leg.built.segments.get(k);
                // A segment body listed twice keeps its first index and offset.
                if (!bodyIndex.containsKey(id)
                        && container.getSubLevel(id) instanceof ServerSubLevel sub
                        && !sub.isRemoved()) {
                    Vec3 off = leg.built.segmentOffsets[k].add(coreCorner);
                    bodyIndex.put(id, bodies.size());
                    bodies.add(sub);
                    bodyOffs.add(BlockPos.containing(Math.round(off.x), Math.round(off.y), Math.round(off.z)));
                }
            }
        }

        // Read every body's blocks at their rest position (plot position
        // plus body offset); bail if a plot is not loaded.
        Map<BlockPos, Source> rest = new LinkedHashMap<>();
        for (ServerSubLevel body : bodies) {
            BoundingBox3ic box = body.getPlot().getBoundingBox();
            // Only three plot corners are tested for loading; an unloaded plot aborts the rescan
            // rather than reading air.
            if (!level.isLoaded(new BlockPos(box.minX(), box.minY(), box.minZ()))
                    || !level.isLoaded(new BlockPos(box.maxX(), box.maxY(), box.maxZ()))
                    || !level.isLoaded(new BlockPos((box.minX() + box.maxX()) / 2, box.minY(),
                            (box.minZ() + box.maxZ()) / 2))) {
                return false;
            }
        }
        for (int b = 0; b < bodies.size(); b++) {
            BoundingBox3ic box = bodies.get(b).getPlot().getBoundingBox();
            BlockPos off = bodyOffs.get(b);
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            int read = 0;
            for (int x = box.minX(); x <= box.maxX(); x++) {
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    for (int z = box.minZ(); z <= box.maxZ(); z++) {
                        BlockState state = level.getBlockState(m.set(x, y, z));
                        if (!state.isAir()) {
                            BlockPos plot = m.immutable();
                            // putIfAbsent gives the hull, then earlier bodies, priority when two
                            // bodies' rest positions overlap.
                            rest.putIfAbsent(plot.offset(off),
                                    new Source(b, plot, state));
                            read++;
                        }
                    }
                }
            }
            // A plot that reads empty is treated as not ready.
            if (read == 0) {
                return false;
            }
        }
        Direction facing = be.getBlockState().getValue(WalkerCoreBlock.FACING);
        // The plan is computed in rest coordinates, where every body's blocks sit as if still in
        // their original places.
        Plan plan = analyse(new View() {
            @Override
            public BlockState state(BlockPos pos) {
                Source s = rest.get(pos);
                return s != null ? s.state : Blocks.AIR.defaultBlockState();
            }

            @Override
            public boolean assemblable(BlockState state) {
                return WalkerAssembler.canCarry(state);
            }

            @Override
            public int offset(BlockPos pos) {
                Source s = rest.get(pos);
                return s != null && level.getBlockEntity(s.plot) instanceof LegJointBlockEntity j
                        ? j.restOffset() : 0;
            }

            @Override
            public LimbMode mode(BlockPos pos) {
                Source s = rest.get(pos);
                return s != null && level.getBlockEntity(s.plot) instanceof LegJointBlockEntity j
                        ? j.limbMode() : LimbMode.LEG;
            }

            @Override
            public @Nullable Direction lock(BlockPos pos) {
                Source s = rest.get(pos);
                return s != null && level.getBlockEntity(s.plot) instanceof LegJointBlockEntity j
                        ? j.locked() : null;
            }

            @Override
            public boolean joins(BlockPos from, Direction d, BlockPos to) {
                Source a = rest.get(from);
                Source b = rest.get(to);
                // Only a joint may connect blocks of two different bodies.
                if (a == null || b == null || a.body == b.body) {
                    return true;
                }
                return a.state.getBlock() instanceof LegJointBlock
                        && a.state.getValue(LegJointBlock.FACING) == d
                        || b.state.getBlock() instanceof LegJointBlock
                        && b.state.getValue(LegJointBlock.FACING) == d.getOpposite();
            }
        }, corePlot, facing);
        if (plan == null) {
            return false;
        }

        int segCount = plan.legs.stream().mapToInt(p -> p.chain.segments.size()).sum();

        // Each segment keeps the non-hull body holding most of its blocks,
        // unless another segment took it already (-1: no body).
        int[] chosen = new int[segCount];
        Set<Integer> taken = new HashSet<>();
        int g = 0;
        boolean unchanged = true;
        for (Planned p : plan.legs) {
            for (Set<BlockPos> seg : p.chain.segments) {
                Map<Integer, Integer> votes = new HashMap<>();
                for (BlockPos pos : seg) {
                    // Every planned block came from rest, so get never returns null here.
                    votes.merge(rest.get(pos).body, 1, Integer::sum);
                }
                int best = -1;
                int bestVotes = 0;
                for (Map.Entry<Integer, Integer> e : votes.entrySet()) {
                    // The hull (body 0) is never chosen for a segment, and each body serves at
                    // most one segment; earlier legs in front-first order pick first.
                    if (e.getKey() != 0 && !taken.contains(e.getKey())
                            && e.getValue() > bestVotes) {
                        best = e.getKey();
                        bestVotes = e.getValue();
                    }
                }
                if (best >= 0) {
                    taken.add(best);
                }
                chosen[g++] = best;
                // A segment without a body or spread over several needs
                // rebuilding.
                if (best < 0 || votes.size() > 1) {
                    unchanged = false;
                }
            }
        }

        // Role of each planned block: -1 for the hull, else its segment index.
        Map<BlockPos, Integer> role = new HashMap<>();
        for (BlockPos p : plan.hull) {
            role.put(p, -1);
            // A hull block now found in a segment body means blocks must move back into the hull.
            if (rest.get(p).body != 0) {
                unchanged = false;
            }
        }
        g = 0;
        for (Planned p : plan.legs) {
            for (Set<BlockPos> seg : p.chain.segments) {
                for (BlockPos pos : seg) {
                    role.put(pos, g);
                }
                g++;
            }
        }
        // Blocks no longer part of the plan, grouped by body.
        Map<Integer, List<BlockPos>> leftovers = new HashMap<>();
        for (Map.Entry<BlockPos, Source> e : rest.entrySet()) {
            if (!role.containsKey(e.getKey())) {
                leftovers.computeIfAbsent(e.getValue().body,
                        key -> new ArrayList<>()).add(e.getValue().plot);
            }
        }
        Set<Integer> keptBodies = new HashSet<>(taken);
        keptBodies.add(0);
        for (int b : leftovers.keySet()) {
            // Leftovers in a body that stays in use must be split off, so that body has changed.
            if (keptBodies.contains(b)) {
                unchanged = false;
            }
        }
        // A changed number of segment bodies also forces a rebuild.
        Set<UUID> oldSegments = new HashSet<>();
        for (LegRuntime leg : be.legs) {
            oldSegments.addAll(leg.built.segments);
        }
        // Fewer kept bodies than old segment ids means a segment body is lost or merged.
        if (taken.size() != oldSegments.size()) {
            unchanged = false;
        }
        if (!unchanged) {
            // Move misplaced blocks to their chosen body, one batch per
            // source->target body pair.
            Map<Long, List<BlockPos>> moves = new LinkedHashMap<>();
            for (Map.Entry<BlockPos, Integer> e : role.entrySet()) {
                int r = e.getValue();
                int target = r < 0 ? 0 : chosen[r];
                Source src = rest.get(e.getKey());
                // Blocks of bodyless segments (target -1) are left for the later pass.
                if (target >= 0 && src.body != target) {
                    // Key packs source body in the high 32 bits and target in the low; bodies are
                    // small non-negative indices so no sign mixing occurs.
                    moves.computeIfAbsent((long) src.body << 32 | target,
                            key -> new ArrayList<>()).add(src.plot);
                }
            }
            for (Map.Entry<Long, List<BlockPos>> e : moves.entrySet()) {
                int from = (int) (e.getKey() >> 32);
                int to = (int) (long) e.getKey();
                moveBetween(level, e.getValue(), bodyOffs.get(from), bodyOffs.get(to));
            }
            // Leftover blocks in kept bodies split off into their own sub-levels.
            for (Map.Entry<Integer, List<BlockPos>> e : leftovers.entrySet()) {
                if (!keptBodies.contains(e.getKey())) {
                    continue;
                }
                Set<BlockPos> blocks = new HashSet<>(e.getValue());
                // Leftover split-offs are not added to bodies and so do not take part in the new
                // legs.
                SubLevelAssemblyHelper.assembleBlocks(level, e.getValue().get(0), blocks, bounds(blocks));
            }
            // A segment without a body: gather its blocks onto the body
            // holding most of them and assemble a new sub-level from there.
            g = 0;
            for (Planned p : plan.legs) {
                for (Set<BlockPos> seg : p.chain.segments) {
                    if (chosen[g] < 0) {
                        Map<Integer, List<BlockPos>> bySource = new HashMap<>();
                        for (BlockPos pos : seg) {
                            bySource.computeIfAbsent(rest.get(pos).body,
                                    key -> new ArrayList<>()).add(pos);
                        }
                        // The body holding most of the segment's blocks becomes home; others'
                        // blocks are moved onto it first so assembly can take them from one plot.
                        int home = 0;
                        int most = -1;
                        for (Map.Entry<Integer, List<BlockPos>> e : bySource.entrySet()) {
                            if (e.getValue().size() > most) {
                                home = e.getKey();
                                most = e.getValue().size();
                            }
                        }
                        for (Map.Entry<Integer, List<BlockPos>> e : bySource.entrySet()) {
                            if (e.getKey() == home) {
                                continue;
                            }
                            List<BlockPos> plots = new ArrayList<>();
                            for (BlockPos pos : e.getValue()) {
                                plots.add(rest.get(pos).plot);
                            }
                            moveBetween(level, plots, bodyOffs.get(e.getKey()), bodyOffs.get(home));
                        }
                        BlockPos homeOff = bodyOffs.get(home);
                        Set<BlockPos> plots = new HashSet<>();
                        for (BlockPos pos : seg) {
                            // Once moved, every segment block sits at its rest position minus the
                            // home offset.
                            plots.add(pos.subtract(homeOff));
                        }
                        BlockPos anchor = plots.iterator().next();
                        ServerSubLevel sub = (ServerSubLevel) SubLevelAssemblyHelper
                                .assembleBlocks(level, anchor, plots, bounds(plots));
                        Vec3 off = offsetOf(sub, Vec3.atCenterOf(anchor.offset(homeOff)), bodies.get(home),
                                Vec3.atLowerCornerOf(homeOff));
                        chosen[g] = bodies.size();
                        bodies.add(sub);
                        // BlockPos.containing is safe here because offsetOf already rounded to
                        // whole blocks.
                        bodyOffs.add(BlockPos.containing(off.x, off.y, off.z));
                    }
                    g++;
                }
            }
        }

        for (ServerSubLevel body : bodies) {
            WalkerCargo.dropEmptied(body);
        }
        // Old joints are released before new ones are built from the same bodies; it is repeated
        // after, before setLegs.
        BuiltLegDriver.releaseAll(be);
        List<List<ServerSubLevel>> segs = new ArrayList<>();
        List<List<Vec3>> offs = new ArrayList<>();
        g = 0;
        for (Planned p : plan.legs) {
            List<ServerSubLevel> s = new ArrayList<>();
            List<Vec3> o = new ArrayList<>();
            for (int k = 0; k < p.chain.segments.size(); k++) {
                s.add(bodies.get(chosen[g]));
                o.add(Vec3.atLowerCornerOf(bodyOffs.get(chosen[g])));
                g++;
            }
            segs.add(s);
            offs.add(o);
        }

        // Clear every joint block's child before buildLegs records them again.
        for (Map.Entry<BlockPos, Source> e : rest.entrySet()) {
            Source src = e.getValue();
            if (src.state.getBlock() instanceof LegJointBlock
                    && level.getBlockEntity(src.plot) instanceof LegJointBlockEntity jbe) {
                // Clearing first means joints no longer on any chain keep no stale child.
                jbe.setChild(null, null, jbe.mount());
            }
        }
        List<LegRuntime> legs = buildLegs(level, plan, hullSub, Vec3.ZERO, segs, offs, coreCorner);

        // Carry runtime state over from the old leg with the same root
        // joint, joint count and arm flag; other legs start unplanted at
        // their rest foot position.
        Map<BlockPos, LegRuntime> old = new HashMap<>();
        for (LegRuntime leg : be.legs) {
            // restPivots[0] is the root joint centre relative to the core corner, so adding the
            // corner gives its rest position to match Planned.root().
            old.put(BlockPos.containing(coreCorner.add(leg.built.restPivots[0][0],
                    leg.built.restPivots[0][1], leg.built.restPivots[0][2])), leg);
        }
        for (int i = 0; i < legs.size(); i++) {
            LegRuntime leg = legs.get(i);
            LegRuntime prev = old.get(plan.legs.get(i).root());
            if (prev != null && prev.built.angles.length == leg.built.angles.length
                    && prev.arm == leg.arm) {
                System.arraycopy(prev.built.angles, 0, leg.built.angles, 0,
                        leg.built.angles.length);
                leg.state = prev.state;
                leg.grounded = prev.grounded;
                leg.anchor = prev.anchor;
                leg.swingFrom = prev.swingFrom;
                leg.swingTo = prev.swingTo;
                leg.swingStart = prev.swingStart;
                leg.swingTicks = prev.swingTicks;
                leg.swingHeight = prev.swingHeight;
                leg.friction = prev.friction;
            } else {
                leg.state = LegRuntime.State.STANCE;
                leg.grounded = false;
                // A leg with no match starts in stance, ungrounded, with its anchor at its rest
                // foot placed through the hull's current pose.
                leg.anchor = hullSub.logicalPose().transformPosition(leg.restFootLocal(corePlot));
            }
        }

        BuiltLegDriver.releaseAll(be);
        be.setLegs(legs);
        be.jointsReady = BuiltLegDriver.ensureContactFilters(be, level);
        be.syncToClients();
        long arms = legs.stream().filter(l -> l.arm).count();
        TorbeVia.LOGGER.info("Walker at {} rebuilt: {} legs{}{}", corePlot,
                legs.size() - arms, arms > 0 ? ", " + arms + " arms" : "",
                unchanged ? " (same bodies)" : "");
        return true;
    }

    /** Moves plot blocks from the body at {@code fromOff} into the body at
     *  {@code toOff}, keeping their rest positions. */
    private static void moveBetween(ServerLevel level, List<BlockPos> plots, BlockPos fromOff, BlockPos toOff) {
        if (plots.isEmpty()) {
            return;
        }
        BlockPos anchor = plots.get(0);
        // target keeps the anchor's rest position: plot + fromOff gives rest, minus toOff gives
        // the place in the destination plot.
        BlockPos target = anchor.offset(fromOff).subtract(toOff);
        Set<BlockPos> blocks = new HashSet<>(plots);
        SubLevelAssemblyHelper.moveBlocks(level,
                new SubLevelAssemblyHelper.AssemblyTransform(anchor, target, 0, Rotation.NONE, level), blocks);
    }

    /**
     * An empty set would give an inverted box of MAX to MIN; callers pass non-empty sets.
     */
    private static BoundingBox3i bounds(Set<BlockPos> blocks) {
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        int z1 = Integer.MIN_VALUE;
        for (BlockPos p : blocks) {
            x0 = Math.min(x0, p.getX());
            y0 = Math.min(y0, p.getY());
            z0 = Math.min(z0, p.getZ());
            x1 = Math.max(x1, p.getX());
            y1 = Math.max(y1, p.getY());
            z1 = Math.max(z1, p.getZ());
        }
        return new BoundingBox3i(x0, y0, z0, x1, y1, z1);
    }
}
