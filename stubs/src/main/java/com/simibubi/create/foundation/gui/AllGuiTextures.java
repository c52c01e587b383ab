// Stand-in for Create's AllGuiTextures: only what the mod calls (drawing is not rebuilt).
package com.simibubi.create.foundation.gui;

import com.simibubi.create.Create;

import net.minecraft.resources.ResourceLocation;

// Regions of Create's GUI sheets: sheet, origin and size in pixels.
public enum AllGuiTextures {
    PLAYER_INVENTORY("player_inventory", 0, 0, 176, 108);

    public final ResourceLocation location;
    private final int startX, startY, width, height;

    AllGuiTextures(String file, int startX, int startY, int width, int height) {
        this.location = ResourceLocation.fromNamespaceAndPath(Create.ID, "textures/gui/" + file + ".png");
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
