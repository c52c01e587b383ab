/*
 * Edits a pilot station's frequency slots through a ghost-item menu. On the server, the live
 * station, its position and its name are passed in directly. On the client, createOnClient reads
 * the position and name from the buffer and resolves the station through the replaceable lookup.
 * The ghost inventory holds copies of the station's frequencies. saveData copies them back after
 * finding the station again by position and name, and stillValid needs that station to still
 * resolve and the player to be within 8 blocks.
 */
package dev.torbevia.content;

import com.simibubi.create.foundation.gui.menu.GhostItemMenu;

import dev.ryanhcode.sable.Sable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The frequency-grid menu for a {@link PilotStation}: the same layout as the
 * remote controller menu, driven by a station instead of an item. The ghost
 * inventory is an editing snapshot written back to the station on save.
 */
public class StationMenu extends GhostItemMenu<PilotStation> {

    /** Finds the station at a position by name; returns null by default. */
    public interface Lookup {
        @Nullable PilotStation find(Level level, BlockPos pos, String name);
    }

    /**
     * Replaceable hook; while it is the default, every find yields null, so station() is null and
     * stillValid is false.
     */
    public static Lookup lookup = (level, pos, name) -> null;

    /**
     * pos and name have no initializers, so values stored by createOnClient are not reset by field
     * initialization; while either is null, station() returns null.
     */
    private BlockPos pos;
    private String name;

    /** Client: reads the station position and name from {@code extraData}. */
    public StationMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf extraData) {
        super(type, id, inv, extraData);
    }

    /** Server: opens the menu for a live station. */
    public StationMenu(MenuType<?> type, int id, Inventory inv, PilotStation station, BlockPos pos, String name) {
        super(type, id, inv, station);
        this.pos = pos;
        this.name = name;
    }

    private @Nullable PilotStation station(Level level) {
        // Resolves the station freshly on every call instead of caching it, so a removed station
        // is noticed.
        return pos == null || name == null ? null : lookup.find(level, pos, name);
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    protected PilotStation createOnClient(RegistryFriendlyByteBuf extraData) {
        // The position is read before the name, so the server must write them into the open-menu
        // buffer in that same order.
        pos = extraData.readBlockPos();
        name = extraData.readUtf();
        Level level = Minecraft.getInstance().level;
        // With no client level the holder is null, and createGhostInventory then leaves every slot
        // empty.
        return level == null ? null : lookup.find(level, pos, name);
    }

    @Override
    protected ItemStackHandler createGhostInventory() {
        // Sized to the remote controller's slot count so both menus share one layout; slot i maps
        // to frequency(i).
        ItemStackHandler handler = new ItemStackHandler(RemoteControllerItem.SLOTS);
        if (contentHolder != null) {
            for (int i = 0; i < handler.getSlots(); i++)
                handler.setStackInSlot(i, contentHolder.frequency(i).copy());
        }
        return handler;
    }

    @Override
    protected void addSlots() {
        addPlayerSlots(8, 131);
        int x = 12;
        int slot = 0;
        for (int column = 0; column < PilotControlsBlockEntity.REDSTONE_KEYS.length; column++) {
            for (int row = 0; row < 2; row++)
                addSlot(new SlotItemHandler(ghostInventory, slot++, x, 34 + row * 18));
            x += 24;
        }
    }

    @Override
    protected boolean allowRepeats() {
        return true;
    }

    @Override
    protected void saveData(PilotStation contentHolder) {
        // With a player, the station is found again by position and name rather than through the
        // held reference; with no player, the given holder is used. A missing station skips the
        // save.
        PilotStation station = player == null ? contentHolder : station(player.level());
        if (station == null) return;
        for (int i = 0; i < ghostInventory.getSlots(); i++)
            station.setFrequency(i, ghostInventory.getStackInSlot(i).copy());
    }

    @Override
    public boolean stillValid(Player player) {
        // Squared distance is measured through Sable's sub-level helper from the player to the
        // block centre; 8 * 8 = 64, so a player 9 blocks away (81) closes the menu.
        return pos != null && station(player.level()) != null
                && Sable.HELPER.distanceSquaredWithSubLevels(
                        player.level(), player.position(), Vec3.atCenterOf(pos)) <= 8 * 8;
    }
}
