// Stand-in for Minecraft's SoundInstance: only what the mod calls.
package net.minecraft.client.resources.sounds;

// A sound to play: what, where, how loud.
public interface SoundInstance {
    default boolean canStartSilent() {
        return false;
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
