package dev.torbevia.content;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A simple block with one horizontal {@link #FACING}, set from the player who places it.
 */
public class SimpleFacingBlock extends Block {

    /**
     * The horizontal facing. It is the very property Create's horizontal kinetic blocks hold, so
     * the Walker Core's states take it too.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public SimpleFacingBlock(BlockBehaviour.Properties props) {
        super(props);
        // North is only the default; placement always sets the facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // A subclass that overrides this must still add FACING, since placement sets it.
        b.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces the way the placing player looks, as the Walker Core does, so controls placed from
        // the pilot's seat share the walker's forward.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }
}
