// Stand-in for Catnip's BindableTexture: a texture known by its location.
package net.createmod.catnip.render;

import net.minecraft.resources.ResourceLocation;

public interface BindableTexture {
    ResourceLocation getLocation();
}
