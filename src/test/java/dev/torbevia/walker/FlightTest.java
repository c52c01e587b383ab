/*
 * Tests flight, swimming, climbing and arm motion of piloted demo walkers. PilotedWalker.drive
 * sends key bits imported from WalkerBrain for a given number of ticks, and messages are checked
 * through Game.said. Helpers below put water at or under each jet nozzle, clear it again, empty
 * both lava stores, and check the ARMED state of every foot. GEAR1 places gear 1 in the gear bits
 * so that it can be ORed with movement keys.
 */
package dev.torbevia.walker;

import static dev.torbevia.walker.WalkerBrain.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.torbevia.Game;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.SpikedFootBlock;
import dev.torbevia.demo.DemoWalkers.Type;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class FlightTest {
    /**
     * Gear 1 shifted into the gear field; the arm test builds gear 4 the same way, with 4 <<
     * GEAR_SHIFT.
     */
    static final int GEAR1 = 1 << GEAR_SHIFT;

    @Test
    void gLiftsAJetWalkerOffSpoolsItsJetsAndGAgainSpoolsThemDown() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_JET_SPIDER);
        // One tick of the flight key lifts off and lights all six jets.
        w.drive(KEY_FLIGHT, 1);
        assertTrue(w.core.flying);
        assertTrue(Game.said().contains("let_it_walk.flight.on"));
        assertEquals(6, GaitTest.litJets(w));
        w.drive(KEY_UP, 5);
        // Five ticks of KEY_UP leave the hover height at 3.5 + 0.5 = 4.0, while jet power is still
        // spooling between 0 and 1.
        assertEquals(3.5 + 0.5, w.core.hoverHeight, 1e-9);
        assertTrue(w.core.jetPower > 0 && w.core.jetPower < 1, "spooling: " + w.core.jetPower);
        assertTrue(w.core.lavaBurnt > 0 || w.core.fuelOwed > 0, "flight burns lava");
        w.drive(KEY_FORWARD | GEAR1, 3);
        // Thrust is the smoothstep 3p² − 2p³ of jet power, so p = 0.5 gives 0.5 and p = 1 gives 1.
        double thrust = w.core.jetPower * w.core.jetPower * (3 - 2 * w.core.jetPower);
        double speed = w.core.legs.stream().mapToDouble(l -> l.gait().speed()).min().orElseThrow();
        // Forward is −z: the target is minus throttle × slowest gait speed × thrust × 2.5.
        assertEquals(-w.core.throttle * speed * thrust * 2.5, w.core.targetVelocity.z, 1e-9, "flight speed is x2.5 at full thrust");
        w.drive(0, 1);
        // Keys are released for a tick first, so that the next press of the flight key toggles
        // flight off.
        w.drive(KEY_FLIGHT, 1);
        assertTrue(w.core.jetsStopping);
        assertTrue(Game.said().contains("let_it_walk.flight.off"));
        assertEquals(0, GaitTest.litJets(w));
    }

    @Test
    void liftoffIsRefusedWithoutJetsFuelOrDryNozzles() {
        PilotedWalker plain = PilotedWalker.build(Type.BUILT_SPIDER);
        plain.drive(KEY_FLIGHT, 1);
        assertFalse(plain.core.flying);
        assertTrue(Game.said().contains("let_it_walk.flight.no_jets"));

        PilotedWalker w = PilotedWalker.build(Type.BUILT_JET_SPIDER);
        // Water in the nozzle blocks refuses liftoff; once it is cleared and the lava is drained,
        // one idle tick passes before the refusal becomes no_fuel.
        flood(w, 0);
        w.drive(KEY_FLIGHT, 1);
        assertFalse(w.core.flying);
        assertTrue(Game.said().contains("let_it_walk.flight.flooded"));
        unflood(w);
        drain(w);
        w.drive(0, 1);
        w.drive(KEY_FLIGHT, 1);
        assertFalse(w.core.flying);
        assertTrue(Game.said().contains("let_it_walk.flight.no_fuel"));
    }

    @Test
    void waterOverTheNozzlesFlamesTheJetsOutButASurfaceUnderThemDoesNot() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_JET_SPIDER);
        w.drive(KEY_FLIGHT, 1);
        assertTrue(w.core.flying);
        // Water one block under the nozzles does not stop flight, but water in the nozzle blocks
        // flames the jets out and unlights them.
        flood(w, -1);
        w.drive(0, 2);
        assertTrue(w.core.flying, "water just under the nozzles");
        flood(w, 0);
        w.drive(0, 1);
        assertFalse(w.core.flying);
        assertTrue(Game.said().contains("let_it_walk.flight.flooded_out"));
        assertEquals(0, GaitTest.litJets(w));
    }

    @Test
    void runningDryInFlightSpoolsTheJetsDown() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_JET_SPIDER);
        w.drive(KEY_FLIGHT, 1);
        // Draining in flight starts the spool-down at once, and three ticks later the walker is no
        // longer flying.
        drain(w);
        w.drive(0, 1);
        assertTrue(w.core.jetsStopping);
        assertTrue(Game.said().contains("let_it_walk.flight.out_of_fuel"));
        w.drive(0, 3);
        assertFalse(w.core.flying, "spooled down, it lands");
    }

    @Test
    void deepWaterMakesTheWalkerSwimAndShallowWaterEndsIt() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_SPIDER);
        // Fills a 25 × 25 area with water from 14 below to 4 above the ground point, deep enough
        // to swim in.
        for (int x = -12; x <= 12; x++)
            for (int z = -12; z <= 12; z++)
                for (int y = -14; y <= 4; y++)
                    Game.LEVEL.setBlock(w.ground.offset(x, y, z), Blocks.WATER.defaultBlockState(), 2);
        w.drive(KEY_FORWARD | GEAR1, 5);
        assertTrue(w.core.swimming);
        assertEquals(6, w.core.stanceCount);
        double commanded = w.core.throttle * w.core.legs.stream().mapToDouble(l -> l.gait().speed()).min().orElseThrow();
        // Swimming speed is 0.8 of the commanded speed, which is throttle × the slowest gait
        // speed, along −z.
        assertEquals(-commanded * 0.8, w.core.targetVelocity.z, 1e-9);
        // A bank ahead at the water line, the hull pitched a little: the legs ahead reach for it, the rest paddle.
        Vector3d com = new Vector3d(w.sub.logicalPose().position());
        // Stone fills every z up to floor(com.z) − 4 relative to the ground, a bank ending four
        // blocks ahead of the hull's centre whose top face is at ground y + 5.
        for (int x = -12; x <= 12; x++)
            for (int z = -12; z <= (int) Math.floor(com.z) - 4 - w.ground.getZ(); z++)
                for (int y = -14; y <= 4; y++)
                    Game.LEVEL.setBlock(w.ground.offset(x, y, z), Blocks.STONE.defaultBlockState(), 2);
        // Pitches the hull by −0.1 rad about x while keeping its position.
        RigidBodyHandle.of(w.sub).teleport(com, new Quaterniond().rotateX(-0.1));
        w.drive(KEY_FORWARD | GEAR1, 2);
        // Legs anchored at the bank top count as reaching shore; some but not all six must do so.
        long onShore = w.core.legs.stream().filter(l -> Math.abs(l.anchor.y - (w.ground.getY() + 5)) < 1e-6).count();
        assertTrue(onShore > 0 && onShore < 6, onShore + " legs reach for the bank");
        // Swaps the water for a stone floor one below the ground point and air elsewhere; two idle
        // ticks end swimming.
        for (int x = -12; x <= 12; x++)
            for (int z = -12; z <= 12; z++)
                for (int y = -14; y <= 4; y++)
                    Game.LEVEL.setBlock(w.ground.offset(x, y, z), y == -1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
        w.drive(0, 2);
        assertFalse(w.core.swimming);
    }

    @Test
    void climbingFeetArmTurnTowardAWallAheadAndGTogglesSuction() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_CLIMB_SPIDER);
        // The climbing spider starts out climbing with every foot spike armed.
        assertTrue(w.core.climbing);
        assertTrue(spikes(w, true));
        for (int x = -8; x <= 8; x++)
            for (int y = 0; y < 14; y++)
                Game.LEVEL.setBlock(w.ground.offset(x, y, -6), Blocks.STONE.defaultBlockState(), 2);
        w.drive(KEY_FORWARD | GEAR1, 8);
        assertNotNull(w.core.targetUp, "a wall ahead becomes the next surface");
        // The wall's face points toward the walker in +z, so the target up is mostly +z while the
        // current up has only begun to turn.
        assertTrue(w.core.targetUp.z > 0.9, "" + w.core.targetUp);
        assertTrue(w.core.surfaceUp.z > 0, "turning toward it: " + w.core.surfaceUp);
        // On this walker the flight key toggles suction off; the next tick ends climbing and
        // disarms the spikes.
        w.drive(KEY_FLIGHT, 1);
        assertTrue(w.core.suctionOff);
        assertTrue(Game.said().contains("let_it_walk.suction.off"));
        w.drive(0, 1);
        assertFalse(w.core.climbing);
        assertTrue(spikes(w, false));
    }

    @Test
    void armsBendTheirElbowsWhileRunningUnlessTheJointIsHeldStill() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_GIANT);
        LegRuntime arm = w.core.legs.stream().filter(l -> l.arm).findFirst().orElseThrow();
        // Twenty ticks of galloping in gear 4 give the arm an elbow index, a base, and a bend
        // larger than 0.1.
        w.drive(KEY_FORWARD | KEY_GALLOP | (4 << GEAR_SHIFT), 20);
        assertTrue(arm.elbow >= 0 && arm.armBase != null);
        assertTrue(Math.abs(arm.elbowBend) > 0.1, "bend " + arm.elbowBend);
        var joint = (LegJointBlockEntity) Game.LEVEL.getBlockEntity(BlockPos.containing(arm.built.joints.get(arm.elbow).parentPlot));
        // Holding the elbow joint still brings the bend back within 0.02 of zero over 40 ticks;
        // the joint is released afterwards.
        joint.setStill(true);
        w.drive(KEY_FORWARD | KEY_GALLOP | (4 << GEAR_SHIFT), 40);
        assertEquals(0, arm.elbowBend, 0.02);
        joint.setStill(false);
    }

    static boolean spikes(PilotedWalker w, boolean armed) {
        // True only when the foot block of every leg has ARMED equal to the given value.
        return w.core.legs.stream().allMatch(l -> Game.LEVEL.getBlockState(l.built.footBlockPlot()).getValue(SpikedFootBlock.ARMED) == armed);
    }

    /** Water in the blocks at (dy = 0) or under (dy = -1) each jet nozzle. */
    static void flood(PilotedWalker w, int dy) {
        // actualFoot is lifted by 0.1 before BlockPos.containing to pick the nozzle's block, and
        // above(dy) with dy = -1 gives the block under it.
        for (LegRuntime leg : w.core.legs)
            Game.LEVEL.setBlock(BlockPos.containing(leg.actualFoot.add(0, 0.1, 0)).above(dy), Blocks.WATER.defaultBlockState(), 2);
    }

    /**
     * Clears only the nozzle blocks (dy = 0), which is the case flood(w, 0) fills.
     */
    static void unflood(PilotedWalker w) {
        for (LegRuntime leg : w.core.legs)
            Game.LEVEL.setBlock(BlockPos.containing(leg.actualFoot.add(0, 0.1, 0)), Blocks.AIR.defaultBlockState(), 2);
    }

    static void drain(PilotedWalker w) {
        // Drains up to 100000 from the core's own tank and from any fluid handler at the fuel tank
        // position, then requires that no lava is left.
        w.core.lavaTank.drain(100_000, IFluidHandler.FluidAction.EXECUTE);
        IFluidHandler tank = Game.LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, WalkerFuel.tankPos(w.core), null);
        if (tank != null) tank.drain(100_000, IFluidHandler.FluidAction.EXECUTE);
        assertFalse(WalkerFuel.hasLava(w.core));
    }
}
