package dev.torbevia.gametest;

import com.mojang.authlib.GameProfile;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.core.JointChain;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.network.WalkerControlPayload;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerAssemblyShow;
import dev.torbevia.walker.WalkerLimbs;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Vector3d;

@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    /** It turns with a mouse sweep, stops turning when the mouse stops, and a flick turns it only a little. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "mouseTurn")
    public static void spiderTurnsByMouse(GameTestHelper h) {
        // Every test first checks the let_it_walk.testFilter property. A non-empty filter that is
        // not part of the id passes the test without running it.
        String id = "built_spider/mouse_turn";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        // Each test uses its own pad slot, so tests in separate batches do not build on top of
        // each other.
        BlockPos pad = flatPad(level, 130);
        String err = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        Vec3[] start = new Vec3[1];
        // heading at the start, then the turn (wrapped degrees) after the sweep, 20 ticks later,
        // at the flick and at the end
        double[] marks = new double[5];
        int[] tick = new int[1];
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(160, () -> {
                    // The walker is looked up until found once, then cached. Ticks before it
                    // exists with legs return early and do not advance t.
                    SubLevel found = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = found == null ? null : core(level, found);
                    if (core == null || core.legs.isEmpty()) return;
                    walker[0] = found;
                    int t = tick[0]++;
                    startMotor(level, core);
                    // Input 256 is sent every tick, so the walker turns in place without walking.
                    // The 1.5 block move limit checks this.
                    core.receiveInput(256, level.getGameTime());
                    // a 60 degree sweep over 30 ticks
                    if (t < 30) core.receiveTurn(Math.toRadians(-2.0));
                    // a flick: the mouse jumps 90 degrees at once
                    if (t == 80) core.receiveTurn(Math.toRadians(-90.0));
                    Vector3d fwd = found.logicalPose().orientation()
                            .transform(new Vector3d(1.0, 0.0, 0.0));
                    // The heading is measured from the body's local +x axis with z negated, so
                    // that a right turn gives a falling angle.
                    double heading = Math.toDegrees(Math.atan2(-fwd.z, fwd.x));
                    if (t == 0) { start[0] = position(found); marks[0] = heading; }
                    // The turn is wrapped to -180..180 relative to the start heading, so it stays
                    // valid across the ±180 seam.
                    double turned = Mth.wrapDegrees(heading - marks[0]);
                    if (t == 30) marks[1] = turned;
                    if (t == 50) marks[2] = turned;
                    if (t == 80) marks[3] = turned;
                    marks[4] = turned;
                })
                .thenExecute(() -> {
                    // Chunk forcing is released in every final step before any checks, so a
                    // failing test does not leave chunks forced.
                    forceChunks(level, pad, false);
                    if (walker[0] == null || start[0] == null) {
                        h.fail(id + ": no walker (" + err + ")");
                        return;
                    }
                    double moved = position(walker[0]).subtract(start[0]).horizontalDistance();
                    double sweep = marks[1];
                    // followed is the turn between ticks 30 and 50, after the sweep input ended.
                    // Over 5 degrees means the turn ran on.
                    double followed = marks[2] - marks[1];
                    // flick is the turn from tick 80 to the last tick. It must lie between -30 and
                    // -2 degrees: some turn, but well short of the 90 the mouse jumped.
                    double flick = marks[4] - marks[3];
                    TorbeVia.LOGGER.info("[gametest] {}: swept 60 deg right: turned {} deg with the mouse,"
                                    + " {} more after it stopped; flicked 90: turned {}; moved {} blocks",
                            id, fmt(-sweep), fmt(-followed), fmt(-flick), fmt(moved));
                    // The accepted sweep is 40 to 70 degrees right for a 60 degree input.
                    if (sweep > -40.0 || sweep < -70.0) h.fail(id + ": turned "
                            + fmt(-sweep) + " degrees with a 60 degree sweep");
                    if (Math.abs(followed) > 5.0) h.fail(id + ": went on turning "
                            + fmt(-followed) + " degrees after the mouse stopped");
                    if (flick < -30.0) h.fail(id + ": a flick turned it "
                            + fmt(-flick) + " degrees - it made up the turn afterwards");
                    if (flick > -2.0) h.fail(id + ": a flick did not turn it ("
                            + fmt(-flick) + " degrees)");
                    if (moved > 1.5) h.fail(id + ": moved " + fmt(moved) + " blocks turning on the spot");
                    h.succeed();
                });
    }

    /** A shoulder joint switched still holds its arm while the other arm swings. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "armStill")
    public static void giantArmHeldStill(GameTestHelper h) {
        String id = "built_giant/arm_still";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 119);
        String err = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_GIANT, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        // the largest swing of the still shoulder and of the other arm's shoulder from their base
        double[] swing = new double[2];
        boolean[] stilled = new boolean[1];
        int[] tick = new int[1];
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(200, () -> {
                    SubLevel found = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = found == null ? null : core(level, found);
                    if (core == null || core.legs.isEmpty()) return;
                    walker[0] = found;
                    int t = tick[0]++;
                    startMotor(level, core);
                    // From tick 20 the walk value 257 makes the free arm swing. Swing is measured
                    // only from tick 60, after the still switch has taken hold.
                    core.receiveInput(t >= 20 ? 257 : 256, level.getGameTime());
                    LegRuntime armL = WalkerLimbs.limb(core, 1);
                    LegRuntime armR = WalkerLimbs.limb(core, 2);
                    if (armL == null || armR == null || !armL.arm || !armR.arm
                            || armL.armBase == null || armR.armBase == null) return;
                    // The shoulder is switched still on the first tick both arms are ready, and
                    // that tick returns without measuring. If the joint block entity is not an arm
                    // joint, this repeats every tick and the test fails with "no arm joint".
                    if (!stilled[0]) {
                        // switch the first arm's shoulder joint still
                        BlockPos jointPos = BlockPos.containing(
                                armL.built.joints.get(armL.shoulder).parentPlot);
                        BlockEntity be = level.getBlockEntity(jointPos);
                        if (be instanceof LegJointBlockEntity joint && joint.inArm()) {
                            joint.setStill(true);
                            stilled[0] = true;
                        }
                        return;
                    }
                    if (t < 60) return; // measure from tick 60 on
                    // Swings are radians from the arm's base angle. They are converted to degrees
                    // only for the 3 and 8 degree limits.
                    swing[0] = Math.max(swing[0], Math.abs(
                            armL.built.angles[armL.shoulder] - armL.armBase[armL.shoulder]));
                    swing[1] = Math.max(swing[1], Math.abs(
                            armR.built.angles[armR.shoulder] - armR.armBase[armR.shoulder]));
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: switched still {},"
                                    + " its shoulder swung {} deg, the other arm's {} deg",
                            id, stilled[0], fmt(Math.toDegrees(swing[0])), fmt(Math.toDegrees(swing[1])));
                    if (!stilled[0]) { h.fail(id + ": no arm joint to switch still (" + err + ")"); return; }
                    if (Math.toDegrees(swing[0]) > 3.0) h.fail(id + ": the still shoulder swung "
                            + fmt(Math.toDegrees(swing[0])) + " degrees");
                    if (Math.toDegrees(swing[1]) < 8.0) h.fail(id + ": the other arm swung only "
                            + fmt(Math.toDegrees(swing[1])) + " degrees");
                    h.succeed();
                });
    }

    /** Assembly: the parts light up, then the walker comes together; a second click does not start it again. */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "assemblyShow")
    public static void assemblyLightsUpThenAssembles(GameTestHelper h) {
        String id = "built_giant/assembly_show";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 173);
        BlockPos core = DemoWalkers.place(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_GIANT, pad.getY() + 1);
        Component err = WalkerAssemblyShow.begin(level, core, null);
        // The second begin while the show is running is expected to return a non-null problem
        // message. A null result means it started again.
        Component again = WalkerAssemblyShow.begin(level, core, null);
        boolean[] during = new boolean[1];
        h.startSequence()
                .thenIdle(35) // the parts are still lighting up
                .thenExecute(() -> during[0] = Sable.HELPER.getContaining(level, core) != null
                        || find(h, pad) != null)
                .thenIdle(20)
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    boolean assembled = find(h, pad) != null;
                    TorbeVia.LOGGER.info("[gametest] {}: problem {}, second click {},"
                                    + " assembled early {}, after {}",
                            id, err, again == null ? null : again.getString(), during[0], assembled);
                    if (err != null) h.fail(id + ": " + err.getString());
                    else if (again == null) h.fail(id + ": a second click started it again");
                    else if (during[0]) h.fail(id + ": assembled before its parts lit up");
                    else if (!assembled) h.fail(id + ": not assembled after its parts lit up");
                    else h.succeed();
                });
    }

    /** A remote held in the hand moves only the walker it was linked with. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "remote")
    public static void remoteInHandSteersItsWalker(GameTestHelper h) {
        String id = "built_spider/remote";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 174);
        String err = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "remote_pilot"));
        // The pilot stands 20 blocks south of the pad, away from the walker.
        player.teleportTo(pad.getX() + 0.5, pad.getY() + 1, pad.getZ() + 20.5);
        ItemStack remote = new ItemStack((ItemLike) ModContent.REMOTE_CONTROLLER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, remote);
        SubLevel[] walker = new SubLevel[1];
        Vec3[] mark = new Vec3[1];
        // blocks moved before the remote is linked (must stay still) and after it
        double[] moved = new double[2];
        int[] tick = new int[1];
        final int actionTicks = 60;
        h.startSequence()
                .thenIdle(60)
                .thenExecuteFor(200, () -> {
                    SubLevel found = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = found == null ? null : core(level, found);
                    if (core == null || core.legs.isEmpty()) return;
                    walker[0] = found;
                    startMotor(level, core);
                    int t = tick[0]++;
                    if (t == 0) mark[0] = position(found);
                    if (t == actionTicks) {
                        moved[0] = horizontal(position(found).subtract(mark[0]));
                        // link the remote to this walker
                        ((RemoteControllerItem) remote.getItem()).link(remote, core.walkerId());
                        mark[0] = position(found);
                    }
                    // the pilot sends walk input through the remote every tick
                    WalkerControlPayload.apply(new WalkerControlPayload(BlockPos.ZERO,
                            257, (byte) 0, (byte) 0, 0, (byte) 0,
                            (byte) 1, ""), player);
                    // Linking happens at actionTicks, then mark[0] is reset. moved[1] therefore
                    // counts only movement after the link, and moved[0] holds everything before
                    // it.
                    if (t > actionTicks) moved[1] = horizontal(position(found).subtract(mark[0]));
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: unlinked moved {} blocks, linked {} ({})",
                            id, fmt(moved[0]), fmt(moved[1]), err);
                    if (moved[0] > 0.5) h.fail(id + ": an unlinked remote moved the walker "
                            + fmt(moved[0]) + " blocks");
                    else if (moved[1] < 1.5) h.fail(id + ": the linked remote moved the walker only "
                            + fmt(moved[1]) + " blocks");
                    else h.succeed();
                });
    }

    private static double horizontal(Vec3 d) {
        // Horizontal length only, so height changes while stepping are ignored.
        return Math.hypot(d.x, d.z);
    }

    /** Walk keys left latched keep the walker walking with nobody at the controls; a pilot's keys stop it. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "latch")
    public static void walkKeysLeftHeldKeepTheWalkerWalking(GameTestHelper h) {
        String id = "built_spider/latch";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 176);
        String err = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        // start, after 100 ticks, at tick 180 - later replaced by the distance walked from 180 to 230
        Vec3[] mark = new Vec3[3];
        int[] tick = new int[1];
        h.startSequence()
                .thenIdle(60)
                .thenExecuteFor(240, () -> {
                    SubLevel found = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = found == null ? null : core(level, found);
                    if (core == null || core.legs.isEmpty()) return;
                    walker[0] = found;
                    startMotor(level, core);
                    int t = tick[0]++;
                    // latched walk input, sent once
                    if (t == 0) {
                        // 524545 is 0x80101, the walk value 257 with an extra 0x80000 bit set.
                        // With that bit, this single input keeps applying after tick 0 with no
                        // further input.
                        core.receiveInput(524545, level.getGameTime());
                        mark[0] = position(found);
                    }
                    if (t == 100) mark[1] = position(found);
                    // a pilot's keys from tick 120 on
                    if (t >= 120) core.receiveInput(256,
                            level.getGameTime());
                    if (t == 180) mark[2] = position(found);
                    // mark[2] is reused here to hold the distance walked from tick 180 to 230 in
                    // its x field, so the final check reads mark[2].x instead of a position.
                    if (t == 230) mark[2] = new Vec3(horizontal(position(found)
                            .subtract(mark[2])), 0, 0);
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    // Any null mark means the walker was never found, or ticks 0, 100 or 180 were
                    // never reached.
                    if (mark[0] == null || mark[1] == null || mark[2] == null) {
                        h.fail(id + ": no walker (" + err + ")");
                        return;
                    }
                    double free = horizontal(mark[1].subtract(mark[0]));
                    double stopped = mark[2].x;
                    TorbeVia.LOGGER.info("[gametest] {}: walked {} blocks with nobody"
                                    + " at the controls, {} once stopped",
                            id, fmt(free), fmt(stopped));
                    if (free < 2.0) h.fail(id + ": left walking, it walked only "
                            + fmt(free) + " blocks");
                    else if (stopped > 0.5) h.fail(id + ": a pilot's keys did not stop it ("
                            + fmt(stopped) + " blocks)");
                    else h.succeed();
                });
    }

    @GameTest(template = "walker_arena", timeoutTicks = 800, batch = "perfSpider")
    public static void perfSpider(GameTestHelper h) {
        perf(h, 177, DemoWalkers.Type.BUILT_SPIDER, 5);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 800, batch = "perfGiant")
    public static void perfGiant(GameTestHelper h) {
        perf(h, 185, DemoWalkers.Type.BUILT_GIANT, 12);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 800, batch = "perfAtat")
    public static void perfAtat(GameTestHelper h) {
        perf(h, 186, DemoWalkers.Type.BUILT_ATAT, 10);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 800, batch = "perfLong")
    public static void perfLong(GameTestHelper h) {
        perf(h, 187, DemoWalkers.Type.BUILT_LONG_LEGS, 16);
    }

    /**
     * Performance benchmark: a built walker stands, then walks towards a dug-out drop in front of it
     * and on at its edge. The core's tick time and the pose work per tick are logged for each phase.
     * Runs only when the test filter contains "perf".
     */
    private static void perf(GameTestHelper h, int slot, DemoWalkers.Type type, int depth) {
        String id = type.id() + "/perf";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // Runs only when the filter contains "perf", and then either equals "perf" (every perf
        // test) or is part of this id. An empty filter therefore skips every benchmark, unlike the
        // other tests.
        if (!filter.contains("perf") || !(filter.equals("perf") || id.contains(filter))) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String err = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();
        // a drop out front: clear the ground and lay a stone floor depth blocks down
        for (int x = -24; x < 24; x++) {
            for (int z = 9; z < 24; z++) {
                for (int y = 0; y > -20; y--) {
                    level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
                level.setBlock(pad.offset(x, -depth, z), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        SubLevel[] walker = new SubLevel[1];
        final int standing = 100; // 5 s standing
        final int driving = 200;  // 10 s walking
        final int holding = 300;  // 15 s walking at the edge
        String[] phases = {"standing", "walking", "at the edge"};
        double[] sum = new double[3];
        double[] max = new double[3];
        double[] poseSum = new double[3];
        double[] poseMax = new double[3];
        int[] count = new int[3];
        long[] prev = {0, 0};
        int[] tick = new int[1];
        double[] startZ = new double[1];
        h.startSequence()
                .thenIdle(60)
                .thenExecuteFor(driving + holding + standing, () -> {
                    int t = tick[0]++;
                    long nanos = WalkerCoreBlockEntity.NANOS.sum();
                    long poses = JointChain.WORK.sum();
                    SubLevel found = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = found == null ? null : core(level, found);
                    // Phase index: ticks 0 to 99 are standing, 100 to 299 are walking, and 300 to
                    // 599 are at the edge.
                    int block = t < standing ? 0 : t < standing + driving ? 1 : 2;
                    // the first ticks of every hundred are left out of the samples
                    if (t > 0 && t % 100 > 5 && core != null) {
                        double diff = (nanos - prev[0]) / 1e6;
                        double poseDiff = poses - prev[1];
                        sum[block] += diff;
                        poseSum[block] += poseDiff;
                        max[block] = Math.max(max[block], diff);
                        poseMax[block] = Math.max(poseMax[block], poseDiff);
                        count[block]++;
                    }
                    // The previous readings move on every tick, even when no sample is taken, so
                    // each diff always covers exactly one tick.
                    prev[0] = nanos;
                    prev[1] = poses;
                    if (core == null) return;
                    walker[0] = found;
                    if (t == 0) startZ[0] = position(found).z;
                    startMotor(level, core);
                    core.receiveInput(t >= standing ? 257 : 256, level.getGameTime());
                })
                .thenExecute(() -> {
                    // Distance is measured along z only, the axis that points from the pad towards
                    // the dug-out drop.
                    double moved = walker[0] == null ? 0 : position(walker[0]).z - startZ[0];
                    forceChunks(level, pad, false);
                    StringBuilder out = new StringBuilder();
                    for (int block = 0; block < 3; block++) {
                        // Math.max(1, ...) keeps a phase with no samples at 0 instead of dividing
                        // by zero.
                        int n = Math.max(1, count[block]);
                        out.append(phases[block]).append(": ")
                                .append(fmt(sum[block] / n)).append(" ms (most ")
                                .append(fmt(max[block])).append("), ")
                                .append(Math.round(poseSum[block] / n))
                                .append(" poses (most ").append(Math.round(poseMax[block]))
                                .append("); ");
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: {}moved {} ({})",
                            id, out, fmt(moved), err);
                    h.succeed();
                });
    }

    /** A jumping spider turns its hull in the air with alt held. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "airSteer")
    public static void spiderTurnsItsHullInTheAir(GameTestHelper h) {
        airSteer(h, 178, true);
    }

    /** A spider jumping without alt keeps its heading. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "airSteerNone")
    public static void spiderJumpsWithoutAltKeepsItsHeading(GameTestHelper h) {
        airSteer(h, 179, false);
    }
}
