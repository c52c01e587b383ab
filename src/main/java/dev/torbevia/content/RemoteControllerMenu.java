/*
 * Edits a remote controller's frequency slots through a held-item ghost menu. The ghost inventory
 * is loaded from the stack's container data, shown as two slots per redstone key column, and
 * written back to the same stack in saveData.
 */
package dev.torbevia.content;

import com.simibubi.create.foundation.gui.menu.HeldItemGhostItemMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Frequency-slot menu for the remote controller: standard player slots plus
 * a ghost grid of two slots per key column. The held item holds the ghost
 * inventory.
 */
public class RemoteControllerMenu extends HeldItemGhostItemMenu {

    public RemoteControllerMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf extraData) {
        super(type, id, inv, extraData);
    }

    public RemoteControllerMenu(MenuType<?> type, int id, Inventory inv, ItemStack contentHolder) {
        super(type, id, inv, contentHolder);
    }

    @Override
    protected ItemStackHandler createGhostInventory() {
        // Builds a fresh snapshot from the held stack, so edits reach the item only when saveData
        // writes them back.
        return RemoteControllerItem.frequencies(contentHolder);
    }

    @Override
    protected void addSlots() {
        addPlayerSlots(8, 131);
        // Columns start at x 12 and step 24; the rows sit at y 34 and 52. Slots are numbered down
        // each column, so slots 0 and 1 are the first column's top and bottom.
        int x = 12;
        int slot = 0;
        for (int column = 0; column < PilotControlsBlockEntity.REDSTONE_KEYS.length; column++) {
            for (int row = 0; row < 2; row++)
                addSlot(new SlotItemHandler(ghostInventory, slot++, x, 34 + row * 18));
            x += 24;
        }
    }

    @Override
    protected void saveData(ItemStack contentHolder) {
        RemoteControllerItem.setFrequencies(contentHolder, ghostInventory);
    }

    @Override
    protected boolean allowRepeats() {
        // Returning true lets the same frequency item sit in more than one slot.
        return true;
    }
}
