// Stand-in for Minecraft's ComponentContents: only what the mod calls.
package net.minecraft.network.chat;

/** What a component holds before its siblings. */
public interface ComponentContents {
    /** This contents as plain text. */
    String text();
}
