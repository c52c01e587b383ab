package dev.torbevia.walker;

import static org.junit.jupiter.api.Assertions.*;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.demo.DemoWalkers;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The server's stop, as the start does when its input ends: runs in a JVM of its own, as a stopped server is done. */
class ServerStopTest {
    @Test
    void serverStopForgetsTrackedWalkersAndTheGuardedConstraintsOfEachLevelsPipeline() throws Exception {
        PilotedWalker.build(DemoWalkers.Type.BUILT_SPIDER);
        // The live HELD list is kept, so the stop must clear it in place for the check after it to
        // see it empty.
        Field f = ConstraintGuard.class.getDeclaredField("HELD");
        f.setAccessible(true);
        List<?> held = (List<?>) f.get(null);
        assertFalse(held.isEmpty(), "the guard holds the walker's constraints");
        UUID walker = UUID.randomUUID();
        WalkerTracker.trackId(walker, Game.LEVEL, new BlockPos(5, 70, 5));
        assertNotNull(WalkerTracker.find(walker));
        // A walker whose assembly show is running when the server stops is not assembled afterwards.
        BlockPos at = Game.area();
        BlockPos core = DemoWalkers.place(Game.LEVEL, at, Direction.NORTH, DemoWalkers.Type.BUILT_SPIDER, at.getY());
        // An empty-hand click on the placed core starts its assembly show.
        Game.LEVEL.getBlockState(core).useWithoutItem(Game.LEVEL, Game.PLAYER, new BlockHitResult(Vec3.atCenterOf(core), Direction.UP, core, false));
        // The server stays stopped afterwards, which is why this test runs in a JVM of its own.
        Game.SERVER.stop();
        assertNull(WalkerTracker.find(walker));
        assertTrue(held.isEmpty(), "forgotten with the level's pipeline, which the stop disposed");
        // Were the show still running, these ticks would let it assemble and the core block would
        // be gone.
        Game.tick(41);
        assertTrue(Game.LEVEL.getBlockState(core).is(ModContent.WALKER_CORE.get()), "the show was dropped");
    }
}
