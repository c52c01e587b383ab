// Stand-in for Create's CenteredSideValueBoxTransform: only what the mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

import java.util.function.BiPredicate;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

// A value box centred on each side the predicate allows.
public class CenteredSideValueBoxTransform extends ValueBoxTransform {
    private final BiPredicate<BlockState, Direction> allowedDirections;

    public CenteredSideValueBoxTransform(BiPredicate<BlockState, Direction> allowedDirections) {
        this.allowedDirections = allowedDirections;
    }
}
