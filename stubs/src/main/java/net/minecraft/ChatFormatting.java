// Stand-in for Minecraft's ChatFormatting: only what the mod calls.
package net.minecraft;

/** Text colors (display only). */
public enum ChatFormatting {
    DARK_GRAY,
    GRAY,
    GREEN,
    RED,
    WHITE
}
