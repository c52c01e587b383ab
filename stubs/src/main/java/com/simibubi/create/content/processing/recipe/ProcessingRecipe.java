// Stand-in for Create's ProcessingRecipe: only what the mod calls.
package com.simibubi.create.content.processing.recipe;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;

// A machine recipe: item and fluid ingredients, rolled results, a duration; P holds its parameters.
public abstract class ProcessingRecipe<I extends RecipeInput, P extends ProcessingRecipeParams> implements Recipe<I> {
    protected final P params;

    protected ProcessingRecipe(P params) {
        this.params = params;
    }

    public List<ProcessingOutput> getRollableResults() {
        return params.results;
    }

    public List<ProcessingRecipeParams.ItemIngredient> getIngredients() {
        return params.ingredients;
    }

    public List<ProcessingRecipeParams.FluidIngredient> getFluidIngredients() {
        return params.fluidIngredients;
    }

    public int getProcessingDuration() {
        return params.processingDuration;
    }

    // The first result.
    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return params.results.isEmpty() ? ItemStack.EMPTY : params.results.get(0).getStack().copy();
    }
}
