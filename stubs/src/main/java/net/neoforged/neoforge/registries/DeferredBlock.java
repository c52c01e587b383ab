// Stand-in for NeoForge's DeferredBlock: only what the mod calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Unlike NeoForge's DeferredBlock, this stub does not implement ItemLike and has no asItem.
 */
public class DeferredBlock<B extends Block> extends DeferredHolder<Block, B> {
    protected DeferredBlock(ResourceKey<? extends Registry<Block>> registryKey, ResourceLocation id) {
        super(registryKey, id);
    }
}
