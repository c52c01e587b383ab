// Stand-in for Minecraft's GameTestSequence: only what the mod calls.
package net.minecraft.gametest.framework;

public class GameTestSequence {
    private final GameTestHelper helper;
    private long cursor;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
        this.cursor = helper.getTick();
    }

    public GameTestSequence thenIdle(int ticks) {
        cursor += ticks;
        return this;
    }

    public GameTestSequence thenExecute(Runnable action) {
        helper.runAtTick(cursor, action);
        return this;
    }

    // Runs the action on each of the next ticks.
    public GameTestSequence thenExecuteFor(int ticks, Runnable action) {
        for (int i = 0; i < ticks; i++)
            helper.runAtTick(cursor + i, action);
        cursor += ticks;
        return this;
    }

    public void thenSucceed() {
        helper.runAtTick(cursor, helper::succeed);
    }
}
