// Stand-in for Minecraft's PlainTextContents: only what the mod calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** A literal text. */
public record PlainTextContents(String text) implements ComponentContents {
}
