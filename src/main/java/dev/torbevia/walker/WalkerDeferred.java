package dev.torbevia.walker;

import dev.torbevia.TorbeVia;

import java.util.ArrayDeque;
import java.util.Queue;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Work that must not run inside Sable's block entity tick, queued and run at
 * the end of the server tick.
 */
@EventBusSubscriber(modid = "let_it_walk")
public final class WalkerDeferred {
    /**
     * Not thread safe. It is used only from the server thread.
     */
    private static final Queue<Runnable> LATER = new ArrayDeque<>();

    /**
     * Whether we are between the start and end of Sable's block entity tick.
     * Single-threaded server tick, no lock.
     */
    private static boolean inActorTick;

    private WalkerDeferred() {
    }

    public static void enterActorTick() {
        inActorTick = true;
    }

    public static void leaveActorTick() {
        inActorTick = false;
    }

    /**
     * Called on paths that change a sub-level's shape; reports when such a
     * path runs inside Sable's block entity tick.
     */
    public static void checkNotInActorTick(String what) {
        if (!inActorTick) {
            return;
        }
        IllegalStateException where = new IllegalStateException(what + " inside Sable's block entity tick");
        // Throw only when the debug property is set; otherwise log.
        if (Boolean.getBoolean("let_it_walk.debug")) {
            throw where;
        }
        TorbeVia.LOGGER.error("{} inside Sable's block entity tick: the game may stop", what, where);
    }

    public static void later(Runnable work) {
        LATER.add(work);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Only the work queued before this tick; anything queued while running waits.
        int n = LATER.size();
        while (n-- > 0) {
            Runnable work = LATER.poll();
            if (work == null) {
                break;
            }
            try {
                work.run();
            } catch (RuntimeException e) {
                TorbeVia.LOGGER.error("Walker rebuild failed", e);
            }
        }
    }

}
