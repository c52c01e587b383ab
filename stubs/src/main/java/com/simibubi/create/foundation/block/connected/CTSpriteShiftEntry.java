// Stand-in for Create's CTSpriteShiftEntry: only what the mod calls.
package com.simibubi.create.foundation.block.connected;

import net.minecraft.resources.ResourceLocation;

// A base sprite and the connected sheet that replaces it, with the sheet's layout.
public class CTSpriteShiftEntry {
    protected final CTType type;
    protected final ResourceLocation original;
    protected final ResourceLocation target;

    public CTSpriteShiftEntry(CTType type, ResourceLocation original, ResourceLocation target) {
        this.type = type;
        this.original = original;
        this.target = target;
    }
}
