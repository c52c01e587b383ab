// Stand-in for Minecraft's PlayerAdvancements: only what the mod calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

/** One player's progress on each advancement. */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a.criteria()));
    }

    /** Grants one criterion; true if it was not granted before. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        // Minecraft also grants rewards on completion; this only records progress.
        return getOrStartProgress(advancement).grantProgress(criterion);
    }
}
