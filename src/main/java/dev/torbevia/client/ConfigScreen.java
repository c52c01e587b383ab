/*
 * Registers NeoForge's built-in configuration screen as this mod's config screen factory, built
 * from the container through the constructor reference.
 */
package dev.torbevia.client;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Registers the client-only config screen. */
public final class ConfigScreen {

    private ConfigScreen() {}

    public static void register(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class,
                ConfigurationScreen::new);
    }
}
