// Stand-in for Create's AllRecipeTypes: Create's recipe types, and reading their recipe files.
package com.simibubi.create;

import com.google.gson.JsonObject;
import com.simibubi.create.content.processing.recipe.ProcessingRecipeParams;
import com.simibubi.create.content.processing.recipe.StandardProcessingRecipe;
import com.simibubi.create.content.processing.sequenced.SequencedAssemblyRecipe;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

import org.jetbrains.annotations.Nullable;

// Each type is registered in RECIPE_TYPE under create:<name> the first time it is asked for.
public enum AllRecipeTypes {
    MIXING, PRESSING, CUTTING, DEPLOYING, ITEM_APPLICATION, COMPACTING, MILLING, CRUSHING, SPLASHING, FILLING,
    EMPTYING, SEQUENCED_ASSEMBLY;

    public final ResourceLocation id;
    private RecipeType<?> type;

    AllRecipeTypes() {
        id = ResourceLocation.fromNamespaceAndPath(Create.ID, name().toLowerCase(Locale.ROOT));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Recipe<?>> RecipeType<T> getType() {
        // Registered on the first getType() call, not when registration runs.
        if (type == null) {
            type = RecipeType.simple(id);
            BuiltInRegistries.RECIPE_TYPE.register(id, type);
        }
        return (RecipeType<T>) type;
    }

    @Nullable
    public static AllRecipeTypes byId(ResourceLocation id) {
        for (AllRecipeTypes t : values())
            if (t.id.equals(id))
                return t;
        return null;
    }

    // Reads a recipe file of one of Create's types; null for other types. A loader of recipe files calls this.
    @Nullable
    public static Recipe<?> fromJson(JsonObject json) {
        AllRecipeTypes t = byId(ResourceLocation.parse(json.get("type").getAsString()));
        if (t == null)
            return null;
        if (t == SEQUENCED_ASSEMBLY)
            return SequencedAssemblyRecipe.fromJson(json);
        return new StandardProcessingRecipe(t, ProcessingRecipeParams.fromJson(json));
    }

    @Nullable
    public static RecipeHolder<?> fromJson(ResourceLocation id, JsonObject json) {
        Recipe<?> recipe = fromJson(json);
        return recipe == null ? null : new RecipeHolder<>(id, recipe);
    }
}
