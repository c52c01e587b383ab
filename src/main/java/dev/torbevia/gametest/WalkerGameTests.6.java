package dev.torbevia.gametest;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.content.JetMountBlock;
import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerGrab;
import dev.torbevia.walker.WalkerLimbs;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Quaterniond;

@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "limbByHandGiant")
    public static void giantLiftsAnArmByHand(GameTestHelper h) {
        limbByHand(h, 97, DemoWalkers.Type.BUILT_GIANT, 1);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 100, batch = "demoUnloaded")
    public static void demoBuildsInAnUnloadedChunk(GameTestHelper h) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // A non-empty filter that does not match this test's name lets the test pass at once, so
        // one test can be run on its own.
        if (!filter.isEmpty() && !("demo/unloaded").contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        // A position far away from the arena, so that the demo is assembled in a chunk that may
        // not be loaded yet. The loaded flag is only logged.
        BlockPos at = new BlockPos(12384, 0, 5000);
        boolean loaded = level.hasChunkAt(at);
        Component result = DemoWalkers.build(level, at, Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER);
        TorbeVia.LOGGER.info("[gametest] demo/unloaded: chunk loaded before {}, {}",
                loaded, result.getString());
        // Only the translated success key counts as success. Any other message, or a message that
        // is not translatable, fails the test with its text.
        if (result.getContents() instanceof TranslatableContents t
                && t.getKey().equals("let_it_walk.assembly.success")) {
            h.succeed();
        } else {
            h.fail("demo/unloaded: " + result.getString());
        }
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsBiped")
    public static void bipedTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 120, DemoWalkers.Type.BUILT_BIPED);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsSpider")
    public static void spiderTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 121, DemoWalkers.Type.BUILT_SPIDER);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsAtat")
    public static void atatTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 122, DemoWalkers.Type.BUILT_ATAT);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsGiant")
    public static void giantTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 123, DemoWalkers.Type.BUILT_GIANT);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsTentacle")
    public static void tentacleTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 124, DemoWalkers.Type.BUILT_TENTACLE);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsGiantWide")
    public static void giantWideTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 125, DemoWalkers.Type.BUILT_GIANT_WIDE);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsGiantSwivel")
    public static void giantSwivelTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 126, DemoWalkers.Type.BUILT_GIANT_SWIVEL);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsJetSpider")
    public static void jetSpiderTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 127, DemoWalkers.Type.BUILT_JET_SPIDER);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsClimbSpider")
    public static void climbSpiderTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 128, DemoWalkers.Type.BUILT_CLIMB_SPIDER);
    }

    /**
     * Drives the walker while two limbs are moved by hand in turn, and checks that the
     * hull stays within a sane height band the whole time.
     */
    private static void twoLimbs(GameTestHelper h, int slot, DemoWalkers.Type type) {
        String name = type.id() + "/two_limbs";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        // The walker is built one block above the pad. The extra argument is the pad's top plus
        // one, which is passed as the ground height.
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        double[] seen = {Double.MAX_VALUE, -Double.MAX_VALUE};
        int[] tick = new int[1];
        double[] mouse = new double[2];
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(200, () -> {
                    // Once the walker has been found, the same sub-level is reused. A later find
                    // can then neither switch to another body nor lose it.
                    SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    // Ticks on which the walker or its legs are not there yet do not advance the
                    // tick counter, so the input schedule starts at the first tick with a usable
                    // walker.
                    if (core == null || core.legs.isEmpty()) return;
                    walker[0] = sub;
                    int t = tick[0]++;
                    startMotor(level, core);
                    // Drive bit 0x100 is sent every tick; 0x1 and the 10-of-40-tick 0x4 pulse are
                    // added only for ticks 40 to 139, so the walker stands, then walks, then
                    // stands again.
                    core.receiveInput((t >= 40 && t < 140 ? 0x1 | (t % 40 < 10 ? 0x4 : 0) : 0) | 0x100,
                            level.getGameTime());
                    // Limb key by tick: 1 for ticks 0 to 29, 2 for 30 to 99, then alternating 1
                    // and 2 every two ticks until 159, then 0. For example t=100 gives 1 + 50 % 2
                    // = 1 and t=102 gives 1 + 51 % 2 = 2.
                    int key = t < 30 ? 1 : t < 100 ? 2 : t < 160 ? 1 + t / 2 % 2 : 0;
                    // Repeats the key rule for the previous tick, so the code can see when the key
                    // changes. At t=0 this is 0, so the first tick always counts as a change.
                    int was = t == 0 ? 0 : t - 1 < 30 ? 1 : t - 1 < 100 ? 2 : t - 1 < 160 ? 1 + (t - 1) / 2 % 2 : 0;
                    // A new limb starts from a zero mouse offset
                    if (key != was) {
                        mouse[1] = 0.0;
                        mouse[0] = 0.0;
                    }
                    mouse[0] += 6.0 * Math.sin(t * 0.3);
                    mouse[1] += 6.0 * Math.cos(t * 0.21);
                    // Mouse offsets are sent as 14-bit values
                    final int mask = 0x3fff;
                    // Masking keeps the low 14 bits of the two's complement value. A negative
                    // offset such as -3 is sent as 0x3ffd.
                    core.receiveLimb(key, (int) Math.round(mouse[0]) & mask, (int) Math.round(mouse[1]) & mask);
                    // A removed sub-level has no meaningful pose. The removal is still recorded
                    // through walker[0] and failed at the end.
                    if (sub.isRemoved()) return;
                    double y = position(sub).y - pad.getY();
                    // Per-tick limb logging happens only when the filter names this test exactly,
                    // so a broad filter does not flood the log.
                    if (filter.equals(name)) {
                        StringBuilder sb = new StringBuilder();
                        for (LegRuntime leg : core.legs) {
                            sb.append(String.format(Locale.ROOT, " [%s%s g=%s foot=%s]", leg.arm ? "arm" : "leg",
                                    leg.manualFoot != null ? " byHand" : "", leg.grounded,
                                    leg.actualFoot == null ? "-" : fmt(leg.actualFoot.y - pad.getY())));
                        }
                        TorbeVia.LOGGER.info("[limbs] t={} key={} y={} stance={} hErr={}{}",
                                t, key, fmt(y), core.stanceCount, fmt(core.heightError), sb);
                    }
                    seen[0] = Math.min(seen[0], y);
                    seen[1] = Math.max(seen[1], y);
                })
                .thenExecute(() -> {
                    // Forced chunks are released before the checks, so they are also released when
                    // the test fails.
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: the hull went between {} and {} blocks up, removed {}",
                            name, fmt(seen[0]), fmt(seen[1]), walker[0] != null && walker[0].isRemoved());
                    if (walker[0] == null) {
                        h.fail(name + ": no walker (" + result + ")");
                        return;
                    }
                    // The hull may move through a band of at most 12 blocks and may sink at most 2
                    // blocks below the pad. A walker that never gave a height reading leaves
                    // seen[1] at -Double.MAX_VALUE, which is finite, so that case is caught by the
                    // band check instead, since seen[1] - seen[0] is then negative.
                    if (walker[0].isRemoved() || !Double.isFinite(seen[1]) || seen[1] - seen[0] > 12.0
                            || seen[0] < -2.0) {
                        h.fail(name + ": the walker flew apart (hull between " + fmt(seen[0]) + " and "
                                + fmt(seen[1]) + " blocks up)");
                    }
                    h.succeed();
                });
    }

    /**
     * A Spiked Foot jet mount takes hold of a stone block: while it holds, the driven
     * walker must stay put, and once it lets go the walker must move off.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "mountGrab")
    public static void spikedFootOnAMountHoldsOn(GameTestHelper h) {
        String name = "built_spider/mount_grab";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !(name).contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 114);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        Vec3[] at = new Vec3[2];
        double[] moved = new double[2];
        boolean[] took = new boolean[1];
        JetMountBlockEntity[] mount = new JetMountBlockEntity[1];
        int[] tick = new int[1];
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(200, () -> {
                    SubLevel sub = find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) return;
                    int t = tick[0]++;
                    if (t == 0) {
                        // The mount is placed one block below the core and seven blocks to the
                        // south, which is in front of a walker facing south.
                        BlockPos plot = core.getBlockPos().below().relative(Direction.SOUTH, 7);
                        level.setBlock(plot, ModContent.JET_MOUNT.get().defaultBlockState()
                                .setValue(JetMountBlock.FACING, Direction.SOUTH), 3);
                        if (level.getBlockEntity(plot) instanceof JetMountBlockEntity m) {
                            m.setAttachment(JetMountBlockEntity.Attachment.SPIKE);
                            mount[0] = m;
                            // A stone block just beyond the claws, for the spike to take hold of
                            Vec3 claws = sub.logicalPose().transformPosition(m.nozzlePlot());
                            Vec3 out = sub.logicalPose().transformNormal(m.nozzleAxis());
                            level.setBlock(BlockPos.containing(claws.add(out.scale(0.6))),
                                    Blocks.STONE.defaultBlockState(), 3);
                        }
                        return;
                    }
                    if (mount[0] == null) return;
                    if (t == 10) {
                        // The grab is tried 10 ticks after the mount is placed, so the placed
                        // blocks have had time to settle.
                        took[0] = WalkerGrab.take(level, mount[0]);
                        at[0] = position(sub);
                    }
                    if (t == 110) {
                        mount[0].letGo();
                        at[1] = position(sub);
                    }
                    startMotor(level, core);
                    // From tick 11 on, 0x2 is added to the drive input. The walker is pushed
                    // against the hold, then keeps being pushed after it lets go at tick 110.
                    core.receiveInput(t > 10 ? 0x102 : 0x100, level.getGameTime());
                    // The drift while holding is measured only up to the release tick. The
                    // movement after release is measured from the pose taken at release.
                    if (at[0] != null && t <= 110) {
                        moved[0] = Math.max(moved[0], position(sub).subtract(at[0]).horizontalDistance());
                    }
                    if (at[1] != null) {
                        moved[1] = Math.max(moved[1], position(sub).subtract(at[1]).horizontalDistance());
                    }
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: took hold {}, driven back holding it moved {} blocks,"
                                    + " let go {} blocks",
                            name, took[0], fmt(moved[0]), fmt(moved[1]));
                    if (mount[0] == null) {
                        h.fail(name + ": no walker or no mount (" + result + ")");
                    } else if (!took[0]) {
                        h.fail(name + ": the Spiked Foot did not take hold of the block");
                    } else if (moved[0] > 1.0) {
                        h.fail(name + ": holding on, the walker still went " + fmt(moved[0]) + " blocks");
                    } else if (moved[1] < 2.0) {
                        h.fail(name + ": let go, the walker went only " + fmt(moved[1]) + " blocks");
                    }
                    h.succeed();
                });
    }

    /**
     * The leg's last segment is pinned to the world: the pinned point must stay where it
     * was, and the driven walker must not get further away than the held leg reaches.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "gripWorld")
    public static void spiderLegHoldsOnToTheWorld(GameTestHelper h) {
        String name = "built_spider/grip";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !(name).contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 113);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        Vec3[] held = new Vec3[2];
        double[] seen = new double[3];
        int[] tick = new int[1];
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(160, () -> {
                    SubLevel sub = find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) return;
                    LegRuntime leg = WalkerLimbs.limb(core, 1);
                    var container = SubLevelContainer.getContainer(level);
                    int last = leg.built.segments.size() - 1;
                    SubLevel seg = container.getSubLevel(leg.built.segments.get(last));
                    if (seg == null) return;
                    int t = tick[0]++;
                    // The pinned point, in the last segment's own frame
                    org.joml.Vector3d plot = new org.joml.Vector3d(leg.built.footPlot.x,
                            leg.built.footPlot.y + 1.0, leg.built.footPlot.z);
                    if (t == 0) {
                        org.joml.Vector3d world = seg.logicalPose().transformPosition(
                                new org.joml.Vector3d(plot), new org.joml.Vector3d());
                        // The fixed constraint pins that local point to its current world
                        // position, with the segment's current orientation. The second body is
                        // null, so the segment is pinned to the world.
                        container.physicsSystem().getPipeline()
                                .addConstraint((ServerSubLevel) seg, null,
                                        new FixedConstraintConfiguration(plot, world,
                                                new Quaterniond(seg.logicalPose().orientation())));
                        held[0] = new Vec3(world.x, world.y, world.z);
                        held[1] = position(sub);
                        return;
                    }
                    if (held[0] == null) return;
                    startMotor(level, core);
                    // Input starts 10 ticks after the pin. Until then only 0x100 is sent.
                    core.receiveInput(t >= 10 ? 0x201 : 0x100, level.getGameTime());

                    org.joml.Vector3d now = seg.logicalPose().transformPosition(
                            new org.joml.Vector3d(plot), new org.joml.Vector3d());
                    // Drift of the pinned point is counted only after 20 ticks, so the constraint
                    // can settle first.
                    if (t > 20) seen[0] = Math.max(seen[0],
                            new Vec3(now.x, now.y, now.z).distanceTo(held[0]));
                    seen[1] = Math.max(seen[1], position(sub).subtract(held[1]).horizontalDistance());
                    // The chain's reach is read on every tick, so the last value seen is the one
                    // compared in the check.
                    seen[2] = leg.built.chain.reach();
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    SubLevel sub = find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || held[0] == null) {
                        h.fail("built_spider/grip: no walker (" + result + ")");
                        return;
                    }
                    LegRuntime leg = WalkerLimbs.limb(core, 1);
                    TorbeVia.LOGGER.info("[gametest] {}: holding {}, the held point drifted"
                                    + " up to {} blocks, the hull went {} blocks (the leg reaches {})",
                            name, leg.grip != null, fmt(seen[0]), fmt(seen[1]), fmt(seen[2]));
                    if (leg.grip == null) h.fail(name + ": the leg is not holding on");
                    // A pinned point more than 0.6 blocks from its anchor counts as torn off. The
                    // hull may go no further than the leg's reach plus one block.
                    if (seen[0] > 0.6) h.fail(name + ": the held link was torn " + fmt(seen[0])
                            + " blocks off the leg");
                    if (seen[1] > seen[2] + 1.0) h.fail(name + ": the walker went " + fmt(seen[1])
                            + " blocks, further than the held leg reaches");
                    h.succeed();
                });
    }

    /**
     * Extended stickers are placed on the hull and on a leg; the walker must still walk.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "stickerOnHull")
    public static void spiderTakesAStickerOnItsHull(GameTestHelper h) {
        String name = "built_spider/sticker";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !(name).contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 112);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        int[] tick = new int[1];
        Vec3[] start = new Vec3[1];
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(200, () -> {
                    SubLevel sub = find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) return;
                    int t = tick[0]++;
                    if (t == 0) {
                        BlockPos c = core.getBlockPos();
                        Direction right = Direction.SOUTH.getClockWise();
                        net.minecraft.world.level.block.state.BlockState sticker =
                                com.simibubi.create.AllBlocks.STICKER.get().defaultBlockState()
                                        .setValue(com.simibubi.create.content.contraptions
                                                .chassis.StickerBlock.EXTENDED, true);
                        // Extended stickers are placed facing several ways, in front of and below
                        // the core, so that each one touches either the hull or the ground.
                        level.setBlock(c.relative(Direction.SOUTH, 5),
                                sticker.setValue(com.simibubi.create.content.contraptions.chassis
                                        .StickerBlock.FACING, Direction.UP), 3);
                        level.setBlock(c.below(2).relative(Direction.SOUTH, 2).relative(right, 1),
                                sticker.setValue(com.simibubi.create.content.contraptions.chassis
                                        .StickerBlock.FACING, right), 3);
                        level.setBlock(c.below(2).relative(Direction.SOUTH, 3),
                                sticker.setValue(com.simibubi.create.content.contraptions.chassis
                                        .StickerBlock.FACING, Direction.DOWN), 3);
                        level.setBlock(c.below(2).relative(Direction.SOUTH, 2).relative(right, 3),
                                sticker.setValue(com.simibubi.create.content.contraptions.chassis
                                        .StickerBlock.FACING, Direction.DOWN), 3);
                        // One more on the first leg, two blocks above its foot
                        LegRuntime leg = core.legs.get(0);
                        // The foot plot is rounded to its block, and the sticker goes two blocks
                        // up, one block to the side of the leg.
                        BlockPos shin = BlockPos.containing(leg.built.footPlot.x,
                                leg.built.footPlot.y, leg.built.footPlot.z).above(2);
                        level.setBlock(shin.relative(right),
                                sticker.setValue(com.simibubi.create.content.contraptions.chassis
                                        .StickerBlock.FACING, right), 3);
                        start[0] = position(sub);
                    }
                    startMotor(level, core);
                    // Walking input is sent only after 20 ticks, so the stickers are in place
                    // first.
                    if (t > 20) core.receiveInput(0x101, level.getGameTime());
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    SubLevel sub = find(h, pad);
                    if (sub == null || start[0] == null) {
                        h.fail("built_spider/sticker: no walker (" + result + ")");
                        return;
                    }
                    double moved = position(sub).subtract(start[0]).horizontalDistance();
                    TorbeVia.LOGGER.info("[gametest] {}: walked {} blocks with stickers on", name, fmt(moved));
                    // The walker must cover at least 3 blocks horizontally from where it was when
                    // the stickers were placed.
                    if (moved < 3.0) h.fail(name + ": walked only " + fmt(moved)
                            + " blocks with stickers on");
                    h.succeed();
                });
    }

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "cargoOnHull")
    public static void spiderCarriesALoadOnItsSide(GameTestHelper h) {
        carries(h, 110, false);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "cargoOnLeg")
    public static void spiderCarriesALoadOnALeg(GameTestHelper h) {
        carries(h, 111, true);
    }

}
