package dev.torbevia.example;

import com.mojang.authlib.GameProfile;
import com.simibubi.create.Create;

import dev.simulated_team.simulated.Simulated;
import dev.torbevia.TorbeVia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;

import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The host's part for this mod, on the stand-ins: load it as NeoForge's loader does, start a server
 * with a flat overworld and one operator, then run each line of standard input as a command that
 * player types ({@code tick <n>} advances the server). {@code --client} runs as the client with its
 * integrated server: the client's registrations run, and its ticks follow the server's. When the input
 * ends, the server stops and the start exits.
 */
public final class Start {
    private Start() {}

    public static void main(String[] args) throws Exception {
        // The flag selects the client side wherever it stands among the arguments.
        boolean client = List.of(args).contains("--client");
        ServerPlayer player = boot(client);
        MinecraftServer server = player.serverLevel().getServer();
        CommandSourceStack source = CommandSourceStack.forPlayer(player);
        // Messages from the boot, such as logging in, print before the first input is read.
        print(player.messages);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            if (line.startsWith("tick")) {
                // Any line starting with "tick" is read as a tick count. Bare "tick" runs one tick
                // and "tick 20" runs twenty. A count of zero or less runs none, and a count that
                // is not a number throws and ends the run.
                int n = line.length() > 4 ? Integer.parseInt(line.substring(4).strip()) : 1;
                for (int i = 0; i < n; i++) {
                    server.tickServer();
                    // The client ticks right after the server in each step, so it sees the state
                    // of that tick.
                    if (client) Minecraft.getInstance().runTick();
                }
            } else {
                // The leading slash is optional and is added when absent.
                server.getCommands().performPrefixedCommand(source, line.startsWith("/") ? line : "/" + line);
            }
            print(player.messages);
        }
        server.stop();
        // Messages sent while the server stops are printed too.
        print(player.messages);
    }

    /** Loads the mod, starts the server and logs one operator in; on the client, it is the client's player too. */
    public static ServerPlayer boot(boolean client) throws ReflectiveOperationException {
        // The client's registration events reach the loader only on the client; the dedicated
        // server gets an empty list.
        List<Event> clientEvents = client ? List.of(new EntityRenderersEvent.RegisterRenderers(),
                new RegisterMenuScreensEvent(), new RegisterKeyMappingsEvent(), new ModelEvent.RegisterAdditional(),
                new RegisterClientExtensionsEvent(), new ModelEvent.ModifyBakingResult(),
                new RegisterClientReloadListenersEvent()) : List.of();
        ModContainer mod = ModLoader.load(TorbeVia.class, client ? Dist.CLIENT : Dist.DEDICATED_SERVER,
                List.of(Create::init, bus -> {
                    // Simulated initialises only when it is in the mod list.
                    if (ModList.get().isLoaded(Simulated.ID)) Simulated.init(bus);
                }), clientEvents);
        // Ponder scenes are registered only for the client.
        if (client) PonderIndex.registerAll();
        MinecraftServer server = new MinecraftServer();
        // Server configs load after the server exists and before the ground is built.
        mod.loadConfigs(ModConfig.Type.SERVER);
        ServerLevel level = server.overworld();
        // Flat ground under the player and the demo lane, which runs to the right of a player facing south.
        for (int x = -240; x < 48; x++) {
            for (int z = -48; z < 48; z++) {
                // Flag 2 sends the change to clients without updating neighbours. This lays 288 by
                // 96 blocks of stone at y 63, so the player at y 64 stands on it.
                level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Dev");
        ServerPlayer player = new ServerPlayer(server, level, profile);
        // Level 4 is the highest operator level, so every command is allowed.
        player.permissionLevel = 4;
        player.setPos(0.5, 64, 0.5);
        PacketDistributor.setLocalPlayer(player);
        server.getPlayerList().placeNewPlayer(player);
        if (client) {
            Minecraft mc = Minecraft.getInstance();
            // The client's level, player and position mirror the server's, with the same profile
            // and so the same UUID.
            mc.level = new ClientLevel(Level.OVERWORLD);
            mc.player = new LocalPlayer(mc.level, profile);
            mc.player.setPos(0.5, 64, 0.5);
            mc.connection = new ClientPacketListener(mc, player);
        }
        return player;
    }

    private static void print(List<Component> messages) {
        messages.forEach(m -> System.out.println(m.getString()));
        // The list is cleared after printing so each message prints once.
        messages.clear();
    }
}
