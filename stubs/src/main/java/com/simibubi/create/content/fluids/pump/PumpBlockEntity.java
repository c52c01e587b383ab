// Stand-in for Create's PumpBlockEntity: while turning, moves fluid through straight pipe runs.
package com.simibubi.create.content.fluids.pump;

import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Each server tick while turning, drains up to |speed| mB from the fluid handler at the end of the pipe run
 * behind it and fills the handler at the end of the pipe run in front (FACING).
 */
public class PumpBlockEntity extends KineticBlockEntity {
    public static final int MAX_PIPE_RUN = 16;

    public PumpBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide || speed == 0)
            return;
        Direction front = getBlockState().getValue(DirectionalKineticBlock.FACING);
        IFluidHandler from = endOfRun(front.getOpposite());
        IFluidHandler to = endOfRun(front);
        if (from == null || to == null)
            return;
        int rate = (int) Math.ceil(Math.abs(speed));
        FluidStack offered = from.drain(rate, IFluidHandler.FluidAction.SIMULATE);
        if (offered.isEmpty())
            return;
        int accepted = to.fill(offered, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0)
            return;
        FluidStack moved = from.drain(accepted, IFluidHandler.FluidAction.EXECUTE);
        to.fill(moved, IFluidHandler.FluidAction.EXECUTE);
    }

    // Follows connected pipes from this pump in one direction; the fluid handler where they end.
    @Nullable
    private IFluidHandler endOfRun(Direction d) {
        BlockPos pos = worldPosition.relative(d);
        for (int i = 0; i < MAX_PIPE_RUN; i++) {
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof FluidPipeBlock))
                return level.getCapability(Capabilities.FluidHandler.BLOCK, pos, d.getOpposite());
            if (!FluidPipeBlock.isOpenAt(state, d.getOpposite()) || !FluidPipeBlock.isOpenAt(state, d))
                return null;
            pos = pos.relative(d);
        }
        return null;
    }
}
