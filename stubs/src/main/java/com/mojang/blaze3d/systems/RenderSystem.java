// Stand-in for Mojang's RenderSystem: only what the mod calls (GL is not rebuilt: these do nothing).
package com.mojang.blaze3d.systems;

import net.minecraft.resources.ResourceLocation;

public class RenderSystem {
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableScissor(int x, int y, int width, int height) {
    }

    public static void disableScissor() {
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }
}
