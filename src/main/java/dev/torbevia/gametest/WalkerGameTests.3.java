package dev.torbevia.gametest;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.content.LegFootBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for walkers, run inside a real Minecraft server.
 *
 * <p>Setting the {@code let_it_walk.testFilter} Java system property to a substring makes
 * the filtered tests pass at once unless their name contains it.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    /** Ids from the old {@code create_walkers} namespace still resolve to this mod's block,
     * item, block entity type and saved block states. */
    @GameTest(template = "walker_arena", batch = "oldIds")
    public static void oldIdsStillLoad(GameTestHelper helper) {
        java.util.function.Function<String, net.minecraft.resources.ResourceLocation> old =
                path -> net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("create_walkers", path);
        if (BuiltInRegistries.BLOCK.get(old.apply("walker_core")) != ModContent.WALKER_CORE.get()) {
            helper.fail("create_walkers:walker_core is not the Walker Core");
        }
        if (BuiltInRegistries.ITEM.get(old.apply("leg_hinge")) != ModContent.LEG_HINGE_ITEM.get()) {
            helper.fail("create_walkers:leg_hinge is not the Leg Hinge item");
        }
        if (BuiltInRegistries.BLOCK_ENTITY_TYPE.get(old.apply("walker_core"))
                != ModContent.WALKER_CORE_BE.get()) {
            helper.fail("create_walkers:walker_core is not the Walker Core's block entity");
        }
        // A block state saved under the old id has to load back as the renamed block.
        var parsed = net.minecraft.world.level.block.state.BlockState.CODEC.parse(
                net.minecraft.nbt.NbtOps.INSTANCE,
                net.minecraft.nbt.NbtUtils.writeBlockState(ModContent.LEG_FOOT.get().defaultBlockState())).result();
        var saved = net.minecraft.nbt.NbtUtils.writeBlockState(ModContent.LEG_FOOT.get().defaultBlockState());
        saved.putString("Name", old.apply("leg_foot").toString());
        var reloaded = net.minecraft.world.level.block.state.BlockState.CODEC.parse(
                net.minecraft.nbt.NbtOps.INSTANCE, saved).result();
        if (parsed.isEmpty() || reloaded.isEmpty() || !reloaded.get().is(ModContent.LEG_FOOT.get())) {
            helper.fail("a saved create_walkers:leg_foot does not load");
        }
        helper.succeed();
    }


    /**
     * A built jet spider still knows it can fly after its legs go through a save and load,
     * and a leg saved without its foot's kind reads the kind back off the foot block.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "footKindReload")
    public static void jetFeetSurviveAReload(GameTestHelper helper) {
        String name = "built_jet_spider/reload";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // With a filter set, a test whose name does not contain it passes at once without building
        // anything.
        if (!filter.isEmpty() && !name.contains(filter)) { helper.succeed(); return; }
        ServerLevel level = helper.getLevel();
        BlockPos pad = flatPad(level, 115);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_JET_SPIDER, pad.getY() + 1).getString();

        helper.startSequence().thenIdle(60).thenExecute(() -> {
            WalkerCoreBlockEntity core = null;
            var sub = find(helper, pad);
            if (sub != null) core = core(level, sub);
            if (core == null || core.legs.isEmpty()) {
                // Chunks are released on every exit path, the failure path included.
                forceChunks(level, pad, false);
                helper.fail(name + ": no walker (" + result + ")");
                return;
            }

            // Every leg through its saved form and back; these must still fly.
            java.util.List<dev.torbevia.walker.LegRuntime> reloaded = new java.util.ArrayList<>();
            // Saving and loading every leg checks that flight is still known from the loaded data
            // alone.
            for (var leg : core.legs) reloaded.add(dev.torbevia.walker.LegRuntime.load(leg.save()));
            boolean flies = dev.torbevia.walker.WalkerFlight.canFly(reloaded);

            // A save without the foot's kind, as an old save has it: only the foot block can
            // tell the leg what it is.
            var tag = core.legs.get(0).save();
            // Removing the kind leaves a save as an older format wrote it, so loading must mark
            // the kind unknown.
            tag.getCompound("built").remove("footKind");
            var old = dev.torbevia.walker.LegRuntime.load(tag);
            boolean forgot = !old.built.footKindKnown;
            // The stripped leg is put back into the live core so the core's own ticks can read the
            // kind off the foot block.
            core.legs.set(0, old);

            // Five ticks give the core time to relearn the kind before it is checked.
            helper.runAfterDelay(5, () -> {
                forceChunks(level, pad, false);
                boolean relearned = old.built.footKindKnown && old.built.footKind == LegFootBlock.Kind.JET;
                TorbeVia.LOGGER.info("[gametest] {}: after a reload can fly {}; an old save forgot the kind {} and read it off the foot {}",
                        name, flies, forgot, relearned);
                if (!flies) {
                    helper.fail(name
                            + ": after a reload the walker no longer knows its feet are jets");
                } else if (forgot && relearned) {
                    helper.succeed();
                } else {
                    helper.fail(name
                            + ": a leg saved without its foot's kind did not learn it from the foot block");
                }
            });
        });
    }

    /** The advancements load, and Colossus is given for a 1200-block assembly but not for a
     * 500-block one. */
    @GameTest(template = "walker_arena", batch = "advancements")
    public static void advancementsLoad(GameTestHelper helper) {
        for (String adv : new String[]{"root", "first_step", "liftoff", "up_the_wall", "colossus"}) {
            if (helper.getLevel().getServer().getAdvancements()
                    .get(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("let_it_walk", adv)) == null) {
                helper.fail("advancement " + adv + " did not load");
            }
        }
        // The success message carries the block count as its second argument; 500 must stay under
        // the Colossus threshold and 1200 reach it.
        if (dev.torbevia.WalkerAdvancements.isColossus(
                net.minecraft.network.chat.Component.translatable("let_it_walk.assembly.success", 6L, 500))) {
            helper.fail("Colossus for 500 blocks");
        }
        if (!dev.torbevia.WalkerAdvancements.isColossus(
                net.minecraft.network.chat.Component.translatable("let_it_walk.assembly.success", 6L, 1200))) {
            helper.fail("no Colossus for 1200 blocks");
        }
        helper.succeed();
    }

    /** Every ponder schematic loads as a structure template with no missing block names —
     * unresolvable blocks read as air. */
    @GameTest(template = "walker_arena", batch = "ponderSchematics")
    public static void ponderSchematicsLoad(GameTestHelper helper) {
        var blocks = helper.getLevel().holderLookup(net.minecraft.core.registries.Registries.BLOCK);
        for (String schem : new String[]{"walker_core", "walker_gears", "leg_joints", "walker_feet", "pilot_controls"}) {
            String path = "/assets/let_it_walk/ponder/" + schem + ".nbt";
            try (var in = WalkerGameTests.class.getResourceAsStream(path)) {
                if (in == null) { helper.fail("missing " + path); return; }
                var tag = net.minecraft.nbt.NbtIo.readCompressed(in, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
                var palette = tag.getList("palette", 10);
                for (int i = 0; i < palette.size(); i++) {
                    var state = net.minecraft.nbt.NbtUtils.readBlockState(blocks, palette.getCompound(i));
                    // A palette entry whose name does not resolve is read as air, so any air entry
                    // counts as a missing block.
                    if (state.isAir()) helper.fail(schem + ": unknown block " + palette.getCompound(i));
                }
                var template = new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate();
                template.load(blocks, tag);
                // Every ponder schematic is expected to be at least five blocks wide; a smaller
                // size means the template did not load its contents.
                if (template.getSize().getX() < 5) helper.fail(schem + ": size " + template.getSize());
            } catch (java.io.IOException e) {
                helper.fail(schem + ": " + e);
                return;
            }
        }
        helper.succeed();
    }

    /** A powered Mechanical Pump moves lava from a Fluid Tank into the core, and the core's
     * north face takes no fluids. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "corePumpedLava")
    public static void corePumpedLava(GameTestHelper helper) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"core/pumped".contains(filter)) { helper.succeed(); return; }
        ServerLevel level = helper.getLevel();
        BlockPos pad = new BlockPos(9504, 100, 0);
        forceChunks(level, pad, true);
        for (int x = -4; x < 10; x++) for (int z = -4; z < 4; z++) {
            level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
            for (int y = 1; y < 4; y++) level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
        }
        // Tank -> pipe -> pump -> pipe -> core in a row; a creative motor drives the pump
        // through a cogwheel.
        BlockPos tank = pad.offset(0, 1, 0), coreAt = pad.offset(4, 1, 0);
        level.setBlock(tank, AllBlocks.FLUID_TANK.get().defaultBlockState(), 3);
        // A null side asks for the tank's handler without a face.
        var tankHandler = level.getCapability(Capabilities.FluidHandler.BLOCK, tank, null);
        if (tankHandler == null) { helper.fail("core/pumped: no fluid tank"); return; }
        tankHandler.fill(new FluidStack(Fluids.LAVA, 8000), IFluidHandler.FluidAction.EXECUTE);
        level.setBlock(coreAt, ModContent.WALKER_CORE.get().defaultBlockState()
                .setValue(dev.torbevia.content.WalkerCoreBlock.FACING, Direction.NORTH), 3);
        BlockState pipe = AllBlocks.FLUID_PIPE.get().defaultBlockState()
                .setValue(PipeBlock.EAST, true).setValue(PipeBlock.WEST, true)
                .setValue(PipeBlock.NORTH, false).setValue(PipeBlock.SOUTH, false)
                .setValue(PipeBlock.UP, false).setValue(PipeBlock.DOWN, false);
        level.setBlock(pad.offset(1, 1, 0), pipe, 3);
        level.setBlock(pad.offset(2, 1, 0), AllBlocks.MECHANICAL_PUMP.get().defaultBlockState()
                .setValue(PumpBlock.FACING, Direction.EAST), 3);
        level.setBlock(pad.offset(3, 1, 0), pipe, 3);
        level.setBlock(pad.offset(2, 1, -1), AllBlocks.COGWHEEL.get().defaultBlockState()
                .setValue(CogWheelBlock.AXIS, Direction.Axis.X), 3);
        level.setBlock(pad.offset(1, 1, -1), AllBlocks.CREATIVE_MOTOR.get().defaultBlockState()
                .setValue(DirectionalKineticBlock.FACING, Direction.EAST), 3);

        helper.startSequence().thenIdle(300).thenExecute(() -> {
            forceChunks(level, pad, false);
            int pumped = level.getBlockEntity(coreAt) instanceof WalkerCoreBlockEntity c
                    ? c.lavaTank.getFluidAmount() : -1;
            // The core faces north, and that face must offer no fluid handler, so a non-null
            // result fails.
            var shaftFace = level.getCapability(Capabilities.FluidHandler.BLOCK, coreAt, Direction.NORTH);
            TorbeVia.LOGGER.info("[gametest] core/pumped: {} mB of lava in the core, pump speed {}",
                    pumped, level.getBlockEntity(pad.offset(2, 1, 0)) instanceof KineticBlockEntity k ? k.getSpeed() : null);
            // A value of -1 means no core block entity was found at the spot.
            if (pumped <= 0) helper.fail("core/pumped: no lava reached the core (" + pumped + " mB)");
            if (shaftFace != null) helper.fail("core/pumped: the shaft face takes fluids");
            helper.succeed();
        });
    }

    /**
     * A built spider walks into a lake, swims across at the surface and walks out up the
     * ramp on the far bank. The swim stroke must not jump from one tick to the next, and the
     * legs must rest while the walker floats still.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 1400, batch = "builtSpiderSwims")
    public static void builtSpiderSwims(GameTestHelper helper) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/swim".contains(filter)) { helper.succeed(); return; }
        String name = "built_spider/swim";
        ServerLevel level = helper.getLevel();
        BlockPos pad = new BlockPos(9696, 100, 0);

        // Flat ground, then a lake `deep` blocks deep from lakeFrom, then a ramp rising a
        // block a step from rampFrom back up to the ground at rampTo. Walled at the sides.
        int deep = 12, lakeFrom = 12, rampFrom = 50, rampTo = 62;
        forceChunks(level, pad, true);
        for (int x = -16; x <= 16; x++) {
            for (int z = -20; z < 110; z++) {
                // The floor is 0 on dry ground, -deep across the lake and rises one block a step
                // up the ramp, e.g. with deep 12 and rampFrom 50, z = 50 gives -11 and z = 61
                // gives 0, level with the ground at rampTo.
                int floor = z >= lakeFrom && z < rampTo
                        ? (z < rampFrom ? -deep : -deep + (z - rampFrom + 1))
                        : 0;
                boolean edge = Math.abs(x) == 16;
                for (int y = -deep - 1; y < 30; y++) {
                    // Above the floor is water up to y 0 and air over it; the side columns stay
                    // stone up to y 0, so they wall the lake without blocking the air above.
                    BlockState state = y > floor && (!edge || y > 0)
                            ? (y <= 0 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState())
                            : Blocks.STONE.defaultBlockState();
                    // Flag 2 only sends the change to clients, with no neighbour updates, so the
                    // water is placed still and does not flow while the course is laid down.
                    level.setBlock(pad.offset(x, y, z), state, 2);
                }
            }
        }
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        // The walker is looked for across the whole course, not only where it was built.
        BoundingBox3d box = new BoundingBox3d(
                pad.getX() - 30, pad.getY() - deep - 4, pad.getZ() - 30,
                pad.getX() + 30, pad.getY() + 40, pad.getZ() + 140);
        java.util.function.Supplier<dev.ryanhcode.sable.sublevel.SubLevel> walker = () -> {
            for (var s : dev.ryanhcode.sable.Sable.HELPER.getAllIntersecting(level, box)) {
                if (dev.torbevia.walker.WalkerTracker.coreOf(s) != null) return s;
            }
            return null;
        };
        double surface = pad.getY() + Blocks.WATER.defaultBlockState().getFluidState().getOwnHeight();
        // Slot 0 sums height over the surface, slot 1 counts swimming ticks and slot 2 keeps the
        // lowest height seen; arrays let the tick lambda update them.
        double[] sank = {0, 0, Double.MAX_VALUE};
        boolean[] out = {false};
        int[] ticks = {0};
        // Slot 0 is last tick's swim phase, NaN when there is none to compare; slot 1 is the
        // largest phase step in a tick and slot 2 the largest foot step while coasting.
        double[] stroke = {Double.NaN, 0, 0};
        java.util.Map<dev.torbevia.walker.LegRuntime, net.minecraft.world.phys.Vec3> lastFoot = new java.util.HashMap<>();
        helper.startSequence().thenIdle(80).thenExecuteFor(1200, () -> {
            var sub = walker.get();
            WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null) return;
            // Forward, with a pause in the middle of the run to coast and be measured rather
            // than driven.
            int t = ticks[0]++;
            // Ticks 300 to 379 send no forward input, so the walker coasts; feet are only measured
            // from tick 340, once the stroke has had time to settle.
            boolean coast = t >= 300 && t < 380;
            startMotor(level, core);
            // Bit 0 drives forward and bit 256 is sent on every tick, including while coasting.
            core.receiveInput((coast ? 0 : 1) | 256, level.getGameTime());

            net.minecraft.world.phys.Vec3 com = position(sub);
            if (core.swimming) {
                if (!Double.isNaN(stroke[0])) {
                    double d = Math.abs(core.swimPhase - stroke[0]);
                    // The phase wraps at 2 pi, so the step is the shorter way round, e.g. from 6.2
                    // to 0.1 counts as about 0.18 rad, not 6.1.
                    stroke[1] = Math.max(stroke[1], Math.min(d, 2 * Math.PI - d));
                }
                stroke[0] = core.swimPhase;
                for (var leg : core.walking()) {
                    var was = lastFoot.put(leg, leg.flightFoot);
                    // Foot movement while coasting, once the stroke has had time to stop.
                    if (coast && t >= 340 && was != null && leg.flightFoot != null) {
                        stroke[2] = Math.max(stroke[2], was.distanceTo(leg.flightFoot));
                    }
                }
            } else {
                // Resetting here keeps a stroke that starts again after dry land from being
                // compared with a phase from before it.
                stroke[0] = Double.NaN;
            }
            // Only count ride height while actually in the water — the far end is dry land.
            if (core.swimming) {
                sank[0] += com.y - surface;
                sank[1] += 1;
                sank[2] = Math.min(sank[2], com.y - surface);
            }
            // Only counts as out once the walker is dry, past z 64 (beyond the ramp end at 62) and
            // standing on at least three legs.
            if (!core.swimming && com.z - pad.getZ() > 64.0 && core.stanceCount >= 3) out[0] = true;
        }).thenExecute(() -> {
            forceChunks(level, pad, false);
            var sub = walker.get();
            if (sub == null) { helper.fail(name + ": no sub-level after assembly (" + result + ")"); return; }
            // NaN when it never swam; the tick count check below fails that case, and NaN also
            // fails no range test on its own.
            double ride = sank[1] == 0 ? Double.NaN : sank[0] / sank[1];
            TorbeVia.LOGGER.info("[gametest] {}: swam {} ticks, centre of mass {} over the surface on average "
                    + "(lowest {}), walked out on the far bank {}, ended at z {}",
                    name, (int) sank[1], fmt(ride), fmt(sank[2]), out[0],
                    fmt(position(sub).z - pad.getZ()));
            if (sank[1] < 100) helper.fail(name + ": swam only " + (int) sank[1] + " ticks");
            // The average ride height over the surface must lie between one block under and half a
            // block over.
            if (ride < -1.0 || ride > 0.5) {
                helper.fail(name + ": rode " + fmt(ride) + " blocks off the surface, not at it");
            }
            if (sank[2] < -3.0) helper.fail(name + ": sank " + fmt(-sank[2]) + " blocks under");
            if (!out[0]) helper.fail(name + ": never walked out up the far bank");
            TorbeVia.LOGGER.info("[gametest] {}: the stroke moved up to {} rad in a tick, feet up to {} blocks a tick floating still",
                    name, fmt(stroke[1]), fmt(stroke[2]));
            if (stroke[1] > 0.5) {
                helper.fail(name + ": the stroke jumped " + fmt(stroke[1]) + " rad in a tick");
            }
            if (stroke[2] > 0.05) {
                helper.fail(name + ": the legs kept rowing floating still ("
                        + fmt(stroke[2]) + " blocks a tick)");
            }
            helper.succeed();
        });
    }

    @GameTest(template = "walker_arena", timeoutTicks = 1200, batch = "pocketSwimSmall")
    public static void pocketShrunkSwims(GameTestHelper helper) {
        // Arguments are the test name, the pad's x offset, the scale (0.5 shrinks and 2.0 grows
        // the walker) and a size value that goes with that scale.
        pocketSwims(helper, "built_spider/pocket_swim_small", 156, 0.5, 12);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 1200, batch = "pocketSwimBig")
    public static void pocketGrownSwims(GameTestHelper helper) {
        pocketSwims(helper, "built_spider/pocket_swim_big", 158, 2.0, 26);
    }

}
