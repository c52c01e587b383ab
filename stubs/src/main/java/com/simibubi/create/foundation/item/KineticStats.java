// Stand-in for Create's KineticStats: only what the mod calls.
package com.simibubi.create.foundation.item;

import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.base.IRotate;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

// Adds the stress impact or capacity of a kinetic block's item.
public class KineticStats implements TooltipModifier {
    protected final Block block;

    public KineticStats(Block block) {
        this.block = block;
    }

    // Null for items that are not kinetic blocks.
    @Nullable
    public static KineticStats create(Item item) {
        if (item instanceof BlockItem blockItem && blockItem.getBlock() instanceof IRotate)
            return new KineticStats(blockItem.getBlock());
        return null;
    }

    @Override
    public void modify(ItemStack stack, List<Component> tooltip, boolean advanced) {
        double impact = BlockStressValues.getImpact(block);
        double capacity = BlockStressValues.getCapacity(block);
        if (impact > 0)
            tooltip.add(Component.translatable("create.tooltip.stressImpact", impact));
        if (capacity > 0)
            tooltip.add(Component.translatable("create.tooltip.capacityProvided", capacity));
    }
}
