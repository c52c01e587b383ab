// Stand-in for NeoForge's RegisterEvent: only what the mod calls.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

// Posted on the mod bus once per registry; listeners (DeferredRegisters) add their entries to it.
public class RegisterEvent extends Event implements net.neoforged.fml.event.IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    // Stand-in: what the loader does: one RegisterEvent per built-in registry on the mod bus,
    // blocks first, then items, then every other registry in BuiltInRegistries.REGISTRY order.
    public static void postAll(IEventBus modBus) {
        List<Registry<?>> order = new ArrayList<>();
        order.add(BuiltInRegistries.BLOCK);
        order.add(BuiltInRegistries.ITEM);
        for (Registry<?> r : BuiltInRegistries.REGISTRY) {
            if (!order.contains(r)) order.add(r);
        }
        for (Registry<?> r : order) modBus.post(new RegisterEvent(r.key(), r));
    }
}
