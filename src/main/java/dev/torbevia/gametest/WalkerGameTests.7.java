package dev.torbevia.gametest;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerLimbs;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Vector3d;

@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    /** A walker walking with a load fixed to its hull or to one of its legs. */
    private static void carries(GameTestHelper h, int slot, boolean onLeg) {
        String id = "built_spider/cargo_" + (onLeg ? "leg" : "hull");
        String only = System.getProperty("let_it_walk.testFilter", "");
        // An empty filter runs every test; otherwise a test whose id lacks the filter text passes
        // at once without building anything, so one case can be run alone.
        if (!only.isEmpty() && !id.contains(only)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        net.minecraft.core.Direction face = net.minecraft.core.Direction.SOUTH;
        String under = DemoWalkers.build(level, pad.above(), face,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        // One-element arrays hold state the tick lambdas must change, since a lambda can only
        // capture effectively final locals.
        SubLevel[] cargo = new SubLevel[1];
        Vec3[] start = new Vec3[1];
        int[] ticks = new int[1];
        // {worst tilt (deg), worst drift of the load, step count when it
        //  started, worst segment lag}
        double[] kept = new double[4];
        org.joml.Vector3d[] pinned = new org.joml.Vector3d[1];

        // The 80 idle ticks let the built walker settle and be found before any tick counts toward
        // the test.
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(200, () -> {
                    SubLevel walker = find(h, pad);
                    WalkerCoreBlockEntity core = walker == null ? null : core(level, walker);
                    // Ticks before the walker and its legs exist return without advancing the tick
                    // counter, so tick 0 is the first tick the walker is found.
                    if (core == null || core.legs.isEmpty()) {
                        return;
                    }
                    LegRuntime leg = WalkerLimbs.limb(core, 1);
                    ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                    // Loading a leg uses the first segment of the second limb; if that limb is
                    // missing the load goes on the hull instead.
                    SubLevel holder = onLeg && leg != null
                            ? container.getSubLevel(leg.built.segments.get(0)) : walker;
                    if (holder == null) {
                        return;
                    }
                    // The counter advances only once a holder exists, so the timings below count
                    // from when the load can be placed.
                    int at = ticks[0]++;

                    if (at == 0) {
                        // On the first tick, build the load and fix it to its
                        // holder; the walking starts on the next one.
                        Vector3d hp = holder.logicalPose().position();
                        // A leg load sits two blocks above its segment; a hull load is offset five
                        // blocks along X and one down and back, clear of the hull.
                        BlockPos near = onLeg
                                ? BlockPos.containing(hp.x(), hp.y() + 2, hp.z())
                                : BlockPos.containing(hp.x() + 5, hp.y() - 1, hp.z() - 1);
                        List<BlockPos> block = new ArrayList<>();
                        // The load is 3x2x3 iron blocks on a leg (18 blocks) and 3x3x4 on the hull
                        // (36 blocks).
                        int lx = 3, ly = onLeg ? 2 : 3, lz = onLeg ? 3 : 4;
                        for (int x = 0; x < lx; x++) {
                            for (int y = 0; y < ly; y++) {
                                for (int z = 0; z < lz; z++) {
                                    // Flag 3 updates neighbours and sends the change to clients,
                                    // so the blocks exist before they are assembled.
                                    level.setBlock(near.offset(x, y, z),
                                            net.minecraft.world.level.block.Blocks.IRON_BLOCK
                                                    .defaultBlockState(), 3);
                                    block.add(near.offset(x, y, z));
                                }
                            }
                        }
                        // The bounding box is inclusive, hence the minus one on each side, for
                        // example X runs from near.x to near.x + 2.
                        dev.ryanhcode.sable.sublevel.ServerSubLevel piece = dev.ryanhcode.sable.api.SubLevelAssemblyHelper.assembleBlocks(
                                level, near, block,
                                new dev.ryanhcode.sable.companion.math.BoundingBox3i(
                                        near.getX(), near.getY(), near.getZ(),
                                        near.getX() + lx - 1, near.getY() + ly - 1,
                                        near.getZ() + lz - 1));
                        // The joint's anchor in the world, taken into each
                        // body's own frame.
                        Vector3d anchor = new Vector3d(near.getX() + (onLeg ? 1.5 : 0.0),
                                near.getY() + (onLeg ? 0.0 : ly / 2.0),
                                near.getZ() + lz / 2.0);
                        // The relative rotation is the holder's orientation inverted, then the
                        // load's, so the joint holds the two bodies at the angle they have now.
                        container.physicsSystem().getPipeline().addConstraint(
                                (ServerSubLevel) holder, piece,
                                new dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration(
                                        holder.logicalPose().transformPositionInverse(new Vector3d(anchor), new Vector3d()),
                                        piece.logicalPose().transformPositionInverse(new Vector3d(anchor), new Vector3d()),
                                        new org.joml.Quaterniond(holder.logicalPose().orientation()).conjugate()
                                                .mul(piece.logicalPose().orientation())));
                        cargo[0] = piece;
                        start[0] = position(walker);
                        // The step count is taken here so the log reports only the steps walked
                        // with the load.
                        kept[2] = core.stepCount;
                        return;
                    }
                    // If the load was never built, no input is sent and nothing is measured; the
                    // final check then fails the test.
                    if (cargo[0] == null) {
                        return;
                    }
                    startMotor(level, core);
                    // For the first 20 ticks after the load is fixed only input 256 is sent,
                    // letting the joint settle before input 1 is added to walk.
                    core.receiveInput(at >= 20 ? (1 | 256) : 256, level.getGameTime());

                    org.joml.Vector3d up = walker.logicalPose().orientation()
                            .transform(new org.joml.Vector3d(0, 1, 0));
                    // The tilt is the angle between the hull's up axis and world up; clamping at 1
                    // keeps acos from returning NaN when rounding pushes up.y slightly past 1.
                    kept[0] = Math.max(kept[0], Math.toDegrees(Math.acos(Math.min(1, up.y))));
                    // Where the load sits, in the frame of its holder.
                    Vector3d on = holder.logicalPose().transformPositionInverse(
                            new Vector3d(cargo[0].logicalPose().position()), new Vector3d());
                    // The load's place is recorded at tick 5, after the joint has settled, and
                    // drift is measured from there, not from tick 0.
                    if (at == 5) {
                        pinned[0] = on;
                    }
                    if (pinned[0] != null) {
                        kept[1] = Math.max(kept[1], on.distance(pinned[0]));
                    }
                    // How far each leg segment is from where it was last
                    // asked to be.
                    for (LegRuntime l : core.legs) {
                        // A leg that has not yet been given targets has no lag to measure and is
                        // skipped.
                        if (l.built.prevDesired == null) {
                            continue;
                        }
                        // Both bounds are checked because the target array and the segment list
                        // may differ in length.
                        for (int j = 0; j < l.built.prevDesired.length && j < l.built.segments.size(); j++) {
                            SubLevel seg = container.getSubLevel(l.built.segments.get(j));
                            if (seg == null || l.built.prevDesired[j] == null) {
                                continue;
                            }
                            double lag = position(seg).distanceTo(l.built.prevDesired[j]);
                            kept[3] = Math.max(kept[3], lag);
                        }
                    }
                })
                .thenExecute(() -> {
                    // The forced chunks around the pad are released first, before any check can
                    // fail and end the test.
                    forceChunks(level, pad, false);
                    SubLevel walker = find(h, pad);
                    WalkerCoreBlockEntity core = walker == null ? null : core(level, walker);
                    if (core == null || cargo[0] == null) {
                        h.fail(id + ": no walker or no load (" + under + "; walker "
                                + (walker != null) + ", core " + (core != null)
                                + ", load " + (cargo[0] != null) + ", ticks " + ticks[0] + ")");
                        return;
                    }
                    // Only horizontal distance counts, so rising or sinking does not count as
                    // walking.
                    double far = position(walker).subtract(start[0]).horizontalDistance();
                    boolean carry = core.carried.containsKey(cargo[0].getUniqueId());
                    TorbeVia.LOGGER.info("[gametest] {}: carried {}, walked {} blocks in {} steps, "
                                    + "the hull tipped up to {} deg, the load drifted {} blocks on its holder, "
                                    + "leg segments lagged up to {} blocks",
                            id, carry, fmt(far), core.stepCount - (int) kept[2], fmt(kept[0]),
                            fmt(kept[1]), fmt(kept[3]));
                    if (!carry) {
                        h.fail(id + ": the load is not carried");
                    }
                    // Every failing check is reported; all the limits must hold for the test to
                    // pass: at least 3 blocks walked, at most 8 degrees of tilt, 0.3 blocks of
                    // drift and 0.5 blocks of segment lag.
                    if (far < 3.0) {
                        h.fail(id + ": walked only " + fmt(far) + " blocks with the load");
                    }
                    if (kept[0] > 8.0) {
                        h.fail(id + ": the load tipped the hull " + fmt(kept[0]) + " degrees");
                    }
                    if (kept[1] > 0.3) {
                        h.fail(id + ": the load drifted " + fmt(kept[1]) + " blocks off its spot");
                    }
                    if (kept[3] > 0.5) {
                        h.fail(id + ": a leg segment lagged " + fmt(kept[3])
                                + " blocks behind its joints");
                    }
                    h.succeed();
                });
    }

    /**
     * A spider held up in the air lets its legs hang instead of stretching
     * them for the ground, and lands on them again once let go.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "liftedLegs")
    public static void spiderLiftedLegsHang(GameTestHelper h) {
        String id = "built_spider/lifted";
        String only = System.getProperty("let_it_walk.testFilter", "");
        // The filter is matched against the literal id here, not against id.
        if (!only.isEmpty() && !"built_spider/lifted".contains(only)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 131);
        String under = DemoWalkers.build(level, pad.above(), net.minecraft.core.Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        int[] ticks = new int[1];

        // {most stretch (of reach) while lifted, stretch at landing, comfort
        //  reach, feet planted at the end of the lift, ticks until it landed,
        //  most a foot reached past where it hangs while falling}
        double[] won = new double[6];
        boolean[] back = new boolean[1];
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(160, () -> {
                    // Once found, the walker is kept, so later ticks do not search for it again.
                    SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) {
                        return;
                    }
                    walker[0] = sub;
                    int at = ticks[0]++;
                    startMotor(level, core);
                    core.receiveInput(256, level.getGameTime());

                    // From tick 10 to 50, hold the hull rising straight up.
                    RigidBodyHandle handle = RigidBodyHandle.of((dev.ryanhcode.sable.sublevel.ServerSubLevel) sub);
                    // Each tick the velocity is set to exactly 3 blocks per tick straight up by
                    // adding its difference, so the hull rises without drifting sideways, from
                    // tick 10 until tick 50.
                    if (at >= 10 && at < 50 && handle != null) {
                        org.joml.Vector3d v = handle.getLinearVelocity(new org.joml.Vector3d());
                        handle.addLinearAndAngularVelocity(new org.joml.Vector3d(-v.x, 3.0 - v.y, -v.z),
                                new org.joml.Vector3d());
                    }

                    double pitchedFailing = 0, pitchedComfort = 0;
                    int planted = 0;
                    for (LegRuntime leg : core.walking()) {
                        if (leg.actualFoot == null) {
                            continue;
                        }
                        Vec3 hip = sub.logicalPose().transformPosition(leg.hipLocal(core.getBlockPos()));
                        // Stretch is the hip-to-foot distance as a fraction of the leg's full
                        // reach, for example 0.9 means the foot is at 90% of reach; the worst leg
                        // counts.
                        pitchedFailing = Math.max(pitchedFailing, hip.distanceTo(leg.actualFoot) / leg.built.chain.reach());
                        pitchedComfort = Math.max(pitchedComfort, leg.comfortReach(core.getBlockPos()) / leg.built.chain.reach());
                        if (leg.grounded) {
                            planted++;
                        }
                        // Once let go, how far a foot reaches past where it
                        // hangs.
                        if (at >= 50 && at < 110) {
                            Vec3 hang = sub.logicalPose().transformPosition(leg.hangFootLocal(core.getBlockPos()));
                            // A positive value means a foot reached below where it would hang,
                            // that is, it stretched for the ground while falling.
                            won[5] = Math.max(won[5], hip.distanceTo(leg.actualFoot) - hip.distanceTo(hang));
                        }
                    }
                    won[2] = pitchedComfort;
                    // The stretch late in the lift, and the feet still planted
                    // on its last tick.
                    if (at >= 25 && at < 50) {
                        won[0] = Math.max(won[0], pitchedFailing);
                        if (at == 49) {
                            won[3] = planted;
                        }
                    }
                    // Landing is the first tick after release with a foot planted; won[4] is the
                    // number of ticks since release.
                    if (at >= 50 && !back[0] && planted > 0) {
                        back[0] = true;
                        won[1] = pitchedFailing;
                        won[4] = at - 50;
                    }
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: lifted, feet up to {} of their reach off the hip ({} planted); landed after {} ticks at {} (comfortable: {}); falling, a foot reached down {} blocks past where it hangs",
                            id, fmt(won[0]), (int) won[3], (int) won[4], fmt(won[1]), fmt(won[2]),
                            fmt(won[5]));
                    if (walker[0] == null) {
                        h.fail(id + ": no walker (" + under + ")");
                        return;
                    }
                    if (won[3] > 0) {
                        h.fail(id + ": " + (int) won[3]
                                + " feet still held the ground two seconds into the lift");
                    }
                    // The allowed stretch is relative to comfort reach: 0.08 above it while lifted
                    // and 0.12 above it at landing, for example 0.78 and 0.82 when comfort reach
                    // is 0.7.
                    if (won[0] > won[2] + 0.08) {
                        h.fail(id + ": lifted, its legs stretched to " + fmt(won[0]) + " of their reach");
                    }
                    if (!back[0]) {
                        h.fail(id + ": did not land");
                    } else if (won[1] > won[2] + 0.12) {
                        h.fail(id + ": landed on legs stretched to " + fmt(won[1]) + " of their reach");
                    }
                    if (won[5] > 0.35) {
                        h.fail(id + ": falling, a foot reached " + fmt(won[5])
                                + " blocks down for the ground");
                    }
                    h.succeed();
                });
    }

    /**
     * Blowing every block out of a leg's thigh while the spider walks leaves
     * the game running.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "blownLeg")
    public static void spiderSurvivesALegBlownEmpty(GameTestHelper h) {
        String id = "built_spider/blown_leg";
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !"built_spider/blown_leg".contains(only)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 133);
        String under = DemoWalkers.build(level, pad.above(), net.minecraft.core.Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        int[] ticks = new int[1];
        int[] holes = new int[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(100, () -> {
                    SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) {
                        return;
                    }
                    walker[0] = sub;
                    int at = ticks[0]++;
                    startMotor(level, core);
                    core.receiveInput(at >= 30 ? (1 | 256) : 256, level.getGameTime());

                    dev.torbevia.walker.LegRuntime leg = core.walking().get(0);
                    // The test needs a thigh and a shin, so a leg with fewer than three segments
                    // is never blown out and the test fails with no holes.
                    if (leg.built.segments.size() < 3) {
                        return;
                    }
                    dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer container =
                            SubLevelContainer.getContainer(level);
                    // The thigh (segments[1]) and the shin below it.
                    SubLevel thigh = container.getSubLevel(leg.built.segments.get(1));
                    SubLevel shin = container.getSubLevel(leg.built.segments.get(2));
                    if (thigh == null || shin == null) {
                        return;
                    }
                    // The extra hinge is added at tick 5 and the thigh is emptied at tick 10, so a
                    // joint is still attached to the body when it loses all its blocks.
                    if (at == 5) {
                        org.joml.Vector3d at5 = new org.joml.Vector3d(thigh.logicalPose().position());
                        // An extra rotary joint between thigh and shin, at the
                        // thigh's position, hinged about X.
                        container.physicsSystem().getPipeline().addConstraint(
                                (ServerSubLevel) thigh, (ServerSubLevel) shin,
                                new dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration(
                                        thigh.logicalPose().transformPositionInverse(new org.joml.Vector3d(at5), new org.joml.Vector3d()),
                                        shin.logicalPose().transformPositionInverse(new org.joml.Vector3d(at5), new org.joml.Vector3d()),
                                        new org.joml.Vector3d(1, 0, 0),
                                        new org.joml.Vector3d(1, 0, 0)));
                    }
                    if (at == 10) {
                        // Blow the thigh empty.
                        var bb = thigh.getPlot().getBoundingBox();
                        // The plot's bounding box is inclusive on both ends, hence the
                        // less-than-or-equal bounds.
                        for (int x = bb.minX(); x <= bb.maxX(); x++) {
                            for (int y = bb.minY(); y <= bb.maxY(); y++) {
                                for (int z = bb.minZ(); z <= bb.maxZ(); z++) {
                                    BlockPos p = new BlockPos(x, y, z);
                                    if (!level.getBlockState(p).isAir()) {
                                        level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR
                                                .defaultBlockState(), 3);
                                        // Only blocks that were not already air are counted, so
                                        // zero holes means the thigh had no blocks.
                                        holes[0]++;
                                    }
                                }
                            }
                        }
                    }
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: blew {} blocks out of a thigh; the game went on",
                            id, holes[0]);
                    if (walker[0] == null) {
                        h.fail(id + ": no walker (" + under + ")");
                    } else if (holes[0] == 0) {
                        h.fail(id + ": no thigh to blow out");
                    } else {
                        h.succeed();
                    }
                });
    }

    /**
     * Moving the hull's blocks out of its plot into the world, where the hull
     * stood, does not let the leg bodies fall.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "hullToWorld")
    public static void spiderLegsStayWithAHullMadeBlocks(GameTestHelper h) {
        String id = "built_spider/hull_to_world";
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !"built_spider/hull_to_world".contains(only)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 134);
        String under = DemoWalkers.build(level, pad.above(), net.minecraft.core.Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        // Where the legs were, by their segments' bodies (stable ids), on the
        // tick the hull was moved.
        Map<UUID, Vec3> seen = new HashMap<>();
        double[] carriedDelta = new double[1];
        int[] ticks = new int[1];
        int[] moved = new int[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(120, () -> {
                    ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                    int at = ticks[0]++;
                    // Everything happens on the first counted tick; if the walker is not found
                    // then, the move never happens and the test fails with nothing moved.
                    if (at == 0) {
                        SubLevel sub = find(h, pad);
                        WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                        if (core == null || core.legs.isEmpty()) {
                            return;
                        }
                        for (LegRuntime leg : core.legs) {
                            for (UUID segment : leg.built.segments) {
                                SubLevel s = container.getSubLevel(segment);
                                if (s != null) {
                                    // Positions are kept by segment id, so each leg body is found
                                    // again by id after the hull's blocks have moved.
                                    seen.put(segment, position(s));
                                }
                            }
                        }
                        // Move every block of the hull's plot into the world,
                        // with the core landing where it stands now.
                        var bb = sub.getPlot().getBoundingBox();
                        List<BlockPos> blocks = new ArrayList<>();
                        for (int x = bb.minX(); x <= bb.maxX(); x++) {
                            for (int y = bb.minY(); y <= bb.maxY(); y++) {
                                for (int z = bb.minZ(); z <= bb.maxZ(); z++) {
                                    BlockPos p = new BlockPos(x, y, z);
                                    if (!level.getBlockState(p).isAir()) {
                                        blocks.add(p);
                                    }
                                }
                            }
                        }
                        BlockPos from = core.getBlockPos();
                        // The core block's centre is moved from plot space into world space, so
                        // the blocks land where the hull stood.
                        Vector3d to = sub.logicalPose().transformPosition(
                                new Vector3d(from.getX() + 0.5, from.getY() + 0.5, from.getZ() + 0.5),
                                new Vector3d());
                        dev.ryanhcode.sable.api.SubLevelAssemblyHelper.moveBlocks(
                                level, new dev.ryanhcode.sable.api.SubLevelAssemblyHelper.AssemblyTransform(
                                        from, BlockPos.containing(to.x, to.y, to.z),
                                        0, net.minecraft.world.level.block.Rotation.NONE, level),
                                blocks);
                        moved[0] = blocks.size();
                        return;
                    }
                    // On the following ticks, how far each leg body has
                    // dropped since the move.
                    for (Map.Entry<UUID, Vec3> e : seen.entrySet()) {
                        SubLevel s = container.getSubLevel(e.getKey());
                        // Bodies that are gone or removed are skipped; only the ones still there
                        // are checked for falling.
                        if (s != null && !s.isRemoved()) {
                            // Only downward movement counts; a body that rose gives a negative
                            // value and never raises the maximum.
                            carriedDelta[0] = Math.max(carriedDelta[0],
                                    e.getValue().y - position(s).y);
                        }
                    }
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: moved {} hull blocks into the world; its {} leg bodies went down at most {} blocks",
                            id, moved[0], seen.size(), fmt(carriedDelta[0]));
                    // Zero blocks moved means the walker was never found on the first tick.
                    if (moved[0] == 0) {
                        h.fail(id + ": no walker (" + under + ")");
                    } else if (carriedDelta[0] > 0.3) {
                        h.fail(id + ": the legs fell off the hull made blocks (down "
                                + fmt(carriedDelta[0]) + " blocks)");
                    } else {
                        h.succeed();
                    }
                });
    }

}
