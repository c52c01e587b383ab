// Stand-in for NeoForge's IItemHandlerModifiable: only what the mod calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    // Replaces the slot's stack, without checks.
    void setStackInSlot(int slot, ItemStack stack);
}
