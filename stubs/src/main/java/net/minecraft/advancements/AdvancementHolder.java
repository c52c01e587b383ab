// Stand-in for Minecraft's AdvancementHolder: only what the mod calls.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

/** A loaded advancement: its id and the names of its criteria (all needed for it to be done). */
public record AdvancementHolder(ResourceLocation id, Collection<String> criteria) {
    public AdvancementHolder {
        criteria = List.copyOf(criteria);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof AdvancementHolder h && id.equals(h.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
