// Stand-in for Minecraft's ServerPlayer: only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * A player on the server. openMenu builds the menu through its provider and keeps it as
 * {@link #containerMenu}; the extra data written for the client is kept in {@link #openedMenuData}.
 */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    private int containerCounter;
    /** The buffer the last openMenu wrote its extra data to (what a client would read), or null. */
    public RegistryFriendlyByteBuf openedMenuData;
    /** Stand-in: the local client's end of this player's connection, or null with no client (a dedicated server). */
    @Nullable
    public ClientPacketListener connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /** Closes the open menu; a client here closes its menu and screen on its next tick. */
    @Override
    public void closeContainer() {
        doCloseContainer();
        if (connection != null) connection.receive(() -> Minecraft.getInstance().player.clientSideCloseContainer());
    }

    /** Closes the open menu here only (what the client's close packet does). */
    public void doCloseContainer() {
        super.closeContainer();
    }

    /** Stand-in for the player's tick, as its level ticks it: a menu no longer valid (out of reach, say) is closed. */
    public void tick() {
        if (containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
    }

    /**
     * Opens the provider's menu with the next container id; extra data goes into a fresh buffer. A client here
     * opens its side of the menu, from a copy of that buffer, on its next tick.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        extraData.accept(buf);
        openedMenuData = buf;
        // Unlike NeoForge's openMenu, which posts PlayerContainerEvent.Open once the menu is open,
        // this stub posts no event.
        containerMenu = menu;
        if (connection != null) {
            int id = containerCounter;
            RegistryFriendlyByteBuf sent = new RegistryFriendlyByteBuf(buf.copy(), level().registryAccess());
            // then the menu's contents, as the game sends them when a menu opens
            List<ItemStack> items = menu.slots.stream().map(s -> s.getItem().copy()).toList();
            connection.receive(() -> {
                MenuScreens.create(menu.getType(), Minecraft.getInstance(), id, provider.getDisplayName(), sent);
                AbstractContainerMenu client = Minecraft.getInstance().player.containerMenu;
                if (client != null && client.containerId == id)
                    for (int i = 0; i < Math.min(items.size(), client.slots.size()); i++) client.slots.get(i).set(items.get(i));
            });
        }
        return OptionalInt.of(containerCounter);
    }
}
