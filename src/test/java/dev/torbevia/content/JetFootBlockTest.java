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
        Minecraft mc = Minecraft.getInstance();
        mc.level.setBlock(pos, placed.setValue(JetFootBlock.LIT, true), 3);
        var foot = (LegFootBlock.LegFootBlockEntity) mc.level.getBlockEntity(pos);
        for (int t = 0; t < 15; t++) mc.level.tickBlockEntities();
        assertEquals(0.5f, foot.jetPower, 1e-4f);
        mc.level.setBlock(pos, placed, 3);
        mc.level.tickBlockEntities();
        assertTrue(foot.jetPower < 0.5f);
    }
}
