// Stand-in for Minecraft's LocalPlayer: only what the mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

// The player this client controls.
public class LocalPlayer extends Player {
    public Input input;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.input = new KeyboardInput(Minecraft.getInstance().options);
    }

    // Stand-in for the input part of the player's tick: reads the keys, then lets listeners change the input.
    public void updateInput() {
        if (input instanceof KeyboardInput keyboard) keyboard.tick();
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
    }

    // Tells the server, whose player closes its menu, then closes the menu and its screen here.
    @Override
    public void closeContainer() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == this && mc.connection != null) mc.connection.send(ServerPlayer::doCloseContainer);
        clientSideCloseContainer();
    }

    // Closes the menu and its screen here only (what the server's close packet does).
    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == this) mc.setScreen(null);
    }
}
