// Stand-in for Create's BasinBlockEntity: item slots (9 input, then 9 output) and two fluid tanks.
package com.simibubi.create.content.processing.basin;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;

public class BasinBlockEntity extends SmartBlockEntity {
    public static final int INPUT_SLOTS = 9;
    public static final int OUTPUT_SLOTS = 9;
    public static final int TANK_CAPACITY = 1000;

    // Items go in only through the input slots; the output slots are filled by processing.
    public final ItemStackHandler inventory;
    /**
     * Two 1000 mB tanks hold every fluid; Create's basin has two such input tanks plus two output
     * tanks, so no fluid result can be stored here.
     */
    public final FluidTank[] tanks;
    public final IFluidHandler fluids;

    public BasinBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        inventory = new ItemStackHandler(INPUT_SLOTS + OUTPUT_SLOTS) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return slot < INPUT_SLOTS;
            }

            @Override
            protected void onContentsChanged(int slot) {
                setChanged();
            }
        };
        tanks = new FluidTank[] {tank(), tank()};
        fluids = new Fluids();
    }

    private FluidTank tank() {
        return new FluidTank(TANK_CAPACITY) {
            @Override
            protected void onContentsChanged() {
                setChanged();
            }
        };
    }

    /**
     * Registers no behaviours; Create's basin adds its tanks, filter and other behaviours here.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    // Puts a result into the output slots; false (and nothing changed) when it does not fit.
    public boolean acceptOutput(ItemStack stack, boolean simulate) {
        ItemStack rest = stack.copy();
        for (int i = INPUT_SLOTS; i < INPUT_SLOTS + OUTPUT_SLOTS && !rest.isEmpty(); i++) {
            ItemStack in = inventory.getStackInSlot(i);
            if (in.isEmpty()) {
                if (!simulate)
                    inventory.setStackInSlot(i, rest.copy());
                rest = ItemStack.EMPTY;
            } else if (ItemStack.isSameItemSameComponents(in, rest)) {
                int moved = Math.min(rest.getCount(), in.getMaxStackSize() - in.getCount());
                if (moved > 0) {
                    if (!simulate) {
                        ItemStack grown = in.copy();
                        grown.setCount(in.getCount() + moved);
                        inventory.setStackInSlot(i, grown);
                    }
                    rest.setCount(rest.getCount() - moved);
                }
            }
        }
        return rest.isEmpty();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("Inventory", inventory.serializeNBT(registries));
        for (int i = 0; i < tanks.length; i++)
            tag.put("Tank" + i, tanks[i].writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("Inventory"))
            inventory.deserializeNBT(registries, tag.getCompound("Inventory"));
        for (int i = 0; i < tanks.length; i++)
            tanks[i].readFromNBT(registries, tag.getCompound("Tank" + i));
    }

    // The tanks as one handler: a fill goes to the first tank holding that fluid, else to an empty one.
    private class Fluids implements IFluidHandler {
        @Override
        public int getTanks() {
            return tanks.length;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return tanks[tank].getFluid();
        }

        @Override
        public int getTankCapacity(int tank) {
            return tanks[tank].getCapacity();
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            for (FluidTank t : tanks)
                if (!t.getFluid().isEmpty() && FluidStack.isSameFluidSameComponents(t.getFluid(), resource))
                    return t.fill(resource, action);
            for (FluidTank t : tanks)
                if (t.getFluid().isEmpty())
                    return t.fill(resource, action);
            return 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            for (FluidTank t : tanks)
                if (FluidStack.isSameFluidSameComponents(t.getFluid(), resource))
                    return t.drain(resource, action);
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            for (FluidTank t : tanks)
                if (!t.getFluid().isEmpty())
                    return t.drain(maxDrain, action);
            return FluidStack.EMPTY;
        }
    }
}
