// Stand-in for NeoForge FML's ModConfig: only what the mod calls.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

// One config a mod registered: its type, its spec and the mod that owns it.
public final class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() {
        return type;
    }

    // Stand-in: the loader loads the config (no file: each value keeps what was set, else its default).
    public void load() {
        spec.setLoaded(true);
    }
}
