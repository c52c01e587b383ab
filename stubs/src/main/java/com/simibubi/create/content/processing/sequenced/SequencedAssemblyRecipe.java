// Stand-in for Create's SequencedAssemblyRecipe: steps applied in turn to a transitional item, looped.
package com.simibubi.create.content.processing.sequenced;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.simibubi.create.AllRecipeTypes;
import com.simibubi.create.content.processing.recipe.ProcessingOutput;
import com.simibubi.create.content.processing.recipe.ProcessingRecipeParams;
import com.simibubi.create.content.processing.recipe.StandardProcessingRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;

public class SequencedAssemblyRecipe implements Recipe<RecipeInput> {
    public final ProcessingRecipeParams.ItemIngredient ingredient;
    public final ProcessingOutput transitionalItem;
    public final List<StandardProcessingRecipe> sequence = new ArrayList<>();
    public final List<ProcessingOutput> results = new ArrayList<>();
    public final int loops;

    public SequencedAssemblyRecipe(ProcessingRecipeParams.ItemIngredient ingredient, ProcessingOutput transitionalItem,
                                   int loops) {
        this.ingredient = ingredient;
        this.transitionalItem = transitionalItem;
        this.loops = loops;
    }

    public static SequencedAssemblyRecipe fromJson(JsonObject json) {
        SequencedAssemblyRecipe r = new SequencedAssemblyRecipe(
                ProcessingRecipeParams.ItemIngredient.fromJson(json.getAsJsonObject("ingredient")),
                ProcessingRecipeParams.outputFromJson(json.getAsJsonObject("transitional_item")),
                json.has("loops") ? json.get("loops").getAsInt() : 1);
        for (JsonElement e : json.getAsJsonArray("sequence")) {
            JsonObject step = e.getAsJsonObject();
            AllRecipeTypes t = AllRecipeTypes.byId(ResourceLocation.parse(step.get("type").getAsString()));
            if (t != null && t != AllRecipeTypes.SEQUENCED_ASSEMBLY)
                r.sequence.add(new StandardProcessingRecipe(t, ProcessingRecipeParams.fromJson(step)));
        }
        for (JsonElement e : json.getAsJsonArray("results"))
            r.results.add(ProcessingRecipeParams.outputFromJson(e.getAsJsonObject()));
        return r;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return results.isEmpty() ? ItemStack.EMPTY : results.get(0).getStack().copy();
    }

    @Override
    public RecipeType<?> getType() {
        return AllRecipeTypes.SEQUENCED_ASSEMBLY.getType();
    }
}
