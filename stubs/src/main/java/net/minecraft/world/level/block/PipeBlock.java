// Stand-in for Minecraft's PipeBlock: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A block connecting on six sides, one boolean property per side. */
public abstract class PipeBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty DOWN = BlockStateProperties.DOWN;

    /**
     * Unlike Minecraft, the apothem does not shape the block here, so its shape stays a full cube.
     */
    protected final float apothem;

    protected PipeBlock(float apothem, Properties properties) {
        super(properties);
        this.apothem = apothem;
    }
}
