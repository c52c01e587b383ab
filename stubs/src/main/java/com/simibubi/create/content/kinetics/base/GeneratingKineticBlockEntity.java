// Stand-in for Create's GeneratingKineticBlockEntity: a kinetic block entity that makes its own speed.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public float getGeneratedSpeed() {
        return 0;
    }

    // A generating block turns at its own speed and heads its network; a stopped one can be driven.
    @Override
    protected void updateKinetics() {
        float generated = getGeneratedSpeed();
        if (generated != 0)
            applySpeed(generated, null, worldPosition.asLong());
        else
            super.updateKinetics();
    }

    // Applies a new generated speed now.
    public void updateGeneratedRotation() {
        if (level != null && !level.isClientSide)
            updateKinetics();
    }
}
