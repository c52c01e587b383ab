// Stand-in for the Sable Schematic API's SableBlueprintBlockMapper: only what the mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;

/** Adjusts a block entity's data as a blueprint is saved and placed. */
public interface SableBlueprintBlockMapper {
    /** The data to keep in the blueprint for this block entity. */
    default CompoundTag save(BlueprintBlockSaveContext ctx, CompoundTag tag) {
        return tag;
    }

    /** Called with the data before the placed block entity loads it. */
    default void beforeLoadBlockEntity(BlueprintBlockPlaceContext ctx, CompoundTag tag) {
    }
}
