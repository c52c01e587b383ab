// Stand-in for Create's CTSpriteShifter: only what the mod calls.
package com.simibubi.create.foundation.block.connected;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

// Keeps one entry per (type, base sprite, sheet).
public class CTSpriteShifter {
    private static final Map<String, CTSpriteShiftEntry> ENTRIES = new HashMap<>();

    public static synchronized CTSpriteShiftEntry getCT(CTType type, ResourceLocation blockTexture,
                                                        ResourceLocation connectedTexture) {
        String key = type.getId() + "|" + blockTexture + "|" + connectedTexture;
        return ENTRIES.computeIfAbsent(key, k -> new CTSpriteShiftEntry(type, blockTexture, connectedTexture));
    }
}
