// Stand-in for Minecraft's Container: only what the mod calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** A fixed number of item slots. */
public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    /** Takes up to amount items out of a slot. */
    ItemStack removeItem(int slot, int amount);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() {
        return 99;
    }

    /**
     * A no-op default here, whereas the game's Container leaves setChanged abstract.
     */
    default void setChanged() {
    }

    void clearContent();
}
