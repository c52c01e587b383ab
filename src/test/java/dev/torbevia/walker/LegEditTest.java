/*
 * These tests cover edits made to a running, assembled spider and how its legs follow them. The
 * edits are a rest angle sent with the leg positioner, a block placed on a leg, a hip taken away
 * and a new hinge, casing and foot chain. A rebuild replaces LegRuntime objects, so legs are found
 * again by the block of their first joint's parent. Sub-levels are recorded before each test and
 * any made since are removed afterwards.
 */
package dev.torbevia.walker;

import static org.junit.jupiter.api.Assertions.*;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers.Type;
import dev.torbevia.network.JointPosePayload;
import dev.ryanhcode.sable.Sable;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class LegEditTest {
    /**
     * JUnit makes a new instance for each test method by default, so this snapshot is taken fresh
     * before every test.
     */
    private final Set<dev.ryanhcode.sable.sublevel.SubLevel> had = AssemblyKit.subLevels();

    @org.junit.jupiter.api.AfterEach
    void takeAwayTheWalkers() {
        AssemblyKit.removeSince(had);
    }

    private static LegRuntime legRootedAt(WalkerCoreBlockEntity be, BlockPos root) {
        // The parent plot of the first joint marks where a leg is rooted. An AssertionError is
        // thrown when no leg is rooted there.
        for (LegRuntime leg : be.legs) {
            if (BlockPos.containing(leg.built.joints.get(0).parentPlot).equals(root)) return leg;
        }
        throw new AssertionError("no leg at " + root);
    }

    @Test
    void aRestAngleSetOnAnAssembledLegIsPickedUpByTheLiveRebuildOnTheSameBodies() {
        WalkerCoreBlockEntity be = AssemblyKit.built(Type.BUILT_SPIDER);
        Game.tick(12);
        LegRuntime leg = be.legs.get(0);
        BlockPos root = BlockPos.containing(leg.built.joints.get(0).parentPlot);
        BlockPos hinge = BlockPos.containing(leg.built.joints.get(1).parentPlot);
        // The segment body ids are copied so they can be compared with the rebuilt leg.
        List<UUID> bodies = List.copyOf(leg.built.segments);
        // The positioner is held while the packet goes out. The packet sets the hinge, which is
        // joint 1, to 15 degrees.
        AssemblyKit.hold(new ItemStack(ModContent.LEG_POSITIONER.get()), false);
        PacketDistributor.sendToServer(new JointPosePayload(hinge, 15));
        AssemblyKit.hold(ItemStack.EMPTY, false);
        Game.tick(11);
        LegRuntime rebuilt = legRootedAt(be, root);
        // The rebuild yields a new runtime. Joint 1's rest offset is 15° in radians, about 0.2618,
        // and the leg keeps the same segment bodies.
        assertNotSame(leg, rebuilt);
        assertEquals(Math.toRadians(15), rebuilt.built.restOffsets[1], 1e-9);
        assertEquals(bodies, rebuilt.built.segments, "same bodies");
        assertEquals(6, be.legs.size());
    }

    @Test
    void aBlockPutOnALegStaysOnItACutLegIsLetGoAndANewLegIsPickedUp() {
        WalkerCoreBlockEntity be = AssemblyKit.built(Type.BUILT_SPIDER);
        Game.tick(12);
        LegRuntime leg = be.legs.get(0);
        UUID shin = leg.built.segments.get(2);
        BlockPos foot = leg.built.footBlockPlot();
        // The block goes one above and one north of the foot's plot. After the ticks it must still
        // be there, and it must belong to the sub-level of the third segment.
        BlockPos put = foot.relative(Direction.UP).relative(Direction.NORTH);
        Game.LEVEL.setBlock(put, Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
        Game.tick(12);
        assertTrue(Game.LEVEL.getBlockState(put).is(Blocks.DIAMOND_BLOCK), "not moved");
        assertEquals(shin, Sable.HELPER.getContaining(Game.LEVEL, put).getUniqueId());
        assertEquals(6, be.legs.size());

        // Taking away the second leg's hip swivel cuts that leg off the hull.
        LegRuntime cut = be.legs.get(1);
        BlockPos root = BlockPos.containing(cut.built.joints.get(0).parentPlot);
        // Removing the first joint's parent block cuts off that leg, so the count drops to five
        // and no leg is rooted there.
        Game.LEVEL.setBlock(root, Blocks.AIR.defaultBlockState(), 3);
        Game.tick(12);
        assertEquals(5, be.legs.size());
        assertTrue(be.legs.stream().noneMatch(l -> BlockPos.containing(l.built.joints.get(0).parentPlot).equals(root)));

        // A hinge, a casing and a foot built under the middle of the hull make a new leg.
        BlockPos hip = be.getBlockPos().offset(0, -2, -2);
        Game.LEVEL.setBlock(hip, ModContent.LEG_HINGE.get().defaultBlockState(), 3);
        Game.LEVEL.setBlock(hip.below(), ModContent.KLAXIUM_CASING.get().defaultBlockState(), 3);
        Game.LEVEL.setBlock(hip.below(2), ModContent.LEG_FOOT.get().defaultBlockState(), 3);
        Game.tick(12);
        assertEquals(6, be.legs.size());
        LegRuntime grown = legRootedAt(be, hip);
        // The new chain is picked up as a leg, not an arm, with one segment. The casing leaves the
        // world for a body of its own that is not the hull.
        assertFalse(grown.arm);
        assertEquals(1, grown.built.segments.size());
        assertTrue(Game.LEVEL.getBlockState(hip.below()).isAir(), "the new segment went to its own body");
        assertNotEquals(AssemblyKit.hullOf(be).getUniqueId(), grown.built.segments.get(0));
    }
}
