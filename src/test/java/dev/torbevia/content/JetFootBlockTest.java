/*
 * Checks that a jet foot placed from its item is a LegFootBlock of the JET kind and starts unlit.
 * The test then lights it on the server and follows the client's block entity. After 15 ticks its
 * jetPower sits at 0.5, and one tick after unlighting it has begun to fall. Its entry in the
 * client's sound-loop map is there while it burns and is gone once the block is air.
 */
package dev.torbevia.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.client.JetSounds;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class JetFootBlockTest {
    @Test
    void aPlacedJetFootIsAJetKindFootUnlitUntilLitAndItsFlameSpoolsUpOnTheClient() {
        BlockPos pos = PilotControlsBlockTest.placeOnFloor(ModContent.JET_FOOT_ITEM, Direction.SOUTH);
        BlockState placed = Game.LEVEL.getBlockState(pos);
        assertEquals(LegFootBlock.Kind.JET, ((LegFootBlock) placed.getBlock()).kind);
        assertFalse(placed.getValue(JetFootBlock.LIT));
        // Flag 3 notifies neighbours and sends the change to clients, which the client-side checks
        // below depend on.
        Game.LEVEL.setBlock(pos, placed.setValue(JetFootBlock.LIT, true), 3);
        Game.tick(15);
        // Read from the client level, where the flame power is spooled.
        var foot = (LegFootBlock.LegFootBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos);
        assertEquals(0.5f, foot.jetPower, 1e-4f);
        Game.LEVEL.setBlock(pos, placed, 3);
        Game.tick(1);
        // Only one tick has passed, so this checks the power is already falling.
        assertTrue(foot.jetPower < 0.5f);
        Map<?, ?> loops = loops();
        assertTrue(loops.containsKey(foot), "the burning foot's sound loops play");
        Game.LEVEL.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        Game.tick(2);
        assertFalse(loops.containsKey(foot), "a broken foot's loops let it go");
    }

    /** The client's jet sound loops by block entity; the mod gives no accessor. */
    private static Map<?, ?> loops() {
        try {
            // LOOPS is a static field, hence get(null) below.
            Field f = JetSounds.class.getDeclaredField("LOOPS");
            f.setAccessible(true);
            return (Map<?, ?>) f.get(null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of surfacing as a checked exception.
            throw new AssertionError(e);
        }
    }
}
