// Stand-in for Minecraft's LevelReader: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean hasChunkAt(BlockPos pos);

    boolean isClientSide();
}
