// Stand-in for Create's AllCTTypes: only what the mod calls.
package com.simibubi.create.foundation.block.connected;

import com.simibubi.create.Create;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * Only ids come out of these types here, while Create's connected-texture types also give the
 * sheet size and the tile index for a face.
 */
public enum AllCTTypes implements CTType {
    HORIZONTAL(2), VERTICAL(2), OMNIDIRECTIONAL(8), CROSS(4), RECTANGLE(4);

    private final int sheetSize;
    private final ResourceLocation id;

    AllCTTypes(int sheetSize) {
        this.sheetSize = sheetSize;
        id = ResourceLocation.fromNamespaceAndPath(Create.ID, name().toLowerCase(Locale.ROOT));
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }
}
