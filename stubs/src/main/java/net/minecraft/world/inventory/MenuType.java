// Stand-in for Minecraft's MenuType: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** A registered kind of menu, with the constructor that builds it from a container id and an inventory. */
public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    /** The constructor given at creation (NeoForge's buffer-reading factories are kept here). */
    public MenuSupplier<T> constructor() {
        return constructor;
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
