// Stand-in for Create's TooltipModifier: only what the mod calls.
package com.simibubi.create.foundation.item;

import com.simibubi.create.api.registry.SimpleRegistry;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

// Changes the tooltip lines of an item's stacks.
@FunctionalInterface
public interface TooltipModifier {
    SimpleRegistry<Item, TooltipModifier> REGISTRY = SimpleRegistry.create();

    TooltipModifier EMPTY = (stack, tooltip, advanced) -> {
    };

    void modify(ItemStack stack, List<Component> tooltip, boolean advanced);

    default TooltipModifier andThen(TooltipModifier after) {
        if (after == EMPTY)
            return this;
        return (stack, tooltip, advanced) -> {
            modify(stack, tooltip, advanced);
            after.modify(stack, tooltip, advanced);
        };
    }

    static TooltipModifier mapNull(@Nullable TooltipModifier modifier) {
        return modifier == null ? EMPTY : modifier;
    }
}
