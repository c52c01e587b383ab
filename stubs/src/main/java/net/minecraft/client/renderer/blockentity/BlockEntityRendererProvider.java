// Stand-in for Minecraft's BlockEntityRendererProvider: only what the mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

// Makes the renderer for a block entity type when renderers are (re)built.
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    // What a provider is given (nothing the mod reads).
    class Context {
    }
}
