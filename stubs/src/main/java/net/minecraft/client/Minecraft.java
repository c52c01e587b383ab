// Stand-in for Minecraft's Minecraft: only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * The client. {@link #getInstance()} is the one client; a runner sets its {@link #player}, {@link #level},
 * {@link #screen} and {@link #hitResult}, and calls the stand-in {@link #runTick()} once per client tick.
 * Resources are read from the classpath under assets/.
 */
public class Minecraft {
    private static Minecraft instance;

    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public Screen screen;
    /** The connection to the integrated server (null when none). */
    @Nullable
    public ClientPacketListener connection;
    /** The player's menu clicks, sent over the connection (made when the client joins). */
    public MultiPlayerGameMode gameMode;
    @Nullable
    public HitResult hitResult;
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();

    private final Window window = new Window(0L, 854, 480, 1.0);
    private final SoundManager soundManager = new SoundManager();
    private final ModelManager modelManager = new ModelManager();
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private ResourceManager resourceManager = ResourceManager.classpath("assets");
    private boolean paused;

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /**
     * Stand-in: one client tick, in the game's order: what the server sent, ClientTickEvent.Pre, the screen's tick,
     * key bindings (no screen open), the player's movement input, the level (time, then block entities), the
     * camera to the player, sounds, Catnip's outliner, ClientTickEvent.Post.
     */
    public void runTick() {
        if (connection != null) connection.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (screen == null && player != null) handleKeybinds();
        if (player != null) player.updateInput();
        if (level != null) {
            level.tickTime();
            level.tickBlockEntities();
        }
        if (player != null) gameRenderer.getMainCamera().setup(player);
        soundManager.tick();
        Outliner.getInstance().tickOutlines();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    // Hotbar keys select slots, swap-hands swaps the hands; attack and use post InteractionKeyMappingTriggered
    // (what the game then does with the item or block is not rebuilt here).
    private void handleKeybinds() {
        for (int i = 0; i < 9; i++)
            while (options.keyHotbarSlots[i].consumeClick()) player.getInventory().selected = i;
        // Swaps the hands here on the client; the game instead sends the server a player action
        // asking it to swap.
        while (options.keySwapOffhand.consumeClick()) {
            ItemStack off = player.getItemInHand(InteractionHand.OFF_HAND);
            player.setItemInHand(InteractionHand.OFF_HAND, player.getItemInHand(InteractionHand.MAIN_HAND));
            player.setItemInHand(InteractionHand.MAIN_HAND, off);
        }
        while (options.keyAttack.consumeClick())
            NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
        while (options.keyUse.consumeClick())
            NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, InteractionHand.MAIN_HAND));
    }

    // Opens a screen (null closes it), initialising it to the window's GUI size.
    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /**
     * paused is never set, so this is always false; the game pauses while a pausing screen is open
     * in singleplayer.
     */
    public boolean isPaused() {
        return paused;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }
}
