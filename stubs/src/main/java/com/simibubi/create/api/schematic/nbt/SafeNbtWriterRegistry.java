// Stand-in for Create's SafeNbtWriterRegistry: only what the mod calls.
package com.simibubi.create.api.schematic.nbt;

import com.simibubi.create.api.registry.SimpleRegistry;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

// Writers that decide which block entity data goes into a schematic.
public class SafeNbtWriterRegistry {
    public static final SimpleRegistry<BlockEntityType<?>, SafeNbtWriter> REGISTRY = SimpleRegistry.create();

    @FunctionalInterface
    public interface SafeNbtWriter {
        void writeSafe(BlockEntity be, CompoundTag tag, HolderLookup.Provider registries);
    }
}
