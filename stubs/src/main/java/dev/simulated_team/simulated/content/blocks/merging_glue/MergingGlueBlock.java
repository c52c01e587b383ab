// Stand-in for Simulated's merging glue block: a player pairs two glue blocks by using one, then the other.
package dev.simulated_team.simulated.content.blocks.merging_glue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class MergingGlueBlock extends Block implements EntityBlock {
    /** The glue each player used first, waiting for its partner. */
    private static final Map<UUID, BlockPos> FIRST = new HashMap<>();

    public MergingGlueBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MergingGlueBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? null : (l, pos, s, be) -> ((MergingGlueBlockEntity) be).tick();
    }

    /** The first glue used waits; the next one used pairs with it, the first being the pair's controller. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof MergingGlueBlockEntity glue)) return InteractionResult.PASS;
        BlockPos first = FIRST.remove(player.getUUID());
        if (first != null && !first.equals(pos) && level.getBlockEntity(first) instanceof MergingGlueBlockEntity controller) {
            controller.pairWith(glue);
        } else {
            FIRST.put(player.getUUID(), pos.immutable());
        }
        return InteractionResult.SUCCESS;
    }
}
