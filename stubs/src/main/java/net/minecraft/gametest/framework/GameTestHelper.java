// Stand-in for Minecraft's GameTestHelper: only what the mod calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import org.jetbrains.annotations.Nullable;

public class GameTestHelper {
    private final ServerLevel level;
    private long tick;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Runnable> eachTick = new ArrayList<>();
    private boolean succeeded;
    private @Nullable RuntimeException failure;

    private record Scheduled(long due, Runnable action) {}

    public GameTestHelper(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public void succeed() {
        succeeded = true;
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void runAfterDelay(long delay, Runnable action) {
        runAtTick(tick + delay, action);
    }

    // Retries the check each tick; the test passes the first time it returns without throwing.
    public void succeedWhen(Runnable check) {
        eachTick.add(() -> {
            try {
                check.run();
                succeed();
            } catch (GameTestAssertException notYet) {
                // not yet
            }
        });
    }

    public GameTestSequence startSequence() {
        return new GameTestSequence(this);
    }

    // Stand-in: runs what is due at the current tick, then advances it. A throw ends the test as failed.
    public void tick() {
        if (isDone())
            return;
        try {
            List<Runnable> due = new ArrayList<>();
            scheduled.removeIf(s -> {
                if (s.due() > tick)
                    return false;
                due.add(s.action());
                return true;
            });
            for (Runnable r : due) {
                if (isDone())
                    return;
                r.run();
            }
            for (Runnable r : new ArrayList<>(eachTick)) {
                if (isDone())
                    return;
                r.run();
            }
        } catch (RuntimeException e) {
            failure = e;
        } finally {
            tick++;
        }
    }

    // Stand-in: a run at the given tick (used by sequences).
    void runAtTick(long due, Runnable action) {
        scheduled.add(new Scheduled(due, action));
    }

    // Stand-in: the current test tick.
    public long getTick() {
        return tick;
    }

    // Stand-in: the test's outcome for a runner.
    public boolean hasSucceeded() {
        return succeeded;
    }

    public @Nullable RuntimeException getFailure() {
        return failure;
    }

    public boolean isDone() {
        return succeeded || failure != null;
    }
}
