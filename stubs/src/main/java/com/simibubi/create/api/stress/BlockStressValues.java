// Stand-in for Create's BlockStressValues: only what the mod calls.
package com.simibubi.create.api.stress;

import com.simibubi.create.api.registry.SimpleRegistry;

import java.util.function.DoubleSupplier;

import net.minecraft.world.level.block.Block;

public class BlockStressValues {
    // Stress a block consumes per RPM.
    public static final SimpleRegistry<Block, DoubleSupplier> IMPACTS = SimpleRegistry.create();
    // Stress a generator provides per RPM.
    public static final SimpleRegistry<Block, DoubleSupplier> CAPACITIES = SimpleRegistry.create();

    public static double getImpact(Block block) {
        DoubleSupplier s = IMPACTS.get(block);
        return s == null ? 0 : s.getAsDouble();
    }

    public static double getCapacity(Block block) {
        DoubleSupplier s = CAPACITIES.get(block);
        return s == null ? 0 : s.getAsDouble();
    }
}
