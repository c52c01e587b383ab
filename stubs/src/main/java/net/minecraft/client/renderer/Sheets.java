// Stand-in for Minecraft's Sheets: only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

public class Sheets {
    /**
     * Unlike Minecraft's entity-cutout type on the block atlas, this carries no texture or shader
     * state.
     */
    private static final RenderType CUTOUT_BLOCK_SHEET = RenderType.create("cutout_block_sheet",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 256, true, false,
            RenderType.CompositeState.builder().createCompositeState(true));

    public static RenderType cutoutBlockSheet() {
        return CUTOUT_BLOCK_SHEET;
    }
}
