package dev.torbevia.content;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A leg foot of the climbing kind, with an {@code ARMED} block state.
 */
public class SpikedFootBlock extends LegFootBlock {

    /** Whether the foot is armed; false by default. */
    public static final BooleanProperty ARMED = BooleanProperty.create("armed");

    public SpikedFootBlock(BlockBehaviour.Properties props) {
        // Always the climbing kind of leg foot.
        super(props, LegFootBlock.Kind.CLIMB);
        // Must follow the ARMED property being added in the state definition, or setValue would
        // fail.
        registerDefaultState(stateDefinition.any().setValue(ARMED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // Only ARMED is added here; no base properties are added alongside it.
        b.add(ARMED);
    }
}
