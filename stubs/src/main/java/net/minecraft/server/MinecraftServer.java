// Stand-in for Minecraft's MinecraftServer: only what the mod calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.fml.util.thread.EffectiveSide;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/** The server: its levels (an overworld from the start), commands, the player list, advancements and a tick count. */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager();
    private int tickCount;

    /** Loads the data packs' advancements and recipes, makes the overworld and posts RegisterCommandsEvent (as NeoForge's server). */
    public MinecraftServer() {
        DataPackLoader.load(advancements, recipeManager);
        createLevel(Level.OVERWORLD);
        // NeoForge's server also posts the about-to-start, starting and started events; only
        // RegisterCommandsEvent is posted here.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    /** Stand-in: adds a level for a dimension (or returns the one there). */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, k -> new ServerLevel(this, k));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    /** Stand-in: one server tick with NeoForge's tick events around the server and around each level (and its sub-levels). */
    public void tickServer() {
        EffectiveSide.runAsServer(this::runTick);
    }

    private void runTick() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre());
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick();
            SubLevelContainer.getContainer(level).tickSubLevels();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
    }

    /**
     * Stops the server as NeoForge's does: saves each level's saved data, closes the levels (Sable disposes each
     * level's physics pipeline with it), then posts ServerStoppedEvent.
     */
    public void stop() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        for (ServerLevel level : levels.values()) SubLevelContainer.getContainer(level).physicsSystem().getPipeline().dispose();
        // NeoForge posts ServerStoppingEvent before saving; only ServerStoppedEvent is posted
        // here.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }
}
