package dev.torbevia.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.Game;
import dev.torbevia.ModContent;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class JetFootBlockTest {
    @Test
    void aPlacedJetFootIsAJetKindFootUnlitUntilLitAndItsFlameSpoolsUpOnTheClient() {
        BlockPos pos = PilotControlsBlockTest.placeOnFloor(ModContent.JET_FOOT_ITEM, Direction.SOUTH);
        BlockState placed = Game.LEVEL.getBlockState(pos);
        assertEquals(LegFootBlock.Kind.JET, ((LegFootBlock) placed.getBlock()).kind);
        assertFalse(placed.getValue(JetFootBlock.LIT));
        Game.LEVEL.setBlock(pos, placed.setValue(JetFootBlock.LIT, true), 3);
        Game.tick(15);
        var foot = (LegFootBlock.LegFootBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos);
        assertEquals(0.5f, foot.jetPower, 1e-4f);
        Game.LEVEL.setBlock(pos, placed, 3);
        Game.tick(1);
        assertTrue(foot.jetPower < 0.5f);
    }
}
