// Stand-in for Create's ConnectedTextureBehaviour: which connected-texture shift a face uses.
package com.simibubi.create.foundation.block.connected;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class CTBehaviour {
    @Nullable
    public abstract CTSpriteShiftEntry getShift(BlockState state, Direction direction);
}
