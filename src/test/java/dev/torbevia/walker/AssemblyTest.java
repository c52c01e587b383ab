/*
 * Tests how a demo walker is assembled, refused, parked, split and kept apart from nearby blocks.
 * Each test places a demo through AssemblyKit, then either clicks the core as the player would or
 * calls WalkerAssembler.assemble directly, and advances time with Game.tick. Game.said is called
 * once before a click so that its next result holds only the messages that follow, and tests
 * compare that list exactly. The sub-levels created by a test are found by comparing against a
 * snapshot taken beforehand, and AfterEach removes them.
 */
package dev.torbevia.walker;

import static org.junit.jupiter.api.Assertions.*;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.client.AssemblyShowClient;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers.Type;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class AssemblyTest {
    /**
     * Snapshot taken when the instance is built; JUnit makes a new instance for each test method
     * by default, so this holds only what existed before that test.
     */
    private final Set<dev.ryanhcode.sable.sublevel.SubLevel> had = AssemblyKit.subLevels();

    @org.junit.jupiter.api.AfterEach
    void takeAwayTheWalkers() {
        // Removes every sub-level missing from the snapshot, so hulls and leg bodies from one test
        // stop ticking before the next test runs.
        AssemblyKit.removeSince(had);
    }

    /**
     * SHOWS is private to AssemblyShowClient, so it is read by reflection; only its size is used,
     * and callers compare it before and after a click to count the shows that reached the client.
     */
    private static int clientShows() throws ReflectiveOperationException {
        var f = AssemblyShowClient.class.getDeclaredField("SHOWS");
        f.setAccessible(true);
        return ((java.util.Collection<?>) f.get(null)).size();
    }

    @Test
    void rightClickingTheCoreShowsForTwoSecondsThenAssemblesHullAndOneBodyPerLegSegment() throws Exception {
        BlockPos core = AssemblyKit.place(Type.BUILT_SPIDER);
        // An empty main hand without sneaking, so the click falls through to the core block's own
        // interaction.
        AssemblyKit.hold(ItemStack.EMPTY, false);
        Game.said();
        Set<SubLevel> before = AssemblyKit.subLevels();
        int shows = clientShows();
        // The first click only starts the show; one tick is needed before the client's count rises
        // by one.
        AssemblyKit.click(core);
        Game.tick(1);
        assertEquals(shows + 1, clientShows(), "the client got the show");
        // A click while the show runs is answered with the single assembling message.
        AssemblyKit.click(core);
        assertEquals(List.of("let_it_walk.assembly.assembling"), Game.said());
        // After 1 + 38 = 39 ticks nothing is built; after 2 more (41 in all) the hull exists,
        // which brackets a 40-tick show, two seconds at 20 ticks a second.
        Game.tick(38);
        assertNull(AssemblyKit.coreSince(before), "nothing assembled during the show");
        Game.tick(2);
        WalkerCoreBlockEntity be = AssemblyKit.coreSince(before);
        assertNotNull(be);
        assertEquals(List.of(), Game.said(), "success is not said");
        // The core block is gone from its old spot because assembly moved it into the hull's plot.
        assertTrue(Game.LEVEL.getBlockState(core).isAir(), "the core left the world");
        assertEquals(6, be.legs.size());
        Set<UUID> bodies = new HashSet<>();
        for (LegRuntime leg : be.legs) {
            assertFalse(leg.arm);
            assertTrue(leg.grounded, "the foot stands on the stone");
            assertEquals(3, leg.built.joints.size());
            assertEquals(3, leg.built.segments.size());
            // Each leg's three segments must add up to a reach of 9.5, within 1e-9.
            assertEquals(9.5, leg.built.chain.reach(), 1e-9);
            assertFalse(leg.built.contactFilters.isEmpty());
            bodies.addAll(leg.built.segments);
        }
        // Six legs times three segments gives 18 UUIDs; any body shared between segments would
        // make the set smaller.
        assertEquals(18, bodies.size(), "one sub-level per segment");
        assertFalse(bodies.contains(AssemblyKit.hullOf(be).getUniqueId()));
        // The hip hinge knows its child body.
        LegJointBlockEntity hip = (LegJointBlockEntity) Game.LEVEL.getBlockEntity(
                BlockPos.containing(be.legs.get(0).built.joints.get(1).parentPlot));
        assertEquals(be.legs.get(0).built.segments.get(1), hip.child());
    }

    @Test
    void assemblyRefusesNonCoresLeglessBuildsOversizedHullsAndCoresAlreadyAssembled() {
        // The block under the area is stone, so the failure message carries that position in short
        // form.
        BlockPos stone = Game.area().below();
        assertEquals("let_it_walk.assembly.failed[no Walker Core at " + stone.toShortString() + "]",
                WalkerAssembler.assemble(Game.LEVEL, stone).getString());

        // A core with no limbs at all reports a leg count of 0 when clicked.
        BlockPos lone = Game.area();
        Game.LEVEL.setBlock(lone, ModContent.WALKER_CORE.get().defaultBlockState(), 3);
        AssemblyKit.hold(ItemStack.EMPTY, false);
        Game.said();
        AssemblyKit.click(lone);
        assertEquals(List.of("let_it_walk.assembly.too_few_legs[0]"), Game.said());

        BlockPos big = Game.area();
        Game.LEVEL.setBlock(big, ModContent.WALKER_CORE.get().defaultBlockState(), 3);
        // Offsets -8..8, 1..15 and -8..8 fill 17 × 15 × 17 = 4335 casing blocks above the core,
        // which the assembler refuses as too many; flag 2 sends the change to clients without
        // neighbour updates.
        for (BlockPos p : BlockPos.betweenClosed(big.offset(-8, 1, -8), big.offset(8, 15, 8))) {
            Game.LEVEL.setBlock(p, ModContent.KLAXIUM_CASING.get().defaultBlockState(), 2);
        }
        assertEquals("let_it_walk.assembly.failed[too many blocks]",
                WalkerAssembler.assemble(Game.LEVEL, big).getString());

        // A core already inside a hull answers already rather than assembling again.
        WalkerCoreBlockEntity built = AssemblyKit.built(Type.BUILT_SPIDER);
        assertEquals("let_it_walk.assembly.already",
                WalkerAssembler.assemble(Game.LEVEL, built.getBlockPos()).getString());
    }

    @Test
    void footlessLimbsBesideFootedLegsAndLimbsInArmModeAreArms() {
        // The giant has two arms and two walking limbs, and each limb's arm flag must match its
        // root hinge's inArm.
        WalkerCoreBlockEntity giant = AssemblyKit.built(Type.BUILT_GIANT);
        assertEquals(2, giant.legs.stream().filter(l -> l.arm).count());
        assertEquals(2, giant.walking().size());
        for (LegRuntime leg : giant.legs) {
            LegJointBlockEntity root = (LegJointBlockEntity) Game.LEVEL.getBlockEntity(
                    BlockPos.containing(leg.built.joints.get(0).parentPlot));
            assertEquals(leg.arm, root.inArm());
        }

        // Arm mode on the hip hinge of one spider leg (Create's value box sets the option).
        BlockPos core = AssemblyKit.place(Type.BUILT_SPIDER);
        // The hip hinge of one spider leg sits at (2, -3, -2) from the core; setting its scroll
        // value to 1 puts it in arm mode.
        BlockPos hinge = core.offset(2, -3, -2);
        LegJointBlockEntity j = (LegJointBlockEntity) Game.LEVEL.getBlockEntity(hinge);
        int edits = BuiltLegAssembler.edits();
        j.getBehaviour(com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour.TYPE)
                .setValue(1);
        // The edit counter rising by one shows the assembler saw the option change.
        assertEquals(edits + 1, BuiltLegAssembler.edits());
        Set<SubLevel> before = AssemblyKit.subLevels();
        // The first number drops from 6 to 5 once one limb is an arm, while 109 stays the same.
        assertEquals("let_it_walk.assembly.success[5, 109]", WalkerAssembler.assemble(Game.LEVEL, core).getString());
        WalkerCoreBlockEntity spider = AssemblyKit.coreSince(before);
        assertEquals(1, spider.legs.stream().filter(l -> l.arm).count());
        assertEquals(5, spider.walking().size());
    }

    @Test
    void rightClickingAnAssembledCoreParksAndUnparksIt() {
        // A click on an assembled core toggles parking, and the parked flag is saved under the
        // "parked" key.
        WalkerCoreBlockEntity be = AssemblyKit.built(Type.BUILT_SPIDER);
        AssemblyKit.hold(ItemStack.EMPTY, false);
        Game.said();
        AssemblyKit.click(be.getBlockPos());
        assertTrue(be.parked);
        assertTrue(be.saveWithFullMetadata(Game.LEVEL.registryAccess()).getBoolean("parked"));
        Game.tick(10);
        // 10 ticks at no more than 0.04 each bounds the drop at 0.4, with 1e-9 of slack.
        assertTrue(be.parkDrop > 0 && be.parkDrop <= 0.4 + 1e-9, "the hull settles at most 0.04 a tick: " + be.parkDrop);
        assertTrue(be.legs.stream().anyMatch(l -> l.spread.lengthSqr() > 0), "the legs spread");
        // The second click unparks; after one tick parkGoal is back to 0 and every leg's spread is
        // zero, and the messages come in on-then-off order.
        AssemblyKit.click(be.getBlockPos());
        assertFalse(be.parked);
        Game.tick(1);
        assertEquals(0, be.parkGoal);
        assertTrue(be.legs.stream().allMatch(l -> l.spread.lengthSqr() == 0));
        assertEquals(List.of("let_it_walk.parked.on", "let_it_walk.parked.off"), Game.said());
    }

    /** Assembles every block of a placed demo as one body, as a Physics Assembler would; returns its core. */
    static WalkerCoreBlockEntity whole(BlockPos core) {
        // Collects every non-air block within 16 of the core in x and z, from y 64 up to 16 above
        // the core; immutable() is needed because betweenClosed reuses one mutable position.
        List<BlockPos> blocks = new java.util.ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(core.getX() - 16, 64, core.getZ() - 16), core.offset(16, 16, 16))) {
            if (!Game.LEVEL.getBlockState(p).isAir()) blocks.add(p.immutable());
        }
        Set<SubLevel> before = AssemblyKit.subLevels();
        // Builds a single sub-level from those blocks with the core as its origin; coreSince then
        // finds the core in the new sub-level.
        dev.ryanhcode.sable.api.SubLevelAssemblyHelper.assembleBlocks(Game.LEVEL, core, blocks,
                new dev.ryanhcode.sable.companion.math.BoundingBox3i(core.getX() - 16, 64, core.getZ() - 16, core.getX() + 16, core.getY() + 16, core.getZ() + 16));
        return AssemblyKit.coreSince(before);
    }

    @Test
    void aWalkerAssembledAsOneBodySplitsIntoItsLimbsOnAClickOrByItself() {
        // A walker assembled as one body has no legs until it splits.
        WalkerCoreBlockEntity be = whole(AssemblyKit.place(Type.BUILT_SPIDER));
        assertTrue(be.legs.isEmpty());
        AssemblyKit.hold(ItemStack.EMPTY, false);
        Game.said();
        // A click splits it and reports 6 limbs, each with three segments of its own.
        AssemblyKit.click(be.getBlockPos());
        assertEquals(List.of("let_it_walk.assembly.split[6]"), Game.said());
        assertEquals(6, be.legs.size());
        for (LegRuntime leg : be.legs) assertEquals(3, leg.built.segments.size());
        // Left alone, a core that is not marked folded splits by itself within 20 ticks.
        WalkerCoreBlockEntity other = whole(AssemblyKit.place(Type.BUILT_SPIDER));
        // A second copy, left unclicked, has split after 21 ticks.
        Game.tick(21);
        assertEquals(6, other.legs.size());

        // A core with no limb on its hull cannot split.
        BlockPos lone = Game.area();
        Game.LEVEL.setBlock(lone, ModContent.WALKER_CORE.get().defaultBlockState(), 3);
        Game.LEVEL.setBlock(lone.below(), Blocks.AIR.defaultBlockState(), 3);
        WalkerCoreBlockEntity bare = whole(lone);
        // A core whose hull holds no limb answers already when clicked instead of splitting.
        AssemblyKit.click(bare.getBlockPos());
        assertEquals(List.of("let_it_walk.assembly.already"), Game.said());
    }

    @Test
    void aHipHingeLockedByShiftClickKeepsABlockBuiltBesideItOutOfTheWalker() {
        BlockPos core = AssemblyKit.place(Type.BUILT_SPIDER);
        BlockPos hinge = core.offset(2, -3, -2);
        // A shift-click with an empty hand locks the hinge; shift is released again so that later
        // clicks do not sneak.
        AssemblyKit.hold(ItemStack.EMPTY, true);
        AssemblyKit.click(hinge);
        AssemblyKit.hold(ItemStack.EMPTY, false);
        BlockPos beside = hinge.relative(net.minecraft.core.Direction.SOUTH);
        Game.LEVEL.setBlock(beside, Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
        // The diamond block south of the locked hinge stays in the world, and the counts match an
        // unchanged spider.
        assertEquals("let_it_walk.assembly.success[6, 109]", WalkerAssembler.assemble(Game.LEVEL, core).getString());
        assertTrue(Game.LEVEL.getBlockState(beside).is(Blocks.DIAMOND_BLOCK));
    }
}
