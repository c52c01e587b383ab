package dev.torbevia.gametest;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.WalkerAdvancements;
import dev.torbevia.compat.PhotomancyCompat;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.WalkerAssembler;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    // === climbing ======================================================================

    /**
     * The climbing spider must walk up a wall, turn its hull up onto it and get over the top.
     * Measured as height gained up the wall, with the hull tilt and the wall taken for ground.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "builtClimbSpiderClimbs") // 45s
    public static void builtClimbSpiderClimbsAWall(GameTestHelper h) {
        // The let_it_walk.testFilter system property picks which scenarios run. An empty filter
        // runs all of them.
        var filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_climb_spider/wall".contains(filter)) { h.succeed(); return; }
        var name = "built_climb_spider/wall";
        var level = h.getLevel();
        // This pad is far out on x, away from the slot-based pads used by the other tests.
        var pad = new BlockPos(8544, 100, 0);
        forceChunks(level, pad, true);

        // A stone floor with a stone wall, three blocks thick and 24 high, across the way south.
        for (int x = -24; x < 24; x++)
            for (int z = -20; z < 40; z++) {
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                for (int y = 1; y < 40; y++)
                    level.setBlock(pad.offset(x, y, z), z >= 13 && z <= 15 && y <= 24
                        ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            }
        // floorY is the top face of the stone floor. The walker is built one block above the pad.
        var floorY = pad.getY() + 1.0;
        var result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_CLIMB_SPIDER, pad.getY() + 1).getString();

        // best[2] stays 0 until the top is reached. Then it is set to 100 plus the stance count,
        // so a value of at least 100 means that success.
        double[] best = new double[3]; // height climbed, hull tilt in degrees, stood on the wall's top (>= 100)
        double[] start = new double[1];
        int[] tick = new int[1];
        boolean[] onWall = new boolean[1];
        Set<String> earned = new HashSet<>();
        // The 80 idle ticks let assembly finish before any input is sent. Each tick returns early
        // while the sub-level or its core is not found yet.
        h.startSequence().thenIdle(80).thenExecuteFor(600, () -> {
            var sub = find(h, pad); if (sub == null) return;
            var core = core(level, sub); if (core == null) return;
            // The start height is taken on the first tick the walker is found, not at build time,
            // so settling during the idle ticks does not count as climbing.
            if (tick[0]++ == 0) start[0] = position(sub).y;
            // Driving input is sent every tick, along with the game time.
            startMotor(level, core); core.receiveInput(257, level.getGameTime());
            var up = position(sub).y - start[0];
            earned.addAll(WalkerAdvancements.earned(core, 1));
            // A surface-up y under 0.3 means the ground the walker uses is nearly vertical, so it
            // has taken the wall for ground. Once true, this stays true.
            onWall[0] |= core.surfaceUp.y < 0.3;
            // Back on level ground after taking the wall, high up and standing: it is on the top.
            if (onWall[0] && core.surfaceUp.y > 0.9 && up > 20.0 && core.stanceCount >= 3)
                best[2] = Math.max(best[2], 100 + core.stanceCount);
            // Angle between the hull's up and the world's up.
            var tilt = Math.toDegrees(Math.acos(Math.max(-1.0,
                Math.min(1.0, sub.logicalPose().orientation().transform(new Vector3d(0.0, 1.0, 0.0)).y))));
            best[1] = Math.max(best[1], tilt);
            best[0] = Math.max(best[0], up);
            if (tick[0] % 40 == 0)
                TorbeVia.LOGGER.info("[climb] t={} lag={} seek=({}, {}) blocked={} up={} surfaceUp=({}, {}, {}) target={} tilt={} stance={} hErr={} z={}",
                    tick[0], fmt(core.gaitLag), fmt(core.targetVelocity.x),
                    fmt(core.targetVelocity.z), core.blockedTotal, fmt(up), fmt(core.surfaceUp.x),
                    fmt(core.surfaceUp.y), fmt(core.surfaceUp.z), core.targetUp, fmt(tilt),
                    core.stanceCount, fmt(core.heightError), fmt(position(sub).z - pad.getZ()));
        }).thenExecute(() -> {
            var sub = find(h, pad);
            // Chunks are released before the checks, because any failure ends the test.
            forceChunks(level, pad, false);
            if (sub == null) h.fail(name + ": no sub-level after assembly (" + result + ")");
            TorbeVia.LOGGER.info("[gametest] {}: climbed {} blocks up the wall, hull turned up to {} deg, took the wall for ground {}, stood on its top {}",
                name, fmt(best[0]), fmt(best[1]), onWall[0], best[2] >= 100.0);
            // The failures are checked in this order, but any one of them ends the test.
            if (!onWall[0]) h.fail(name + ": never took the wall for its ground");
            if (best[1] < 60.0) h.fail(name + ": the hull turned only " + fmt(best[1]) + " deg up onto the wall");
            if (best[0] < 8.0) h.fail(name + ": climbed only " + fmt(best[0]) + " blocks");
            if (best[2] < 100.0) h.fail(name + ": never got over the top of the wall onto it");
            // This checks the advancement id collected each tick through
            // WalkerAdvancements.earned.
            if (!earned.contains("up_the_wall")) h.fail(name + ": the pilot would not get Up the Wall");
            h.succeed();
        });
    }

    /**
     * On flat ground the climbing spider must walk on plain feet: it takes nothing for a wall,
     * never holds a foot under the grass, and walks no more jerkily than the plain spider.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "builtClimbSpiderStaysOnFlat") // 45s
    public static void builtClimbSpiderStaysOnFlatGround(GameTestHelper h) {
        flat(h, 90, DemoWalkers.Type.BUILT_CLIMB_SPIDER);
    }

    /** The plain spider on the same field, the reference for the climbing one. */
    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "builtSpiderOnFlat") // 45s
    public static void builtSpiderOnFlatGround(GameTestHelper h) {
        flat(h, 91, DemoWalkers.Type.BUILT_SPIDER);
    }

    /** Mean walking jerk per species, so the climbing spider can be compared with the plain one. */
    private static final Map<DemoWalkers.Type, Double> FLAT_JERK = new ConcurrentHashMap<>();

    private static void flat(GameTestHelper h, int slot, DemoWalkers.Type type) {
        var name = type.id() + "/flat";
        var filter = System.getProperty("let_it_walk.testFilter", "");
        // With a filter set, a test that does not match succeeds at once instead of running.
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }

        var level = h.getLevel();
        // Each slot gets its own pad 96 blocks apart along x, so tests in different batches do not
        // build into each other's space.
        var pad = new BlockPos(slot * 96, 100, 0);
        forceChunks(level, pad, true);

        // A flat grass field over bedrock, with air above and below it.
        for (int x = -40; x < 40; x++)
            for (int z = -40; z < 80; z++) {
                // The four layers under the pad are cleared to air so that nothing below the
                // bedrock can be taken for ground.
                for (int y = -4; y < 0; y++) level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                level.setBlock(pad.offset(x, 0, z), Blocks.BEDROCK.defaultBlockState(), 3);
                level.setBlock(pad.offset(x, 1, z), Blocks.DIRT.defaultBlockState(), 3);
                level.setBlock(pad.offset(x, 2, z), Blocks.DIRT.defaultBlockState(), 3);
                level.setBlock(pad.offset(x, 3, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
                for (int y = 4; y < 30; y++) level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            }
        var floorY = pad.getY() + 4.0;
        // The walker is built standing on the grass, four blocks above the pad, and floorY matches
        // that height.
        var result = DemoWalkers.build(level, pad.above(4), Direction.SOUTH, type, pad.getY() + 4).getString();

        // Both values start at their least alarming bound and only ever move toward the worst
        // seen: 1.0 is level ground, and MAX_VALUE means no planted foot has been sampled yet.
        double[] worst = {1.0, Double.MAX_VALUE}; // lowest surface-up y, lowest planted foot against the grass
        // Linear-velocity steps during locomotion: how much the hull's velocity changes tick to tick.
        double[] jerk = new double[2];
        String[] suction = {null};
        Vec3[] lastV = new Vec3[1];
        int[] tick = new int[1];
        h.startSequence().thenIdle(80).thenExecuteFor(600, () -> {
            var sub = find(h, pad); if (sub == null) return;
            var core = core(level, sub); if (core == null) return;
            var t = tick[0]++;
            // G is pressed at t=5 and t=25: the first switches the suction off, the second back on.
            var keys = 256;
            // 0x8000 is the bit this test treats as G. It is set for a single tick each time, so
            // it lands as two separate presses ten ticks before each check at t=15 and t=35.
            if (t == 5 || t == 25) keys |= 0x8000;
            // Only the climbing spider has suction. The plain spider runs the same input script,
            // and the checks skip it.
            if (t == 15 && type == DemoWalkers.Type.BUILT_CLIMB_SPIDER && (!core.suctionOff || core.climbing))
                suction[0] = "G did not switch the suction off";
            if (t == 35 && type == DemoWalkers.Type.BUILT_CLIMB_SPIDER && (core.suctionOff || !core.climbing))
                suction[0] = "G did not switch the suction back on";
            if (t < 150) keys |= 5;
            else if (t < 300) keys |= 0x29;
            else if (t < 450) keys |= 0x24;
            else keys |= 0x201;
            startMotor(level, core); core.receiveInput(keys, level.getGameTime());
            worst[0] = Math.min(worst[0], core.surfaceUp.y);
            // Translational jerk on the rigid body: a foot that digs in, loses grip and skids shows
            // up as a spike in the hull's velocity.
            if (t >= 480 && sub instanceof ServerSubLevel ss) {
                var h2 = RigidBodyHandle.of(ss);
                if (h2 != null) {
                    var v = h2.getLinearVelocity(new Vector3d());
                    var now = new Vec3(v.x, v.y, v.z);
                    // Each step is the distance between successive velocity vectors. For example,
                    // (1,0,0) followed by (1.2,0,0.1) adds about 0.22, and jerk[1] counts the
                    // steps so the mean can be taken.
                    if (lastV[0] != null) { jerk[0] += now.distanceTo(lastV[0]); jerk[1] += 1; }
                    lastV[0] = now;
                }
            }
            // The floor is solid: a planted foot below the grass went through the ground.
            if (core.upright()) for (var leg : core.walking())
                if (leg.grounded) worst[1] = Math.min(worst[1], leg.anchor.y - floorY);
        }).thenExecute(() -> {
            forceChunks(level, pad, false);
            if (find(h, pad) == null) h.fail(name + ": no sub-level after assembly (" + result + ")");

            // The climb gear must not change how the walker walks: mean hull-velocity step while walking.
            var meanJerk = jerk[1] == 0.0 ? 0.0 : jerk[0] / jerk[1];
            // This is stored per species so that whichever flat test runs later can read the
            // other's result. The map is concurrent because the tests may run in separate batches.
            FLAT_JERK.put(type, meanJerk);
            TorbeVia.LOGGER.info("[gametest] {}: up stayed at y >= {}, planted feet down to {} blocks from the grass, hull velocity changed {} blocks/s a tick walking",
                name, fmt(worst[0]), fmt(worst[1]), fmt(meanJerk));
            if (suction[0] != null) h.fail(name + ": " + suction[0]);
            // The comparison happens only when the plain spider's result already exists. If the
            // climbing spider runs first, plain is null and this check is skipped.
            var plain = FLAT_JERK.get(DemoWalkers.Type.BUILT_SPIDER);
            if (type == DemoWalkers.Type.BUILT_CLIMB_SPIDER && plain != null
                && meanJerk > plain * 1.3 + 0.05)
                h.fail(name + ": walks jerkily (" + fmt(meanJerk) + " against " + fmt(plain) + " on plain feet)");

            // surfaceUp.y stays near 1 while the ground is taken to be flat. Any dip below 0.95
            // means the walker read some tilted surface, so the minimum over the whole run is
            // kept.
            if (worst[0] < 0.95) h.fail(name + ": took something on flat ground for a wall (up y " + fmt(worst[0]) + ")");
            // The planted foot is measured against floorY, the top of the grass. Up to 0.3 blocks
            // of sinking is tolerated before it counts as going through.
            if (worst[1] < -0.3) h.fail(name + ": a foot held on " + fmt(-worst[1]) + " blocks under the grass (through the ground)");
            h.succeed();
        });
    }

    // === jetpack species ===============================================================

    /** A fully charged jump must carry the jet spider high. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtJetSpiderJumps") // 30s
    public static void builtJetSpiderJumpsHigh(GameTestHelper h) {
        run(h, 92, DemoWalkers.Type.BUILT_JET_SPIDER, Scenario.JUMP_CHARGED);
    }

    // === growing and editing a walker ==================================================

    /** A cleared stone pad for the given slot, with its chunks forced loaded. */
    private static BlockPos flatPad(ServerLevel level, int slot) {
        // The cleared volume is 48 by 48 blocks and 19 blocks high, from the pad's top up.
        var pad = new BlockPos(slot * 96, 100, 0);
        forceChunks(level, pad, true);
        for (int x = -24; x < 24; x++)
            for (int z = -24; z < 24; z++) {
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                for (int y = 1; y < 20; y++) level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            }
        return pad;
    }

    /** The demo spider's hip: a sideways-facing leg hinge with a leg swivel directly above it. */
    @Nullable
    private static BlockPos hipHinge(ServerLevel level, BlockPos core) {
        // The search box reaches 12 blocks around the core, but only 4 above it. The first
        // matching hinge in iteration order is returned.
        for (var p : BlockPos.betweenClosed(core.offset(-12, -12, -12), core.offset(12, 4, 12))) {
            var st = level.getBlockState(p);
            if (!st.is(ModContent.LEG_HINGE.get()) || !st.getValue(LegJointBlock.FACING).getAxis().isHorizontal()) continue;
            // The position is made immutable because betweenClosed reuses one mutable position.
            if (level.getBlockState(p.above()).is(ModContent.LEG_SWIVEL.get())) return p.immutable();
        }
        return null;
    }

    /**
     * A block put beside a locked hinge before assembly must stay out of the walker and remain
     * in the world.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "jointLock") // 10s
    public static void lockedJointKeepsOutNewBlocks(GameTestHelper h) {
        var filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/lock".contains(filter)) { h.succeed(); return; }
        var level = h.getLevel();
        var pad = flatPad(level, 93);
        var core = DemoWalkers.place(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1);
        var hinge = hipHinge(level, core);
        if (hinge == null) { forceChunks(level, pad, false); h.fail("no hip hinge found"); return; }

        var out = level.getBlockState(hinge).getValue(LegJointBlock.FACING);
        // The diamond block is placed after the lock, so the lock is already set when assembly
        // sees the new block.
        var stone = hinge.relative(out.getClockWise()); // beside the hinge, clockwise of its facing
        // If the block entity is not a LegJointBlockEntity, no lock is set.
        if (level.getBlockEntity(hinge) instanceof LegJointBlockEntity j) j.setLocked(Direction.UP);
        level.setBlock(stone, Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);

        // Assembly runs directly here rather than through DemoWalkers.build, so the extra block is
        // present when it runs.
        var result = WalkerAssembler.assemble(level, core).getString();
        h.startSequence().thenIdle(20).thenExecute(() -> {
            forceChunks(level, pad, false);
            TorbeVia.LOGGER.info("[gametest] built_spider/lock: assembled ({}); the block by the locked hinge is {} the world",
                result, level.getBlockState(stone).is(Blocks.DIAMOND_BLOCK) ? "still in" : "gone from");
            if (!level.getBlockState(stone).is(Blocks.DIAMOND_BLOCK))
                h.fail("the block put by a locked joint was taken into the walker");
            h.succeed();
        });
    }

    /**
     * A block the player puts on a leg of an assembled walker must stay on that leg, not be
     * moved into the hull.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "blockOnLeg") // 15s
    public static void blockPutOnALegStaysOnIt(GameTestHelper h) {
        var filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/legblock".contains(filter)) { h.succeed(); return; }
        var level = h.getLevel();
        var pad = flatPad(level, 94);
        var result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        BlockPos[] put = new BlockPos[1];

        h.startSequence().thenIdle(60).thenExecute(() -> {
            var sub = find(h, pad);
            var core = sub == null ? null : core(level, sub);
            if (core == null) { forceChunks(level, pad, false); h.fail("not assembled (" + result + ")"); return; }
            var leg = core.walking().get(0).built;
            // joints.get(1) is taken as the hip. This assumes the built leg has at least two
            // joints.
            var hip = leg.joints.get(1);
            // Find the thigh block beside the hip hinge without hardcoding the build's facing.
            var hingeInThigh = BlockPos.containing(hip.childPlot);
            var out = Direction.NORTH;
            for (Direction d : Direction.Plane.HORIZONTAL)
                if (!level.getBlockState(hingeInThigh.relative(d)).isAir()) out = d;
            put[0] = hingeInThigh.relative(out).above(); // on the thigh's top surface
            level.setBlock(put[0], Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
            // The edit is flagged so the leg is reprocessed. The check follows 80 ticks later.
            BuiltLegAssembler.markEdited();
        }).thenIdle(80).thenExecute(() -> {
            forceChunks(level, pad, false);
            var stayed = level.getBlockState(put[0]).is(Blocks.DIAMOND_BLOCK);
            TorbeVia.LOGGER.info("[gametest] built_spider/legblock: the block put on the thigh {}", stayed ? "stayed on it" : "moved away");
            if (!stayed) h.fail("the block put on the leg was moved off it (into the hull)");
            h.succeed();
        });
    }

    /**
     * A copied and pasted walker must be its own: it shares no leg bodies with the original, has
     * its own walker id, stands up and walks, and the original keeps its legs. Skipped where the
     * Sable schematic API is not loaded.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "blueprintCopy") // 20s
    public static void pastedWalkerIsItsOwn(GameTestHelper h) {
        var filter = System.getProperty("let_it_walk.testFilter", "");
        // The test passes at once where that mod is not loaded, because the copy step needs it.
        if ((!filter.isEmpty() && !"built_spider/blueprint".contains(filter))
            || !ModList.get().isLoaded("sable_schematic_api")) {
            h.succeed(); return;
        }
        var level = h.getLevel();
        var pad = flatPad(level, 95);
        var result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        Set<UUID> originalLegs = new HashSet<>();
        SubLevel[] original = new SubLevel[1];
        int[] placed = new int[1];
        Vec3[] copyStart = new Vec3[1];
        double[] copyMoved = new double[1], copyHeight = new double[1];

        h.startSequence().thenIdle(60).thenExecute(() -> {
            original[0] = find(h, pad);
            var core = original[0] == null ? null : core(level, original[0]);
            if (core == null) { forceChunks(level, pad, false); h.fail("not assembled (" + result + ")"); return; }
            // The original's leg segment ids are recorded before the paste so they can be compared
            // afterwards.
            for (var leg : core.legs) originalLegs.addAll(leg.built.segments);
            // Copy the whole structure where it stands and paste it 20 blocks east.
            var at = position(original[0]);
            // The copy reaches 12 blocks around the walker's position. The paste point is 20
            // blocks east, so the copy falls within the 40-block search used below.
            placed[0] = PhotomancyCompat.copy(level, at, 12.0, at.add(20.0, 0, 0));
        }).thenIdle(60).thenExecuteFor(80, () -> {
            // Drive every other walker found, i.e. the pasted copy.
            for (var s : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                if (s == original[0]) continue;
                var c = core(level, s); if (c == null) continue;
                // The copy's start is fixed at the first tick it is driven, and later ticks
                // measure the horizontal distance from it.
                if (copyStart[0] == null) copyStart[0] = position(s);
                startMotor(level, c); c.receiveInput(257, level.getGameTime());
                copyMoved[0] = position(s).subtract(copyStart[0]).horizontalDistance();
                copyHeight[0] = position(s).y - pad.getY();
            }
        }).thenExecute(() -> {
            var first = core(level, original[0]);
            WalkerCoreBlockEntity copy = null;
            for (var s : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                if (s == original[0]) continue;
                var c = core(level, s);
                // The last matching sub-level wins. Anything 40 or more blocks from the original
                // is ignored.
                if (c != null && c != first && position(s).distanceTo(position(original[0])) < 40) copy = c;
            }
            forceChunks(level, pad, false);
            // If the original is gone, the test stops here, because the later checks read its
            // legs.
            if (first == null) { h.fail("the original walker is gone"); return; }
            Set<UUID> firstNow = new HashSet<>(), copyLegs = new HashSet<>();
            for (var leg : first.legs) firstNow.addAll(leg.built.segments);
            if (copy != null) for (var leg : copy.legs) copyLegs.addAll(leg.built.segments);
            // The shared set is the leg bodies that belong to both walkers.
            var shared = new HashSet<>(copyLegs); shared.retainAll(firstNow);
            TorbeVia.LOGGER.info("[gametest] built_spider/blueprint: pasted {} bodies; original {} legs ({} of its own as before), copy {} legs, {} bodies shared, copy id differs {}",
                placed[0], first.legs.size(), firstNow.equals(originalLegs),
                copy == null ? 0 : copy.legs.size(), shared.size(),
                copy != null && !copy.walkerId().equals(first.walkerId()));
            if (copy == null) h.fail("no pasted walker found (" + placed[0] + " bodies pasted)");
            if (!firstNow.equals(originalLegs)) h.fail("the original walker's legs changed after the paste");
            if (!shared.isEmpty()) h.fail("the copy took " + shared.size() + " of the original's leg bodies");
            if (copy.legs.size() != first.legs.size()) h.fail("the copy has " + copy.legs.size() + " legs, not " + first.legs.size());
            if (copy.walkerId().equals(first.walkerId())) h.fail("the copy has the original's walker id");
            TorbeVia.LOGGER.info("[gametest] built_spider/blueprint: the copy stands {} blocks over the floor and walked {} blocks",
                fmt(copyHeight[0]), fmt(copyMoved[0]));
            // The height is measured from the pad block. 2.5 blocks means the copy is standing on
            // its legs, not lying on the floor.
            if (copyHeight[0] < 2.5) h.fail("the copy is not up on its legs (" + fmt(copyHeight[0]) + " over the floor)");
            if (copyMoved[0] < 2.0) h.fail("the copy walked only " + fmt(copyMoved[0]) + " blocks");
            h.succeed();
        });
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "limbByHandSpider") // 20s
    public static void spiderLiftsALegByHand(GameTestHelper h) {
        limbByHand(h, 96, DemoWalkers.Type.BUILT_SPIDER, 1);
    }
}
