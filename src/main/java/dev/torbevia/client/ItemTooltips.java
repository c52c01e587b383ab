/*
 * Attaches a Create description tooltip, followed by kinetic stats, to the mod's block items plus
 * the leg positioner and remote controller, leaving out the Klaxium casing item.
 */
package dev.torbevia.client;

import com.simibubi.create.foundation.item.ItemDescription;
import com.simibubi.create.foundation.item.KineticStats;
import com.simibubi.create.foundation.item.TooltipModifier;

import dev.torbevia.ModContent;

import net.createmod.catnip.lang.FontHelper;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Create-style item tooltips for the mod's block items (except the Klaxium casing) and
 * for the leg positioner and remote controller. */
final class ItemTooltips {

    private ItemTooltips() {}

    static void register() {
        for (DeferredHolder<Item, ? extends Item> entry : ModContent.ITEMS.getEntries()) {
            // Only block items and the two named non-block items pass; every other registered item
            // is skipped.
            if (!(entry.get() instanceof BlockItem)
                    && entry.get() != ModContent.LEG_POSITIONER.get()
                    && entry.get() != ModContent.REMOTE_CONTROLLER.get()) {
                continue;
            }
            if (entry.get() == ModContent.KLAXIUM_CASING_ITEM.get()) continue;
            // KineticStats.create can yield null for items without kinetic data; mapNull lets the
            // description chain still be built for those items.
            TooltipModifier.REGISTRY.register(entry.get(), new ItemDescription.Modifier(
                            entry.get(), FontHelper.Palette.STANDARD_CREATE)
                    .andThen(TooltipModifier.mapNull(KineticStats.create(entry.get()))));
        }
    }
}
