package dev.torbevia.content;

import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerServerHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntFunction;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * What a steering surface shares: the linked walker, and the redstone frequencies that switch on and off with the
 * keys like a Linked Controller.
 */
public interface PilotStation {
  /**
   * The walker this steers, if any.
   */
  @Nullable
  UUID linkedWalker();

  /**
   * Reads a frequency ghost slot.
   */
  ItemStack frequency(int slot);

  /**
   * Which redstone frequencies are still held.
   */
  int poweredKeys();

  /**
   * Stores it for next time.
   */
  void setPoweredKeys(int keys);

  /**
   * Shows the pressed keys; does nothing by default.
   */
  default void showKeys(int keys) {
  }

  /**
   * Writes a frequency ghost slot; does nothing by default.
   */
  default void setFrequency(int slot, ItemStack stack) {
  }

  /**
   * Presses and releases the station's frequencies as the keys change: like a Linked Controller, many can press at
   * once. Frequency pairs with both slots empty are skipped. Returns the key bits now powered.
   */
  static int redstone(Level level, BlockPos at, UUID player, IntFunction<ItemStack> frequency, int keys,
      int poweredBefore) {
    List<Couple<Frequency>> held = new ArrayList<>();
    List<Couple<Frequency>> released = new ArrayList<>();
    int nowPowered = 0;
    for (int i = 0; i < PilotControlsBlockEntity.REDSTONE_KEYS.length; i++) {
      // Pair i uses ghost slots 2i and 2i+1.
      Couple<Frequency> freq =
          Couple.create(Frequency.of(frequency.apply(i * 2)), Frequency.of(frequency.apply(i * 2 + 1)));
      // A pair with both slots empty is skipped entirely, so its bit is never set in the returned
      // mask.
      if (freq.getFirst() == Frequency.EMPTY && freq.getSecond() == Frequency.EMPTY) {
        continue;
      }
      int bit = PilotControlsBlockEntity.REDSTONE_KEYS[i];
      if ((keys & bit) != 0) {
        held.add(freq);
        nowPowered |= bit;
      } else if ((poweredBefore & bit) != 0) {
        released.add(freq);
      }
    }
    // Presses go out before releases; each call is made only when there is something to send.
    if (!held.isEmpty()) {
      LinkedControllerServerHandler.receivePressed(level, at, player, held, true);
    }
    if (!released.isEmpty()) {
      LinkedControllerServerHandler.receivePressed(level, at, player, released, false);
    }
    return nowPowered;
  }
}
