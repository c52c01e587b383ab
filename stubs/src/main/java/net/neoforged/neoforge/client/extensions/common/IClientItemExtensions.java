// Stand-in for NeoForge's IClientItemExtensions: only what the mod calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

// Client behaviour of an item; registered per item with RegisterClientExtensionsEvent.
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    // The renderer for "builtin/entity" item models; none unless the item provides one.
    @Nullable
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }

    final class Registry {
        static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();

        private Registry() {
        }
    }
}
