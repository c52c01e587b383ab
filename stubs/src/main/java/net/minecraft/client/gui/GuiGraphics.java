// Stand-in for Minecraft's GuiGraphics: only what the mod calls (drawing is not rebuilt).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

// Draws GUI elements at GUI-scaled coordinates; keeps its pose stack.
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, which blits the texture region; the other blit
     * and blitSprite overloads and renderComponentTooltip are empty the same way.
     */
    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void blit(ResourceLocation texture, int x, int y, int blitOffset, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    public void blitSprite(ResourceLocation sprite, int textureWidth, int textureHeight, int u, int v, int x, int y,
            int width, int height) {
    }

    // Returns the x after the text.
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
    }
}
