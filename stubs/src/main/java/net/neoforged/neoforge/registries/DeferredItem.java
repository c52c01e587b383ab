// Stand-in for NeoForge's DeferredItem: only what the mod calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class DeferredItem<I extends Item> extends DeferredHolder<Item, I> {
    protected DeferredItem(ResourceKey<? extends Registry<Item>> registryKey, ResourceLocation id) {
        super(registryKey, id);
    }
}
