// Stand-in for Minecraft's ClientGamePacketListener: only what the mod calls.
package net.minecraft.network.protocol.game;

/** The client's handler of game packets. */
public interface ClientGamePacketListener {
}
