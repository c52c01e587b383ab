// Stand-in for Minecraft's MultiPlayerGameMode: only the player's clicks in a menu.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

/** What the client's player does that the server must do too: a click in the open menu runs here, then is sent. */
public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** Clicks the slot of the client's menu, then the server's player clicks it in its menu of the same id. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        // Returns silently on an id mismatch; Minecraft logs a warning.
        if (player.containerMenu == null || player.containerMenu.containerId != containerId) return;
        player.containerMenu.clicked(slotId, button, clickType, player);
        connection.send(p -> {
            if (p.containerMenu != null && p.containerMenu.containerId == containerId && p.containerMenu.stillValid(p))
                p.containerMenu.clicked(slotId, button, clickType, p);
        });
    }
}
