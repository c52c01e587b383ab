// Stand-in for Create's MenuBase: a menu over a content holder, with the player's inventory slots.
package com.simibubi.create.foundation.gui.menu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;

public abstract class MenuBase<T> extends AbstractContainerMenu {
    public Player player;
    public Inventory playerInventory;
    public T contentHolder;

    // Client: the content holder is read from the opening buffer.
    protected MenuBase(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf extraData) {
        super(type, id);
        init(inv, createOnClient(extraData));
    }

    // Server: the content holder is given.
    protected MenuBase(MenuType<?> type, int id, Inventory inv, T contentHolder) {
        super(type, id);
        init(inv, contentHolder);
    }

    protected void init(Inventory inv, T contentHolder) {
        this.player = inv.player;
        this.playerInventory = inv;
        this.contentHolder = contentHolder;
        initAndReadInventory(contentHolder);
        addSlots();
        broadcastChanges();
    }

    protected abstract T createOnClient(RegistryFriendlyByteBuf extraData);

    protected abstract void initAndReadInventory(T contentHolder);

    protected abstract void addSlots();

    protected abstract void saveData(T contentHolder);

    // The 27 inventory slots, then the hotbar 58 pixels below the first row.
    protected void addPlayerSlots(int x, int y) {
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new Slot(playerInventory, col + row * 9 + 9, x + col * 18, y + row * 18));
        for (int hotbar = 0; hotbar < 9; ++hotbar)
            addSlot(new Slot(playerInventory, hotbar, x + hotbar * 18, y + 58));
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        saveData(contentHolder);
    }

    /**
     * Create's version also asks a content holder that implements IInteractionChecker whether the
     * player may still use it; this stub checks only for null.
     */
    @Override
    public boolean stillValid(Player player) {
        return contentHolder != null;
    }
}
