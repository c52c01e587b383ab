// Stand-in for Create's HeldItemGhostItemMenu: only what the mod calls.
package com.simibubi.create.foundation.gui.menu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

// A ghost item menu over the stack in the player's main hand.
public abstract class HeldItemGhostItemMenu extends GhostItemMenu<ItemStack> {
    protected HeldItemGhostItemMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf extraData) {
        super(type, id, inv, extraData);
    }

    protected HeldItemGhostItemMenu(MenuType<?> type, int id, Inventory inv, ItemStack contentHolder) {
        super(type, id, inv, contentHolder);
    }

    @Override
    protected ItemStack createOnClient(RegistryFriendlyByteBuf extraData) {
        return ItemStack.STREAM_CODEC.decode(extraData);
    }

    // The held stack itself cannot be picked up while the menu is open.
    @Override
    public void clicked(int slotId, int dragType, ClickType clickType, Player player) {
        if (slotId == playerInventory.selected + 27 && clickType != ClickType.THROW)
            return;
        super.clicked(slotId, dragType, clickType, player);
    }
}
