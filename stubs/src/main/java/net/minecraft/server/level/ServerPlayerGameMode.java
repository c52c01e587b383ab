// Stand-in for Minecraft's ServerPlayerGameMode: only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A player's right clicks on blocks and block breaking, in the order the game runs the block and item hooks. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** Block's useItemOn, then (main hand, on PASS_TO_DEFAULT_BLOCK_INTERACTION) useWithoutItem, then the item's useOn. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isShiftKeyDown() && holding)) {
            ItemInteractionResult r = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (r.consumesAction())
                return r.result();
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult r2 = state.useWithoutItem(level, player, hit);
                if (r2.consumesAction())
                    return r2;
            }
        }
        if (stack.isEmpty())
            return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (player.getAbilities().instabuild) {
            int count = stack.getCount();
            InteractionResult r = stack.getItem().useOn(context);
            stack.setCount(count);
            return r;
        }
        return stack.getItem().useOn(context);
    }

    /** playerWillDestroy, removal, then (outside creative) playerDestroy with the block entity for its drops. */
    public boolean destroyBlock(BlockPos pos) {
        // No BlockEvent.BreakEvent is posted here, unlike NeoForge, so no listener can cancel the
        // break.
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir())
            return false;
        BlockEntity be = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState destroyed = block.playerWillDestroy(level, pos, state, player);
        if (!level.removeBlock(pos, false))
            return false;
        if (player.getAbilities().instabuild)
            return true;
        // The game also wears the held tool (mineBlock) before the drops; this stub never damages
        // it.
        ItemStack tool = player.getMainHandItem().copy();
        // tool tiers are not rebuilt: a block needing a tool drops when something is held
        if (!state.requiresCorrectToolForDrops() || !tool.isEmpty())
            block.playerDestroy(level, player, pos, destroyed, be, tool);
        return true;
    }
}
