// Stand-in for Minecraft's SoundSource: only what the mod calls.
package net.minecraft.sounds;

/** The volume category of a sound. */
public enum SoundSource {
    BLOCKS("block"),
    PLAYERS("player");

    private final String name;

    SoundSource(String name) {
        this.name = name;
    }
}
