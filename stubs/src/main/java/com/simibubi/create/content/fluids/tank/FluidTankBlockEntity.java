// Stand-in for Create's FluidTankBlockEntity: a single-block tank (no multiblock merging).
package com.simibubi.create.content.fluids.tank;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class FluidTankBlockEntity extends SmartBlockEntity {
    // Eight buckets per tank block.
    public static final int CAPACITY_PER_BLOCK = 8000;

    /**
     * Fixed at 8000 mB per block; Create reads the per-block tank capacity from its server config
     * and pools it across a multiblock.
     */
    protected final FluidTank tankInventory;

    public FluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        tankInventory = new FluidTank(CAPACITY_PER_BLOCK) {
            @Override
            protected void onContentsChanged() {
                setChanged();
                sendData();
            }
        };
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public FluidTank getTankInventory() {
        return tankInventory;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("TankContent", tankInventory.writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        tankInventory.readFromNBT(registries, tag.getCompound("TankContent"));
    }
}
