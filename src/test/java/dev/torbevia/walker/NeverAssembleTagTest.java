/*
 * These tests check that WalkerAssembler keeps blocks in the NEVER_ASSEMBLE tag out of a walker
 * while carrying rules stay looser. Diamond is added to the tag at runtime. In every case it is
 * taken out again in a finally block, through reflection on the registry's private tag map, so
 * later tests see an untagged diamond. The assembly test also removes the sub-levels it made, so
 * that no walker keeps ticking.
 */
package dev.torbevia.walker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.Game;
import dev.torbevia.demo.DemoWalkers;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class NeverAssembleTagTest {
    /** Takes a block back out of the tag (as a data reload without it would). */
    @SuppressWarnings("unchecked")
    private static void untag(Block block) throws Exception {
        // The private "tags" map is keyed by tag key and holds the member set of each tag. A tag
        // with no entry leaves nothing to remove.
        Field tags = Registry.class.getDeclaredField("tags");
        tags.setAccessible(true);
        Set<Block> members = ((Map<Object, Set<Block>>) tags.get(BuiltInRegistries.BLOCK)).get(WalkerAssembler.NEVER_ASSEMBLE);
        if (members != null) members.remove(block);
    }

    @Test
    void blocksTaggedNeverAssembleStayBehindWhenAWalkerAssembles() throws Exception {
        BlockPos at = Game.area();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(Game.LEVEL);
        // This snapshot lets the finally block remove only the sub-levels that assembly created.
        List<SubLevel> had = List.copyOf(container.getAllSubLevels());
        BuiltInRegistries.BLOCK.addToTag(WalkerAssembler.NEVER_ASSEMBLE, Blocks.DIAMOND_BLOCK);
        try {
            BlockPos core = DemoWalkers.place(Game.LEVEL, at, Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, at.getY());
            // Both sit on the hull's back corners.
            BlockPos tagged = core.relative(Direction.WEST, 2).relative(Direction.SOUTH, 5);
            // This is two east and five south of the core, the mirror of the tagged spot.
            BlockPos plain = core.relative(Direction.EAST, 2).relative(Direction.SOUTH, 5);
            Game.LEVEL.setBlock(tagged, Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
            Game.LEVEL.setBlock(plain, Blocks.IRON_BLOCK.defaultBlockState(), 3);
            // assemble returns a message whose text must start with the success key.
            String said = WalkerAssembler.assemble(Game.LEVEL, core).getString();
            assertTrue(said.startsWith("let_it_walk.assembly.success"), said);
            // The tagged diamond is left standing in the world, while the untagged iron is taken
            // into the walker and leaves air behind.
            assertSame(Blocks.DIAMOND_BLOCK, Game.LEVEL.getBlockState(tagged).getBlock());
            assertTrue(Game.LEVEL.getBlockState(plain).isAir());
        } finally {
            untag(Blocks.DIAMOND_BLOCK);
            // The walker is taken away again (as Sable removes a sub-level), so it stops ticking.
            for (SubLevel s : List.copyOf(container.getAllSubLevels())) {
                // Every sub-level that is not in the earlier snapshot belongs to this test's
                // walker.
                if (!had.contains(s)) container.removeSubLevel((ServerSubLevel) s);
            }
        }
    }

    @Test
    void assemblyRefusesAirTaggedAndFluidBlocksWhileCarryingOnlyRefusesAirAndLiquids() throws Exception {
        BuiltInRegistries.BLOCK.addToTag(WalkerAssembler.NEVER_ASSEMBLE, Blocks.DIAMOND_BLOCK);
        try {
            // Assembly refuses air, the tagged block and water. Carrying accepts the tagged
            // diamond but still refuses air and lava.
            assertTrue(WalkerAssembler.canAssembleState(Blocks.IRON_BLOCK.defaultBlockState()));
            assertFalse(WalkerAssembler.canAssembleState(Blocks.AIR.defaultBlockState()));
            assertFalse(WalkerAssembler.canAssembleState(Blocks.DIAMOND_BLOCK.defaultBlockState()));
            assertFalse(WalkerAssembler.canAssembleState(Blocks.WATER.defaultBlockState()));
            assertTrue(WalkerAssembler.canCarry(Blocks.DIAMOND_BLOCK.defaultBlockState()));
            assertFalse(WalkerAssembler.canCarry(Blocks.AIR.defaultBlockState()));
            assertFalse(WalkerAssembler.canCarry(Blocks.LAVA.defaultBlockState()));
        } finally {
            untag(Blocks.DIAMOND_BLOCK);
        }
        // Once untagged, diamond can be assembled again, which confirms that untag really changed
        // the tag.
        assertTrue(WalkerAssembler.canAssembleState(Blocks.DIAMOND_BLOCK.defaultBlockState()));
    }
}
