/*
 * Tests WalkerFuel's lava use on a core placed by the player's item. burn drains the core's own
 * tank first, then the fluid tank at tankPos, the block north of the core. Amounts under a whole
 * millibucket gather in fuelOwed until they make one, while lavaBurnt counts whole millibuckets
 * drained. burnFlying charges per call by its two arguments and answers false once it cannot pay.
 */
package dev.torbevia.walker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.content.WalkerCoreBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

class WalkerFuelTest {
    /** A core placed with its item by a player looking south, with {@code own} mB pumped in through its west face. */
    static WalkerCoreBlockEntity core(int own) {
        // Clicking the top of the block below places the core at the area itself; yaw 0 faces the
        // player south.
        BlockPos at = Game.area();
        ItemStack stack = new ItemStack(ModContent.WALKER_CORE_ITEM.get());
        Game.PLAYER.setYRot(0);
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.getItem().useOn(new UseOnContext(Game.PLAYER, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at.below(), false)));
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With zero, nothing is pumped and the core's own tank starts empty.
        if (own > 0) pump(at, Direction.WEST, own);
        return (WalkerCoreBlockEntity) Game.LEVEL.getBlockEntity(at);
    }

    static int pump(BlockPos pos, Direction side, int mB) {
        IFluidHandler h = Game.LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
        // Returns how much the handler accepted, which may be less than asked.
        return h.fill(new FluidStack(Fluids.LAVA, mB), IFluidHandler.FluidAction.EXECUTE);
    }

    static IFluidHandler tankBehind(WalkerCoreBlockEntity core, int mB) {
        // A Create fluid tank goes at tankPos and is filled through its top; its handler is then
        // read with no side.
        Game.LEVEL.setBlock(WalkerFuel.tankPos(core), AllBlocks.FLUID_TANK.get().defaultBlockState(), 3);
        pump(WalkerFuel.tankPos(core), Direction.UP, mB);
        return Game.LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, WalkerFuel.tankPos(core), null);
    }

    @Test
    void aBurnDrainsTheCoresOwnLavaFirstThenTheFluidTankAgainstItsBack() {
        WalkerCoreBlockEntity core = core(50);
        assertEquals(core.getBlockPos().relative(Direction.NORTH), WalkerFuel.tankPos(core));
        IFluidHandler tank = tankBehind(core, 1000);
        // 50 own mB, burn 30: the core keeps 20 and the tank is untouched.
        assertTrue(WalkerFuel.burn(core, 30));
        assertEquals(List.of(20, 1000), List.of(core.lavaTank.getFluidAmount(), tank.getFluidInTank(0).getAmount()));
        // Burn 50: the core's last 20 go first, then 30 from the tank, leaving 0 and 970, 80 burnt
        // in all.
        assertTrue(WalkerFuel.burn(core, 50));
        assertEquals(List.of(0, 970), List.of(core.lavaTank.getFluidAmount(), tank.getFluidInTank(0).getAmount()));
        assertEquals(80, core.lavaBurnt);
    }

    @Test
    void aBurnTheLavaCannotPayIsRefusedAndFractionsWaitUntilTheyMakeAWholeMillibucket() {
        WalkerCoreBlockEntity core = core(10);
        // A burn of 20 against 10 mB is refused whole: nothing drains.
        assertFalse(WalkerFuel.burn(core, 20));
        assertEquals(10, core.lavaTank.getFluidAmount());
        // 0.4 stays owed; adding 0.7 makes 1.1, so one mB drains and 0.1 stays owed.
        assertTrue(WalkerFuel.burn(core, 0.4));
        assertEquals(10, core.lavaTank.getFluidAmount());
        assertTrue(WalkerFuel.burn(core, 0.7));
        assertEquals(9, core.lavaTank.getFluidAmount());
        assertEquals(0.1, core.fuelOwed, 1e-9);
        // 0.1 owed plus 8.9 is exactly 9, draining the last 9 mB; lavaBurnt is 1 + 9 = 10.
        assertTrue(WalkerFuel.burn(core, 8.9));
        assertFalse(WalkerFuel.hasLava(core));
        // With no lava left, even a fraction is refused.
        assertFalse(WalkerFuel.burn(core, 0.1));
        assertEquals(10, core.lavaBurnt);
    }

    @Test
    void flightBurnsMoreAtSpeedThanHoveringLessAtLowThrustAndAnswersFalseWhenDry() {
        WalkerCoreBlockEntity core = core(0);
        tankBehind(core, 20);
        double[] burnt = new double[3];
        // Raising the first argument from 0 to 10 must burn more; halving the second must halve
        // the burn.
        double[][] flights = {{0, 1}, {10, 1}, {10, 0.5}};
        for (int i = 0; i < 3; i++) {
            // Read as lavaBurnt plus fuelOwed so fractions count.
            double before = core.lavaBurnt + core.fuelOwed;
            for (int t = 0; t < 4; t++) assertTrue(WalkerFuel.burnFlying(core, flights[i][0], flights[i][1]));
            burnt[i] = core.lavaBurnt + core.fuelOwed - before;
        }
        assertTrue(burnt[1] > burnt[0], () -> java.util.Arrays.toString(burnt));
        assertEquals(burnt[1] / 2, burnt[2], 1e-9);
        boolean flying = true;
        // Whatever the first twelve calls left of the 20 mB runs out within 20 more calls at 10
        // and full thrust.
        for (int t = 0; t < 20 && flying; t++) flying = WalkerFuel.burnFlying(core, 10, 1);
        assertFalse(flying);
    }
}
