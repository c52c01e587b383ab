package dev.torbevia.gametest;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.LegFootBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerAssembler;
import dev.torbevia.walker.WalkerFold;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests that build the demo walkers on flat pads with {@link DemoWalkers#build} and check
 * what the runtime makes of them.
 *
 * <p>Run only the tests whose name contains a text with {@code -Dlet_it_walk.testFilter=<text>};
 * the others pass at once.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    // --- blocks put on a walker ----------------------------------------------------------------------------------------------------

    // Dirt put on the hull and stone put beside a leg must stay where they were put, and the legs
    // must keep the bodies they had.

    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "terrainOnWalker")
    public static void spiderKeepsTerrainBlocksPutOnIt(GameTestHelper h) {
        String name = "built_spider/terrain_blocks";
        // An empty or unset filter runs every test. Otherwise a test whose name does not contain
        // the filter passes at once.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = WalkerGameTests.flatPad(level, 135);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        // [the dirt on the hull, the stone beside the first leg's last segment]
        final BlockPos[] put = new BlockPos[2];
        final List<List<UUID>> before = new ArrayList<>();
        final SubLevel[] walker = new SubLevel[1];

        h.startSequence()
            .thenIdle(80)
            .thenExecute(() -> {
                SubLevel sub = WalkerGameTests.find(h, pad);
                WalkerCoreBlockEntity core = sub == null ? null : WalkerGameTests.core(level, sub);
                // The two positions stay null when no core with legs is found. The final stage
                // reports that as a failure rather than returning here.
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                // The segment lists are copied, so the later check compares against the UUIDs as
                // they were now, not against lists the runtime may change in place.
                for (LegRuntime leg : core.legs) before.add(new ArrayList<>(leg.built.segments));
                put[0] = core.getBlockPos().above();
                level.setBlock(put[0], Blocks.DIRT.defaultBlockState(), 3);
                // The shin is the sub-level of the first leg's last segment.
                SubLevel shin = SubLevelContainer.getContainer(level)
                        .getSubLevel(core.legs.get(0).built.segments.get(core.legs.get(0).built.segments.size() - 1));
                if (shin == null) return;
                // The stone goes into the first free spot beside a solid block of the shin that is not its foot.
                BoundingBox3ic box = shin.getPlot().getBoundingBox();
                // Every loop level also stops once put[1] is set, so at most one stone is placed.
                // The break below only leaves the direction loop.
                for (int x = box.minX(); x <= box.maxX() && put[1] == null; x++)
                    for (int y = box.minY(); y <= box.maxY() && put[1] == null; y++)
                        for (int z = box.minZ(); z <= box.maxZ() && put[1] == null; z++) {
                            BlockPos p = new BlockPos(x, y, z);
                            // Air and foot blocks are skipped, so the stone rests against a solid
                            // shin block other than the foot. Only the four horizontal neighbours
                            // are tried.
                            if (level.getBlockState(p).isAir()
                                    || level.getBlockState(p).getBlock() instanceof LegFootBlock) continue;
                            for (Direction d : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                                if (level.getBlockState(p.relative(d)).isAir()) {
                                    put[1] = p.relative(d);
                                    level.setBlock(put[1], Blocks.STONE.defaultBlockState(), 3);
                                    break;
                                }
                            }
                        }
            })
            .thenIdle(60)
            .thenExecute(() -> {
                // forceChunks(..., false) is called at the end of each test, before any pass or
                // fail is reported.
                WalkerGameTests.forceChunks(level, pad, false);
                WalkerCoreBlockEntity core = walker[0] == null ? null : WalkerGameTests.core(level, walker[0]);
                if (core == null || put[0] == null || put[1] == null) {
                    h.fail(name + ": no walker or nowhere to put the blocks (" + result + ")");
                    return;
                }
                boolean dirt = level.getBlockState(put[0]).is(Blocks.DIRT);
                boolean stone = level.getBlockState(put[1]).is(Blocks.STONE);
                int kept = 0;
                // List equality compares by contents, so a leg counts as kept only if its segment
                // UUIDs, in the same order, match one of the lists recorded before.
                for (LegRuntime leg : core.legs) if (before.contains(leg.built.segments)) kept++;
                TorbeVia.LOGGER.info("[gametest] {}: dirt on the hull stayed {}, stone on a shin stayed {}; {} of {} legs kept their bodies ({} legs now)",
                        name, dirt, stone, kept, before.size(), core.legs.size());
                if (!dirt) h.fail(name + ": the dirt fell off the hull");
                else if (!stone) h.fail(name + ": the stone fell off the leg");
                else if (core.legs.size() == before.size() && kept == before.size()) h.succeed();
                else h.fail(name + ": legs came off or were rebuilt (" + kept + " of " + before.size() + " kept)");
            });
    }

    // --- the fold round-trip to and from a Sable sub-level -------------------------------------------------------------------------

    // The spider is folded, the blocks of its hull are moved out into the world, and it is
    // assembled again, either by its core or as one body, and then driven.

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "foldBackByCore")
    public static void spiderFoldsAndIsAssembledByItsCore(GameTestHelper helper) {
        foldAndBack(helper, 136, false);
    }
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "foldBackWhole")
    public static void spiderFoldsAndSplitsItselfWhenAssembledWhole(GameTestHelper helper) {
        foldAndBack(helper, 137, true);
    }

    /**
     * Builds a spider on pad slot `slot`, folds it, moves the folded hull's blocks back into the
     * world and assembles them again, by the core when whole is false or as one body when it is
     * true. It passes only if the fold held at least 100 blocks, the walker has 6 legs after
     * assembling, and it then walks at least 3 blocks.
     */
    private static void foldAndBack(GameTestHelper h, int slot, boolean whole) {
        String name = "built_spider/fold_" + (whole ? "whole" : "core");
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = WalkerGameTests.flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        // [blocks in the folded hull, blocks in the world again, legs, ticks driven]
        final int[] counts = new int[4];
        final BlockPos[] coreAt = new BlockPos[1];
        final java.util.Set<BlockPos> walkerBlocks = new java.util.HashSet<>();
        final String[] again = new String[1];
        final SubLevel[] walker = new SubLevel[1];
        final Vec3[] start = new Vec3[1];

        h.startSequence()
            .thenIdle(80)
            .thenExecute(() -> {
                SubLevel sub = WalkerGameTests.find(h, pad);
                WalkerCoreBlockEntity core = sub == null ? null : WalkerGameTests.core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                // The hull is scanned only after folding, so counts[0] is the number of non-air
                // blocks in the folded sub-level's plot.
                WalkerFold.fold(core, level, (ServerSubLevel) sub);
                var box = sub.getPlot().getBoundingBox();
                java.util.List<BlockPos> blocks = new java.util.ArrayList<>();
                for (int x = box.minX(); x <= box.maxX(); x++)
                    for (int y = box.minY(); y <= box.maxY(); y++)
                        for (int z = box.minZ(); z <= box.maxZ(); z++) {
                            BlockPos p = new BlockPos(x, y, z);
                            if (!level.getBlockState(p).isAir()) blocks.add(p);
                        }
                counts[0] = blocks.size();
                // Move the hull's blocks out into the world so that the core lands where it
                // stands in the world.
                BlockPos anchor = core.getBlockPos();
                // The core's block centre, anchor + 0.5 on each axis, is carried through the
                // sub-level's pose into world space. containing() then floors it to the block the
                // core occupies in the world.
                org.joml.Vector3d at = sub.logicalPose().transformPosition(
                        new org.joml.Vector3d(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5), new org.joml.Vector3d());
                BlockPos to = BlockPos.containing(at.x, at.y, at.z);
                dev.ryanhcode.sable.api.SubLevelAssemblyHelper.moveBlocks(level,
                        new dev.ryanhcode.sable.api.SubLevelAssemblyHelper.AssemblyTransform(anchor, to, 0,
                                net.minecraft.world.level.block.Rotation.NONE, level), blocks);
                coreAt[0] = to;
                java.util.Set<BlockPos> placed = new java.util.HashSet<>();
                // This maps each block by the same shift the move uses, from anchor to to. For
                // example, a block at anchor + (1, 2, 0) lands at to + (1, 2, 0). The whole-body
                // branch later assembles these positions, so they must match where moveBlocks put
                // the blocks.
                for (BlockPos p : blocks) placed.add(p.subtract(anchor).offset(to));
                counts[1] = placed.size();
                walkerBlocks.addAll(placed);
            })
            .thenIdle(20)
            .thenExecute(() -> {
                // This is null when the first stage found no walker. Nothing is then assembled,
                // and the final check fails on the block or leg count.
                if (coreAt[0] == null) return;
                if (!whole) {
                    again[0] = WalkerAssembler.assemble(level, coreAt[0]).getString();
                } else {
                    // The loop below turns these into the smallest box around every moved block.
                    // If walkerBlocks were empty, the box would stay inverted, with min at
                    // MAX_VALUE and max at MIN_VALUE.
                    int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE,
                        x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
                    for (BlockPos p : walkerBlocks) {
                        x0 = Math.min(x0, p.getX()); y0 = Math.min(y0, p.getY()); z0 = Math.min(z0, p.getZ());
                        x1 = Math.max(x1, p.getX()); y1 = Math.max(y1, p.getY()); z1 = Math.max(z1, p.getZ());
                    }
                    dev.ryanhcode.sable.api.SubLevelAssemblyHelper.assembleBlocks(level, coreAt[0], walkerBlocks,
                            new dev.ryanhcode.sable.companion.math.BoundingBox3i(x0, y0, z0, x1, y1, z1));
                    again[0] = "one body of " + walkerBlocks.size();
                }
            })
            // Then drive it and measure how far it walks after the first 60 ticks.
            .thenExecuteFor(200, () -> {
                // counts[3] is the tick within this 200-tick stage. It counts every tick, so the
                // 60-tick warm-up below is measured from the start of the stage, not from when the
                // walker is first found.
                int t = counts[3]++;
                SubLevel sub = walker[0] != null ? walker[0] : WalkerGameTests.find(h, pad);
                WalkerCoreBlockEntity core = sub == null ? null : WalkerGameTests.core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                // The walker is looked up each tick until found, then kept. The leg count is read
                // once at that moment, so counts[2] stays 0 if no core with legs ever turns up,
                // and the test then fails on the leg check.
                if (walker[0] == null) { walker[0] = sub; counts[2] = core.legs.size(); }
                WalkerGameTests.startMotor(level, core);
                // Input 256 is sent for the first 61 ticks (t from 0 to 60) and 257 from t = 61
                // on. The start position is taken at t = 60, so the distance measured covers only
                // the ticks that send 257.
                core.receiveInput(t > 60 ? 257 : 256, level.getGameTime());
                if (t == 60) start[0] = WalkerGameTests.position(sub);
            })
            .thenExecute(() -> {
                WalkerGameTests.forceChunks(level, pad, false);
                // The distance is 0 when no walker was found or the 60th tick was never reached,
                // and this fails the 3-block check.
                double moved = walker[0] != null && start[0] != null
                        ? WalkerGameTests.position(walker[0]).subtract(start[0]).horizontalDistance() : 0;
                TorbeVia.LOGGER.info("[gametest] {}: folded {} blocks into the hull, {} into the world; assembled again ({}): {} legs, walked {} blocks",
                        name, counts[0], counts[1], again[0], counts[2], WalkerGameTests.fmt(moved));
                if (counts[0] < 100) h.fail(name + ": only " + counts[0] + " blocks in the folded hull (" + result + ")");
                else if (counts[2] != 6) h.fail(name + ": " + counts[2] + " legs after assembling again (" + again[0] + ")");
                else if (moved < 3.0) h.fail(name + ": walked only " + WalkerGameTests.fmt(moved) + " blocks after assembling again");
                else h.succeed();
            });
    }

    // --- the schematic save paths --------------------------------------------------------------------------------------------------

    // The saved file carries each leg as the body it is.

    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "schematicSave")
    public static void spiderSavedToASchematicNamesItsLegs(GameTestHelper h) {
        String name = "built_spider/schematic";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = WalkerGameTests.flatPad(level, 138);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        h.runAfterDelay(80, () -> {
            WalkerGameTests.forceChunks(level, pad, false);
            try {
                java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("let_it_walk_schematic");
                var export = com.simibubi.create.content.schematics.SchematicExport.saveSchematic(
                        dir, "walker", true, level, pad.offset(-12, 1, -12), pad.offset(12, 16, 12));
                if (export == null) { h.fail(name + ": the schematic was not saved (" + result + ")"); return; }
                net.minecraft.nbt.CompoundTag file = net.minecraft.nbt.NbtIo.readCompressed(
                        export.file(), net.minecraft.nbt.NbtAccounter.unlimitedHeap());
                java.util.Set<java.util.UUID> bodies = new java.util.HashSet<>();
                // Type 10 is the NBT id of a compound tag, so getList keeps only compound entries.
                // Sub-levels without a "uuid" are not counted as bodies.
                for (net.minecraft.nbt.Tag t : file.getList("sub_levels", 10)) {
                    var c = (net.minecraft.nbt.CompoundTag) t;
                    if (c.hasUUID("uuid")) bodies.add(c.getUUID("uuid"));
                }
                java.util.List<java.util.UUID> named = new java.util.ArrayList<>();
                int[] cores = new int[1];
                // A compound is taken to be a saved core when it has both "legs" and "lava". The
                // test expects exactly one such compound anywhere in the file.
                walk(file, tag -> {
                    if (!tag.contains("legs") || !tag.contains("lava")) return;
                    cores[0]++;
                    for (net.minecraft.nbt.Tag l : tag.getList("legs", 10))
                        for (net.minecraft.nbt.Tag s : ((net.minecraft.nbt.CompoundTag) l).getCompound("built").getList("segments", 10))
                            named.add(((net.minecraft.nbt.CompoundTag) s).getUUID("id"));
                });
                // Every segment UUID the core names must be the UUID of a sub-level saved in the
                // same file. An empty list also fails the test.
                long found = named.stream().filter(bodies::contains).count();
                // Placing must carry the core's legs but not its lava.
                SubLevel sub = WalkerGameTests.find(h, pad);
                WalkerCoreBlockEntity core = sub == null ? null : WalkerGameTests.core(level, sub);
                net.minecraft.nbt.CompoundTag placed = core == null ? null
                        : com.simibubi.create.foundation.utility.BlockHelper.prepareBlockEntityData(level, core.getBlockState(), core);
                // -1 marks that no core was found to prepare data from. It can never equal a leg
                // count, so the check below fails.
                int placedLegs = placed == null ? -1 : placed.getList("legs", 10).size();
                TorbeVia.LOGGER.info("[gametest] {}: the schematic holds {} bodies and {} core(s); the core names {} leg bodies, {} of them the schematic's; placing carries {} legs (lava {})",
                        name, bodies.size(), cores[0], named.size(), found, placedLegs, placed != null && placed.contains("lava"));
                if (cores[0] != 1) h.fail(name + ": " + cores[0] + " cores in the schematic");
                else if (named.isEmpty() || found != named.size())
                    h.fail(name + ": the core names " + (named.size() - found) + " leg bodies the schematic does not hold");
                else if (core == null || placedLegs != core.legs.size())
                    h.fail(name + ": placing carries " + placedLegs + " legs of the core's " + (core == null ? "?" : core.legs.size()));
                else if (placed.contains("lava")) h.fail(name + ": placing copies the core's lava");
                else h.succeed();
            } catch (Exception e) { h.fail(name + ": " + e); }
        });
    }

    /**
     * This visits every compound in the tree depth-first, the parent before its children,
     * including compounds nested inside lists. Other tag types are passed over.
     */
    private static void walk(net.minecraft.nbt.Tag tag, Consumer<net.minecraft.nbt.CompoundTag> visit) {
        if (tag instanceof net.minecraft.nbt.CompoundTag c) {
            visit.accept(c);
            for (String k : c.getAllKeys()) walk(c.get(k), visit);
        } else if (tag instanceof net.minecraft.nbt.ListTag l) {
            for (net.minecraft.nbt.Tag t : l) walk(t, visit);
        }
    }

    // --- the joints drawn as they bend ---------------------------------------------------------------------------------------

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "jointLooksSpider")
    public static void spiderJointsDrawnAsTheyBend(GameTestHelper h) {
        jointLooks(h, 139, DemoWalkers.Type.BUILT_SPIDER);
    }
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "jointLooksGiant")
    public static void giantJointsDrawnAsTheyBend(GameTestHelper h) {
        jointLooks(h, 140, DemoWalkers.Type.BUILT_GIANT_SWIVEL);
    }

    // --- the knees bending forward ------------------------------------------------------------------------------------------

    // No hinge of a giant's leg that is not a swivel may turn about an axis with a z part.

    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "swivelKnees")
    public static void giantOnSwivelsBendsItsKneesForward(GameTestHelper h) {
        String name = "built_giant_swivel/knees";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = WalkerGameTests.flatPad(level, 175);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_GIANT_SWIVEL, pad.getY() + 1).getString();
        h.startSequence()
            .thenIdle(60)
            .thenExecute(() -> {
                WalkerGameTests.forceChunks(level, pad, false);
                SubLevel sub = WalkerGameTests.find(h, pad);
                WalkerCoreBlockEntity core = sub == null ? null : WalkerGameTests.core(level, sub);
                if (core == null || core.legs.isEmpty()) { h.fail(name + ": no walker (" + result + ")"); return; }
                java.util.List<String> wrong = new java.util.ArrayList<>();
                for (int li = 0; li < core.legs.size(); li++) {
                    LegRuntime leg = core.legs.get(li);
                    // Arms are not held to the rule. Swivel joints are skipped below. restAxes is
                    // indexed in step with joints.
                    if (leg.arm) continue;
                    for (int k = 0; k < leg.built.restAxes.length; k++) {
                        if (leg.built.joints.get(k).swivel) continue;
                        // The axis is read as (x, y, z). A z magnitude up to 0.1 is tolerated.
                        double[] a = leg.built.restAxes[k];
                        // A hinge whose rest axis has a z part bends the knee sideways.
                        if (Math.abs(a[2]) > 0.1) wrong.add("leg " + li + " hinge " + k + " turns about ("
                                + WalkerGameTests.fmt(a[0]) + ", " + WalkerGameTests.fmt(a[1]) + ", " + WalkerGameTests.fmt(a[2]) + ")");
                    }
                }
                TorbeVia.LOGGER.info("[gametest] {}: {}", "built_giant_swivel/knees",
                        wrong.isEmpty() ? "every knee bends forward" : wrong);
                if (!wrong.isEmpty()) h.fail(name + ": knees bending sideways: " + wrong);
                else h.succeed();
            });
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "jointLooksAtat")
    public static void atatJointsDrawnAsTheyBend(GameTestHelper h) {
        jointLooks(h, 141, DemoWalkers.Type.BUILT_ATAT);
    }

}
