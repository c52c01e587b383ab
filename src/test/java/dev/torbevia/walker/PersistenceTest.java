/*
 * These tests cover how a walker core is saved and loaded, and what it holds in the physics world.
 * They check what a core tag keeps and what it leaves out. They also cover three cases. Unloading
 * releases constraints and tracking. A broken core leaves limp hinges in the level's data until a
 * new core takes them over. A core placed in the world is fixed in place. A schematic copy becomes
 * a separate walker. The reloaded helper builds a core from a tag without placing it, so only the
 * data path is under test.
 */
package dev.torbevia.walker;

import static org.junit.jupiter.api.Assertions.*;

import com.simibubi.create.content.schematics.SchematicExport;
import com.simibubi.create.content.schematics.SchematicPrinter;

import dev.torbevia.Game;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers.Type;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceTest {
    private final Set<dev.ryanhcode.sable.sublevel.SubLevel> had = AssemblyKit.subLevels();

    @org.junit.jupiter.api.AfterEach
    void takeAwayTheWalkers() {
        AssemblyKit.removeSince(had);
    }

    private static List<PhysicsConstraintHandle> constraints() {
        // The cast assumes the Rapier pipeline and gives every constraint that exists, not only
        // this walker's.
        return ((RapierPhysicsPipeline) SubLevelContainer.getContainer(Game.LEVEL).physicsSystem().getPipeline())
                .constraints();
    }

    private static WalkerCoreBlockEntity reloaded(WalkerCoreBlockEntity be, CompoundTag tag) {
        // The fresh entity is never added to the level, so loading it only reads the tag.
        WalkerCoreBlockEntity fresh = new WalkerCoreBlockEntity(be.getBlockPos(), be.getBlockState());
        fresh.loadWithComponents(tag, Game.LEVEL.registryAccess());
        return fresh;
    }

    @Test
    void aSavedCoreLoadsBackItsLegsAndStateButNotItsClientOnlyValues() {
        WalkerCoreBlockEntity be = AssemblyKit.built(Type.BUILT_SPIDER);
        Game.tick(2);
        be.parked = true;
        // This input word is later read back as latchedInput 3.
        be.receiveInput(0x80003, Game.LEVEL.getGameTime());
        be.hoverHeight = 5;
        be.heightOffset = 0.5;
        be.gear = 3;
        CompoundTag tag = be.saveWithFullMetadata(Game.LEVEL.registryAccess());
        assertTrue(tag.getAllKeys().containsAll(Set.of("legs", "parked", "latchedInput", "flying", "suctionOff", "lava",
                "hover", "upX", "upY", "upZ", "walkerId", "heightOffset")), tag.getAllKeys().toString());
        WalkerCoreBlockEntity back = reloaded(be, tag);
        assertEquals(6, back.legs.size());
        for (int i = 0; i < 6; i++) {
            // Each of the six legs must come back with the same segment ids, and angles within
            // 1e-12.
            assertEquals(be.legs.get(i).built.segments, back.legs.get(i).built.segments);
            assertArrayEquals(be.legs.get(i).built.angles, back.legs.get(i).built.angles, 1e-12);
        }
        assertTrue(back.parked);
        assertEquals(3, back.latchedInput);
        assertEquals(5, back.hoverHeight);
        assertEquals(0.5, back.heightOffset);
        assertEquals(be.walkerId(), back.walkerId());
        // The saved tag leaves the gear at its default of 1. Only the client update tag carries
        // gear 3.
        assertEquals(1, back.gear, "the gear comes only with a client packet");
        back.readClient(be.getUpdateTag(Game.LEVEL.registryAccess()), Game.LEVEL.registryAccess());
        assertEquals(3, back.gear);

        // A near-zero up falls back to world up, an old tag keeps the defaults, a leg entry without its build is skipped.
        tag.putDouble("upX", 0);
        tag.putDouble("upY", 1e-5);
        tag.putDouble("upZ", 0);
        tag.remove("hover");
        ListTag legs = tag.getList("legs", 10);
        legs.set(0, new CompoundTag());
        back = reloaded(be, tag);
        assertEquals(1, back.surfaceUp.y, 1e-12);
        assertEquals(3.5, back.hoverHeight);
        assertEquals(5, back.legs.size());
    }

    @Test
    void unloadingTheCoreReleasesItsConstraintsAndTrackingAndAReloadedCoreTakesThemUpAgain() {
        WalkerCoreBlockEntity be = AssemblyKit.built(Type.BUILT_JET_SPIDER);
        Game.tick(2);
        ServerSubLevel hull = AssemblyKit.hullOf(be);
        // WalkerTracker maps the hull to its core's position. The contact filters are gathered now
        // so they can be checked after the unload.
        assertEquals(be.getBlockPos(), WalkerTracker.coreOf(hull));
        List<PhysicsConstraintHandle> filters = new ArrayList<>();
        for (LegRuntime leg : be.legs) filters.addAll(leg.built.contactFilters);
        assertFalse(filters.isEmpty());
        CompoundTag tag = be.saveWithFullMetadata(Game.LEVEL.registryAccess());
        // An older save without the foot kind: it is read again from the foot block.
        for (var t : tag.getList("legs", 10)) ((CompoundTag) t).getCompound("built").remove("footKind");
        WalkerCoreBlockEntity fresh = reloaded(be, tag);
        assertFalse(fresh.legs.get(0).built.footKindKnown);
        // Putting the fresh entity at the same spot removes the old one. This invalidates its
        // filters and clears the tracker.
        Game.LEVEL.setBlockEntity(fresh);
        assertTrue(be.isRemoved());
        assertTrue(filters.stream().noneMatch(PhysicsConstraintHandle::isValid));
        assertNull(WalkerTracker.coreOf(hull));
        Game.tick(1);
        // One tick later the fresh core tracks the hull again, reads each foot kind from its block
        // as JET, and has valid filters.
        assertEquals(fresh.getBlockPos(), WalkerTracker.coreOf(hull));
        assertTrue(fresh.legs.stream().allMatch(l -> l.built.footKindKnown
                && l.built.footKind == dev.torbevia.content.LegFootBlock.Kind.JET));
        assertTrue(fresh.legs.stream().allMatch(l -> !l.built.contactFilters.isEmpty()
                && l.built.contactFilters.stream().allMatch(PhysicsConstraintHandle::isValid)));
    }

    @Test
    void aBrokenCoreLeavesItsLegsLimpOnDampedHingesUntilANewCoreOnTheHullTakesThemOver() {
        WalkerCoreBlockEntity be = AssemblyKit.built(Type.BUILT_SPIDER);
        Game.tick(2);
        ServerSubLevel hull = AssemblyKit.hullOf(be);
        BlockPos core = be.getBlockPos();
        BlockState state = be.getBlockState();
        // The core block is destroyed without drops.
        Game.LEVEL.destroyBlock(core, false);
        Game.tick(10);
        List<RotaryConstraintHandle> hinges = constraints().stream()
                .filter(h -> h instanceof RotaryConstraintHandle && h.isValid() && h.bodyA() == hull)
                .map(h -> (RotaryConstraintHandle) h).collect(Collectors.toList());
        // Ten ticks later exactly six valid rotary constraints hang from the hull. Each has motor
        // damping 1.5 and contacts off.
        assertEquals(6, hinges.size(), "one hinge per hip");
        for (RotaryConstraintHandle h : hinges) {
            assertEquals(1.5, h.motor(RotaryConstraintHandle.DEFAULT_AXIS).damping());
            assertFalse(h.contactsEnabled());
        }
        // The entry is saved with the level's data and read back after a restart.
        Game.LEVEL.getDataStorage().save();
        ListTag walkers = Game.LEVEL.getDataStorage().getWritten("let_it_walk_remnants")
                .getCompound("data").getList("walkers", 10);
        // The saved remnants data lists the hull's id under data.walkers. dropLoaded makes the
        // next read come from the save.
        assertTrue(walkers.stream().anyMatch(t -> ((CompoundTag) t).getUUID("hull").equals(hull.getUniqueId())));
        Game.LEVEL.getDataStorage().dropLoaded();

        Game.LEVEL.setBlock(core, state, 3);
        Game.tick(2);
        // A new core placed at the same spot takes all six legs over, and the limp hinges become
        // invalid.
        WalkerCoreBlockEntity adopter = (WalkerCoreBlockEntity) Game.LEVEL.getBlockEntity(core);
        assertEquals(6, adopter.legs.size());
        assertTrue(hinges.stream().noneMatch(PhysicsConstraintHandle::isValid), "the limp hinges are gone");
    }

    @Test
    void aLeggedCoreStandingInTheWorldHoldsEveryLegBodyWhereItIs() {
        WalkerCoreBlockEntity be = AssemblyKit.built(Type.BUILT_SPIDER);
        Game.tick(2);
        BlockPos world = Game.area().above(20);
        // The core block is placed in the world twenty blocks above the area, then loaded with the
        // legged core's save.
        Game.LEVEL.setBlock(world, be.getBlockState(), 3);
        WalkerCoreBlockEntity standing = (WalkerCoreBlockEntity) Game.LEVEL.getBlockEntity(world);
        standing.loadWithComponents(be.saveWithFullMetadata(Game.LEVEL.registryAccess()), Game.LEVEL.registryAccess());
        Game.tick(1);
        // Eighteen holds are built. Each is a fixed constraint with no second body, so it is tied
        // to the world.
        assertEquals(18, standing.worldHolds.size());
        for (PhysicsConstraintHandle h : standing.worldHolds) {
            assertNull(h.bodyB(), "fixed to the world");
            assertInstanceOf(FixedConstraintConfiguration.class, h.configuration());
        }
        List<PhysicsConstraintHandle> first = List.copyOf(standing.worldHolds);
        Game.tick(1);
        // A valid set is kept between ticks. If even one hold is removed, the next tick rebuilds
        // all eighteen and invalidates the old ones.
        assertEquals(first, standing.worldHolds, "kept while valid");
        first.get(0).remove();
        Game.tick(1);
        assertEquals(18, standing.worldHolds.size());
        assertTrue(first.stream().noneMatch(PhysicsConstraintHandle::isValid), "all rebuilt");
        // Removing the block entity clears its holds.
        Game.LEVEL.removeBlockEntity(world);
        assertTrue(standing.worldHolds.isEmpty());
    }

    @Test
    void aSpiderSavedToASchematicAndPrintedElsewhereStandsOnItsOwnNewBodiesAsAFreshWalker(@TempDir Path dir) {
        WalkerCoreBlockEntity original = AssemblyKit.built(Type.BUILT_SPIDER);
        Game.tick(2);
        var at = new org.joml.Vector3d(AssemblyKit.hullOf(original).logicalPose().position());
        // The box starts 12 blocks west and north of the floored hull position, at y 64, and spans
        // 24 by 16 by 24.
        BlockPos low = new BlockPos((int) Math.floor(at.x()) - 12, 64, (int) Math.floor(at.z()) - 12);
        Path file = SchematicExport.saveSchematic(dir, "spider", true, Game.LEVEL, low, low.offset(24, 16, 24)).file();
        Set<SubLevel> before = AssemblyKit.subLevels();
        BlockPos to = Game.area();
        assertTrue(SchematicPrinter.print(Game.LEVEL, file, to.offset(-12, 0, -12)));
        Game.tick(1);

        Set<UUID> placed = new HashSet<>(), originals = new HashSet<>();
        // Each sub-level is sorted by the snapshot: ids already present count as originals, and
        // the rest count as placed.
        for (SubLevel s : AssemblyKit.subLevels()) (before.contains(s) ? originals : placed).add(s.getUniqueId());
        WalkerCoreBlockEntity copy = AssemblyKit.coreSince(before);
        ServerSubLevel hull = AssemblyKit.hullOf(copy);
        // The hull keeps its offset from the box centre. Example: a hull x of 100.3 gives low x =
        // 88, so the copy sits at to.x + 0.3, within 0.1.
        assertEquals(to.getX() + at.x() - (low.getX() + 12), hull.logicalPose().position().x(), 0.1, "placed at the print");
        assertEquals(original.legs.size(), copy.legs.size());
        for (LegRuntime leg : copy.legs) {
            // Every segment and both bodies of every joint must be newly printed bodies.
            assertTrue(placed.containsAll(leg.built.segments), "every segment a placed body");
            for (BuiltLeg.Joint j : leg.built.joints) {
                assertTrue(placed.contains(j.parent) && placed.contains(j.child));
            }
        }
        // The copy gets its own walker id, and the original hull still maps to the original core.
        assertNotEquals(original.walkerId(), copy.walkerId());
        assertEquals(original.getBlockPos(), WalkerTracker.coreOf(AssemblyKit.hullOf(original)), "the first is still its own");
    }
}
