// Stand-in for Ponder's PonderPalette: only what the mod calls.
package net.createmod.ponder.api;

// Named colours for scene text and outlines (drawing is not rebuilt).
public enum PonderPalette {
    WHITE,
    BLACK,
    RED,
    GREEN,
    BLUE,
    SLOW,
    MEDIUM,
    FAST,
    INPUT,
    OUTPUT
}
