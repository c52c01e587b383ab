// Stand-in for Minecraft's LightTexture: only what the mod calls.
package net.minecraft.client.renderer;

public class LightTexture {
    // Packed light: block light in bits 4-7, sky light in bits 20-23; both at 15.
    public static final int FULL_BRIGHT = pack(15, 15);

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
