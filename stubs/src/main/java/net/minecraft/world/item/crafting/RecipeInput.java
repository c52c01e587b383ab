// Stand-in for Minecraft's RecipeInput: only what the mod calls.
package net.minecraft.world.item.crafting;

/** The stacks a recipe is matched against. */
public interface RecipeInput {
}
