// Stand-in for Minecraft's BlockItem: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** An item that places its block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /**
     * Asks the block for its placement state, sets it, loads the stack's block entity data into the new
     * block entity, calls setPlacedBy, and uses up one item unless the player builds instantly.
     */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!level.setBlock(pos, state, Block.UPDATE_ALL | Block.UPDATE_IMMEDIATE)) return InteractionResult.FAIL;
        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();
        BlockState placed = level.getBlockState(pos);
        // Minecraft also applies block state data, plays the place sound and fires triggers here;
        // this stub does not.
        if (placed.is(block)) {
            updateCustomBlockEntityTag(level, pos, stack);
            block.setPlacedBy(level, pos, placed, player, stack);
            // NeoForge posts this for a block an entity places with an item.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(level, pos, placed, player));
        }
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Merges the stack's block entity data into the block entity at pos; false if there was none. */
    public static boolean updateCustomBlockEntityTag(Level level, BlockPos pos, ItemStack stack) {
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data == null) return false;
        // Minecraft also returns false in client levels and for op-only block entities from non-op
        // players; this stub does not.
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return false;
        CompoundTag merged = be.saveWithoutMetadata(level.registryAccess());
        CompoundTag extra = data.copyTag();
        extra.remove("id");
        merged.merge(extra);
        be.loadWithComponents(merged, level.registryAccess());
        be.setChanged();
        return true;
    }

    /** Stores the tag, with the block entity type's id, as the stack's block entity data; an empty tag removes it. */
    public static void setBlockEntityData(ItemStack stack, BlockEntityType<?> type, CompoundTag tag) {
        if (tag.isEmpty()) {
            stack.remove(DataComponents.BLOCK_ENTITY_DATA);
            return;
        }
        CompoundTag copy = tag.copy();
        BlockEntity.addEntityType(copy, type);
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(copy));
    }
}
