// Stand-in for Create's StandardProcessingRecipe: a processing recipe of one of Create's types.
package com.simibubi.create.content.processing.recipe;

import com.simibubi.create.AllRecipeTypes;

import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;

public class StandardProcessingRecipe extends ProcessingRecipe<RecipeInput, ProcessingRecipeParams> {
    private final AllRecipeTypes typeInfo;

    public StandardProcessingRecipe(AllRecipeTypes typeInfo, ProcessingRecipeParams params) {
        super(params);
        this.typeInfo = typeInfo;
    }

    @Override
    public RecipeType<?> getType() {
        return typeInfo.getType();
    }
}
