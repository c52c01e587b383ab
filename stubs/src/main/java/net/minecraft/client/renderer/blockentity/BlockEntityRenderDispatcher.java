// Stand-in for Minecraft's BlockEntityRenderDispatcher: only what the mod calls.
package net.minecraft.client.renderer.blockentity;

// Dispatches block entity rendering (not rebuilt).
public class BlockEntityRenderDispatcher {
}
