/*
 * Block item for the pilot controls that keeps the walker link in the stack's BLOCK_ENTITY_DATA
 * under "linkedWalker", the key PilotControlsBlockEntity also writes and reads, so placing the
 * stack restores the link.
 */
package dev.torbevia.content;

import dev.torbevia.ModContent;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * The pilot controls item, linkable to a walker; the link is stored in its block entity data.
 */
public class PilotControlsItem extends BlockItem implements WalkerLink.Linkable {
  public PilotControlsItem(Block block, Properties props) {
    super(block, props);
  }

  @Override
  public void link(ItemStack stack, UUID walker) {
    CompoundTag data = new CompoundTag();
    data.putUUID("linkedWalker", walker);
    // Replaces any earlier block entity data on the stack with a tag holding just the link.
    BlockItem.setBlockEntityData(stack, ModContent.PILOT_CONTROLS_BE.get(), data);
  }

  @Override
  @Nullable
  public UUID linked(ItemStack stack) {
    CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
    // Reads a copy of the tag so the stack is left untouched; no component means unlinked.
    return data == null ? null : WalkerLink.read(data.copyTag());
  }

  @Override
  public Component linkedMessage() {
    return Component.translatable("let_it_walk.link.controls");
  }

  @Override
  public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
    super.appendHoverText(stack, ctx, lines, flag);
    // Passes null for an unlinked stack and leaves the wording to WalkerLink.tooltip.
    WalkerLink.tooltip(linked(stack), lines);
  }
}
