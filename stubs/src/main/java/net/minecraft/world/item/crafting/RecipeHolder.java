// Stand-in for Minecraft's RecipeHolder: only what the mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/** A recipe with its id. */
public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
}
