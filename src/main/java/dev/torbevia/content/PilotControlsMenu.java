/*
 * Create ghost-item menu over a PilotControlsBlockEntity, built on the server from the block
 * entity and on the client from the position in the extra data. Its slots edit a copy of the block
 * entity's frequencies, and saveData writes them back; every step allows for a missing block
 * entity.
 */
package dev.torbevia.content;

import com.simibubi.create.foundation.gui.menu.GhostItemMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * The frequency-slot menu: one frequency pair per redstone key, with ghost logic from {@link GhostItemMenu}.
 */
public class PilotControlsMenu extends GhostItemMenu<PilotControlsBlockEntity> {

  public PilotControlsMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf extraData) {
    super(type, id, inv, extraData);
  }

  public PilotControlsMenu(MenuType<?> type, int id, Inventory inv, PilotControlsBlockEntity be) {
    super(type, id, inv, be);
  }

  @Override
  @OnlyIn(Dist.CLIENT)
  protected PilotControlsBlockEntity createOnClient(RegistryFriendlyByteBuf extraData) {
    ClientLevel level = Minecraft.getInstance().level;
    // Null when no level is loaded or the position holds another block entity; contentHolder is
    // then null, which the later methods check.
    return level != null && level.getBlockEntity(extraData.readBlockPos()) instanceof PilotControlsBlockEntity be
        ? be
        : null;
  }

  @Override
  protected ItemStackHandler createGhostInventory() {
    ItemStackHandler inv = new ItemStackHandler(PilotControlsBlockEntity.REDSTONE_KEYS.length * 2);
    if (contentHolder != null) {
      for (int i = 0; i < inv.getSlots(); i++) {
        // Copies keep edits in the menu off the block entity's stacks until saveData.
        inv.setStackInSlot(i, contentHolder.frequencies.getStackInSlot(i).copy());
      }
    }
    return inv;
  }

  @Override
  protected void addSlots() {
    addPlayerSlots(8, 131);

    int x = 12;
    int y = 34;
    int slot = 0;
    for (int i = 0; i < PilotControlsBlockEntity.REDSTONE_KEYS.length; i++) { // one column per redstone key
      for (int j = 0; j < 2; j++) { // the two items of the frequency pair
        // Column i sits at x = 12 + 24i with rows at y 34 and 52; slot index i*2 + j matches the
        // i*2 and i*2 + 1 that PilotStation.redstone reads.
        addSlot(new SlotItemHandler(ghostInventory, slot++, x, y + j * 18));
      }
      x += 24;
    }
  }

  @Override
  protected void saveData(PilotControlsBlockEntity be) {
    if (be == null) {
      return;
    }
    for (int i = 0; i < ghostInventory.getSlots(); i++) {
      // Copied so the block entity never shares stacks with the menu.
      be.frequencies.setStackInSlot(i, ghostInventory.getStackInSlot(i).copy());
    }
  }

  @Override
  protected boolean allowRepeats() {
    return true; // the same item may appear in several slots
  }

  @Override
  public boolean stillValid(Player player) {
    // Closes the menu once the block entity is gone or the player is more than 8 blocks away.
    return contentHolder != null && contentHolder.canPlayerUse(player);
  }
}
