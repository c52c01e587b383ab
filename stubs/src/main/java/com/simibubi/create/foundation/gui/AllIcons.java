// Stand-in for Create's AllIcons: only what the mod calls (drawing is not rebuilt).
package com.simibubi.create.foundation.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

// A 16x16 icon at a cell of Create's icon sheet.
public class AllIcons {
    public static final int ICON_SIZE = 16;

    public static final AllIcons I_CONFIRM = new AllIcons(0, 1);
    public static final AllIcons I_TRASH = new AllIcons(1, 1);

    protected final int iconX;
    protected final int iconY;

    public AllIcons(int x, int y) {
        iconX = x * ICON_SIZE;
        iconY = y * ICON_SIZE;
    }

    public void bind() {
    }

    /**
     * Draws nothing here; Create's draws the icon.
     */
    public void render(GuiGraphics graphics, int x, int y) {
    }

    public void render(PoseStack ms, MultiBufferSource buffer, int color) {
    }
}
