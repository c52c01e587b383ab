/*
 * Tests WalkerLimbs' numbering and the pilot's manual limb control. limb(core, n) counts from 1,
 * arms before legs, front to back, left before right, and gives null outside that range. hold()
 * sends the input word and a limb with its up and forward counts, then ticks; the core moves that
 * limb's manualAim, and manualFoot follows it over ticks. Taking another limb, stale input or limb
 * 0 let go.
 */
package dev.torbevia.walker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.Game;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;


import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

public class WalkerLimbsTest {
    @Test
    void limbsAreNumberedArmsFirstThenLegsFromTheFrontLeftBeforeRight() {
        WalkerCoreBlockEntity spider = Walkers.build(DemoWalkers.Type.BUILT_SPIDER, c -> {}).core();
        // Six legs, so 1 to 6 are valid; 0 and 7 give null.
        assertEquals(6, spider.legs.size());
        assertNull(WalkerLimbs.limb(spider, 0));
        assertNull(WalkerLimbs.limb(spider, 7));
        double lastFront = Double.MAX_VALUE;
        for (int n = 1; n <= 6; n++) {
            LegRuntime leg = WalkerLimbs.limb(spider, n);
            double front = leg.built.restPivots[0][2]; // facing south: larger z is further forward
            assertTrue(front <= lastFront, "limb " + n + " is behind the one before");
            // Odd numbers are the left (-1) of each pair, so left comes first.
            if (n % 2 == 1) assertEquals(-1, leg.side, "limb " + n + " is the left of its pair");
            lastFront = front;
        }

        WalkerCoreBlockEntity giant = Walkers.build(DemoWalkers.Type.BUILT_GIANT, c -> {}).core();
        // On the giant the arms take 1 and 2, and legs start at 3.
        assertTrue(WalkerLimbs.limb(giant, 1).arm);
        assertTrue(WalkerLimbs.limb(giant, 2).arm);
        assertTrue(!WalkerLimbs.limb(giant, 3).arm && !WalkerLimbs.limb(giant, 4).arm);
    }

    @Test
    void heldLimbCountsLiftAndSwingItsFootTargetAndLettingGoClearsIt() {
        WalkerCoreBlockEntity core = Walkers.build(DemoWalkers.Type.BUILT_SPIDER, c -> {}).core();
        LegRuntime first = WalkerLimbs.limb(core, 1);
        // Zero counts still take the limb.
        hold(core, 1, 0, 0);
        assertNotNull(first.manualFoot, "taking the limb gives it a hand target");
        Vec3 start = first.manualAim.at;
        double reach = first.built.chain.reach();

        hold(core, 1, 20, 0);
        // Each count lifts the aim COUNT of the limb's reach: 20 counts give 20 × COUNT × reach.
        assertEquals(20 * WalkerLimbs.COUNT * reach, first.manualAim.at.y - start.y, 1e-6, "20 counts up lift the aim");
        Vec3 hand = first.manualFoot;
        // The hand moves toward the aim over ticks, so ten more ticks raise it.
        for (int i = 0; i < 10; i++) hold(core, 1, 20, 0);
        assertTrue(first.manualFoot.y > hand.y, "the hand follows the aim up");

        Vec3 aim = first.manualAim.at;
        hold(core, 1, 20, 15);
        assertTrue(first.manualAim.at.z > aim.z, "forward counts swing the aim forward (south)");
        // (15 - 30) & 0x3fff is 16369, the 14-bit form of -15.
        hold(core, 1, 20, (15 - 30) & 0x3fff);
        assertTrue(first.manualAim.at.z < aim.z + 1e-9, "counts wrapping below zero swing it back");

        // The aim stays within the limb's reach of its first joint, however far the mouse goes.
        for (int up = 2000; up <= 12000; up += 2000) hold(core, 1, up, 15);
        // The base is the core block's corner plus the first rest pivot; even 12000 counts up keep
        // the aim within REACH_USE × reach of it.
        double[] root = first.built.restPivots[0];
        Vec3 base = Vec3.atLowerCornerOf(core.getBlockPos()).add(root[0], root[1], root[2]);
        assertTrue(first.manualAim.at.distanceTo(base) <= WalkerLimbs.REACH_USE * reach + 1e-6);

        // Taking another limb lets go of the first.
        hold(core, 2, 0, 0);
        assertNull(first.manualFoot);
        assertNotNull(WalkerLimbs.limb(core, 2).manualFoot);
        // Input going stale (over 10 ticks) lets go too; the key held again takes it back.
        Game.tick(12);
        assertNull(WalkerLimbs.limb(core, 2).manualFoot);
        hold(core, 2, 0, 0);
        assertNotNull(WalkerLimbs.limb(core, 2).manualFoot);
        // Letting go (limb 0) clears it.
        hold(core, 0, 0, 0);
        assertNull(WalkerLimbs.limb(core, 2).manualFoot);
        assertNull(WalkerLimbs.limb(core, 2).manualHand);
    }

    /** One pilot tick holding limb n at the given counts, as the payload hands it to the core. */
    private static void hold(WalkerCoreBlockEntity core, int limb, int up, int fwd) {
        // The input is stamped with the current game time each call, which keeps it fresh;
        // receiveLimb then names the limb and its counts.
        core.receiveInput(0x100, Game.LEVEL.getGameTime());
        core.receiveLimb(limb, up, fwd);
        Game.tick(1);
    }
}
