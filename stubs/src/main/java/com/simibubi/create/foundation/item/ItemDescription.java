// Stand-in for Create's ItemDescription: only what the mod calls.
package com.simibubi.create.foundation.item;

import java.util.List;

import net.createmod.catnip.lang.FontHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemDescription {
    // Adds the item's summary line, translated from "<item description id>.tooltip.summary".
    public static class Modifier implements TooltipModifier {
        protected final Item item;
        protected final FontHelper.Palette palette;

        public Modifier(Item item, FontHelper.Palette palette) {
            this.item = item;
            this.palette = palette;
        }

        @Override
        public void modify(ItemStack stack, List<Component> tooltip, boolean advanced) {
            // Unlike Create, which shows the summary only with Shift held, this stub always adds
            // it.
            tooltip.add(Component.translatable(item.getDescriptionId() + ".tooltip.summary").withColor(palette.primary()));
        }
    }
}
