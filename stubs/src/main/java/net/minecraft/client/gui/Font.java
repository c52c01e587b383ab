// Stand-in for Minecraft's Font: only what the mod calls (glyphs are not rebuilt).
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/** The text font, measured as a monospace font (no glyph sheets here): every character is GLYPH_WIDTH wide. */
public class Font {
    public static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    // Queues text into the buffers (drawing is not rebuilt); returns the x after it.
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text);
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
