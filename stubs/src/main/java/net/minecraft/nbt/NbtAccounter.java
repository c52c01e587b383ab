// Stand-in for Minecraft's NbtAccounter: only what the mod calls.
package net.minecraft.nbt;

/** A byte budget for reading NBT; the stand-in only has the unlimited one. */
public final class NbtAccounter {
    private NbtAccounter() {}

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
