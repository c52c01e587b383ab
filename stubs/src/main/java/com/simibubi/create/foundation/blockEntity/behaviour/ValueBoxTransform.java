// Stand-in for Create's ValueBoxTransform: where a value box sits on a block (drawing not rebuilt).
package com.simibubi.create.foundation.blockEntity.behaviour;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ValueBoxTransform {
    // Whether the box may show on this side of the block.
    public abstract boolean isSideActive(BlockState state, Direction direction);
}
