// Stand-in for NeoForge FML's ModConfig: only what the mod calls.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;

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

    // Stand-in: the loader loads the config from <modid>-<type>.toml, in the game directory's config/ folder, or
    // for a server config in its world's serverconfig/ folder (the start's world is world/ in the game directory).
    public void load() {
        String name = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
        spec.read(Path.of(type == Type.SERVER ? "world/serverconfig" : "config", name));
        spec.setLoaded(true);
    }
}
