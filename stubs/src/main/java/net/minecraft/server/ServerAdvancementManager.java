// Stand-in for Minecraft's ServerAdvancementManager: only what the mod calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** The server's loaded advancements by id. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    @Nullable
    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    /** Stand-in: what loading the data pack's advancement files would add. */
    public void add(AdvancementHolder advancement) {
        advancements.put(advancement.id(), advancement);
    }
}
