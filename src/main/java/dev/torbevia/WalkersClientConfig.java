/*
 * Builds a one-entry NeoForge config spec for a client preference and reads it through a getter
 * that gives the default before the spec has loaded.
 */
package dev.torbevia;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-side preferences. */
public final class WalkersClientConfig {

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue REMEMBER_WALK_KEYS;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        REMEMBER_WALK_KEYS = b
                .comment("Remembers the walk key held when leaving the pilot controls.")
                .translation("let_it_walk.config.remember_walk_keys")
                .define("rememberWalkKeys", true);
        SPEC = b.build();
    }

    private WalkersClientConfig() {}

    public static boolean rememberWalkKeys() {
        // Until the spec is loaded this returns true, the same as the defined default, without
        // touching the value handle.
        return !SPEC.isLoaded() || REMEMBER_WALK_KEYS.get();
    }
}
