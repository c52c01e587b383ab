// Stand-in for Minecraft's Inventory: only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 36 main slots (0-8 the hotbar), 4 armor slots and the off-hand slot. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;

    public final List<ItemStack> items = filled(INVENTORY_SIZE);
    public final List<ItemStack> armor = filled(4);
    public final List<ItemStack> offhand = filled(1);
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    private static List<ItemStack> filled(int n) {
        List<ItemStack> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(ItemStack.EMPTY);
        return list;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    /** The stack in the selected hotbar slot. */
    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /**
     * Adds a stack: first onto stacks of the same item and components, then into empty main slots.
     * The given stack shrinks by what went in; true when all of it went in.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (ItemStack s : merged()) {
            if (stack.isEmpty()) break;
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                int room = Math.min(s.getMaxStackSize(), getMaxStackSize()) - s.getCount();
                int moved = Math.min(room, stack.getCount());
                if (moved > 0) {
                    s.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            // Returns false, with what was merged already taken from the stack; the game instead,
            // for a player with infinite materials, empties what did not fit and returns true.
            if (free < 0) return false;
            int moved = Math.min(stack.getCount(), Math.min(stack.getMaxStackSize(), getMaxStackSize()));
            items.set(free, stack.copyWithCount(moved));
            stack.shrink(moved);
        }
        setChanged();
        return true;
    }

    /** Main slots, selected first, then the off hand. */
    private List<ItemStack> merged() {
        List<ItemStack> order = new ArrayList<>();
        order.add(getSelected());
        order.add(offhand.get(0));
        for (int i = 0; i < items.size(); i++) if (i != selected) order.add(items.get(i));
        return order;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    private List<ItemStack> listOf(int slot) {
        if (slot < items.size()) return items;
        if (slot < items.size() + armor.size()) return armor;
        return offhand;
    }

    private int indexIn(int slot) {
        if (slot < items.size()) return slot;
        if (slot < items.size() + armor.size()) return slot - items.size();
        return slot - items.size() - armor.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        return listOf(slot).get(indexIn(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) return;
        listOf(slot).set(indexIn(slot), stack);
        // Inventory keeps Container's empty setChanged here, whereas the game's Inventory counts
        // each change.
        setChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = s.split(amount);
        if (s.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return taken;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }
}
