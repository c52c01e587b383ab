/*
 * These tests drive a piloted walker and check what its ticks leave behind: brain fields, hull
 * velocity, the saved tag, the stress load, advancements and frame scale. Each test builds a
 * walker from a demo type and calls drive with a key word and a tick count. It then reads fields
 * on w.core. Where a value comes from a formula, the expected value is worked out again here from
 * the same clamps and gravity, so a changed constant fails the test. The two helpers at the end
 * count lit jet feet and strip the floor out from under a walker.
 */
package dev.torbevia.walker;

import static dev.torbevia.walker.WalkerBrain.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.torbevia.Game;
import dev.torbevia.demo.DemoWalkers.Type;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class GaitTest {
    /**
     * Puts the value 1 at bit GEAR_SHIFT so it can be ORed with the key flags into one input word.
     * Tests that leave it out, such as raise, lower and jump, send no gear bits.
     */
    static final int GEAR1 = 1 << GEAR_SHIFT;

    @Test
    void walkingForwardRampsTheThrottleAndServoesTheHullAhead() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_SPIDER);
        // Five ticks of forward leave the throttle at exactly 0.4, so the throttle ramps up rather
        // than jumping to full.
        w.drive(KEY_FORWARD | GEAR1, 5);
        assertEquals(0.4, w.core.throttle, 1e-9);
        // Forward maps to negative z, which is north in Minecraft, with no sideways part.
        assertTrue(w.core.targetVelocity.z < 0 && w.core.targetVelocity.x == 0, "" + w.core.targetVelocity);
        assertTrue(w.velocity().z < 0, "hull pushed north: " + w.velocity());
        // Every one of the six feet still counts as stance while the hull starts to move.
        assertEquals(6, w.core.stanceCount, "every foot still planted");
        // Fifteen ticks of back are enough to carry the throttle through zero to a negative value,
        // which flips the target velocity to positive z.
        w.drive(KEY_BACK | GEAR1, 15);
        assertTrue(w.core.throttle < 0 && w.core.targetVelocity.z > 0, "backing: " + w.core.targetVelocity);
    }

    @Test
    void turningKeysTurnTheDesiredYawBothWays() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_SPIDER);
        w.drive(KEY_LEFT | GEAR1, 5);
        // Left gives a positive turn rate and desired yaw. Twenty ticks of right afterwards must
        // turn the rate negative.
        assertTrue(w.core.turnRate > 0 && w.core.desiredYaw > 0, "left: " + w.core.turnRate);
        w.drive(KEY_RIGHT | GEAR1, 20);
        assertTrue(w.core.turnRate < 0, "right: " + w.core.turnRate);
    }

    @Test
    void feetRefuseHarmfulOrSteepGround() {
        BlockPos at = Game.area();
        BlockState[] bad = {Blocks.MAGMA_BLOCK.defaultBlockState(), Blocks.CACTUS.defaultBlockState(),
                Blocks.CAMPFIRE.defaultBlockState()};
        for (int i = 0; i < bad.length; i++) {
            BlockPos p = at.east(i);
            Game.LEVEL.setBlock(p, bad[i], 2);
            // The probe starts two blocks above the block's centre and searches at most four down.
            // The non-null check makes sure that any refusal comes from standable and not from a
            // miss.
            TerrainProbe.Ground g = TerrainProbe.down(Game.LEVEL, Vec3.atCenterOf(p).add(0, 2, 0), 4, null);
            assertNotNull(g, bad[i].toString());
            assertFalse(TerrainProbe.standable(g), bad[i].toString());
        }
        // This spot is probed from one block above the centre, so the block south of the area must
        // be accepted, with a friction of 1.0.
        TerrainProbe.Ground stone = TerrainProbe.down(Game.LEVEL, Vec3.atCenterOf(at.south()).add(0, 1, 0), 4, null);
        assertTrue(TerrainProbe.standable(stone));
        // The point and normal are the same as accepted ground and only the state differs, so
        // powder snow is refused for its state alone.
        assertFalse(TerrainProbe.standable(new TerrainProbe.Ground(stone.point(), stone.normal(), Blocks.POWDER_SNOW.defaultBlockState(), 1)));
        assertEquals(1.0, stone.friction(), 1e-6);
        // This normal has a y of 0.63, which tilts it about 51 degrees from straight up. It is
        // refused even though the state is one that was accepted.
        assertFalse(TerrainProbe.standable(new TerrainProbe.Ground(stone.point(), new Vec3(0.77, 0.63, 0), stone.state(), 1)));
    }

    @Test
    void raiseAndLowerKeysMoveTheStandHeightWithinItsClampAndSaveIt() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_SPIDER);
        // The stand height h scales both clamps checked below.
        double h = w.standHeight();
        w.drive(KEY_UP, 2);
        // Two ticks of raise give an offset of 0.1. Forty more ticks stop at the upper clamp of
        // 0.15·h. A hundred ticks of lower stop at the lower clamp of −0.6·h.
        assertEquals(0.1, w.core.heightOffset, 1e-9);
        w.drive(KEY_UP, 40);
        assertEquals(0.15 * h, w.core.heightOffset, 1e-9);
        w.drive(KEY_DOWN, 100);
        assertEquals(-0.6 * h, w.core.heightOffset, 1e-9);
        // The clamped offset is written into the saved tag under "heightOffset".
        CompoundTag tag = w.core.saveWithFullMetadata(Game.LEVEL.registryAccess());
        assertEquals(-0.6 * h, tag.getDouble("heightOffset"), 1e-9);
    }

    @Test
    void chargedJumpCrouchesThenLaunchesTiltedTowardTheHeldKey() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_SPIDER);
        double h = w.standHeight();
        // Holding jump on the ground charges. The charge is held ticks divided by
        // JUMP_CHARGE_TICKS. The crouch grows from 0.1·h at no charge to 0.45·h at full charge.
        w.drive(KEY_JUMP | KEY_FORWARD, 6);
        assertTrue(w.core.jumpCharging);
        assertEquals(6.0 / JUMP_CHARGE_TICKS, w.core.jumpCharge, 1e-9);
        assertEquals((0.1 + 0.35 * w.core.jumpCharge) * h, w.core.crouch, 1e-9);
        // The throttle stays at zero although forward is held, so the charge blocks walking.
        assertEquals(0, w.core.throttle, 1e-9, "no walking while charging");
        double charge = w.core.jumpCharge;
        // One tick with jump released fires the launch.
        w.drive(0, 1);
        // The jump height runs between low and high in proportion to the charge. Example: h = 4
        // gives low = 1.4 and high = 8, so a charge of 0.5 aims for 4.7. The upward speed is then
        // √(2·g·4.7).
        double low = clamp(0.35 * h, 1, 3), high = clamp(2 * h, low + 1, 12);
        double g = WalkerPhysics.fallGravity(Game.LEVEL);
        double v = Math.sqrt(2 * g * (low + (high - low) * charge));
        assertEquals(v, w.velocity().y, 1e-6, "the substep sets the launch speed");
        // The forward speed along −z is v·tan 32°, so the launch leans 32 degrees toward the held
        // key.
        assertEquals(v * Math.tan(Math.toRadians(32)), -w.velocity().z, 1e-6);
        // jumpVelocity is cleared once the substep has applied it, and every leg is then off the
        // ground.
        assertEquals(0, w.core.jumpVelocity);
        assertTrue(w.core.legs.stream().noneMatch(l -> l.grounded), "legs leave the ground");
    }

    @Test
    void jumpChargeNeedsGroundAndIsDroppedWhenGroundIsLost() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_SPIDER);
        w.drive(KEY_JUMP, 3);
        assertTrue(w.core.jumpCharging);
        // Taking the floor away while jump is still held drops the charge. Releasing it then gives
        // no upward speed.
        clearFloor(w.ground);
        w.drive(KEY_JUMP, 4);
        assertFalse(w.core.jumpCharging);
        w.drive(0, 1);
        assertTrue(w.velocity().y <= 0, "no launch: " + w.velocity());
    }

    @Test
    void jetJumpLightsTheJetsBurnsLavaAndTriplesTheHeight() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_JET_SPIDER);
        double h = w.standHeight();
        w.drive(KEY_JUMP, 3);
        // A jet walker sets jetJump and lights at least one jet foot while it charges.
        assertTrue(w.core.jetJump);
        assertTrue(litJets(w) > 0, "jet feet lit while charging");
        double charge = w.core.jumpCharge;
        long burnt = w.core.lavaBurnt;
        w.drive(0, 1);
        double low = clamp(0.35 * h, 1, 3), high = clamp(2 * h, low + 1, 12);
        double g = WalkerPhysics.fallGravity(Game.LEVEL);
        // The jet jump puts three times the height under the square root, so the launch speed is
        // √3 times a plain jump.
        assertEquals(Math.sqrt(2 * g * 3 * (low + (high - low) * charge)), w.velocity().y, 1e-6);
        // Each jet launch adds exactly 100 to lavaBurnt.
        assertEquals(burnt + 100, w.core.lavaBurnt);
    }

    @Test
    void gallopAdvancesItsGaitPhaseOnlyWhileDriving() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_SPIDER);
        // Gallop alone does not move the phase. Three ticks with forward and gear 1 add 2π/9 each,
        // which is a full cycle every nine ticks.
        w.drive(KEY_GALLOP, 3);
        assertEquals(0, w.core.gallopPhase, 1e-9);
        w.drive(KEY_GALLOP | KEY_FORWARD | GEAR1, 3);
        assertEquals(3 * 2 * Math.PI / 9, w.core.gallopPhase, 1e-9);
        // A gallop load is weight·(1 + 1.7·GEAR_SPEED[1]). A plain walk at the same gear has no
        // factor of 1.7.
        assertEquals(WalkerEnergy.weight(w.core.totalMass) * (1 + GEAR_SPEED[1] * 1.7), w.core.load, 1e-9);
    }

    @Test
    void stressLoadFollowsWeightAndActivityAndParkingHalvesIt() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_SPIDER);
        double weight = WalkerEnergy.weight(w.core.totalMass);
        w.drive(KEY_FORWARD | GEAR1, 1);
        // Walking at gear 1 loads weight·(1 + GEAR_SPEED[1]). One idle tick falls back to the bare
        // weight.
        assertEquals(weight * (1 + GEAR_SPEED[1]), w.core.load, 1e-9);
        w.drive(0, 1);
        assertEquals(weight, w.core.load, 1e-9);
        // Right-clicking the core toggles parked. Here it sets parked, and the second click
        // further down clears it.
        w.rightClickCore();
        assertTrue(w.core.parked);
        w.drive(KEY_FORWARD | GEAR1, 2);
        // A parked walker carries half its weight as load and ignores the keys, so the throttle
        // stays at zero.
        assertEquals(weight * 0.5, w.core.load, 1e-9);
        assertEquals(0, w.core.throttle, 1e-9, "parked walkers take no keys");
        // The stress Create sees is the block's configured impact multiplied by the current load.
        assertEquals((float) (com.simibubi.create.api.stress.BlockStressValues.getImpact(w.core.getStressConfigKey()) * w.core.load),
                w.core.calculateStressApplied(), 1e-6);
        w.rightClickCore();
        assertFalse(w.core.parked);
        w.core.lavaTank.fill(new net.neoforged.neoforge.fluids.FluidStack(net.minecraft.world.level.material.Fluids.LAVA, 500),
                net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
        java.util.List<net.minecraft.network.chat.Component> tip = new java.util.ArrayList<>();
        assertTrue(w.core.addToGoggleTooltip(tip, false));
        var lines = tip.stream().map(net.minecraft.network.chat.Component::getString).toList();
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("create.tooltip.stressImpact")), "stress lines: " + lines);
        // The tank line shows 500 of 4000 lava, in the form of the goggle translation key and its
        // arguments.
        assertTrue(lines.contains("create.gui.goggles.fluid_amount[block.minecraft.lava, 500, 4000]"), "lava tank: " + lines);
    }

    @Test
    void withoutRotationTheLegsStandButTheKeysDoNotDriveUntilTheShaftTurnsAgain() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_SPIDER);
        // The creative motor north of the core turns its shaft. Setting its speed to 0 takes away
        // the power.
        var motor = (com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity)
                Game.LEVEL.getBlockEntity(w.core.getBlockPos().relative(net.minecraft.core.Direction.NORTH));
        motor.generatedSpeed.setValue(0);
        w.drive(KEY_FORWARD | GEAR1, 3);
        assertFalse(w.core.isPowered());
        assertEquals(0, w.core.throttle, 1e-9);
        // The legs keep the hull up without power while unpoweredTicks counts up. With speed 64
        // back, two ticks power the core and forward drives again.
        assertEquals(6, w.core.stanceCount, "the legs still hold the hull up");
        assertTrue(w.core.unpoweredTicks > 0);
        motor.generatedSpeed.setValue(64);
        w.drive(KEY_FORWARD | GEAR1, 2);
        assertTrue(w.core.isPowered());
        assertTrue(w.core.throttle > 0);
    }

    @Test
    void anUnsupportedWalkerFallsFasterThanGravity() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_SPIDER);
        // With the floor gone, eight ticks leave no foot in stance.
        clearFloor(w.ground);
        w.drive(0, 8);
        assertEquals(0, w.core.stanceCount);
        double before = w.velocity().y;
        w.drive(0, 1);
        double g = dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData.getGravity(Game.LEVEL).length();
        // Over one tick of 0.05 seconds, the vertical speed changes by exactly (FALL_GRAVITY −
        // 1)·g. Here g is the size of the dimension's gravity vector.
        assertEquals(-(WalkerPhysics.FALL_GRAVITY - 1) * g * 0.05, w.velocity().y - before, 1e-6);
    }

    @Test
    void walkingWithWEarnsFirstStepButAParkedWalkerEarnsNothing() {
        var id = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("let_it_walk", "first_step");
        // Loaded by the server from data/let_it_walk/advancement/first_step.json.
        var holder = Game.SERVER.getAdvancements().get(id);
        PilotedWalker w = PilotedWalker.build(Type.BUILT_SPIDER);
        // Eight ticks of forward complete the player's first_step advancement.
        w.drive(KEY_FORWARD | GEAR1, 8);
        assertTrue(Game.PLAYER.getAdvancements().getOrStartProgress(holder).isDone());
        // earned gives only FIRST_STEP for forward while driving, and nothing while parked. The
        // last click unparks the walker again.
        assertEquals(java.util.List.of(dev.torbevia.WalkerAdvancements.FIRST_STEP),
                dev.torbevia.WalkerAdvancements.earned(w.core, KEY_FORWARD));
        w.rightClickCore();
        assertTrue(dev.torbevia.WalkerAdvancements.earned(w.core, KEY_FORWARD).isEmpty());
        w.rightClickCore();
    }

    @Test
    void theBrainReadsAResizedHullsScaleIntoItsFrame() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_SPIDER);
        // Setting the hull sub-level's scale is copied into frameScale after one tick, in both
        // directions.
        w.sub.logicalPose().scale().set(0.5);
        w.drive(0, 1);
        assertEquals(0.5, w.core.frameScale, 1e-12);
        w.sub.logicalPose().scale().set(1);
        w.drive(0, 1);
        assertEquals(1, w.core.frameScale, 1e-12);
    }

    /**
     * The instanceof check runs before getValue, because getValue throws on a block state that has
     * no LIT property.
     */
    static long litJets(PilotedWalker w) {
        return w.core.legs.stream().map(l -> Game.LEVEL.getBlockState(l.built.footBlockPlot()))
                .filter(s -> s.getBlock() instanceof dev.torbevia.content.JetFootBlock && s.getValue(dev.torbevia.content.JetFootBlock.LIT))
                .count();
    }

    /**
     * Replaces a 48 by 48 square one block below the ground with air, from −24 to 23 on both x and
     * z, using flag 2.
     */
    static void clearFloor(BlockPos ground) {
        for (int x = -24; x < 24; x++)
            for (int z = -24; z < 24; z++)
                Game.LEVEL.setBlock(ground.offset(x, -1, z), Blocks.AIR.defaultBlockState(), 2);
    }
}
