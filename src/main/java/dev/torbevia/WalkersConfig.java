/*
 * Builds a one-entry NeoForge config spec for the jet-flight gameplay switch and reads it through
 * a getter that answers true until the spec has loaded.
 */
package dev.torbevia;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Gameplay settings. */
public final class WalkersConfig {

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue JET_FLIGHT;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        JET_FLIGHT = b
                .comment("Walkers standing on Jet Feet can fly (G). Off: no flight, but the jets still throw the charged jump",
                        "three times as high.")
                .translation("let_it_walk.config.jet_flight")
                .define("jetFlight", true);
        // Entries must be defined on the builder before build(), so the handle above exists by the
        // time the spec is created.
        SPEC = b.build();
    }

    private WalkersConfig() {}

    public static boolean jetFlight() {
        // Returning true before load matches the defined default, so flight is on while no config
        // has been read.
        return !SPEC.isLoaded() || JET_FLIGHT.get();
    }
}
