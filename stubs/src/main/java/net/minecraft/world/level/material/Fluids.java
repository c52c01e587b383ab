// Stand-in for Minecraft's Fluids: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

/** The vanilla fluids, registered under their ids; water and lava carry their fluid tags. */
public class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(true), null);
    public static final Fluid WATER = register("water", new Fluid(false), FluidTags.WATER);
    public static final Fluid LAVA = register("lava", new Fluid(false), FluidTags.LAVA);

    private static Fluid register(String id, Fluid fluid, @Nullable TagKey<Fluid> tag) {
        BuiltInRegistries.FLUID.register(ResourceLocation.fromNamespaceAndPath("minecraft", id), fluid);
        // Minecraft binds fluid tags from data packs, not at registration.
        if (tag != null)
            BuiltInRegistries.FLUID.addToTag(tag, fluid);
        return fluid;
    }

    private Fluids() {
    }
}
