/*
 * Tests block outlines read from shapes.json through BlockShapes: the block-outline game test run
 * directly on Game.LEVEL, a placed core whose outline turns with its facing while its collision
 * box stays a full cube, the foot's inset outline, and falling back to a full block when the file
 * is missing or an entry is malformed. The fallback cases load a separate copy of BlockShapes that
 * reads substituted JSON, so the shapes already in use stay as they are.
 */
package dev.torbevia.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.ResourceSwap;
import dev.torbevia.gametest.WalkerGameTests;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.Test;

class BlockShapesTest {
    /**
     * The unit cube's bounds, which every collision shape and every fallback must equal.
     */
    private static final AABB FULL = Shapes.block().bounds();

    /**
     * True when any box of the shape contains the point, in block-local coordinates from 0 to 1.
     */
    private static boolean holds(VoxelShape shape, double x, double y, double z) {
        return shape.toAabbs().stream().anyMatch(b -> b.contains(x, y, z));
    }

    @Test
    void shapesJsonGivesTheOutlinesTheBlockShapesGameTestExpects() {
        // Runs the game test's body directly against Game.LEVEL and passes only if the helper
        // reports success.
        GameTestHelper h = new GameTestHelper(Game.LEVEL);
        WalkerGameTests.blockOutlinesFollowModels(h);
        assertTrue(h.hasSucceeded());
    }

    @Test
    void placedCoreOutlineTurnsWithItsFacingWhileFootAndCollisionKeepTheirShape() {
        BlockPos pos = Game.area();
        for (Direction d : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            Game.LEVEL.setBlock(pos, ModContent.WALKER_CORE.get().defaultBlockState().setValue(WalkerCoreBlock.FACING, d), 3);
            BlockState core = Game.LEVEL.getBlockState(pos);
            VoxelShape outline = core.getShape(Game.LEVEL, pos);
            // A point 0.47 towards the facing side: for NORTH, step z is -1, giving (0.5, 0.03).
            // The shaft must fill it at mid height, the body must not reach it lower down, and the
            // mirrored point (0.5, 0.97) at the back must hold the body.
            double x = 0.5 + 0.47 * d.getStepX(), z = 0.5 + 0.47 * d.getStepZ();
            assertTrue(holds(outline, x, 0.5, z), "shaft on the " + d + " face");
            assertFalse(holds(outline, x, 0.25, z), "body short of the " + d + " face");
            assertTrue(holds(outline, 1 - x, 0.25, 1 - z), "body at the back, facing " + d);
            assertEquals(FULL, core.getCollisionShape(Game.LEVEL, pos).bounds());
        }
        // Up and down facings move the shaft to the top and bottom faces.
        assertTrue(holds(BlockShapes.facing("walker_core", Direction.UP), 0.5, 0.97, 0.5));
        assertTrue(holds(BlockShapes.facing("walker_core", Direction.DOWN), 0.5, 0.03, 0.5));
        // Only whole quarter turns count.
        assertEquals(BlockShapes.get("walker_core", 0, 0).toAabbs(), BlockShapes.get("walker_core", 45, 0).toAabbs());

        Game.LEVEL.setBlock(pos, ModContent.LEG_FOOT.get().defaultBlockState(), 3);
        BlockState foot = Game.LEVEL.getBlockState(pos);
        // The foot's outline is inset one sixteenth on x and z and spans the full height.
        assertEquals(new AABB(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 1, 15 / 16.0), foot.getShape(Game.LEVEL, pos).bounds());
        assertEquals(FULL, foot.getCollisionShape(Game.LEVEL, pos).bounds());
    }

    private static VoxelShape shapeWith(String json, String block) throws Exception {
        // Loads BlockShapes again with the shapes file replaced by the given JSON, or missing when
        // it is null; get is called by reflection because this copy is a different class from the
        // one compiled against.
        Class<?> shapes = ResourceSwap.load(BlockShapes.class, "assets/let_it_walk/shapes.json", json);
        Method get = shapes.getMethod("get", String.class, int.class, int.class);
        return (VoxelShape) get.invoke(null, block, 0, 0);
    }

    @Test
    void missingOrBrokenShapesFileFallsBackToFullBlocksAndKeepsWhatWasRead() throws Exception {
        // With no file, every shape is a full block.
        assertEquals(List.of(FULL), shapeWith(null, "walker_core").toAabbs());
        // The walker_core box has seven numbers and still gives its first six in sixteenths, so
        // (0,0,8,16,16,16) becomes (0,0,0.5,1,1,1); the empty jet_foot list and three-number
        // leg_foot box both fall back to full blocks.
        String broken = "{\"walker_core\": [[0, 0, 8, 16, 16, 16, 99]], \"jet_foot\": [], \"leg_foot\": [[1, 0, 1]]}";
        assertEquals(List.of(new AABB(0, 0, 0.5, 1, 1, 1)), shapeWith(broken, "walker_core").toAabbs());
        assertEquals(List.of(FULL), shapeWith(broken, "jet_foot").toAabbs());
        assertEquals(List.of(FULL), shapeWith(broken, "leg_foot").toAabbs());
        // A block name absent from the file also gives a full block, whatever the rotation.
        assertEquals(List.of(FULL), BlockShapes.get("no_such_block", 0, 90).toAabbs());
    }
}
