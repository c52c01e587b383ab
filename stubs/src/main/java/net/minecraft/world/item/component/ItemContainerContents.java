// Stand-in for Minecraft's ItemContainerContents: only what the mod calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** The stacks of a container, by slot, held as an item component (copies on the way in and out). */
public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC = StreamCodec.of(
            (buf, c) -> {
                buf.writeVarInt(c.items.size());
                for (ItemStack s : c.items) ItemStack.STREAM_CODEC.encode(buf, s);
            },
            buf -> {
                int n = buf.readVarInt();
                List<ItemStack> items = new ArrayList<>(n);
                for (int i = 0; i < n; i++) items.add(ItemStack.STREAM_CODEC.decode(buf));
                return new ItemContainerContents(items);
            });

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        List<ItemStack> copy = new ArrayList<>(items.size());
        for (ItemStack s : items) copy.add(s.copy());
        this.items = Collections.unmodifiableList(copy);
    }

    /** Slot i holds items.get(i); trailing empty slots are dropped. */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int last = items.size();
        while (last > 0 && items.get(last - 1).isEmpty()) last--;
        return last == 0 ? EMPTY : new ItemContainerContents(items.subList(0, last));
    }

    public int getSlots() {
        return items.size();
    }

    public ItemStack getStackInSlot(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot).copy() : ItemStack.EMPTY;
    }

    /** [{slot, item}] for the non-empty slots. */
    public Tag save() {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot", i);
            entry.put("item", items.get(i).save(null));
            list.add(entry);
        }
        return list;
    }

    /**
     * Slot numbers are not checked here, so a large slot grows the list to match. Minecraft's
     * codec for this component limits slots to 0 through 255.
     */
    public static ItemContainerContents load(Tag tag) {
        if (!(tag instanceof ListTag list)) return EMPTY;
        int size = 0;
        for (int i = 0; i < list.size(); i++) size = Math.max(size, list.getCompound(i).getInt("slot") + 1);
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < size; i++) items.add(ItemStack.EMPTY);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            items.set(entry.getInt("slot"), ItemStack.parseOptional(null, entry.getCompound("item")));
        }
        return fromItems(items);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = items.size();
        for (ItemStack s : items) h = 31 * h + s.getItem().hashCode() * 31 + s.getCount();
        return h;
    }
}
