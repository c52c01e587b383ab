// Stand-in for Create's IBE: only what the mod calls.
package com.simibubi.create.foundation.block;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntityTicker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

// A block whose block entity has a known class and type.
public interface IBE<T extends BlockEntity> extends EntityBlock {
    Class<T> getBlockEntityClass();

    BlockEntityType<? extends T> getBlockEntityType();

    @Override
    default BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return getBlockEntityType().create(pos, state);
    }

    @Override
    default <S extends BlockEntity> BlockEntityTicker<S> getTicker(Level level, BlockState state, BlockEntityType<S> type) {
        // Smart block entities tick their behaviours.
        return SmartBlockEntity.class.isAssignableFrom(getBlockEntityClass()) ? new SmartBlockEntityTicker<>() : null;
    }

    // Removes the block entity when the block changes to another one (destroying a smart block entity first).
    static void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState) {
        if (!state.hasBlockEntity())
            return;
        if (state.is(newState.getBlock()) && newState.hasBlockEntity())
            return;
        if (level.getBlockEntity(pos) instanceof SmartBlockEntity sbe)
            sbe.destroy();
        level.removeBlockEntity(pos);
    }
}
