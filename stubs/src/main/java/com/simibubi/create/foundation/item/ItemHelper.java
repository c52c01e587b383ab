// Stand-in for Create's ItemHelper: only what the mod calls.
package com.simibubi.create.foundation.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class ItemHelper {
    // Copies the container's stacks into the handler, slot by slot, as far as both reach.
    public static void fillItemStackHandler(ItemContainerContents contents, IItemHandlerModifiable inv) {
        int n = Math.min(contents.getSlots(), inv.getSlots());
        for (int i = 0; i < n; i++)
            inv.setStackInSlot(i, contents.getStackInSlot(i).copy());
    }

    // A container holding copies of every slot of the handler.
    public static ItemContainerContents containerContentsFromHandler(IItemHandler inv) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < inv.getSlots(); i++)
            items.add(inv.getStackInSlot(i).copy());
        return ItemContainerContents.fromItems(items);
    }
}
