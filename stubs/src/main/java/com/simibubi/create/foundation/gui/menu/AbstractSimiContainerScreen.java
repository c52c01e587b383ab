// Stand-in for Create's AbstractSimiContainerScreen: only what the mod calls (drawing is not rebuilt).
package com.simibubi.create.foundation.gui.menu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A container screen whose window size and offset are set before init centres it. */
public abstract class AbstractSimiContainerScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    protected int windowXOffset;
    protected int windowYOffset;

    protected AbstractSimiContainerScreen(T menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    protected void setWindowSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    protected void setWindowOffset(int xOffset, int yOffset) {
        windowXOffset = xOffset;
        windowYOffset = yOffset;
    }

    @Override
    protected void init() {
        super.init();
        leftPos += windowXOffset;
        topPos += windowYOffset;
    }

    // The x at which a texture of that width is centred on the screen.
    protected int getLeftOfCentered(int textureWidth) {
        return (width - textureWidth) / 2;
    }

    // Draws the player's inventory panel at (x, y) (drawing is not rebuilt).
    protected void renderPlayerInventory(GuiGraphics graphics, int x, int y) {
    }
}
