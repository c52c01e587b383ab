// Stand-in for NeoForge's NewRegistryEvent: only what the mod calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.Event;

// Posted on the mod buses before the RegisterEvents; a registry given here is listed in
// BuiltInRegistries.REGISTRY, so RegisterEvent.postAll posts for it too.
public class NewRegistryEvent extends Event implements net.neoforged.fml.event.IModBusEvent {
    public NewRegistryEvent() {
    }

    public <T> void register(Registry<T> registry) {
        if (BuiltInRegistries.REGISTRY.get(registry.key().location()) == null) {
            BuiltInRegistries.REGISTRY.register(registry.key().location(), registry);
        }
    }
}
