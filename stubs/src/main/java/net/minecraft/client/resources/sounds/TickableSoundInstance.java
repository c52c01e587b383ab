// Stand-in for Minecraft's TickableSoundInstance: only what the mod calls.
package net.minecraft.client.resources.sounds;

// A sound updated every client tick until it stops.
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
