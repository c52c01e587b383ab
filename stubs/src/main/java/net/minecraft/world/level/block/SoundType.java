// Stand-in for Minecraft's SoundType: only what the mod calls.
package net.minecraft.world.level.block;

/** The sound set of a block; sounds are not played by the stand-ins, so only its name and levels are kept. */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone", 1f, 1f);
    public static final SoundType WOOD = new SoundType("wood", 1f, 1f);
    public static final SoundType GRASS = new SoundType("grass", 1f, 1f);
    public static final SoundType SAND = new SoundType("sand", 1f, 1f);
    public static final SoundType GLASS = new SoundType("glass", 1f, 1f);
    public static final SoundType METAL = new SoundType("metal", 1f, 1.5f);
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block", 1f, 1f);
    public static final SoundType EMPTY = new SoundType("empty", 1f, 1f);

    private final String name;
    private final float volume;
    private final float pitch;

    public SoundType(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }

    @Override
    public String toString() {
        return "SoundType{" + name + "}";
    }
}
