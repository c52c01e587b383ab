// Stand-in for Minecraft's AbstractContainerMenu: only what the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** An open menu: its slots and the stack on the cursor. */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Closing: the cursor stack goes back to the player's inventory. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().add(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * A click on a slot: PICKUP takes, puts, merges or swaps with the cursor stack; QUICK_MOVE runs
     * quickMoveStack. Other click types do nothing here.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // In Minecraft, id -999 is a click outside the window and drops the cursor stack; this
        // stub ignores it like any other out-of-range id.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            // Called once here; Minecraft calls it again while it keeps returning a non-empty
            // stack of the slot's item.
            quickMoveStack(player, slotId);
            return;
        }
        if (clickType != ClickType.PICKUP) return;
        ItemStack in = slot.getItem();
        if (carried.isEmpty()) {
            if (!in.isEmpty() && slot.mayPickup(player)) {
                int n = button == 0 ? in.getCount() : (in.getCount() + 1) / 2;
                carried = slot.remove(n);
                slot.onTake(player, carried);
            }
        } else if (slot.mayPlace(carried)) {
            if (in.isEmpty()) {
                int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                slot.setByPlayer(carried.split(n));
            } else if (ItemStack.isSameItemSameComponents(in, carried)) {
                int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(in) - in.getCount());
                if (n > 0) {
                    in.grow(n);
                    carried.shrink(n);
                    slot.setChanged();
                }
            } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack old = in;
                slot.setByPlayer(carried);
                carried = old;
            }
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    /**
     * Empty in this stub; Minecraft sends changed slots to the menu's listeners here.
     */
    public void broadcastChanges() {
    }
}
