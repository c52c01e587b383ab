// Stand-in for Create's FluidPipeBlock: a pipe open on the sides whose property is true.
package com.simibubi.create.content.fluids.pipes;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class FluidPipeBlock extends PipeBlock {
    public FluidPipeBlock(Properties properties) {
        super(4 / 16f, properties);
    }

    /**
     * Nothing here sets the sides on placement or neighbour updates, so they change only when set
     * explicitly; Create's pipe connects to neighbours as they change.
     */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST, UP, DOWN);
        super.createBlockStateDefinition(builder);
    }

    public static BooleanProperty getPropertyFor(Direction d) {
        return switch (d) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case UP -> UP;
            case DOWN -> DOWN;
        };
    }

    public static boolean isOpenAt(BlockState state, Direction d) {
        return state.getBlock() instanceof FluidPipeBlock && state.getValue(getPropertyFor(d));
    }
}
