package dev.torbevia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.network.PilotingTest;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class LegPositionerClientTest {
    @Test
    void scrollingThePositionerOverAJointChangesItsRestOffsetOnTheServer() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos at = PilotingTest.place(new ItemStack(ModContent.LEG_HINGE_ITEM.get()), Game.area().east(2));
        mc.level.setBlock(at, Game.LEVEL.getBlockState(at), 3);
        LegJointBlockEntity joint = (LegJointBlockEntity) Game.LEVEL.getBlockEntity(at);
        int start = joint.restOffset();
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModContent.LEG_POSITIONER.get()));
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModContent.LEG_POSITIONER.get()));
        try {
            mc.hitResult = null;
            assertFalse(mc.mouseHandler.onScroll(0, 1), "not aimed at a joint: the wheel scrolls the hotbar");
            mc.hitResult = PilotingTest.hit(at);
            assertTrue(mc.mouseHandler.onScroll(0, 1));
            assertEquals(start + 5, joint.restOffset());
            InputConstants.setKeyDown(InputConstants.KEY_LCONTROL, true);
            mc.mouseHandler.onScroll(0, -1);
            assertEquals(start + 4, joint.restOffset(), "Control scrolls single degrees");
        } finally {
            InputConstants.setKeyDown(InputConstants.KEY_LCONTROL, false);
            mc.hitResult = null;
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
}
