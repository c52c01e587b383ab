/*
 * Tests, in a live game level reached through the Game helper, how the Walker Core hooks into
 * Create and NeoForge. Its stress draw scales with a load factor, and Create pipes can fill it
 * with lava. Its fluid capability is offered on every face but the shaft side, and the tank
 * contents survive a save and load. A schematic export leaves out the lava but keeps other core
 * state and the whole of a joint's data. Cores are placed by placeCore, which uses the real item,
 * so facing and block entity setup go through normal placement.
 */
package dev.torbevia.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.schematics.SchematicExport;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.gametest.WalkerGameTests;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WalkerCoreHooksTest {
    /** Places a Walker Core with its item on the floor at pos, the player looking north. */
    private static WalkerCoreBlockEntity placeCore(BlockPos pos) {
        // The player's yaw and main-hand item are saved so that the finally block can restore
        // them. Game.PLAYER is shared, so a later test would otherwise start with the core item in
        // hand and the view turned.
        float yRot = Game.PLAYER.getYRot();
        ItemStack held = Game.PLAYER.getMainHandItem();
        ItemStack stack = new ItemStack(ModContent.WALKER_CORE_ITEM.get());
        // A yaw of 180 faces the player north, so the placed core's FACING is NORTH, as the stress
        // test checks. The shaft side, where the motor sits and no tank is offered, is then north.
        Game.PLAYER.setYRot(180);
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, stack);
        try {
            // The click hits the top face of the block below pos, so the item places its block
            // into pos itself.
            stack.getItem().useOn(new UseOnContext(Game.PLAYER, InteractionHand.MAIN_HAND,
                    new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5), Direction.UP, pos.below(), false)));
        } finally {
            Game.PLAYER.setYRot(yRot);
            Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, held);
        }
        // If nothing was placed here, getBlockEntity gives null or another type, and the cast or
        // the caller's next call fails.
        return (WalkerCoreBlockEntity) Game.LEVEL.getBlockEntity(pos);
    }

    /**
     * A null side asks for the sideless capability, which the tank test also checks.
     */
    private static IFluidHandler tank(BlockPos pos, Direction side) {
        return Game.LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
    }

    @Test
    void coreConsumesFourStressPerRpmTimesItsLoad() {
        // An impact of 4 per rpm at a load of 1 means the network total below is 4 times the
        // speed.
        assertEquals(4.0, BlockStressValues.getImpact(ModContent.WALKER_CORE.get()));
        BlockPos pos = Game.area();
        WalkerCoreBlockEntity core = placeCore(pos);
        assertEquals(Direction.NORTH, core.getBlockState().getValue(WalkerCoreBlock.FACING));
        // A creative motor north of the core, facing south, drives it through its shaft. Flag 3
        // notifies neighbours and clients so the kinetic network forms.
        Game.LEVEL.setBlock(pos.relative(Direction.NORTH), AllBlocks.CREATIVE_MOTOR.get().defaultBlockState()
                .setValue(DirectionalKineticBlock.FACING, Direction.SOUTH), 3);
        ((CreativeMotorBlockEntity) Game.LEVEL.getBlockEntity(pos.relative(Direction.NORTH))).generatedSpeed.setValue(32);
        // Two ticks let the motor's speed reach the core. Only the magnitude is checked because
        // the sign depends on the turning direction.
        Game.tick(2);
        assertEquals(32, Math.abs(core.getSpeed()));
        KineticNetwork network = KineticNetwork.getOrCreate(Game.LEVEL, core.network);
        // At 32 rpm this gives 4 × 32 = 128 stress.
        assertEquals(4 * 32, network.calculateStress(), 1e-3);
        core.setLoad(1.04); // moves less than 0.05: ignored
        assertEquals(4 * 32, network.calculateStress(), 1e-3);
        // A load of 1.5 scales the impact to 6 per rpm, so 6 × 32 = 192. No tick runs between
        // setLoad and the check, so the new value reaches the network at once.
        core.setLoad(1.5);
        assertEquals(6 * 32, network.calculateStress(), 1e-3);
    }

    @Test
    void lavaPumpedThroughCreatePipesFillsTheCore() {
        // Runs the shared game test corePumpedLava outside the game-test runner, on a helper built
        // over the same level and ticked by hand together with the world.
        GameTestHelper h = new GameTestHelper(Game.LEVEL);
        WalkerGameTests.corePumpedLava(h);
        // The loop allows up to 400 ticks and stops once the helper is done. If time runs out,
        // hasSucceeded is false and the failure text is printed, "null" if there is none.
        for (int i = 0; i < 400 && !h.isDone(); i++) {
            Game.tick(1);
            h.tick();
        }
        assertTrue(h.hasSucceeded(), String.valueOf(h.getFailure()));
    }

    @Test
    void coreTankTakesOnlyLavaOnEveryFaceButTheShaftAndKeepsItThroughASave() {
        BlockPos pos = Game.area();
        WalkerCoreBlockEntity core = placeCore(pos);
        // The north face, where the shaft enters, offers no fluid handler at all.
        assertNull(tank(pos, Direction.NORTH));
        // Every other face, and the null side, return the very same tank object.
        for (Direction side : new Direction[] {Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.UP, Direction.DOWN, null}) {
            assertSame(core.lavaTank, tank(pos, side));
        }
        IFluidHandler tank = tank(pos, Direction.UP);
        // Water is refused outright. Of the 5000 lava offered only 4000 are taken, the most this
        // tank holds.
        assertEquals(0, tank.fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(4000, tank.fill(new FluidStack(Fluids.LAVA, 5000), IFluidHandler.FluidAction.EXECUTE));

        // The full save is loaded into a second core three blocks east that starts empty, so its
        // 4000 can only come from the saved tag.
        CompoundTag saved = core.saveWithFullMetadata(Game.LEVEL.registryAccess());
        WalkerCoreBlockEntity copy = placeCore(pos.east(3));
        assertEquals(0, copy.lavaTank.getFluidAmount());
        copy.loadWithComponents(saved, Game.LEVEL.registryAccess());
        assertEquals(4000, copy.lavaTank.getFluidAmount());
    }

    @Test
    void schematicsCarryTheCoreWithoutItsLavaAndTheJointWhole(@TempDir Path dir) throws Exception {
        BlockPos pos = Game.area();
        WalkerCoreBlockEntity core = placeCore(pos);
        // A filled tank and the parked flag give the export two pieces of core state to treat
        // differently: the lava must be dropped and the flag kept.
        core.lavaTank.fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.EXECUTE);
        core.parked = true;
        // A leg hinge with a rest offset of 20 sits east of the core, so the exported box holds
        // both blocks.
        Game.LEVEL.setBlock(pos.east(), ModContent.LEG_HINGE.get().defaultBlockState(), 3);
        LegJointBlockEntity joint = (LegJointBlockEntity) Game.LEVEL.getBlockEntity(pos.east());
        joint.setRestOffset(20);

        // Exports the two-block box from pos to pos.east() and reads the file back as compressed
        // NBT. Tag type 10 selects the compound entries of the blocks list.
        Path file = SchematicExport.saveSchematic(dir, "walker", true, Game.LEVEL, pos, pos.east()).file();
        ListTag blocks = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getList("blocks", 10);
        CompoundTag coreData = null, jointData = null;
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompound(i);
            // Schematic positions are relative to the box corner, so x 0 is the core and any other
            // x is the joint.
            if (b.getIntArray("pos")[0] == 0) coreData = b.getCompound("nbt");
            else jointData = b.getCompound("nbt");
        }
        assertFalse(coreData.contains("lava"));
        assertTrue(coreData.getBoolean("parked"));
        // The lava is left out only of the export: the core's ordinary save still holds it.
        assertTrue(core.saveWithFullMetadata(Game.LEVEL.registryAccess()).contains("lava"));
        // The joint's exported tag equals its full save, so no joint field is filtered.
        assertEquals(joint.saveWithFullMetadata(Game.LEVEL.registryAccess()), jointData);
    }
}
