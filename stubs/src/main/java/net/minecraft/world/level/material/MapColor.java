// Stand-in for Minecraft's MapColor: only what the mod calls.
package net.minecraft.world.level.material;

/** A block's colour on maps: an id and an RGB value. */
public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor COLOR_GRAY = new MapColor(21, 0x4C4C4C);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
