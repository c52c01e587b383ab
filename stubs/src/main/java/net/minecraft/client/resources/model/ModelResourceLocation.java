// Stand-in for Minecraft's ModelResourceLocation: only what the mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

// A model id: a resource id plus a variant ("inventory", "standalone", or block state properties).
public record ModelResourceLocation(ResourceLocation id, String variant) {
    public static final String INVENTORY_VARIANT = "inventory";
    public static final String STANDALONE_VARIANT = "standalone";

    public static ModelResourceLocation inventory(ResourceLocation id) {
        return new ModelResourceLocation(id, INVENTORY_VARIANT);
    }

    public static ModelResourceLocation standalone(ResourceLocation id) {
        return new ModelResourceLocation(id, STANDALONE_VARIANT);
    }

    @Override
    public String toString() {
        return id + "#" + variant;
    }
}
