// Stand-in for Create's IHaveGoggleInformation: lines a block entity shows through goggles.
package com.simibubi.create.content.equipment.goggles;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public interface IHaveGoggleInformation {
    // Adds lines; true when something was added.
    default boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        return false;
    }

    // Lists the handler's tanks: fluid and amount per tank, or the capacity when all are empty.
    default boolean containedFluidTooltip(List<Component> tooltip, boolean isPlayerSneaking, IFluidHandler handler) {
        if (handler == null)
            return false;
        tooltip.add(Component.translatable("create.gui.goggles.fluid_container"));
        boolean any = false;
        for (int i = 0; i < handler.getTanks(); i++) {
            FluidStack fluid = handler.getFluidInTank(i);
            if (fluid.isEmpty())
                continue;
            tooltip.add(Component.translatable("create.gui.goggles.fluid_amount", fluid.getHoverName(),
                    fluid.getAmount(), handler.getTankCapacity(i)));
            any = true;
        }
        if (!any) {
            int capacity = 0;
            for (int i = 0; i < handler.getTanks(); i++)
                capacity += handler.getTankCapacity(i);
            tooltip.add(Component.translatable("create.gui.goggles.fluid_capacity", capacity));
        }
        return true;
    }
}
