package dev.torbevia;

import dev.torbevia.example.Start;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/**
 * The mod as the start loads it, once per test run: the client with its integrated server, a flat
 * overworld and one operator player. Each test takes its own patch of ground with {@link #area()}.
 */
public final class Game {
    /**
     * Booted once per JVM in the static initializer, so every test class shares one server, level
     * and player.
     */
    public static final ServerPlayer PLAYER;
    public static final ServerLevel LEVEL;
    public static final MinecraftServer SERVER;
    private static int areas;

    static {
        try {
            PLAYER = Start.boot(true);
        } catch (ReflectiveOperationException e) {
            // The class then fails to initialize, and every later use of Game throws
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
        LEVEL = PLAYER.serverLevel();
        SERVER = LEVEL.getServer();
    }

    private Game() {}

    /** Advances the server and the client, n ticks. */
    public static void tick(int n) {
        // Each step is one server tick followed by one client tick.
        for (int i = 0; i < n; i++) {
            SERVER.tickServer();
            Minecraft.getInstance().runTick();
        }
    }

    /** Runs a command as the player; returns what it was told, as text. */
    public static List<String> command(String line) {
        PLAYER.messages.clear();
        SERVER.getCommands().performPrefixedCommand(
                net.minecraft.commands.CommandSourceStack.forPlayer(PLAYER), line);
        return said();
    }

    /** What the player has been told since last asked, as text. */
    public static List<String> said() {
        List<String> out = new ArrayList<>();
        for (Component c : PLAYER.messages) out.add(c.getString());
        PLAYER.messages.clear();
        return out;
    }

    /**
     * A fresh 48 x 48 stone floor far from the others, with the player standing at its middle; returns
     * the block above the floor's middle.
     */
    public static BlockPos area() {
        // Areas are 200 apart along x, starting at 1000, with z from 0 to 47. The third call
        // (areas = 2) gives x0 = 1400 and a middle of (1424, 64, 24).
        int x0 = 1000 + 200 * areas++;
        for (int x = x0; x < x0 + 48; x++) {
            for (int z = 0; z < 48; z++) {
                LEVEL.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        BlockPos middle = new BlockPos(x0 + 24, 64, 24);
        // y 64 stands on the stone laid at y 63.
        PLAYER.setPos(middle.getX() + 0.5, 64, middle.getZ() + 0.5);
        return middle;
    }
}
