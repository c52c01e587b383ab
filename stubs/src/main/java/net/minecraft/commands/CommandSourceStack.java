// Stand-in for Minecraft's CommandSourceStack: only what the mod calls.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Who runs a command: an entity (or none, for the console), its level and permission level. Feedback is kept
 * here in order (getMessages, failures also in getFailures) and also sent to a player source.
 */
public class CommandSourceStack {
    private final Entity entity;
    private final ServerLevel level;
    private final int permissionLevel;
    private final List<Component> messages = new ArrayList<>();
    private final List<Component> failures = new ArrayList<>();

    public CommandSourceStack(Entity entity, ServerLevel level, int permissionLevel) {
        this.entity = entity;
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    /** A source for the player, with the player's permission level. */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player, player.serverLevel(), player.permissionLevel);
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * allowLogging is ignored here; the game also tells other operators and the log.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component c = message.get();
        messages.add(c);
        if (entity instanceof Player p) p.sendSystemMessage(c);
    }

    public void sendFailure(Component message) {
        messages.add(message);
        failures.add(message);
        // Sent unstyled here; the game shows failures in red.
        if (entity instanceof Player p) p.sendSystemMessage(message);
    }

    /** Every success and failure message, in order. */
    public List<Component> getMessages() {
        return Collections.unmodifiableList(messages);
    }
}
