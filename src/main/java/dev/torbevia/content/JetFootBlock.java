package dev.torbevia.content;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A leg foot of the jet kind, with a {@code LIT} block state for its nozzle.
 */
public class JetFootBlock extends LegFootBlock {

    /** Whether the nozzle is lit; false by default. The server sets it on every jet foot together. */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public JetFootBlock(BlockBehaviour.Properties props) {
        // Always the jet kind of leg foot.
        super(props, LegFootBlock.Kind.JET);
        // This default needs LIT in the definition built below.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // The state holds LIT alone. Any property this class sets must be added here.
        b.add(LIT);
    }
}
