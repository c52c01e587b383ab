// Stand-in for Create's BlockHelper: only what the mod calls.
package com.simibubi.create.foundation.utility;

import com.simibubi.create.api.schematic.nbt.SafeNbtWriterRegistry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class BlockHelper {
    /**
     * The block entity data a schematic may carry: what the writer registered for its type writes; null when
     * there is no block entity or no writer (its data is not safe to copy).
     */
    @Nullable
    public static CompoundTag prepareBlockEntityData(Level level, BlockState state, @Nullable BlockEntity be) {
        if (be == null)
            return null;
        SafeNbtWriterRegistry.SafeNbtWriter writer = SafeNbtWriterRegistry.REGISTRY.get(be.getType());
        if (writer == null)
            return null;
        CompoundTag data = new CompoundTag();
        writer.writeSafe(be, data, level.registryAccess());
        return data;
    }
}
