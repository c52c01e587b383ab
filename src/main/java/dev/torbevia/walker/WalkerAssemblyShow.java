package dev.torbevia.walker;

import dev.torbevia.WalkerAdvancements;
import dev.torbevia.network.AssemblyShowPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * A short timed show played before a walker is assembled.
 *
 * <p>{@link #begin} plans the assembly with {@link BuiltLegAssembler#preview}, sends the
 * parts to the clients tracking the core through {@link AssemblyShowPayload}, and records
 * one show per core. Every server tick the next parts whose moment has come play a
 * placing sound at their centre; after {@link #TICKS} ticks {@link WalkerAssembler#assemble}
 * runs and its result is reported to the player who started the show.
 */
@EventBusSubscriber(modid = "let_it_walk")
public final class WalkerAssemblyShow {
    private WalkerAssemblyShow() {}

    /** Length of the show in ticks: two seconds. */
    public static final int TICKS = 40;

    /**
     * The tick at which part {@code i} of {@code parts} switches on.
     *
     * <p>Parts are spread evenly from tick 0 to tick 32; a single part starts at once.
     */
    public static int startOf(int i, int parts) {
        // Integer division spreads the starts over ticks 0 to 32, leaving eight ticks before
        // TICKS. With five parts they start at 0, 8, 16, 24 and 32. The guard keeps a single part
        // from dividing by zero.
        return parts <= 1 ? 0 : i * 32 / (parts - 1);
    }

    private record Show(ServerLevel level, BlockPos core, @Nullable UUID player,
                        long start, List<net.minecraft.world.phys.Vec3> centres, int[] lit) {}

    /**
     * Keyed by the immutable core position, so a core holds one show at a time. Only the server
     * tick thread should touch it, since a plain HashMap has no locking.
     */
    private static final Map<BlockPos, Show> SHOWS = new HashMap<>();

    /**
     * Starts a show, or reports why there cannot be one. The assembly is previewed
     * first, so a show never plays for a machine the preview refuses.
     *
     * @return {@code null} on success, or the refusal, showing nothing
     */
    @Nullable
    public static Component begin(ServerLevel level, BlockPos core, @Nullable ServerPlayer player) {
        // A mutable position used as a map key could change after it is stored and never be found
        // again.
        BlockPos key = core.immutable();
        if (SHOWS.containsKey(key)) {
            return Component.translatable("let_it_walk.assembly.assembling");
        }

        BuiltLegAssembler.Preview preview = BuiltLegAssembler.preview(level, key);
        if (preview.problem() != null) {
            return preview.problem();
        }

        List<List<BlockPos>> parts = new ArrayList<>();
        List<net.minecraft.world.phys.Vec3> centres = new ArrayList<>();
        for (Set<BlockPos> part : preview.parts()) {
            parts.add(List.copyOf(part));
            double sx = 0, sy = 0, sz = 0;
            for (BlockPos p : part) {
                sx += p.getX() + 0.5;
                sy += p.getY() + 0.5;
                sz += p.getZ() + 0.5;
            }
            // An empty part has no centre of its own, so its sound plays at the centre of the core
            // block.
            centres.add(part.isEmpty()
                ? Vec3.atCenterOf(key)
                : new net.minecraft.world.phys.Vec3(
                    sx / part.size(), sy / part.size(), sz / part.size()));
        }

        // The player is stored as a UUID and looked up again at the end, because the player may
        // have logged out by then. The one-element array lets the record's lit counter be advanced
        // in place.
        SHOWS.put(key, new Show(level, key, player == null ? null : player.getUUID(),
            level.getGameTime(), centres, new int[]{0}));

        // Only clients tracking the core's chunk see the show; the server keeps just the centres
        // for the sounds.
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(key),
            new AssemblyShowPayload(parts));
        return null;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (SHOWS.isEmpty()) return;

        Iterator<Show> it = SHOWS.values().iterator();
        while (it.hasNext()) {
            Show show = it.next();
            // Ticks elapsed, measured against the same level's game time. If several ticks are
            // missed at once, the loop below catches up on every part that is due.
            long t = show.level.getGameTime() - show.start;
            int parts = show.centres.size();

            // Catch up every part whose moment has arrived.
            while (show.lit[0] < parts && startOf(show.lit[0], parts) <= t) {
                net.minecraft.world.phys.Vec3 at = show.centres.get(show.lit[0]++);
                show.level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.NETHERITE_BLOCK_PLACE, SoundSource.BLOCKS, 1.0F, 0.8F);
            }

            if (t < TICKS) continue;
            // Removing through the iterator is the only way to drop the show while iterating
            // SHOWS.values().
            it.remove();

            // The show is over. Assemble now, for real.
            ServerPlayer player = show.player == null ? null
                : show.level.getServer().getPlayerList().getPlayer(show.player);
            // Assembling in an unloaded chunk is skipped, and nothing is reported to the player.
            if (!show.level.isLoaded(show.core)) continue;
            Component result = WalkerAssembler.assemble(show.level, show.core);
            // Assembly runs even when the player has left; only the report is skipped.
            if (player == null) continue;
            // Only anything other than success is shown in chat.
            String resultKey = result.getContents() instanceof TranslatableContents tc
                ? tc.getKey() : null;
            // Success is recognised by its translation key alone. Any other kind of component is
            // treated as a failure and shown.
            if (!"let_it_walk.assembly.success".equals(resultKey)) {
                player.displayClientMessage(result, false);
            }
            WalkerAdvancements.assembled(player, result);
        }
    }

    /** Drops every show. */
    public static void clear() {
        SHOWS.clear();
    }
}
