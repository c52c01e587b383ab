/*
 * Holds a pilot station's state on the server and mirrors it to clients. Each client pilot packet
 * reaches receive, which switches the redstone frequency pairs through PilotStation.redstone,
 * feeds the drivebywire integration when that mod is loaded, and then stores the movement keys and
 * walker status. When any shown value changes, sync marks the block dirty and sends a block
 * update; its packet carries the extra fields from getUpdateTag, and loadAdditional reads them
 * back on the client. The frequency slots and walker link are saved, the link also travels in the
 * item form's data, and PilotControlsMenu edits the slots.
 */
package dev.torbevia.content;

import dev.torbevia.ModContent;
import dev.torbevia.compat.drivebywire.DriveByWireCompat;
import dev.torbevia.walker.WalkerBrain;
import dev.ryanhcode.sable.Sable;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class PilotControlsBlockEntity extends BlockEntity implements MenuProvider {
  /**
   * Key bits that drive the redstone frequency pairs, one per pair.
   */
  public static final int[] REDSTONE_KEYS = {WalkerBrain.KEY_USE, WalkerBrain.KEY_ATTACK, WalkerBrain.KEY_DROP, WalkerBrain.KEY_INVENTORY};

  /**
   * Ghost frequency slots, two per redstone key.
   */
  public final ItemStackHandler frequencies = new ItemStackHandler(REDSTONE_KEYS.length * 2) {
    @Override
    protected void onContentsChanged(int slot) {
      // Only marks the block entity dirty so slot edits reach the next save; it sends no client
      // update.
      setChanged();
    }
  };

  /**
   * The pressed movement keys, for display.
   */
  public int keys;

  /**
   * Whether a walker was found.
   */
  public boolean walkerFound;
  /**
   * Whether the walker is powered, and whether it can jet jump.
   */
  public boolean walkerPowered, walkerJetJump;
  /**
   * The linked walker, if any.
   */
  @Nullable
  public UUID linkedWalker;
  /**
   * The walker's RPM.
   */
  public int walkerRpm;
  /**
   * The redstone key bits currently powered.
   */
  private int poweredKeys;
  /**
   * Lever positions (left, right), rendered by the model.
   */
  public float leftLever;
  public long lastLeverNanos;
  public float rightLever;

  public PilotControlsBlockEntity(BlockPos pos, BlockState state) {
    super(ModContent.PILOT_CONTROLS_BE.get(), pos, state);
  }

  /**
   * Handles the client's pilot packet.
   */
  public void receive(ServerPlayer player, int keys, boolean found, boolean powered, int rpm, boolean jetJump) {
    // The previously powered bits go in so that keys released since the last packet get their
    // frequencies switched off. For example, if KEY_USE was held last time and is missing now, its
    // pair is released and its bit drops out of the returned value.
    poweredKeys = PilotStation.redstone(level, worldPosition, player.getUUID(),
        frequencies::getStackInSlot, keys, poweredKeys);
    // Redstone and drivebywire get the unmasked key bits, so the masking below has to stay after
    // these calls.
    if (ModList.get().isLoaded("drivebywire")) {
      DriveByWireCompat.keys(level, worldPosition, keys);
    }

    keys &= 0xF; // only the four movement keys are shown
    // Syncing only on a change keeps a steady stream of identical packets from sending a block
    // update each time.
    if (keys != this.keys || found != walkerFound || powered != walkerPowered || rpm != walkerRpm || jetJump != walkerJetJump) {
      this.keys = keys;
      this.walkerJetJump = jetJump;
      this.walkerFound = found;
      this.walkerPowered = powered;
      this.walkerRpm = rpm;
      sync();
    }
  }

  private void sync() {
    setChanged();
    if (level != null) {
      // Old and new state are the same, so only the block entity data changes; flag 3 notifies
      // neighbours and sends the update to clients.
      level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }
  }

  /**
   * Lever targets for keys, (left, right): throttle minus and plus 1.5 times the steering, each clamped to [-1, 1].
   */
  public static float[] leverTargets(int keys) {
    // Forward and back cancel to 0, as do left and right.
    float throttle = ((keys & WalkerBrain.KEY_FORWARD) != 0 ? 1 : 0) - ((keys & WalkerBrain.KEY_BACK) != 0 ? 1 : 0);
    float steer = ((keys & WalkerBrain.KEY_LEFT) != 0 ? 1 : 0) - ((keys & WalkerBrain.KEY_RIGHT) != 0 ? 1 : 0);
    // For example, forward plus left gives throttle 1 and steer 1, so left = clamp(-0.5) = -0.5
    // and right = clamp(2.5) = 1; left alone gives -1 and 1.
    return new float[]{clamp(throttle - 1.5f * steer), clamp(throttle + 1.5f * steer)};
  }

  private static float clamp(float v) {
    return Math.max(-1, Math.min(1, v));
  }

  @Override
  public Component getDisplayName() {
    return getBlockState().getBlock().getName();
  }

  @Override
  @Nullable
  public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
    return new PilotControlsMenu(ModContent.PILOT_CONTROLS_MENU.get(), id, inv, this);
  }

  /**
   * Whether the player is within 8 blocks, measured across sub-levels.
   */
  public boolean canPlayerUse(Player player) {
    // The identity check fails once the block has been removed or replaced; 64 is 8 blocks
    // squared.
    return level != null && level.getBlockEntity(worldPosition) == this
        && Sable.HELPER.distanceSquaredWithSubLevels(level, player.position(), Vec3.atCenterOf(worldPosition))
            <= 64.0;
  }

  @Override
  protected void collectImplicitComponents(DataComponentMap.Builder components) {
    super.collectImplicitComponents(components);
    // Without a link no component is added, so the item form carries no block entity data.
    if (linkedWalker == null) {
      return;
    }
    CompoundTag data = new CompoundTag();
    data.putUUID("linkedWalker", linkedWalker);
    // Tags the data with this block entity's type id, which the BLOCK_ENTITY_DATA component
    // carries along with the fields.
    BlockEntity.addEntityType(data, getType());
    components.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(data));
  }

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    if (linkedWalker != null) {
      tag.putUUID("linkedWalker", linkedWalker);
    }
    tag.put("frequencies", frequencies.serializeNBT(registries));
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    // Uses the same reader as PilotControlsItem.linked, so a save and an item's data are read
    // alike; a missing link becomes whatever WalkerLink.read returns.
    linkedWalker = WalkerLink.read(tag);
    // Only overwrite when present.
    if (tag.contains("frequencies")) {
      frequencies.deserializeNBT(registries, tag.getCompound("frequencies"));
    }
    // These display fields come only from getUpdateTag and are never written by saveAdditional, so
    // after a world load they read as 0 and false until the next packet.
    keys = tag.getInt("keys");
    walkerFound = tag.getBoolean("walker");
    walkerPowered = tag.getBoolean("powered");
    walkerRpm = tag.getInt("rpm");
    walkerJetJump = tag.getBoolean("jetJump");
  }

  @Override
  public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
    // saveWithoutMetadata already holds the link and frequencies through saveAdditional; the
    // display fields are added only for clients.
    CompoundTag tag = saveWithoutMetadata(registries);
    tag.putInt("keys", keys);
    tag.putBoolean("walker", walkerFound);
    tag.putBoolean("powered", walkerPowered);
    tag.putInt("rpm", walkerRpm);
    tag.putBoolean("jetJump", walkerJetJump);
    return tag;
  }

  @Override
  @Nullable
  public Packet<ClientGamePacketListener> getUpdatePacket() {
    // The packet is built from getUpdateTag.
    return ClientboundBlockEntityDataPacket.create(this);
  }

}
