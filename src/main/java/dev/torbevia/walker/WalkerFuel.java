package dev.torbevia.walker;

import dev.torbevia.content.WalkerCoreBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The jets' lava fuel: the core's own {@link WalkerCoreBlockEntity#lavaTank} first, then a tank
 * of lava standing against the core's back. Burns are in mB and may be fractions; the fraction
 * not yet drained is carried in {@link WalkerCoreBlockEntity#fuelOwed}.
 */
public final class WalkerFuel {
    /** Lava burnt per tick while hovering at full thrust, in mB. */
    public static final double HOVER_BURN = 0.5;
    /** Lava burnt per tick, at full thrust, for each block per second of horizontal speed. */
    public static final double SPEED_BURN = 0.1;

    private WalkerFuel() {
    }

    /** The block against the core's back, the face opposite its shaft. */
    public static BlockPos tankPos(WalkerCoreBlockEntity be) {
        return be.getBlockPos().relative(be.getBlockState().getValue(WalkerCoreBlock.FACING).getOpposite());
    }

    /** Whether any lava is left, in the core or in the tank behind it. */
    public static boolean hasLava(WalkerCoreBlockEntity be) {
        return lava(be) > 0;
    }

    /**
     * Burns {@code mB} of lava, the core's own first. A burn the lava cannot pay for in full is
     * refused and takes nothing. Returns whether it was paid.
     */
    public static boolean burn(WalkerCoreBlockEntity be, double mB) {
        if (!hasLava(be)) return false;
        // A negative burn counts as zero, but the fraction owed is still carried.
        double owed = be.fuelOwed + Math.max(0, mB);
        // Only whole mB leave the tanks; the rest waits in fuelOwed for the next burn.
        int whole = (int) owed;
        // A refused burn leaves fuelOwed untouched, so its amount is not added.
        if (whole > lava(be)) return false;
        int left = whole;
        if (left > 0) left -= be.lavaTank.drain(new FluidStack(Fluids.LAVA, left), IFluidHandler.FluidAction.EXECUTE).getAmount();
        // The tank behind is asked only for what the core's own tank could not give.
        IFluidHandler tank = left > 0 ? tank(be) : null;
        if (tank != null) left -= tank.drain(new FluidStack(Fluids.LAVA, left), IFluidHandler.FluidAction.EXECUTE).getAmount();
        be.fuelOwed = owed - whole;
        // Counts only the mB actually drained.
        be.lavaBurnt += whole - left;
        return left <= 0;
    }

    /**
     * One tick of flight: hovering burns {@link #HOVER_BURN}, and every block per second of
     * horizontal speed {@link #SPEED_BURN} more, all scaled by the thrust (0 to 1). Returns false
     * once the fuel has run out.
     */
    public static boolean burnFlying(WalkerCoreBlockEntity be, double horizontalSpeed, double thrust) {
        // Example: 4 blocks per second at thrust 0.5 burns (0.5 + 0.4) × 0.5 = 0.45 mB.
        return burn(be, (HOVER_BURN + SPEED_BURN * Math.max(0, horizontalSpeed)) * Math.max(0, thrust));
    }

    /** The lava in mB: the core's own and whatever the tank behind it would give. */
    private static long lava(WalkerCoreBlockEntity be) {
        long mB = be.lavaTank.getFluidAmount();
        IFluidHandler tank = tank(be);
        if (tank != null) {
            // The drain is simulated, so nothing leaves the tank. The sum is a long so a
            // near-maximum amount cannot overflow.
            mB += tank.drain(new FluidStack(Fluids.LAVA, Integer.MAX_VALUE), IFluidHandler.FluidAction.SIMULATE).getAmount();
        }
        return mB;
    }

    /** The fluid handler against the core's back, asked through its face that touches the core. */
    @Nullable
    private static IFluidHandler tank(WalkerCoreBlockEntity be) {
        if (be.getLevel() == null) return null;
        Direction toCore = be.getBlockState().getValue(WalkerCoreBlock.FACING);
        // The tank lies opposite FACING, so its face toward the core is FACING itself.
        return be.getLevel().getCapability(Capabilities.FluidHandler.BLOCK, tankPos(be), toCore);
    }
}
