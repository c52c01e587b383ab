// Stand-in for Minecraft's Recipe: only what the mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

/** A recipe: its plain result and its type. */
public interface Recipe<T extends RecipeInput> {
    ItemStack getResultItem(HolderLookup.Provider registries);

    RecipeType<?> getType();
}
