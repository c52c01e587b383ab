// Stand-in for Minecraft's HolderLookup: only what the mod calls.
package net.minecraft.core;

/** Entry lookup of one registry (Registry.asLookup()). */
public interface HolderLookup<T> extends HolderGetter<T> {
    /** Access to the registries during save and load (RegistryAccess.BUILTIN is one). */
    interface Provider {
    }
}
