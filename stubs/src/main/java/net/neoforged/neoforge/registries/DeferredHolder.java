// Stand-in for NeoForge's DeferredHolder: only what the mod calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// A registry entry named ahead of time; its value exists once its RegisterEvent has run.
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceLocation id;
    /**
     * Only bind sets this; NeoForge's holder looks its value up in the registry by key.
     */
    private T value;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.registryKey = registryKey;
        this.id = id;
    }

    @Override
    public T get() {
        T v = value;
        if (v == null) throw new NullPointerException("Trying to access unbound value: " + id);
        return v;
    }

    public ResourceLocation getId() {
        return id;
    }

    // Set by the DeferredRegister when the entry is created in the registry.
    void bind(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + id + "}";
    }
}
