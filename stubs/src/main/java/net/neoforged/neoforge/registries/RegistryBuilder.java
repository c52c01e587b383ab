// Stand-in for NeoForge's RegistryBuilder: only what the mod calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

// Makes a new (modded) registry; it gets its RegisterEvent once NewRegistryEvent.register has listed it.
public class RegistryBuilder<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;

    public RegistryBuilder(ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
    }

    public Registry<T> create() {
        return new Registry<>(registryKey);
    }
}
