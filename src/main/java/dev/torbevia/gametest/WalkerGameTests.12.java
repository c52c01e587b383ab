package dev.torbevia.gametest;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.content.BlockShapes;
import dev.torbevia.content.JetMountBlock;
import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.JointPlacement;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerAssembler;
import dev.torbevia.walker.WalkerLimbs;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests that drive walker machines across terrain, move limbs by hand,
 * check jet mounts and block outlines, and turn leg joints towards
 * neighbouring blocks.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    /**
     * A limb held and moved by hand follows the hand while the rest of the
     * walker stands on its other legs, and, once the hand lets go, comes back
     * down and plants again. While swept round it has to move smoothly: its
     * change of motion in a tick is measured against the limb's reach.
     */
    private static void limbByHand(GameTestHelper h, int slot, DemoWalkers.Type type, int key) {
        String name = type.id() + "/limb";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // A filter set in the system properties skips every test whose name lacks it by passing at
        // once, so one scenario can be run on its own.
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();

        double[] y = new double[3];
        double[] ahead = new double[2];
        boolean[] down = new boolean[2];
        int[] tick = new int[1];
        // Through the sweep: the largest change a single tick made to the limb's
        // motion (acceleration), and the largest motion swept in a tick, both
        // against the limb's reach.
        double[] jerk = new double[2];
        Vec3[] last = new Vec3[2];
        h.startSequence().thenIdle(80).thenExecuteFor(160, () -> {
            SubLevel sub = find(h, pad);
            WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null) return;
            LegRuntime r = WalkerLimbs.limb(core, key);
            // Until the limb and its foot exist, the tick counter does not advance, so every tick
            // index counts from the first tick the limb is really there.
            if (r == null || r.actualFoot == null) return;
            // Counts only ticks that reached the limb. A count of zero at the end means no walker
            // was ever found.
            int t = tick[0]++;
            // Height of the limb's end above the top of the pad.
            double at = r.actualFoot.y - (pad.getY() + 1);
            // The first tick with a foot is the baseline for height and for forward travel. Later
            // heights are read against it, not against the pad.
            if (t == 0) { y[0] = at; ahead[0] = r.actualFoot.z; }
            // Tick 39 is the last tick of the hold, so this records how far along z the end moved
            // while it was raised.
            if (t == 39) ahead[1] = r.actualFoot.z - ahead[0];
            startMotor(level, core);
            // Motor and input are sent again every tick rather than once.
            core.receiveInput(256, level.getGameTime());
            // Hold the arm up, then send it from side to side.
            double up = Math.min(t, 30) * 2;
            double fwd = Math.min(t, 30);
            if (t >= 40) {
                // One full turn of the angle every 40 ticks, so the sweep from tick 40 to 79 is
                // exactly one cycle. Forward moves at twice that rate, tracing a figure eight
                // around the held pose of 60 up and 30 forward.
                double a = (t - 40) / 40.0 * 2 * Math.PI;
                up = 60 + 150 * Math.sin(a);
                fwd = 30 + 150 * Math.sin(2 * a);
            }
            // From tick 80 the limb key sent is 0, which lets go of the limb. The values are
            // masked to their low 14 bits, so a negative sweep value wraps into that range, not a
            // negative int.
            core.receiveLimb(t < 80 ? key : 0,
                (int) Math.round(up) & 0x3fff,
                (int) Math.round(fwd) & 0x3fff);
            // Motion over one tick is null on the first tick with a foot, since there is no
            // earlier position yet.
            Vec3 moved = last[0] == null ? null : r.actualFoot.subtract(last[0]);
            // Measured only from tick 43 to 79: before 40 the arm is still being raised on a ramp,
            // and at 80 the hand lets go. Both the last motion and the one before it must be
            // known, so the first ticks after a gap are skipped.
            if (t > 42 && t < 80 && moved != null && last[1] != null) {
                // Acceleration is the difference between this tick's motion and last tick's,
                // divided by the limb's reach so one limit of 0.08 suits every walker size. With a
                // reach of 10 blocks, a motion change of 0.5 blocks in a tick reads as 0.05.
                jerk[0] = Math.max(jerk[0], moved.subtract(last[1]).length() / r.built.chain.reach());
                jerk[1] = Math.max(jerk[1], moved.length() / r.built.chain.reach());
            }
            last[0] = r.actualFoot;
            last[1] = moved;
            if (t == 39) {
                y[1] = at;
                // The arm is not one of the walking legs, so only a leg held up is taken off the
                // count of legs that must stand. The body must also sit more than 2 blocks above
                // the pad, so a walker lying on the ground does not pass.
                int legs = core.walking().size() - (r.arm ? 0 : 1);
                // It stands on every leg save the one it holds up.
                down[0] = core.stanceCount >= legs && position(sub).y - pad.getY() > 2;
            }
            // Tick 159 is the last of the 160, giving the let-go limb 80 ticks to come back down.
            if (t == 159) {
                y[2] = at;
                down[1] = r.arm || r.grounded;
            }
        }).thenExecute(() -> {
            forceChunks(level, pad, false);
            TorbeVia.LOGGER.info("[gametest] {}: limb {} end at {} blocks, held up {} (the rest stood: {}), let go {} (planted again: {})",
                name, key, fmt(y[0]), fmt(y[1]), down[0], fmt(y[2]), down[1]);
            // Checked first, so a walker that never assembled is reported with the build result
            // and not only through the checks below, which would read zeros.
            if (tick[0] == 0) h.fail(name + ": no walker (" + result + ")");

            if (y[1] - y[0] < 2.0) h.fail(name + ": the limb rose only " + fmt(y[1] - y[0]) + " blocks while held");
            if (!down[0]) h.fail(name + ": the walker did not stand on its other legs while one was held");
            if (y[2] - y[0] > 1.0) h.fail(name + ": the limb did not come back down (" + fmt(y[2] - y[0]) + " blocks up)");
            if (!down[1]) h.fail(name + ": the leg did not plant again");

            TorbeVia.LOGGER.info("[gametest] {}: held, its end went {} blocks ahead; swept round, its motion changed by at most {} of its reach a tick (fastest {})",
                name, fmt(ahead[1]), fmt(jerk[0]), fmt(jerk[1]));
            if (jerk[0] > 0.08) h.fail(name + ": the limb jerked (its motion changed by " + fmt(jerk[0])
                    + " of its reach in a tick) while moved by hand");
            // Only the built giant has to carry its raised arm forward. Other types log the
            // distance but are not held to it.
            if (type == DemoWalkers.Type.BUILT_GIANT && ahead[1] < 0.5)
                h.fail(name + ": the raised arm went back (" + fmt(ahead[1]) + " blocks), not forward");
            h.succeed();
        });
    }

    /**
     * Jet mounts read their neighbours and join into rows of up to three: four
     * in a row read as a left, middle and right mount and a single one.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 40, batch = "jetMountRow")
    public static void jetMountsJoinInThrees(GameTestHelper h) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"jet_mount/row".contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 98);
        BlockPos wall = pad.above(2);
        JetMountBlock block = (JetMountBlock) ModContent.JET_MOUNT.get();
        List<BlockPos> row = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Each mount sits one block south of a stone block, so all four face south with the
            // wall at their back.
            level.setBlock(wall.east(i), Blocks.STONE.defaultBlockState(), 3);
            row.add(wall.east(i).south());
        }
        // Four mounts facing south, each against the stone wall.
        for (BlockPos p : row) level.setBlock(p, block.defaultBlockState().setValue(JetMountBlock.FACING, Direction.SOUTH), 3);
        // Two idle ticks give the mounts time to read their neighbours before the shapes are
        // checked.
        h.startSequence().thenIdle(2).thenExecute(() -> {
            StringBuilder got = new StringBuilder();
            // Shapes are joined with a trailing space after each, which the expected string below
            // matches exactly.
            for (BlockPos p : row) got.append(level.getBlockState(p).getValue(JetMountBlock.SHAPE)).append(' ');
            forceChunks(level, pad, false);
            TorbeVia.LOGGER.info("[gametest] jet_mount/row: {}", got);
            if (!got.toString().equals("LEFT MIDDLE RIGHT SINGLE "))
                h.fail("four mounts in a row read as " + got);
            h.succeed();
        });
    }

    /**
     * A jet mount on the east side of a spider, fuelled with lava and fired,
     * throws the walker west.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "jetMountDash")
    public static void jetMountDashes(GameTestHelper h) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/dash".contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 99);
        BlockPos corePos = DemoWalkers.place(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1);
        // Walk east along the planks under the core to the end of the row.
        BlockPos plank = corePos.below();
        // At most 8 steps east, and only along spruce planks. The mount goes on the first block
        // past the row.
        for (int i = 0; i < 8 && level.getBlockState(plank.east()).is(Blocks.SPRUCE_PLANKS); i++) plank = plank.east();
        BlockPos mountPos = plank.east();
        level.setBlock(mountPos, ((JetMountBlock) ModContent.JET_MOUNT.get()).defaultBlockState()
            .setValue(JetMountBlock.FACING, Direction.EAST), 3);
        // The jet attachment is set only if a mount block entity is found at that spot.
        if (level.getBlockEntity(mountPos) instanceof JetMountBlockEntity mount)
            mount.setAttachment(JetMountBlockEntity.Attachment.JET);

        String result = WalkerAssembler.assemble(level, corePos).getString();
        Vec3[] start = new Vec3[1];
        double[] best = { 0 };
        int[] tick = new int[1];
        boolean[] fired = new boolean[1];
        h.startSequence().thenIdle(60).thenExecuteFor(80, () -> {
            SubLevel sub = find(h, pad);
            WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null) return;
            int t = tick[0]++;
            // Fill the tank once, then hold fire from the second tick to the twenty-fifth.
            if (t == 0) {
                start[0] = position(sub);
                // Filled only on the first tick: 1000 of lava is the whole fuel for the burst.
                core.lavaTank.fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.EXECUTE);
            }
            startMotor(level, core);
            // Bit 0x100 is sent on every tick. 65536 is added only from tick 2 up to tick 24,
            // which holds the fire.
            core.receiveInput((t >= 2 && t < 25 ? 65536 : 0) | 0x100, level.getGameTime());
            // The engine counts as fired once the dash time is set after tick 2, once the fire
            // input has been sent.
            if (t > 2) fired[0] |= core.dashReadyAt > 0;
            // Keeps the most negative x reached, so best is the farthest the walker got west; a
            // move east leaves it at 0.
            best[0] = Math.min(best[0], position(sub).x - start[0].x);
        }).thenExecute(() -> {
            forceChunks(level, pad, false);
            TorbeVia.LOGGER.info("[gametest] built_spider/dash: assembled ({}); fired {}, thrown {} blocks west",
                result, fired[0], fmt(-best[0]));
            if (!fired[0]) h.fail("the engine did not fire");
            // Best is negative when moving west, so its negation is the distance thrown.
            if (-best[0] < 2.5)
                h.fail("the full burst threw the walker only " + fmt(-best[0]) + " blocks west");
            h.succeed();
        });
    }

    /**
     * Block outlines follow the models: the hinge is a full block, the core's
     * shaft turns with the core, and the foot spans the whole block height.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 20, batch = "blockShapes")
    public static void blockOutlinesFollowModels(GameTestHelper h) {
        AABB hinge = ModContent.LEG_HINGE.get().defaultBlockState()
            .getShape(h.getLevel(), BlockPos.ZERO).bounds();
        // getSize averages the three sides, so a value under 0.999 means at least one side falls
        // short of a full block.
        if (hinge.getSize() < 0.999) h.fail("leg hinge outline is not a full block: " + hinge);
        // The last two arguments are taken here as the pose with the core facing east.
        List<AABB> east = BlockShapes.get("walker_core", 0, 90).toAabbs();
        // Facing east, the shaft reaches out of the middle of the east face, not beside it.
        boolean shaft = east.stream().anyMatch(b -> b.contains(0.97, 0.5, 0.5));
        boolean beside = east.stream().anyMatch(b -> b.contains(0.97, 0.25, 0.5));
        if (!shaft || beside)
            h.fail("core facing east: shaft does not come in through the east face (shaft " + shaft
                + ", beside it " + beside + ")");
        AABB foot = BlockShapes.get("leg_foot", 0, 0).bounds();
        // The small margins allow for rounding in the model bounds.
        if (foot.minY > 0.01 || foot.maxY < 0.99)
            h.fail("foot outline spans y " + fmt(foot.minY) + ".." + fmt(foot.maxY));
        h.succeed();
    }

    /**
     * A free hinge turns towards a block placed on its side; a hinge with a
     * block in front keeps its facing.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 100, batch = "jointTurnsToSideBlock")
    public static void jointTurnsTowardsABlockOnItsSide(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // A fixed spot far along x, away from the pads the other tests use. Its chunks are held
        // loaded only while this test runs.
        BlockPos base = new BlockPos(3744, 100, 0);
        forceChunks(level, base, true);
        BlockState hinge = ModContent.LEG_HINGE.get().defaultBlockState();
        EnumProperty<Direction> facing = LegJointBlock.FACING;

        level.setBlock(base, Blocks.STONE_BRICKS.defaultBlockState(), 3);
        level.setBlock(base.east(), hinge.setValue(facing, Direction.EAST), 3);
        level.setBlock(base.east().below(), Blocks.OAK_LOG.defaultBlockState(), 3);
        // With nothing in front of it, the hinge east of the bricks is expected to turn down to
        // the log below.
        JointPlacement.turnJointsTowards(level, base.east().below());
        Direction turned = level.getBlockState(base.east()).getValue(facing);

        BlockPos b2 = base.south(4);
        level.setBlock(b2, Blocks.STONE_BRICKS.defaultBlockState(), 3);
        level.setBlock(b2.east(), hinge.setValue(facing, Direction.EAST), 3);
        // A log right in front of this hinge should keep it facing east even when a log is added
        // below.
        level.setBlock(b2.east(2), Blocks.OAK_LOG.defaultBlockState(), 3);
        level.setBlock(b2.east().below(), Blocks.OAK_LOG.defaultBlockState(), 3);
        JointPlacement.turnJointsTowards(level, b2.east().below());
        Direction kept = level.getBlockState(b2.east()).getValue(facing);

        forceChunks(level, base, false);
        if (turned != Direction.DOWN)
            h.fail("free hinge faces " + turned + " instead of turning down to the new block");
        if (kept != Direction.EAST)
            h.fail("hinge with a block in front turned to " + kept);
        h.succeed();
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderSteep")
    public static void builtSpiderClimbsASteepHill(GameTestHelper h) {
        run(h, 63, DemoWalkers.Type.BUILT_SPIDER, Scenario.STEEP);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtTentacleSlope")
    public static void builtTentacleClimbsASlope(GameTestHelper h) {
        run(h, 64, DemoWalkers.Type.BUILT_TENTACLE, Scenario.SLOPE);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtAtatSlope")
    public static void builtAtatClimbsASlope(GameTestHelper h) {
        run(h, 65, DemoWalkers.Type.BUILT_ATAT, Scenario.SLOPE);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTerraces2")
    public static void builtSpiderClimbsTwoBlockTerraces(GameTestHelper h) {
        run(h, 66, DemoWalkers.Type.BUILT_SPIDER, Scenario.TERRACES2);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTerraces3")
    public static void builtSpiderClimbsThreeBlockTerraces(GameTestHelper h) {
        run(h, 67, DemoWalkers.Type.BUILT_SPIDER, Scenario.TERRACES3);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderCliffside")
    public static void builtSpiderClimbsACliffside(GameTestHelper h) {
        run(h, 68, DemoWalkers.Type.BUILT_SPIDER, Scenario.CLIFFSIDE);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderSteepHigh")
    public static void builtSpiderClimbsWithItsSuspensionUp(GameTestHelper h) {
        run(h, 69, DemoWalkers.Type.BUILT_SPIDER, Scenario.STEEP_HIGH);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderDownSteep")
    public static void builtSpiderWalksDownASteepHill(GameTestHelper h) {
        run(h, 70, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWN_STEEP);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderRunDownSteep")
    public static void builtSpiderRunsDownASteepHill(GameTestHelper h) {
        run(h, 132, DemoWalkers.Type.BUILT_SPIDER, Scenario.RUN_DOWN_STEEP);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderDownCliffside")
    public static void builtSpiderWalksDownACliffside(GameTestHelper h) {
        run(h, 71, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWN_CLIFFSIDE);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderDownBumpy")
    public static void builtSpiderWalksDownABumpyHill(GameTestHelper h) {
        run(h, 72, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWN_BUMPY);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtAtatDownhill")
    public static void builtAtatWalksDownhill(GameTestHelper h) {
        run(h, 73, DemoWalkers.Type.BUILT_ATAT, Scenario.DOWNHILL);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtTentacleDownhill")
    public static void builtTentacleWalksDownhill(GameTestHelper h) {
        run(h, 74, DemoWalkers.Type.BUILT_TENTACLE, Scenario.DOWNHILL);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderDownRugged")
    public static void builtSpiderWalksDownRuggedGround(GameTestHelper h) {
        run(h, 75, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWN_RUGGED);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtAtatDownRugged")
    public static void builtAtatWalksDownRuggedGround(GameTestHelper h) {
        run(h, 76, DemoWalkers.Type.BUILT_ATAT, Scenario.DOWN_RUGGED);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderGallopsDownRugged")
    public static void builtSpiderGallopsDownRuggedGround(GameTestHelper h) {
        run(h, 77, DemoWalkers.Type.BUILT_SPIDER, Scenario.GALLOP_DOWN_RUGGED);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderGallopsDownBumpy")
    public static void builtSpiderGallopsDownABumpyHill(GameTestHelper h) {
        run(h, 78, DemoWalkers.Type.BUILT_SPIDER, Scenario.GALLOP_DOWN_BUMPY);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtAtatGallopsDownRugged")
    public static void builtAtatGallopsDownRuggedGround(GameTestHelper h) {
        run(h, 79, DemoWalkers.Type.BUILT_ATAT, Scenario.GALLOP_DOWN_RUGGED);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderLegOverHole")
    public static void builtSpiderLeansTowardsALegOverAHole(GameTestHelper h) {
        run(h, 80, DemoWalkers.Type.BUILT_SPIDER, Scenario.HOLE);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTurnsAndStops")
    public static void builtSpiderTurnsSmoothly(GameTestHelper h) {
        run(h, 81, DemoWalkers.Type.BUILT_SPIDER, Scenario.TURN_STOP);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTurnsFast")
    public static void builtSpiderTurnsInTopGear(GameTestHelper h) {
        run(h, 82, DemoWalkers.Type.BUILT_SPIDER, Scenario.TURN_FAST);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTurnsWalking")
    public static void builtSpiderTurnsWhileWalking(GameTestHelper h) {
        run(h, 83, DemoWalkers.Type.BUILT_SPIDER, Scenario.TURN_WALK);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderOverALedge")
    public static void builtSpiderDoesNotHoverOnOneSide(GameTestHelper h) {
        run(h, 84, DemoWalkers.Type.BUILT_SPIDER, Scenario.LEDGE);
    }

    /**
     * Terrain and driving plans a walker test can run. The tests here use only some of them.
     */
    private enum Scenario {
        WALK,
        TURN,
        STEP,
        FAST,
        DESCEND,
        ROUGH,
        SLOPE,
        DETACH,
        EXTEND,
        DROP,
        JUMP,
        GALLOP,
        PIT,
        SWIVEL,
        CLIFF,
        DOWNHILL,
        IDLE,
        IDLE_ROUGH,
        STOP,
        UNPOWERED,
        PARK,
        RAGDOLL,
        JUMP_CHARGED,
        JUMP_FORWARD,
        MOUNT,
        GALLOP_TOP,
        REJOIN,
        TO_ARM,
        POSE,
        STEEP,
        TERRACES2,
        TERRACES3,
        CLIFFSIDE,
        STEEP_HIGH,
        DOWN_STEEP,
        RUN_DOWN_STEEP,
        DOWN_CLIFFSIDE,
        DOWN_BUMPY,
        DOWN_RUGGED,
        GALLOP_DOWN_RUGGED,
        GALLOP_DOWN_BUMPY,
        HOLE,
        TURN_STOP,
        TURN_FAST,
        TURN_WALK,
        LEDGE,
        FAST5,
        RPM_LIMIT
    }
}
