// Stand-in for Minecraft's MenuScreens: only what the mod calls.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

/** The screen constructor registered per menu type (RegisterMenuScreensEvent fills it). */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
            ScreenConstructor<M, U> constructor) {
        if (SCREENS.containsKey(type)) throw new IllegalStateException("Duplicate screen registration for " + type);
        SCREENS.put(type, constructor);
    }

    /**
     * The client's side of a menu the server opened: the menu built by its type from the open buffer (NeoForge's
     * buffer-reading factory) becomes the player's, and the screen registered for the type opens on it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId,
            Component title, RegistryFriendlyByteBuf data) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        // A type with no screen returns silently here; Minecraft logs a warning.
        if (constructor == null) return;
        Inventory inventory = minecraft.player.getInventory();
        T menu = type.constructor() instanceof IContainerFactory<?> factory
                ? (T) factory.create(containerId, inventory, data) : type.constructor().create(containerId, inventory);
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(constructor.create(menu, inventory, title));
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
