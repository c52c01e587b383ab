package dev.torbevia.gametest;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.WalkerCoreBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.WalkerFuel;
import dev.torbevia.walker.WalkerTracker;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Vector3d;

/**
 * In-game tests of the walkers.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    private static void pocketSwims(GameTestHelper h, String name, int slot, double target, int deep) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // A non-empty let_it_walk.testFilter property runs only the tests whose name contains it.
        // Every other test succeeds at once, so a filtered run still passes as a whole.
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        // Without Create: Pocket Sized there is nothing to resize, so the test is skipped.
        Object resizing;
        try {
            // The resize API is looked up by reflection, so this class still loads and runs when
            // that mod is absent. Any reflective failure here counts as "mod absent" and the test
            // passes.
            resizing = Class.forName("com.misterblusky9.pym.api.Pym")
                    .getMethod("resize").invoke(null);
        } catch (ReflectiveOperationException e) {
            TorbeVia.LOGGER.info("[gametest] {}: skipped (no Create: Pocket Sized; run with -PtestWithMods=true)", name);
            h.succeed();
            return;
        }

        ServerLevel level = h.getLevel();
        // Each slot gets its own arena 96 blocks apart along x. An arena spans 81 blocks (x from
        // -40 to +40), so arenas in different slots never overlap.
        BlockPos base = new BlockPos(slot * 96, 100, 0);
        // Stone ground up to lakeFrom, walls at +-half and at the far end.
        int lakeFrom = 14;
        int half = 40;
        // Search box for the walker, with room around the lake.
        BoundingBox3d region = new BoundingBox3d(
                base.getX() - half - 10, base.getY() - deep - 4, base.getZ() - 30,
                base.getX() + half + 10, base.getY() + 80, base.getZ() + 140);
        // Load the chunks under the whole arena and keep them forced for the test.
        BlockPos far = base.offset(-half, 0, -24);
        // Steps of 16 touch every chunk from far.x to far.x + 80 and from z - 24 to z + 126.
        // Together these cover the whole built arena and its z range from -24 to 119.
        for (int cx = 0; cx <= 80; cx += 16) {
            for (int cz = 0; cz <= 150; cz += 16) {
                level.getChunkAt(far.offset(cx, 0, cz));
            }
        }
        forceChunks(level, base, true);

        for (int x = -half; x <= half; x++) {
            for (int z = -24; z < 120; z++) {
                boolean wall = Math.abs(x) == half || z == 119;
                for (int y = -deep - 1; y < 4; y++) {
                    // Three cases are stone. The bottom layer is always stone. The shore before
                    // lakeFrom is stone up to y 0. Walls are stone up to y 0. Everything else at y
                    // 0 or below becomes water, and above that becomes air.
                    boolean ground = y == -deep - 1 || (z < lakeFrom && y <= 0) || (wall && y <= 0);
                    // Flag 2 sends the change to clients without neighbour updates. This keeps the
                    // water from starting to flow while the arena is still being built.
                    level.setBlock(base.offset(x, y, z),
                            ground ? Blocks.STONE.defaultBlockState()
                                    : y <= 0 ? Blocks.WATER.defaultBlockState()
                                             : Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }

        String buildLog = DemoWalkers.build(level, base.above(),
                        Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, base.getY() + 1)
                .getString();
        Supplier<SubLevel> findWalker = () -> {
            for (SubLevel candidate : Sable.HELPER.getAllIntersecting(level, region)) {
                if (WalkerTracker.coreOf(candidate) != null) {
                    return candidate;
                }
            }
            return null;
        };
        // This is the top of a water source block above the base row, which is the surface the
        // ride height is measured against.
        double waterTop = base.getY() + Blocks.WATER.defaultBlockState().getFluidState().getOwnHeight();
        // The slots hold the sum of ride offsets, the number of swimming ticks, and the lowest
        // offset seen. The minimum starts at MAX_VALUE, so the first swimming tick always replaces
        // it.
        double[] rideOver = {0, 0, Double.MAX_VALUE};
        int[] ticks = new int[1];
        String[] resize = {"-"};

        h.startSequence()
                .thenIdle(80) // let the assembly settle
                .thenExecute(() -> {
                    // If no walker is found, the resize is not requested and resize[0] stays "-".
                    // The final check then reports "not resized".
                    if (!(findWalker.get() instanceof ServerSubLevel sub)) return;
                    try {
                        Object request = resizing.getClass()
                                .getMethod("request", ServerSubLevel.class).invoke(resizing, sub);
                        request = request.getClass().getMethod("scaleTo", double.class).invoke(request, target);
                        request = request.getClass().getMethod("propagate", boolean.class).invoke(request, true);
                        request = request.getClass().getMethod("unsupported").invoke(request);
                        // The chain request → scaleTo → propagate(true) → unsupported → submit is
                        // called by method name in this order. The result of submit is only kept
                        // as text for the log.
                        resize[0] = String.valueOf(request.getClass().getMethod("submit").invoke(request));
                    } catch (ReflectiveOperationException e) {
                        resize[0] = "failed: " + e;
                    }
                })
                .thenIdle(160) // let the resize take effect
                // Drive forward; a walker scaled up is driven for fewer ticks.
                .thenExecuteFor(target > 1.0 ? 260 : 800, () -> {
                    SubLevel subLevel = findWalker.get();
                    WalkerCoreBlockEntity core = subLevel == null ? null : core(level, subLevel);
                    if (core == null) return;
                    // The post-increment means the first log line shows t=1, and after that the
                    // log fires every 100 ticks the walker exists.
                    if (ticks[0]++ % 100 == 0) {
                        TorbeVia.LOGGER.info("[gametest] {}: t={} at {} scale {} swimming {} stance {} hErr {}",
                                name, ticks[0], position(subLevel),
                                fmt(subLevel.logicalPose().scale().x()), core.swimming, core.stanceCount,
                                fmt(core.heightError));
                    }
                    startMotor(level, core);
                    // Input is re-sent every tick. 513 is (2 << 8) | 1 in the layout the tilt test
                    // builds.
                    core.receiveInput(513, level.getGameTime());
                    if (core.swimming) {
                        double rideOffset = position(subLevel).y - waterTop;
                        rideOver[0] += rideOffset;
                        rideOver[1]++;
                        rideOver[2] = Math.min(rideOver[2], rideOffset);
                    }
                })
                .thenExecute(() -> {
                    // The chunks are released before any verdict, so every outcome below, pass or
                    // fail, frees them.
                    forceChunks(level, base, false);
                    SubLevel subLevel = findWalker.get();
                    WalkerCoreBlockEntity core = subLevel == null ? null : core(level, subLevel);
                    if (core == null) {
                        h.fail(name + ": no walker (" + buildLog + ")");
                        return;
                    }
                    double scale = subLevel.logicalPose().scale().x();
                    // The average is NaN when the walker never swam. The rideOver[1] < 100 branch
                    // catches that before any comparison with NaN.
                    double over = rideOver[1] == 0 ? Double.NaN : rideOver[0] / rideOver[1];
                    TorbeVia.LOGGER.info("[gametest] {}: scale {} ({}), swam {} ticks, centre of mass {} over"
                                    + " the surface on average (lowest {}), ended at z {}",
                            name, fmt(scale), resize[0], (int) rideOver[1], fmt(over),
                            fmt(rideOver[2]), fmt(position(subLevel).z - base.getZ()));

                    // The scale must be within 10% of target. For target 2 that means 1.8 to 2.2.
                    if (Math.abs(scale - target) > 0.1 * target) {
                        h.fail(name + ": not resized (scale " + fmt(scale) + ", " + resize[0] + ")");
                    } else if (rideOver[1] < 100) {
                        h.fail(name + ": swam only " + (int) rideOver[1] + " ticks");
                    } else if (over < -1.0 * scale - 0.5 || over > 0.5 * scale + 0.5) {
                        h.fail(name + ": rode " + fmt(over) + " blocks off the surface, not at it");
                    } else if (rideOver[2] < -3.0 * scale) {
                        h.fail(name + ": sank " + fmt(-rideOver[2]) + " blocks under");
                    } else {
                        h.succeed();
                    }
                });
    }

    /**
     * Drives the built spider from a lake onto a bank above the water: it has to swim,
     * then climb out and stand on the bank.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 1100, batch = "builtSpiderSwimsOut")
    public static void builtSpiderClimbsOutOfWater(GameTestHelper h) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/swim_bank".contains(filter)) {
            h.succeed();
            return;
        }
        String testName = "built_spider/swim_bank";
        ServerLevel level = h.getLevel();
        // This fixed x gives the test its own area, away from the slot arenas and the other jet
        // spider tests.
        BlockPos base = new BlockPos(9792, 100, 0);
        int deep = 12;
        int lakeFrom = 12;
        int bankAt = 40;
        int bankHeight = 2;
        forceChunks(level, base, true);

        for (int x = -16; x <= 16; x++) {
            for (int z = -20; z < 110; z++) {
                // Floor height along z: the shore at 0 until lakeFrom, then a lake bed at -deep
                // until bankAt, then the bank at bankHeight. Water fills everything at y 0 or
                // below that is not floor.
                int floor = z < lakeFrom ? 0 : (z < bankAt ? -deep : bankHeight);
                boolean wall = Math.abs(x) == 16;
                for (int y = -deep - 1; y < 30; y++) {
                    boolean stone = y <= floor || (wall && y <= 0);
                    level.setBlock(base.offset(x, y, z),
                            stone ? Blocks.STONE.defaultBlockState()
                                    : y <= 0 ? Blocks.WATER.defaultBlockState()
                                             : Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }

        String buildLog = DemoWalkers.build(level, base.above(),
                        Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, base.getY() + 1)
                .getString();
        BoundingBox3d region = new BoundingBox3d(
                base.getX() - 30, base.getY() - deep - 4, base.getZ() - 30,
                base.getX() + 30, base.getY() + 40, base.getZ() + 140);
        Supplier<SubLevel> findWalker = () -> {
            for (SubLevel candidate : Sable.HELPER.getAllIntersecting(level, region)) {
                if (WalkerTracker.coreOf(candidate) != null) {
                    return candidate;
                }
            }
            return null;
        };
        // The bank stone reaches base.y + 2, so its top face is at base.y + 3, here 103.
        double bankTop = base.getY() + bankHeight + 1;
        int[] swam = new int[1];
        boolean[] out = new boolean[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(900, () -> {
                    SubLevel subLevel = findWalker.get();
                    WalkerCoreBlockEntity core = subLevel == null ? null : core(level, subLevel);
                    if (core == null) return;
                    startMotor(level, core);
                    // 257 is (1 << 8) | 1 in the same input layout, which is one gear lower than
                    // the swim test uses.
                    core.receiveInput(257, level.getGameTime());
                    if (core.swimming) swam[0]++;
                    Vec3 com = position(subLevel);
                    // "Out" requires four things at once: not swimming, at least 6 blocks past the
                    // bank edge, the centre of mass at least 2 blocks above the bank top, and at
                    // least three legs standing. This keeps a walker that merely bobs at the edge
                    // from counting.
                    if (!core.swimming && com.z - base.getZ() > bankAt + 6 && com.y > bankTop + 2
                            && core.stanceCount >= 3) {
                        out[0] = true;
                    }
                })
                .thenExecute(() -> {
                    forceChunks(level, base, false);
                    SubLevel subLevel = findWalker.get();
                    if (subLevel == null) h.fail(testName + ": no sub-level after assembly (" + buildLog + ")");
                    Vec3 com = position(subLevel);
                    TorbeVia.LOGGER.info(
                            "[gametest] {}: swam {} ticks, out on the bank {}, ended at z {} with the centre"
                                    + " of mass {} over the bank",
                            testName, swam[0], out[0], fmt(com.z - base.getZ()), fmt(com.y - bankTop));

                    // Both swimming and climbing out are needed. A walker that skirts the water in
                    // under 60 ticks fails even if it ends on the bank.
                    if (swam[0] < 60) {
                        h.fail(testName + ": swam only " + swam[0] + " ticks");
                    } else if (!out[0]) {
                        h.fail(testName + ": never climbed out onto the bank (ended at z "
                                + fmt(com.z - base.getZ()) + ")");
                    } else {
                        h.succeed();
                    }
                });
    }

    /**
     * A built jet spider flooded after take-off has to cut its jets, must not start them
     * in the water, and has to take off again once the pool is drained.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "builtJetSpiderWater")
    public static void builtJetSpiderFloods(GameTestHelper h) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_jet_spider/water".contains(filter)) {
            h.succeed();
            return;
        }
        String testName = "built_jet_spider/water";
        ServerLevel level = h.getLevel();
        BlockPos base = new BlockPos(9600, 100, 0);
        forceChunks(level, base, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < 30; z++) {
                // Flag 3 also triggers block updates, unlike the arenas above. Here only stone and
                // air are placed.
                level.setBlock(base.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                for (int y = 1; y < 30; y++) {
                    level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        String buildLog = DemoWalkers.build(level, base.above(),
                        Direction.SOUTH, DemoWalkers.Type.BUILT_JET_SPIDER, base.getY() + 1)
                .getString();
        int[] tick = new int[1];
        // [flying before the flood, ticks until the jets went out in the water,
        // flew in the water, flew again on land]
        int[] state = new int[] {0, -1, 0, 0};
        // The same box is filled with water at t 60 and with air at t 120. Glass walls hold the
        // water in only while flooding, so draining with air also clears the walls.
        Consumer<BlockState> pool = fill -> {
            for (int x = -12; x <= 12; x++) {
                for (int z = -10; z <= 12; z++) {
                    for (int y = 1; y <= 6; y++) {
                        boolean wall = Math.abs(x) == 12 || z == -10 || z == 12;
                        level.setBlock(base.offset(x, y, z),
                                wall && fill.is(Blocks.WATER) ? Blocks.GLASS.defaultBlockState() : fill, 2);
                    }
                }
            }
        };
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(260, () -> {
                    SubLevel subLevel = find(h, base);
                    WalkerCoreBlockEntity core = subLevel == null ? null : core(level, subLevel);
                    if (core == null) return;
                    int t = tick[0]++;
                    if (t == 60) pool.accept(Blocks.WATER.defaultBlockState());
                    if (t == 120) pool.accept(Blocks.AIR.defaultBlockState());
                    // Tap G at the start, while flooded, and after the drain.
                    boolean g = t < 3 || (t >= 90 && t < 93) || (t >= 170 && t < 173);
                    startMotor(level, core);
                    core.receiveInput(0x100 | (g ? 0x8000 : 0), level.getGameTime());
                    // Take-off is only checked in the ten ticks just before the flood, so a spider
                    // that had landed by then counts as never flown.
                    if (t >= 50 && t < 60 && core.flying) state[0] = 1;
                    // This records how many ticks after the flood the jets were first off. It is
                    // set only once because of the < 0 guard, and the verdict allows at most 5.
                    if (t > 60 && t < 120 && !core.flying && state[1] < 0) state[1] = t - 60;
                    // This starts at tick 66 to leave room for the jets to cut out. Any flight
                    // after that while the pool is full is a failure, including after the G tap at
                    // tick 90.
                    if (t >= 66 && t < 120 && core.flying) state[2] = 1;
                    // This gives 10 ticks after the post-drain G tap before flight counts.
                    if (t >= 180 && core.flying) state[3] = 1;
                })
                .thenExecute(() -> {
                    forceChunks(level, base, false);
                    if (find(h, base) == null) {
                        h.fail(testName + ": no sub-level after assembly (" + buildLog + ")");
                        return;
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: flying before {}, jets out {} ticks after the"
                                    + " flood, flew in the water {}, flew again on land {}",
                            testName, state[0] == 1, state[1], state[2] == 1, state[3] == 1);
                    if (state[0] != 1) h.fail(testName + ": never took off");
                    else if (state[1] < 0 || state[1] > 5)
                        h.fail(testName + ": the jets did not go out in the water (" + state[1] + ")");
                    else if (state[2] == 1) h.fail(testName + ": the jets started in the water");
                    else if (state[3] != 1) h.fail(testName + ": G did not start the jets again on land");
                    else h.succeed();
                });
    }

    /**
     * Without lava in its tank the jet spider must not take off; with lava filled in
     * through the core block it must.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "builtJetSpiderNoFuel")
    public static void builtJetSpiderNoFuel(GameTestHelper h) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_jet_spider/no_fuel".contains(filter)) {
            h.succeed();
            return;
        }
        String testName = "built_jet_spider/no_fuel";
        ServerLevel level = h.getLevel();
        BlockPos base = new BlockPos(9312, 100, 0);
        forceChunks(level, base, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < 30; z++) {
                level.setBlock(base.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                for (int y = 1; y < 30; y++) {
                    level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        String buildLog = DemoWalkers.build(level, base.above(),
                        Direction.SOUTH, DemoWalkers.Type.BUILT_JET_SPIDER, base.getY() + 1)
                .getString();
        int[] tick = new int[1];
        boolean[] flew = new boolean[2]; // before the lava, after it arrives
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(100, () -> {
                    SubLevel subLevel = find(h, base);
                    WalkerCoreBlockEntity core = subLevel == null ? null : core(level, subLevel);
                    if (core == null) return;
                    int t = tick[0]++;
                    // The tank is removed on the first tick, so the G tap at tick 5 happens
                    // without fuel.
                    if (t == 0) level.setBlock(WalkerFuel.tankPos(core), Blocks.AIR.defaultBlockState(), 3); // remove the core's tank
                    if (t == 40) {
                        // Pour lava in through the core block's back face.
                        var facing = core.getBlockState().getValue(WalkerCoreBlock.FACING);
                        // The lava is offered through the face opposite FACING. If no handler is
                        // exposed there, nothing is filled and the verdict reports no take-off.
                        IFluidHandler handler = (IFluidHandler) level.getCapability(
                                Capabilities.FluidHandler.BLOCK, core.getBlockPos(),
                                facing.getOpposite());
                        if (handler != null) {
                            handler.fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.EXECUTE);
                        }
                    }
                    // Tap G once before the lava arrives and once after.
                    boolean g = (t >= 5 && t < 8) || (t >= 45 && t < 48);
                    startMotor(level, core);
                    core.receiveInput(0x100 | (g ? 0x8000 : 0), level.getGameTime());
                    // Flight is split at tick 40, the tick the lava is poured, so the first G tap
                    // only counts toward "without lava".
                    if (t < 40) flew[0] |= core.flying;
                    else flew[1] |= core.flying;
                })
                .thenExecute(() -> {
                    forceChunks(level, base, false);
                    if (find(h, base) == null) {
                        h.fail(testName + ": no sub-level after assembly (" + buildLog + ")");
                        return;
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: took off without lava: {}, on lava in the core: {}",
                            testName, flew[0], flew[1]);
                    if (flew[0]) h.fail(testName + ": took off without lava");
                    else if (!flew[1]) h.fail(testName + ": did not take off on lava in the core");
                    else h.succeed();
                });
    }

    /**
     * In fifth gear the flying hull has to pitch at least five degrees more than in
     * first gear.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 700, batch = "builtJetSpiderTilt")
    public static void builtJetSpiderTiltsWithSpeed(GameTestHelper h) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_jet_spider/tilt".contains(filter)) {
            h.succeed();
            return;
        }
        String testName = "built_jet_spider/tilt";
        ServerLevel level = h.getLevel();
        BlockPos base = new BlockPos(9408, 100, 0);
        forceChunks(level, base, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < 120; z++) {
                level.setBlock(base.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                for (int y = 1; y < 30; y++) {
                    level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        String buildLog = DemoWalkers.build(level, base.above(),
                        Direction.SOUTH, DemoWalkers.Type.BUILT_JET_SPIDER, base.getY() + 1)
                .getString();
        int[] tick = new int[1];
        double[] slopes = new double[2]; // largest hull tilt in degrees, first gear / fifth gear
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(400, () -> {
                    SubLevel subLevel = find(h, base);
                    WalkerCoreBlockEntity core = subLevel == null ? null : core(level, subLevel);
                    if (core == null) return;
                    int t = tick[0]++;
                    // first gear, then fifth gear from tick 220
                    int gear = t < 220 ? 0 : 4;
                    // The gear sits in bits 8 and up. Bit 0x8000 is G, and bit 1 is set in the two
                    // driving windows.
                    int gb = gear << 8;
                    if (t < 3) gb |= 0x8000; // G lifts off once
                    // Each window has a lead-in before sampling (40 ticks in first gear, 10 in
                    // fifth), so only tilt while moving is compared.
                    if ((t >= 60 && t < 160) || (t >= 260 && t < 290)) gb |= 1;
                    startMotor(level, core);
                    core.receiveInput(gb, level.getGameTime());
                    // Angle between the hull's up axis and the world's up.
                    Vector3d hullUp = subLevel.logicalPose().orientation()
                            .transform(new Vector3d(0, 1, 0));
                    // The dot product is clamped to -1..1 because rounding can push it past 1, and
                    // acos of that would give NaN.
                    double tilt = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, hullUp.y))));
                    if (t >= 100 && t < 160) slopes[0] = Math.max(slopes[0], tilt);
                    if (t >= 270 && t < 290) slopes[1] = Math.max(slopes[1], tilt);
                })
                .thenExecute(() -> {
                    forceChunks(level, base, false);
                    if (find(h, base) == null) {
                        h.fail(testName + ": no sub-level after assembly (" + buildLog + ")");
                        return;
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: pitched {} deg in first gear, {} deg in fifth",
                            testName, fmt(slopes[0]), fmt(slopes[1]));
                    // Fifth gear must tilt at least 5 degrees more than first. For example, 3
                    // degrees in first needs at least 8 in fifth.
                    if (slopes[1] < slopes[0] + 5.0) h.fail(testName + ": fifth gear pitched " + fmt(slopes[1])
                            + " deg, hardly more than first (" + fmt(slopes[0]) + ")");
                    else h.succeed();
                });
    }

}
