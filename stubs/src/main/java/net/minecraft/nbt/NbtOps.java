// Stand-in for Minecraft's NbtOps: only what the mod calls.
package net.minecraft.nbt;

/** Marks NBT as the format a codec reads or writes (codecs take it and work on Tag). */
public final class NbtOps {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}
}
