// Stand-in for NeoForge's RegisterClientExtensionsEvent: only what the mod calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

// Posted on the mod bus; what is registered is what IClientItemExtensions.of(item) answers.
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (IClientItemExtensions.Registry.ITEMS.containsKey(item))
                throw new IllegalStateException("Client item extensions registered twice for " + item);
            IClientItemExtensions.Registry.ITEMS.put(item, extensions);
        }
    }
}
