package dev.torbevia.gametest;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.BuiltLeg;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerPhysics;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Game tests for the demo walkers. Each test reads the system property let_it_walk.testFilter and,
 * when it is set and does not occur in the test's name, passes at once, so a single test can be
 * run on its own. Each test also builds on its own pad, chosen by the slot number passed to
 * flatPad.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    // ---------- joint drawing: every visual in each rig hangs at its joint ----------

    private static void jointLooks(GameTestHelper h, int slot, DemoWalkers.Type type) {
        String name = type.id() + "/joint_looks";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();

        final SubLevel[] walker = new SubLevel[1];
        final int[] tick = new int[1];
        h.startSequence()
            .thenIdle(80)
            .thenExecuteFor(160, () -> {
                // The sub-level is cached once a core with legs is found. Until then every tick
                // searches again, because the build may not have produced its sub-level yet.
                SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                int t = tick[0]++;
                startMotor(level, core);
                // Input bits as the code sends them: for the first 100 ticks it sends 1 | 0x100,
                // and adds 4 for the first 15 of every 50 ticks. After tick 100 it sends 256
                // (0x100) alone, which lets the rig settle before the joints are checked.
                core.receiveInput(t < 100 ? 1 | (t % 50 < 15 ? 4 : 0) | 0x100 : 256, level.getGameTime());
            })
            .thenExecute(() -> {
                // forceChunks is called with false before judging, which releases the pad's chunks
                // whatever the result turns out to be.
                forceChunks(level, pad, false);
                WalkerCoreBlockEntity core = walker[0] == null ? null : core(level, walker[0]);
                if (core == null) { h.fail(name + ": no walker (" + result + ")"); return; }
                ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                List<String> wrong = new ArrayList<>();
                int joints = 0;
                for (int li = 0; li < core.legs.size(); li++) {
                    BuiltLeg built = core.legs.get(li).built;
                    for (int k = 0; k < built.joints.size(); k++) {
                        BuiltLeg.Joint j = built.joints.get(k);
                        joints++;
                        BlockPos at = BlockPos.containing(j.parentPlot);
                        String where = "leg " + li + " joint " + k + " at " + at.toShortString();
                        BlockEntity blockEntity = level.getBlockEntity(at);
                        if (!(blockEntity instanceof LegJointBlockEntity jbe)) {
                            wrong.add(where + ": no joint block there");
                            continue;
                        }
                        if (!j.child.equals(jbe.child()))
                            wrong.add(where + ": the block drives " + jbe.child() + ", the leg " + j.child);
                        Vector3f axis = jbe.axis();
                        // The axes are compared by the sum of their absolute component
                        // differences, with a tolerance of 1e-3. A null axis on the block also
                        // counts as wrong.
                        if (axis == null || Math.abs(axis.x - j.axis.x) + Math.abs(axis.y - j.axis.y)
                                + Math.abs(axis.z - j.axis.z) > 1e-3)
                            wrong.add(where + ": the block's axis " + axis + ", the leg's " + j.axis);
                        SubLevel parent = container.getSubLevel(j.parent);
                        SubLevel child = container.getSubLevel(j.child);
                        // When either body is missing from the container there is nothing to
                        // measure, so the joint is only checked for its block, child and axis.
                        if (parent == null || child == null) continue;
                        // The whole body must rotate about the drawn axis, wherever in the world it is.
                        Quaterniond bend = new Quaterniond(parent.logicalPose().orientation()).conjugate()
                                .mul(child.logicalPose().orientation());
                        Vector3d a = new Vector3d(j.axis.x, j.axis.y, j.axis.z).normalize();
                        double off = Math.toDegrees(bend.transform(new Vector3d(a)).angle(a));
                        // A tolerance of 2° allows for physics jitter. Anything above it is
                        // reported, along with a diagnosis.
                        if (off > 2.0) {
                            // Tell whether the leg put the body wrong or the world moved it afterwards.
                            Quaterniond desired = built.prevDesiredRot != null && k < built.prevDesiredRot.length
                                    ? built.prevDesiredRot[k] : null;
                            Quaterniond desiredParent = k > 0 && built.prevDesiredRot != null
                                    ? built.prevDesiredRot[k - 1] : null;
                            String more = "";
                            if (desired != null) {
                                Quaterniond d = new Quaterniond(desired).conjugate().mul(child.logicalPose().orientation());
                                // The angle between two rotations is 2·acos(|w|) of their
                                // difference. w is clamped to 1 so that rounding cannot push acos
                                // out of its domain. For example, w = 0.966 gives about 30°.
                                more += ", " + fmt(Math.toDegrees(2 * Math.acos(Math.min(1, Math.abs(d.w))))) + " deg from where the leg put it";
                                Quaterniond pr = desiredParent != null ? new Quaterniond(desiredParent)
                                        : new Quaterniond(parent.logicalPose().orientation());
                                Quaterniond db = pr.conjugate().mul(desired);
                                more += ", put " + fmt(Math.toDegrees(db.transform(new Vector3d(a)).angle(a))) + " deg off the axis";
                            }
                            wrong.add(where + " (" + (core.legs.get(li).arm ? "arm" : "leg")
                                    + "): its body turned " + fmt(off) + " deg off the joint's axis" + more);
                        }
                    }
                }
                TorbeVia.LOGGER.info("[gametest] {}: {} joints, {} drawn wrong{}", name, joints, wrong.size(),
                        wrong.isEmpty() ? "" : ": " + String.join("; ", wrong));
                // Only the first wrong joint goes into the failure message. The full list is in
                // the log line above.
                if (!wrong.isEmpty())
                    h.fail(name + ": " + wrong.size() + " joints drawn wrong: " + wrong.get(0));
                else h.succeed();
            });
    }

    // ---------- a pocket-resized hull keeps its stance and its step ----------

    @GameTest(template = "walker_arena", timeoutTicks = 700, batch = "pocketShrunk")
    public static void spiderShrunkByPocket(GameTestHelper h) { pocketResized(h, "built_spider/pocket_shrunk", 150, 0.5); }

    @GameTest(template = "walker_arena", timeoutTicks = 700, batch = "pocketGrown")
    public static void spiderGrownByPocket(GameTestHelper h) { pocketResized(h, "built_spider/pocket_grown", 152, 3.0); }

    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "pocketHuge")
    public static void spiderHugeByPocket(GameTestHelper h) { pocketResized(h, "built_spider/pocket_huge", 154, 8.0); }

    /**
     * Resizes the spider hull to the target scale with Create: Pocket Sized, then walks it. The
     * test checks the scale, the stance height scaled with the hull, and the distance walked.
     * target is the scale factor.
     */
    private static void pocketResized(GameTestHelper h, String name, int slot, double target) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        // Reflective, so the test skips where the mod is not loaded.
        Object resizing;
        try {
            // The whole API is reached by reflection, so this class has no compile-time dependency
            // on the mod.
            resizing = Class.forName("com.misterblusky9.pym.api.Pym").getMethod("resize").invoke(null);
        } catch (ReflectiveOperationException e) {
            TorbeVia.LOGGER.info("[gametest] {}: skipped (no Create: Pocket Sized; run with -PtestWithMods=true)", name);
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        // The flat pad is only large enough for scales up to 3. Above that, a 181×181 stone floor
        // is laid. Chunks are loaded every 16 blocks first, so that setBlock lands in loaded
        // chunks.
        if (target > 3.0) { // a grown hull needs a wide stone floor around the pad
            BlockPos far = pad.offset(-90, 0, -90);
            for (int x = 0; x <= 180; x += 16) for (int z = 0; z <= 180; z += 16) level.getChunkAt(far.offset(x, 0, z));
            for (int x = -90; x <= 90; x++) for (int z = -90; z <= 90; z++)
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        double floor = pad.getY() + 1;

        final SubLevel[] walker = new SubLevel[1];
        final double[] height = new double[3]; // rest, walking, lowest foot — above the floor
        final Vec3[] start = new Vec3[1];
        final int[] tick = new int[1];
        final String[] shrink = {"not asked"};
        h.startSequence()
            .thenIdle(80)
            .thenExecute(() -> {
                SubLevel sub = find(h, pad);
                // Only a server sub-level can be resized. If it is missing, walker stays null and
                // the final step fails with "no walker".
                if (!(sub instanceof ServerSubLevel hull)) return;
                walker[0] = sub;
                // The rest height is taken before resizing. It is the baseline that the final
                // height is scaled from.
                height[0] = position(sub).y - floor;
                try { // Pym.resize().request(hull).scaleTo(size).propagate(true).unsupported().submit()
                    Object request = resizing.getClass().getMethod("request", ServerSubLevel.class).invoke(resizing, hull);
                    request = request.getClass().getMethod("scaleTo", double.class).invoke(request, target);
                    request = request.getClass().getMethod("propagate", boolean.class).invoke(request, true);
                    request = request.getClass().getMethod("unsupported").invoke(request);
                    shrink[0] = String.valueOf(request.getClass().getMethod("submit").invoke(request));
                } catch (ReflectiveOperationException e) { shrink[0] = "failed: " + e; }
            })
            // Let the resize settle before walking.
            .thenIdle(160)
            .thenExecuteFor(200, () -> {
                WalkerCoreBlockEntity core = walker[0] == null ? null : core(level, walker[0]);
                if (core == null || core.legs.isEmpty()) return;
                // The measurements and the log are taken once, on the first tick with a ready
                // core, which is after the 160-tick settle.
                if (tick[0]++ == 0) {
                    start[0] = position(walker[0]);
                    height[1] = start[0].y - floor;
                    // Lowest foot above the floor, counting the walking legs only.
                    double lowest = Double.MAX_VALUE;
                    for (LegRuntime leg : core.walking())
                        if (leg.actualFoot != null)
                            lowest = Math.min(lowest, leg.actualFoot.y * core.frameScale - floor);
                    height[2] = lowest;
                    ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                    StringBuilder scales = new StringBuilder();
                    for (LegRuntime leg : core.legs) {
                        SubLevel seg = container == null ? null : container.getSubLevel(leg.built.segments.get(0));
                        scales.append(seg == null ? " -" : " " + fmt(seg.logicalPose().scale().x()));
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: resize {}; hull scale {}, legs{}; hull {} above the floor (was {}), lowest foot {}; shaft {} rpm, powered {}, {} feet planted, mass {}",
                            name, shrink[0], fmt(walker[0].logicalPose().scale().x()), scales, fmt(height[1]),
                            fmt(height[0]), fmt(height[2]), fmt(core.getSpeed()), core.isPowered(), core.stanceCount, fmt(core.totalMass));
                }
                startMotor(level, core);
                // 257 is 0x100 | 1, the same bits the joint test sends while walking.
                core.receiveInput(257, level.getGameTime());
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                WalkerCoreBlockEntity core = walker[0] == null ? null : core(level, walker[0]);
                if (core == null || start[0] == null) { h.fail(name + ": no walker (" + result + "; shrink " + shrink[0] + ")"); return; }
                double scale = walker[0].logicalPose().scale().x();
                double moved = position(walker[0]).subtract(start[0]).horizontalDistance();
                double end = position(walker[0]).y - floor;
                TorbeVia.LOGGER.info("[gametest] {}: scale {}, walked {} blocks, hull {} above the floor at the end, {} feet planted",
                        name, fmt(scale), fmt(moved), fmt(end), core.stanceCount);
                // The scale must be within 10% of the target. For example, at target 3 the
                // accepted range is 2.7 to 3.3.
                if (Math.abs(scale - target) > 0.1 * target)
                    h.fail(name + ": not resized (scale " + fmt(scale) + ", " + shrink[0] + ")");
                // The hull should stand at its rest height times the scale.
                else if (Math.abs(end - height[0] * scale) > 1.0 + 0.15 * height[0] * scale)
                    h.fail(name + ": hull " + fmt(end) + " above the floor, " + fmt(height[0] * scale)
                            + " expected at scale " + fmt(scale));
                else if (moved < 2 * Math.min(1, scale))
                    h.fail(name + ": walked only " + fmt(moved) + " blocks at scale " + fmt(scale));
                else h.succeed();
            });
    }

    // ---------- a walker in free fall sinks at free-fall speed ----------

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "fallSpider")
    public static void spiderFallsFreely(GameTestHelper h) { fallsFreely(h, 169, DemoWalkers.Type.BUILT_SPIDER); }

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "fallBiped")
    public static void bipedFallsFreely(GameTestHelper h) { fallsFreely(h, 170, DemoWalkers.Type.BUILT_BIPED); }

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "fallAtat")
    public static void atatFallsFreely(GameTestHelper h) { fallsFreely(h, 171, DemoWalkers.Type.BUILT_ATAT); }

    /**
     * Opens a 40-deep pit under a settled walker and checks that it drops close to the free-fall
     * distance for the first second. The motor stays driven all the while, so the legs cannot hold
     * the hull up in mid-air.
     */
    private static void fallsFreely(GameTestHelper h, int slot, DemoWalkers.Type type) {
        String name = type.id() + "/fall";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();
        int drop = 40; // void depth below the pad
        final SubLevel[] walker = new SubLevel[1];
        final double[] y0 = {Double.NaN};
        final double[] fell = new double[3]; // [1 s, tick dy, floor-hit tick]
        final double[] last = {Double.NaN};
        final int[] tick = new int[1];
        h.startSequence()
            .thenIdle(80)
            .thenExecute(() -> {
                walker[0] = find(h, pad);
                // Open a pit under the walker, with a stone floor at its bottom.
                for (int x = -24; x < 24; x++)
                    for (int z = -24; z < 24; z++) {
                        // The pad's own layer (y = 0) is cleared too. This removes the floor the
                        // walker stands on.
                        for (int y = 0; y > -drop; y--)
                            level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        level.setBlock(pad.offset(x, -drop, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                // y0 stays NaN when no walker was found, which makes the final step fail.
                if (walker[0] != null) y0[0] = position(walker[0]).y;
            })
            .thenExecuteFor(140, () -> {
                if (walker[0] == null || walker[0].isRemoved()) return;
                WalkerCoreBlockEntity core = core(level, walker[0]);
                if (core != null) startMotor(level, core);
                int t = tick[0]++;
                double y = position(walker[0]).y;
                // Records the fastest per-tick drop. The first tick only seeds last, since there
                // is no earlier height to compare with.
                if (!Double.isNaN(last[0])) fell[1] = Math.max(fell[1], last[0] - y);
                last[0] = y;
                // Tick 20 is one second after the pit opens.
                if (t == 20) fell[0] = y0[0] - y;
                // Counts as reaching the floor within 2 blocks of the pit's depth. A value of 0
                // means the floor was never reached, and because of that a hit on tick 0 cannot be
                // told apart from a miss.
                if (fell[2] == 0 && y0[0] - y > drop - 2) fell[2] = t;
                if (t % 5 == 0 && filter.equals(name) && core != null)
                    TorbeVia.LOGGER.info("[fall] {} t={} fallen {} stance={} airTicks={} supportScale={} hErr={}",
                            name, t, fmt(y0[0] - y), core.stanceCount, core.airTicks, fmt(core.supportScale), fmt(core.heightError));
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                if (walker[0] == null || Double.isNaN(y0[0])) { h.fail(name + ": no walker (" + result + ")"); return; }
                // Distance fallen in one second from rest is ½·g·t² with t = 1, assuming
                // fallGravity is in blocks per second squared.
                double free = 0.5 * WalkerPhysics.fallGravity(level);
                TorbeVia.LOGGER.info("[gametest] {}: fell {} blocks in the first second ({} falling freely),"
                        + " fastest {} blocks a tick, reached the floor in {} ticks",
                        name, fmt(fell[0]), fmt(free), fmt(fell[1]), (int) fell[2]);
                // Measured against free fall rather than a fixed depth.
                if (fell[0] < 0.7 * free)
                    h.fail(name + ": fell only " + fmt(fell[0]) + " blocks in the first second, " + fmt(free) + " falling freely");
                else h.succeed();
            });
    }

    // ---------- walking sideways: going right without turning ----------

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "crabWalk")
    public static void spiderCrabWalks(GameTestHelper h) {
        String name = "built_spider/crab";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 118);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        final SubLevel[] walker = new SubLevel[1];
        final Vec3[] start = new Vec3[1];
        final double[] yaw = new double[2]; // [start heading, max yaw drift]
        final int[] tick = new int[1];
        h.startSequence()
            .thenIdle(80)
            .thenExecuteFor(200, () -> {
                SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                int t = tick[0]++;
                startMotor(level, core);
                // 262408 is 0x40108, meaning bits 3, 8 and 18. It is sent unchanged every tick.
                core.receiveInput(262408, level.getGameTime());
                Vector3d x = sub.logicalPose().orientation().transform(new Vector3d(1.0, 0.0, 0.0));
                // The heading is taken from the body's local +X axis projected onto the ground. It
                // is used only as a difference from the starting heading, wrapped to ±180°.
                double now = Math.toDegrees(Math.atan2(-x.z, x.x));
                if (t == 0) { start[0] = position(sub); yaw[0] = now; }
                yaw[1] = Math.max(yaw[1], Math.abs(Mth.wrapDegrees(now - yaw[0])));
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                if (walker[0] == null || start[0] == null) { h.fail("built_spider/crab: no walker (" + result + ")"); return; }
                Vec3 moved = position(walker[0]).subtract(start[0]);
                TorbeVia.LOGGER.info("[gametest] {}: went {} blocks to its right, {} ahead, turned up to {} deg",
                        name, fmt(-moved.x), fmt(moved.z), fmt(yaw[1]));
                // For a walker built facing south, its right is world −X, so progress is measured
                // as −moved.x and forward drift as moved.z.
                if (-moved.x < 3)
                    h.fail("built_spider/crab: went only " + fmt(-moved.x) + " blocks to its right");
                if (Math.abs(moved.z) > 1.5)
                    h.fail("built_spider/crab: drifted " + fmt(moved.z) + " blocks ahead walking sideways");
                if (yaw[1] > 10)
                    h.fail("built_spider/crab: turned " + fmt(yaw[1]) + " degrees walking sideways");
                // h.fail throws, so this line is reached only when none of the checks above
                // failed.
                h.succeed();
            });
    }
}
