// Stand-in for Create's ProcessingRecipeParams: what a processing recipe file holds.
package com.simibubi.create.content.processing.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public class ProcessingRecipeParams {
    public final List<ItemIngredient> ingredients = new ArrayList<>();
    public final List<FluidIngredient> fluidIngredients = new ArrayList<>();
    public final List<ProcessingOutput> results = new ArrayList<>();
    public int processingDuration;

    public static ProcessingRecipeParams fromJson(JsonObject json) {
        ProcessingRecipeParams p = new ProcessingRecipeParams();
        if (json.has("ingredients"))
            for (JsonElement e : json.getAsJsonArray("ingredients")) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("fluid"))
                    p.fluidIngredients.add(new FluidIngredient(ResourceLocation.parse(o.get("fluid").getAsString()),
                            o.has("amount") ? o.get("amount").getAsInt() : 1000));
                else
                    p.ingredients.add(ItemIngredient.fromJson(o));
            }
        if (json.has("results"))
            for (JsonElement e : json.getAsJsonArray("results"))
                p.results.add(outputFromJson(e.getAsJsonObject()));
        // Only ingredients, results and processing time are read; the heat requirement, which
        // Create's recipes carry and check, is dropped.
        p.processingDuration = json.has("processing_time") ? json.get("processing_time").getAsInt() : 0;
        return p;
    }

    public static ProcessingOutput outputFromJson(JsonObject o) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(o.get("id").getAsString()));
        int count = o.has("count") ? o.get("count").getAsInt() : 1;
        float chance = o.has("chance") ? o.get("chance").getAsFloat() : 1;
        return new ProcessingOutput(item == null ? ItemStack.EMPTY : new ItemStack(item, count), chance);
    }

    // One item of a given id, or of a given tag.
    public record ItemIngredient(@Nullable ResourceLocation item, @Nullable ResourceLocation tag) {
        public static ItemIngredient fromJson(JsonObject o) {
            if (o.has("tag"))
                return new ItemIngredient(null, ResourceLocation.parse(o.get("tag").getAsString()));
            return new ItemIngredient(ResourceLocation.parse(o.get("item").getAsString()), null);
        }

        public boolean test(ItemStack stack) {
            if (stack.isEmpty())
                return false;
            if (item != null)
                return item.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            return BuiltInRegistries.ITEM.isInTag(TagKey.create(Registries.ITEM, tag), stack.getItem());
        }
    }

    // An amount of one fluid.
    public record FluidIngredient(ResourceLocation fluid, int amount) {
        public boolean test(FluidStack stack) {
            if (stack.isEmpty() || stack.getAmount() < amount)
                return false;
            Fluid f = stack.getFluid();
            return fluid.equals(BuiltInRegistries.FLUID.getKey(f));
        }
    }
}
