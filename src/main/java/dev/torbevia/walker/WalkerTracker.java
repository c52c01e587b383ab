package dev.torbevia.walker;

import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class WalkerTracker {

    /** body sub-level UUID -> walker core BlockPos. */
    private static final Map<UUID, BlockPos> CORES = new ConcurrentHashMap<>();

    /** walker id -> last known core location. */
    private static final Map<UUID, Located> BY_ID = new ConcurrentHashMap<>();

    private WalkerTracker() {}

    public record Located(ResourceKey<Level> level, BlockPos pos) {}

    public static void track(final SubLevel subLevel, final BlockPos corePos) {
        // Stores an immutable copy so a mutable position changed later by the caller cannot alter
        // the entry.
        CORES.put(subLevel.getUniqueId(), corePos.immutable());
    }

    /** Remember where a walker's core is right now. */
    public static void trackId(final UUID walkerId, final Level level, final BlockPos corePos) {
        BY_ID.put(walkerId, new Located(level.dimension(), corePos.immutable()));
    }

    public static void forget(final BlockPos corePos) {
        // Removes every body mapped to this core, since several sub-levels may share one core
        // position.
        CORES.values().removeIf(corePos::equals);
        // Matches by position only, so a walker at the same coordinates in another dimension is
        // forgotten too.
        BY_ID.values().removeIf(l -> l.pos.equals(corePos));
    }

    public static @Nullable BlockPos coreOf(final SubLevel subLevel) {
        return CORES.get(subLevel.getUniqueId());
    }

    /** Where an id-tagged walker last was, or null if unknown. */
    public static @Nullable Located find(final UUID walkerId) {
        return BY_ID.get(walkerId);
    }

    /**
     * Is this body sub-level part of a walker (its own body or one of its
     * leg segments)? Reads only our tracking map and already-loaded cores.
     */
    public static boolean isWalkerBody(final Level level, final UUID body) {
        if (CORES.containsKey(body)) return true;
        // Iterates a snapshot of the distinct core positions, so concurrent track/forget calls
        // cannot disturb the loop and a core shared by several bodies is scanned once.
        for (final BlockPos core : new HashSet<>(CORES.values())) {
            // Skips unloaded cores so the check never forces a chunk load; a leg whose core is
            // unloaded reads as not a walker body.
            if (!level.isLoaded(core)) continue;
            if (level.getBlockEntity(core) instanceof WalkerCoreBlockEntity be) {
                for (final LegRuntime leg : be.legs) {
                    if (leg.built.segments.contains(body)) return true;
                }
            }
        }
        return false;
    }

    public static String debug() {
        return CORES.toString();
    }

    public static void clear() {
        CORES.clear();
        BY_ID.clear();
    }
}
