// Stand-in for Create's GhostItemMenu: only what the mod calls.
package com.simibubi.create.foundation.gui.menu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A menu whose slots after the 36 player slots are ghost slots: clicking one with an item puts a copy of one
 * of it there, clicking with an empty hand clears it; the player's items never move into them.
 */
public abstract class GhostItemMenu<T> extends MenuBase<T> {
    public ItemStackHandler ghostInventory;

    protected GhostItemMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf extraData) {
        super(type, id, inv, extraData);
    }

    protected GhostItemMenu(MenuType<?> type, int id, Inventory inv, T contentHolder) {
        super(type, id, inv, contentHolder);
    }

    protected abstract ItemStackHandler createGhostInventory();

    // Whether the same item may sit in several ghost slots.
    protected abstract boolean allowRepeats();

    @Override
    protected void initAndReadInventory(T contentHolder) {
        ghostInventory = createGhostInventory();
    }

    @Override
    public void clicked(int slotId, int dragType, ClickType clickType, Player player) {
        if (slotId < 36) {
            super.clicked(slotId, dragType, clickType, player);
            return;
        }
        if (clickType == ClickType.THROW)
            return;
        int slot = slotId - 36;
        if (slot >= ghostInventory.getSlots())
            return;
        ItemStack held = getCarried();
        if (held.isEmpty()) {
            ghostInventory.setStackInSlot(slot, ItemStack.EMPTY);
            return;
        }
        if (!allowRepeats() && contains(held))
            return;
        ItemStack copy = held.copy();
        copy.setCount(1);
        ghostInventory.setStackInSlot(slot, copy);
    }

    // Shift-click from the player's inventory fills the first empty ghost slot with a copy.
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 36) {
            ItemStack stack = slots.get(index).getItem();
            if (stack.isEmpty() || (!allowRepeats() && contains(stack)))
                return ItemStack.EMPTY;
            for (int i = 0; i < ghostInventory.getSlots(); i++) {
                if (ghostInventory.getStackInSlot(i).isEmpty()) {
                    ItemStack copy = stack.copy();
                    copy.setCount(1);
                    ghostInventory.setStackInSlot(i, copy);
                    break;
                }
            }
        } else {
            ghostInventory.setStackInSlot(index - 36, ItemStack.EMPTY);
        }
        return ItemStack.EMPTY;
    }

    // Empties every ghost slot.
    public void clearContents() {
        for (int i = 0; i < ghostInventory.getSlots(); i++)
            ghostInventory.setStackInSlot(i, ItemStack.EMPTY);
    }

    // Client: asks the server to clear its copy of this menu too.
    public void sendClearPacket() {
        PacketDistributor.sendToServer(ClearMenuPacket.INSTANCE);
    }

    private boolean contains(ItemStack stack) {
        for (int i = 0; i < ghostInventory.getSlots(); i++)
            if (ItemStack.isSameItemSameComponents(ghostInventory.getStackInSlot(i), stack))
                return true;
        return false;
    }
}
