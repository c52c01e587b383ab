// Stand-in for Minecraft's HolderGetter: only what the mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/** Looks up registry entries by key. */
public interface HolderGetter<T> {
    Optional<Holder<T>> get(ResourceKey<T> key);
}
