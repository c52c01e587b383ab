// Stand-in for Minecraft's StringRepresentable: only what the mod calls.
package net.minecraft.util;

/** A value with a lowercase name used in block state properties and data. */
public interface StringRepresentable {
    String getSerializedName();
}
