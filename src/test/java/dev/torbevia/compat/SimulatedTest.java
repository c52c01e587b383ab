/*
 * Tests Simulated's physics assembler and merging glue on walkers, run only when let_it_walk.mods
 * names simulated. Each test builds a spider with CompatTest's helpers, places a Simulated block
 * one above the top of a sub-level's plot with onTop, and uses it with an empty hand through use.
 * The assembler test checks that the legs fold into the hull before it is disassembled into the
 * world; the glue test checks that glue joining two walker bodies breaks.
 */
package dev.torbevia.compat;

import static org.junit.jupiter.api.Assertions.*;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.walker.LegRuntime;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.Simulated;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/** Simulated's blocks on walkers, with the mod's mixins on them applied: runs in the second surefire execution. */
@EnabledIfSystemProperty(named = "let_it_walk.mods", matches = ".*simulated.*")
class SimulatedTest {
    /** Places a block just above the top of a sub-level's blocks, in its plot. */
    static BlockPos onTop(SubLevel s, Block block) {
        // Takes the min-x, min-z corner of the plot's box, one block above its highest y.
        BoundingBox3ic b = s.getPlot().getBoundingBox();
        BlockPos at = new BlockPos(b.minX(), b.maxY() + 1, b.minZ());
        Game.LEVEL.setBlock(at, block.defaultBlockState(), 3);
        return at;
    }

    static void use(BlockPos at) {
        // Uses the block with no item, as a hit on the centre of its top face by Game.PLAYER.
        Game.LEVEL.getBlockState(at).useWithoutItem(Game.LEVEL, Game.PLAYER, new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
    }

    @Test
    void aPhysicsAssemblerDisassemblingAWalkersHullFoldsItsLegsIntoItFirst() {
        WalkerCoreBlockEntity be = CompatTest.spider(Game.area());
        SubLevel hull = CompatTest.hullOf(be);
        Game.tick(2);
        var container = SubLevelContainer.getContainer(Game.LEVEL);
        // The hull place of the first leg's foot is taken: that foot stays in its segment.
        LegRuntime first = be.legs.get(0);
        // restFoot holds offsets from the core; with the core at (0,64,0) and offsets
        // (2.3,-1.0,0.7) the point is (2.3,63.5,0.7), which falls in block (2,63,0).
        double[] foot = first.built.restFoot;
        BlockPos taken = BlockPos.containing(be.getBlockPos().getX() + foot[0], be.getBlockPos().getY() + foot[1] + 0.5,
                be.getBlockPos().getZ() + foot[2]);
        // A diamond block fills the place in the hull where the first foot would fold, so that
        // foot has to stay put.
        Game.LEVEL.setBlock(taken, Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
        // Both the foot's plot position and the second leg's ids are taken before folding, as the
        // legs list is emptied by then.
        BlockPos footPlot = first.built.footBlockPlot();
        List<UUID> second = List.copyOf(be.legs.get(1).built.segments);
        BlockPos assembler = onTop(hull, Simulated.PHYSICS_ASSEMBLER.get());
        Vec3 coreAt = hull.logicalPose().transformPosition(Vec3.atCenterOf(be.getBlockPos()));
        // The offset from the core's plot position to its world position; disassembled hull blocks
        // are looked for at plot position plus this shift.
        BlockPos shift = BlockPos.containing(coreAt.x, coreAt.y, coreAt.z).subtract(be.getBlockPos());

        use(assembler);
        // Folding must be done by the time use returns, before the hull is disassembled.
        assertTrue(be.legs.isEmpty() && be.folded, "folded before the disassembly");
        assertTrue(hull.isRemoved());
        assertTrue(Game.LEVEL.getBlockState(be.getBlockPos().offset(shift)).is(ModContent.WALKER_CORE.get()), "the hull is in the world");
        // Every block in each segment plot of the second leg must be air, since its blocks moved
        // into the hull.
        for (UUID id : second) {
            var b = container.getSubLevel(id).getPlot().getBoundingBox();
            for (BlockPos p : BlockPos.betweenClosed(new BlockPos(b.minX(), b.minY(), b.minZ()), new BlockPos(b.maxX(), b.maxY(), b.maxZ()))) {
                assertTrue(Game.LEVEL.getBlockState(p).isAir(), "segment emptied into the hull");
            }
        }
        // The diamond stays, the shin sits folded above it, and the foot remains in its own
        // segment's plot.
        assertTrue(Game.LEVEL.getBlockState(taken.offset(shift)).is(Blocks.DIAMOND_BLOCK));
        assertTrue(Game.LEVEL.getBlockState(taken.above().offset(shift)).is(ModContent.KLAXIUM_CASING.get()), "the shin folded in");
        assertTrue(Game.LEVEL.getBlockState(footPlot).is(ModContent.LEG_FOOT.get()), "the foot stayed in its segment");
    }

    @Test
    void mergingGluePairedBetweenTwoWalkerBodiesBreaksAndSaysWhyToThePlayersNear() {
        WalkerCoreBlockEntity be = CompatTest.spider(Game.area());
        // One glue on the hull and one on the shin, the first leg's second segment; using both
        // pairs them across two walker bodies.
        BlockPos onHull = onTop(CompatTest.hullOf(be), Simulated.MERGING_GLUE.get());
        SubLevel shin = SubLevelContainer.getContainer(Game.LEVEL).getSubLevel(be.legs.get(0).built.segments.get(1));
        BlockPos onLeg = onTop(shin, Simulated.MERGING_GLUE.get());
        use(onHull);
        use(onLeg);
        // Called once before the tick so the check after it compares only what the tick says.
        Game.said();
        Game.tick(1);
        // After one tick both glues must be air and the single merging_glue.walker message said,
        // with the shin still its own sub-level.
        assertTrue(Game.LEVEL.getBlockState(onHull).isAir() && Game.LEVEL.getBlockState(onLeg).isAir(), "the glue broke");
        assertEquals(List.of("let_it_walk.merging_glue.walker"), Game.said());
        assertFalse(shin.isRemoved(), "nothing merged");
    }
}
