/*
 * Integration tests that run only when the let_it_walk.mods property is set, and check the mod
 * against its optional companions: pilot controls driving drive-by-wire channels, a spider pasted
 * from a Photomancy blueprint, schematic saves remapping leg segment ids, and telling walker
 * bodies apart for merging glue. The static helpers build a demo spider, then find its core block
 * entity, its hull sub-level and the UUIDs of its leg segments, and SimulatedTest reuses them.
 * Every test works in Game.LEVEL and takes fresh space from Game.area().
 */
package dev.torbevia.compat;

import static org.junit.jupiter.api.Assertions.*;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.compat.drivebywire.DriveByWireCompat;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.network.WalkerControlPayload;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerAssembler;
import dev.torbevia.walker.WalkerBrain;
import dev.torbevia.walker.WalkerTracker;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import edn.stratodonut.drivebywire.wire.WireNetworkManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/** The mod loaded with its optional mods listed by the start's switch: runs in the second surefire execution. */
@EnabledIfSystemProperty(named = "let_it_walk.mods", matches = ".+")
class CompatTest {
    /** Builds a spider facing north on a fresh area and returns its core once Sable has ticked it. */
    static WalkerCoreBlockEntity spider(BlockPos at) {
        // Places the demo spider's blocks facing north with their base at at's height, then
        // assembles them into sub-levels; the one tick comes before the search by position.
        WalkerAssembler.assemble(Game.LEVEL, DemoWalkers.place(Game.LEVEL, at, Direction.NORTH, DemoWalkers.Type.BUILT_SPIDER, at.getY()));
        Game.tick(1);
        return near(at);
    }

    /**
     * Scans every sub-level and returns the core block entity of the first one that is not
     * removed, has a core known to WalkerTracker, and sits within 8 blocks of at horizontally;
     * returns null when none does. A sub-level 6 blocks east and 6 south of at is about 8.49 away
     * and is skipped.
     */
    static WalkerCoreBlockEntity near(BlockPos at) {
        for (SubLevel s : SubLevelContainer.getContainer(Game.LEVEL).getAllSubLevels()) {
            BlockPos c = WalkerTracker.coreOf(s);
            // Only x and z are compared, so the spider's height above at does not matter; the core
            // position c is looked up directly in Game.LEVEL.
            if (c != null && !s.isRemoved() && Math.hypot(s.logicalPose().position().x() - at.getX(), s.logicalPose().position().z() - at.getZ()) < 8
                    && Game.LEVEL.getBlockEntity(c) instanceof WalkerCoreBlockEntity be) return be;
        }
        return null;
    }

    static ServerSubLevel hullOf(WalkerCoreBlockEntity be) {
        // The core block lies inside the hull's plot, so the sub-level containing its position is
        // the hull; the cast expects a server-side sub-level.
        return (ServerSubLevel) SubLevelContainer.getContainer(Game.LEVEL).getContaining(be.getBlockPos());
    }

    /**
     * Gathers the segment UUIDs of all legs into one set.
     */
    static Set<UUID> segments(WalkerCoreBlockEntity be) {
        Set<UUID> out = new HashSet<>();
        for (LegRuntime l : be.legs) out.addAll(l.built.segments);
        return out;
    }

    @Test
    void pilotControlsPublishTheActionKeysOnDriveByWireChannelsAndReleaseThemAfterATimeout() {
        // Fails at once if drive-by-wire is not loaded, so the later signal checks cannot pass or
        // fail for the wrong reason.
        assertTrue(ModList.get().isLoaded(DriveByWireCompat.MODID), "listed by the start's switch");
        BlockPos at = Game.area().above(2);
        Game.LEVEL.setBlock(at, ModContent.PILOT_CONTROLS.get().defaultBlockState().setValue(SimpleFacingBlock.FACING, Direction.NORTH), 3);
        // One packet with both the use and drop bits set, applied as if it came from Game.PLAYER;
        // each set bit must appear as signal 15 on its channel.
        WalkerControlPayload.apply(new WalkerControlPayload(at, WalkerBrain.KEY_USE | WalkerBrain.KEY_DROP, (byte) 0, (byte) 0), Game.PLAYER);
        var on = DriveByWireCompat.signals(Game.LEVEL, at);
        assertEquals(15, on.get("let_it_walk.wire.right_click"));
        assertEquals(15, on.get("let_it_walk.wire.drop"));
        // Only channels whose bit changed get a value, so left_click, never pressed, has no entry
        // at all.
        assertNull(on.get("let_it_walk.wire.left_click"), "unchanged bits are not sent");
        // The same use bit with drop now cleared: drop falls to 0 at once, while right_click stays
        // held.
        WalkerControlPayload.apply(new WalkerControlPayload(at, WalkerBrain.KEY_USE, (byte) 0, (byte) 0), Game.PLAYER);
        assertEquals(0, DriveByWireCompat.signals(Game.LEVEL, at).get("let_it_walk.wire.drop"));
        // No packet arrives for 31 ticks, and right_click must have been released to 0 within that
        // time.
        Game.tick(31);
        assertEquals(0, DriveByWireCompat.signals(Game.LEVEL, at).get("let_it_walk.wire.right_click"), "timed out");
        // An unknown channel stepped forward gives the first channel, and right_click stepped back
        // wraps to inventory, so right_click comes first and inventory last.
        assertEquals("let_it_walk.wire.right_click", DriveByWireCompat.next("nope", true));
        assertEquals("let_it_walk.wire.inventory", DriveByWireCompat.next("let_it_walk.wire.right_click", false));
    }

    @Test
    void placedPilotControlsAreAWireSourceWhoseWiresCycleThroughTheKeyChannels() {
        BlockPos at = Game.area().above(2), sink = at.east(3);
        Game.LEVEL.setBlock(at, ModContent.PILOT_CONTROLS.get().defaultBlockState().setValue(SimpleFacingBlock.FACING, Direction.NORTH), 3);
        assertTrue(DriveByWireCompat.isSource(Game.LEVEL.getBlockState(at).getBlock()));
        // Wires the controls to a point three blocks east on the inventory channel; cycling that
        // wire forward must wrap to right_click, and cycling back must return to inventory.
        DriveByWireCompat.connect(Game.LEVEL, at, sink, Direction.UP, "let_it_walk.wire.inventory");
        var wire = WireNetworkManager.cycleChannel(Game.LEVEL, new WireNetworkManager.Connection(at, sink, Direction.UP, "let_it_walk.wire.inventory"), true);
        assertEquals("let_it_walk.wire.right_click", wire.channel(), "wraps around to the first");
        assertEquals("let_it_walk.wire.inventory", WireNetworkManager.cycleChannel(Game.LEVEL, wire, false).channel());
    }

    @Test
    void aWalkerPastedFromAPhotomancyBlueprintIsItsOwnWalker() {
        // The pasting below needs the schematic API, so its absence fails the test here.
        assertTrue(ModList.get().isLoaded("sable_schematic_api"), "listed by the start's switch");
        BlockPos at = Game.area();
        WalkerCoreBlockEntity original = spider(at);
        Set<UUID> oldSegments = segments(original);
        // Maps the core's centre from plot space to world space through the hull's pose; this is
        // the point the copy is taken from.
        Vec3 from = hullOf(original).logicalPose().transformPosition(Vec3.atCenterOf(original.getBlockPos()));
        BlockPos to = at.offset(100, 0, 0);
        // Pastes 100 blocks east, raised by the same height the core stands above at, and expects
        // one placed sub-level for the hull plus one for each leg segment.
        int placed = PhotomancyCompat.copy(Game.LEVEL, from, 12, Vec3.atCenterOf(to).add(0, from.y - at.getY(), 0));
        assertEquals(1 + oldSegments.size(), placed);
        Game.tick(1);
        // The original stands 100 blocks away, far beyond near's 8-block reach, so only the copy
        // can be found here.
        WalkerCoreBlockEntity copy = near(to);
        assertNotNull(copy);
        assertNotSame(original, copy);
        assertNotEquals(original.walkerId(), copy.walkerId());
        assertEquals(6, copy.legs.size());
        // Every segment of the copy must carry a fresh UUID, none shared with the original.
        for (UUID id : segments(copy)) assertFalse(oldSegments.contains(id), "segment ids are remapped");
    }

    @Test
    void aSublevelSchematicSaveRenamesMappedLegSegmentsAndKeepsTheRest() {
        WalkerCoreBlockEntity be = spider(Game.area());
        UUID seg = be.legs.get(0).built.segments.get(0), renamed = UUID.randomUUID();
        // Saved with no context set, as the baseline for the comparison below.
        var plain = be.saveWithFullMetadata(Game.LEVEL.registryAccess());
        var ctx = new SubLevelSchematicSerializationContext(SubLevelSchematicSerializationContext.Type.SAVE);
        // A SAVE context maps one segment to a new UUID; the other segments have no mapping.
        ctx.putMapping(seg, new SubLevelSchematicSerializationContext.Mapping(renamed,
                new SubLevelAssemblyHelper.AssemblyTransform(BlockPos.ZERO, new BlockPos(0, 5, 0), 0, net.minecraft.world.level.block.Rotation.NONE, Game.LEVEL)));
        CompoundTag saved;
        // The context is held globally, so it is cleared in finally, even on failure, or later
        // saves in this JVM would be remapped too.
        SubLevelSchematicSerializationContext.setCurrentContext(ctx);
        try {
            saved = be.saveWithFullMetadata(Game.LEVEL.registryAccess());
        } finally {
            SubLevelSchematicSerializationContext.setCurrentContext(null);
        }
        // Same count before and after: the mapped id is swapped and the unmapped ones stay.
        assertEquals(ids(plain).size(), ids(saved).size(), "no leg is dropped on this path");
        assertTrue(ids(saved).contains(renamed));
        assertFalse(ids(saved).contains(seg));
        assertTrue(ids(plain).contains(seg), "without a context nothing changes");
    }

    /**
     * Reads the UUIDs at legs[].built.segments[].id from a saved core tag; a missing list yields
     * an empty set.
     */
    static Set<UUID> ids(CompoundTag core) {
        Set<UUID> out = new HashSet<>();
        for (Tag leg : core.getList("legs", Tag.TAG_COMPOUND)) {
            ListTag segs = ((CompoundTag) leg).getCompound("built").getList("segments", Tag.TAG_COMPOUND);
            for (Tag s : segs) out.add(((CompoundTag) s).getUUID("id"));
        }
        return out;
    }

    @Test
    void walkerBodiesAreKnownAsSuchForMergingGlue() {
        BlockPos at = Game.area();
        WalkerCoreBlockEntity be = spider(at);
        BlockPos crate = at.offset(10, 3, 10);
        // A lone stone block ten blocks off, assembled into a sub-level of its own with a
        // one-block box, which serves as a body that is not a walker.
        Game.LEVEL.setBlock(crate, Blocks.STONE.defaultBlockState(), 2);
        ServerSubLevel other = SubLevelAssemblyHelper.assembleBlocks(Game.LEVEL, crate, List.of(crate),
                new BoundingBox3i(crate.getX(), crate.getY(), crate.getZ(), crate.getX(), crate.getY(), crate.getZ()));
        // Both the hull and a segment of the third leg count as walker bodies; the stone sub-level
        // does not.
        assertTrue(WalkerTracker.isWalkerBody(Game.LEVEL, hullOf(be).getUniqueId()));
        assertTrue(WalkerTracker.isWalkerBody(Game.LEVEL, be.legs.get(2).built.segments.get(1)));
        assertFalse(WalkerTracker.isWalkerBody(Game.LEVEL, other.getUniqueId()));
    }
}
