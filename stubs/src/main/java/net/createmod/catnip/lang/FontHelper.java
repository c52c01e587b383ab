// Stand-in for Catnip's FontHelper: only what the mod calls.
package net.createmod.catnip.lang;

public class FontHelper {
    // Colours (RGB) of tooltip text: primary, and highlighted.
    public record Palette(int primary, int highlight) {
        public static final Palette STANDARD_CREATE = new Palette(0xC9974C, 0xF1DD79);
        public static final Palette BLUE = new Palette(0x5555FF, 0x55FFFF);
        public static final Palette GRAY = new Palette(0x555555, 0xAAAAAA);
    }
}
