// Stand-in for Create's CTType: a connected-texture layout.
package com.simibubi.create.foundation.block.connected;

import net.minecraft.resources.ResourceLocation;

public interface CTType {
    ResourceLocation getId();
}
