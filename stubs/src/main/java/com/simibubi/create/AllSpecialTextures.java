// Stand-in for Create's AllSpecialTextures: only what the mod calls.
package com.simibubi.create;

import net.createmod.catnip.render.BindableTexture;
import net.minecraft.resources.ResourceLocation;

public enum AllSpecialTextures implements BindableTexture {
    BLANK("blank.png"),
    CHECKERED("checkerboard.png"),
    SELECTION("selection.png"),
    GLUE("glue.png");

    /**
     * No getter here; Create returns it from getLocation.
     */
    private final ResourceLocation location;

    AllSpecialTextures(String filename) {
        location = ResourceLocation.fromNamespaceAndPath(Create.ID, "textures/special/" + filename);
    }
}
