// Stand-in for NeoForge FML's ParallelDispatchEvent: only what the mod calls.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

// A setup event posted on the mod bus; work enqueued by listeners runs after all listeners have run.
public abstract class ParallelDispatchEvent extends Event implements net.neoforged.fml.event.IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        synchronized (work) {
            work.add(() -> {
                try {
                    task.run();
                    done.complete(null);
                } catch (Throwable t) {
                    done.completeExceptionally(t);
                    throw t;
                }
            });
        }
        return done;
    }

    // Stand-in: run the enqueued work in order, on the calling (main) thread.
    public void runEnqueuedWork() {
        List<Runnable> todo;
        synchronized (work) {
            todo = new ArrayList<>(work);
            work.clear();
        }
        for (Runnable r : todo) r.run();
    }

    // Stand-in: what a loader does with such an event: post it on the mod bus, then run its enqueued work.
    public static <E extends ParallelDispatchEvent> E dispatch(IEventBus modBus, E event) {
        // Listeners run on this thread here, while NeoForge runs mods' setup listeners on parallel
        // worker threads.
        modBus.post(event);
        event.runEnqueuedWork();
        return event;
    }
}
