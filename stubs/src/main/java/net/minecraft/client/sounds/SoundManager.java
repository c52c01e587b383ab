// Stand-in for Minecraft's SoundManager: only what the mod calls (no playback).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/** Keeps the sounds playing; each {@link #tick} ticks the tickable ones and drops those that stopped. */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
    }

    // Stand-in: the client tick's sound update.
    public void tick() {
        for (SoundInstance s : new ArrayList<>(playing)) {
            // Plain sounds are never dropped here; the game drops them once they finish.
            if (s instanceof TickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) playing.remove(s);
            }
        }
    }
}
