/*
 * Tests the walker dash through the pilot's keys. Walkers.build assembles a demo, optionally
 * adding jet mounts before assembly, and Walkers.hold sends a key word for one tick. After the
 * dash key is released, each test reads the hull's linear velocity, lavaBurnt plus fuelOwed, the
 * tank level and dashReadyAt. Strength grows with how long the key was held, the total push is
 * capped, and a failed dash only messages the pilot.
 */
package dev.torbevia.walker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.content.JetMountBlock;
import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.JetMountBlockEntity.Attachment;
import dev.torbevia.demo.DemoWalkers;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class WalkerDashTest {
    /** A demo walker with one jet mount on the east edge of its hull, its nozzle facing east. */
    static Walkers withMount(DemoWalkers.Type type, Attachment attachment) {
        // Walks east under the core while the next block is klaxium casing, so the mount lands one
        // past the row's last casing; this runs before assembly, so the mount joins the hull.
        return Walkers.build(type, core -> {
            BlockPos p = core.below();
            while (Game.LEVEL.getBlockState(p.east()).is(ModContent.KLAXIUM_CASING.get())) p = p.east();
            Game.LEVEL.setBlock(p.east(), ModContent.JET_MOUNT.get().defaultBlockState()
                    .setValue(JetMountBlock.FACING, Direction.EAST), 3);
            ((JetMountBlockEntity) Game.LEVEL.getBlockEntity(p.east())).setAttachment(attachment);
        });
    }

    static int lavaBehind(Walkers w) {
        // Reads the fluid handler at WalkerFuel.tankPos with no side, then the amount in its first
        // slot.
        IFluidHandler tank = Game.LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, WalkerFuel.tankPos(w.core()), null);
        return tank.getFluidInTank(0).getAmount();
    }

    @Test
    void holdingDashHalfASecondThrowsTheJetSpiderAwayFromItsEngineOnLavaFromTheTankBehindItsCore() {
        Walkers w = withMount(DemoWalkers.Type.BUILT_JET_SPIDER, Attachment.JET);
        int lava = lavaBehind(w);
        // Ten held ticks are half a second at twenty ticks per second; the game time is read after
        // the release tick.
        for (int t = 0; t < 10; t++) w.hold(WalkerBrain.KEY_DASH);
        w.hold(0);
        long fired = Game.LEVEL.getGameTime();
        // Strength 0.3 + 0.7 * 0.5: 6 per engine pushes west, and 40 mB per engine burn.
        Vector3d v = RigidBodyHandle.of(w.hull()).getLinearVelocity(new Vector3d());
        assertEquals(-6 * 0.65, v.x, 1e-6);
        assertEquals(0, v.z, 1e-6);
        // 40 × 0.65 = 26 mB may sit partly as an undrained fraction, so the sum is checked; the
        // tank loses exactly the whole millibuckets.
        assertEquals(40 * 0.65, w.core().lavaBurnt + w.core().fuelOwed, 1e-6);
        assertEquals(lava - w.core().lavaBurnt, lavaBehind(w));
        // The cooldown ends 30 ticks after the release tick.
        assertEquals(fired + 30, w.core().dashReadyAt);
        JetMountBlockEntity engine = WalkerDash.engines(w.core(), w.hull()).get(0);
        assertTrue(engine.firing());
    }

    @Test
    void aDashWithoutEnginesOrLavaOnlyTellsThePilotWhyAndNoneFiresDuringTheCooldown() {
        // The spiked mount leaves the first dash without an engine (no_engines); once it holds a
        // jet, the dry tank gives no_lava.
        Walkers w = withMount(DemoWalkers.Type.BUILT_SPIDER, Attachment.SPIKE);
        Game.said();
        w.hold(WalkerBrain.KEY_DASH);
        w.hold(0);
        JetMountBlockEntity mount = WalkerDash.mounts(w.core(), w.hull()).get(0);
        mount.setAttachment(Attachment.JET);
        w.hold(WalkerBrain.KEY_DASH);
        w.hold(0);
        assertEquals(List.of("let_it_walk.dash.no_engines", "let_it_walk.dash.no_lava"), Game.said());
        // Neither failed dash starts a cooldown.
        assertEquals(0, w.core().dashReadyAt);
        w.core().lavaTank.fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.EXECUTE);
        w.hold(WalkerBrain.KEY_DASH);
        w.hold(0);
        long ready = w.core().dashReadyAt;
        double burnt = w.core().lavaBurnt + w.core().fuelOwed;
        // A one-tick tap is 0.05 s: 0.3 + 0.7 × 0.05 = 0.335, burning 40 × 0.335 = 13.4 mB.
        assertEquals(40 * 0.335, burnt, 1e-6);
        // This tap falls inside the cooldown, so neither the ready time nor the fuel moves.
        w.hold(WalkerBrain.KEY_DASH);
        w.hold(0);
        assertEquals(List.of(ready, burnt), List.of(w.core().dashReadyAt, w.core().lavaBurnt + w.core().fuelOwed));
    }

    @Test
    void threeEnginesPushNoHarderThanTheCapAndAnUpwardDashLiftsEveryLeg() {
        // Three downward jets in a row two blocks under the core push upward.
        Walkers w = Walkers.build(DemoWalkers.Type.BUILT_SPIDER, core -> {
            for (int dx = -1; dx <= 1; dx++) {
                BlockPos p = core.below(2).east(dx);
                Game.LEVEL.setBlock(p, ModContent.JET_MOUNT.get().defaultBlockState()
                        .setValue(JetMountBlock.FACING, Direction.DOWN), 3);
                ((JetMountBlockEntity) Game.LEVEL.getBlockEntity(p)).setAttachment(Attachment.JET);
            }
        });
        w.core().lavaTank.fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.EXECUTE);
        assertTrue(w.core().walking().stream().allMatch(leg -> leg.grounded));
        Vector3d before = RigidBodyHandle.of(w.hull()).getLinearVelocity(new Vector3d());
        w.hold(WalkerBrain.KEY_DASH);
        w.hold(0);
        // A tap is strength 0.335: three engines would give 18 times that upward, capped at 14.
        Vector3d v = RigidBodyHandle.of(w.hull()).getLinearVelocity(new Vector3d()).sub(before);
        // Velocity before the dash is subtracted, so only the dash's change is compared.
        assertEquals(14 * 0.335, v.y, 1e-6);
        assertTrue(w.core().walking().stream().noneMatch(leg -> leg.grounded));
        // The cap limits push, not burning: three engines burn 40 × 0.335 each, 40.2 mB.
        assertEquals(3 * 40 * 0.335, w.core().lavaBurnt + w.core().fuelOwed, 1e-6);
    }
}
