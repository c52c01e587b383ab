/*
 * Wires the mod's client side into NeoForge's startup events; as a client-only event-bus
 * subscriber, each annotated method runs for its registration or setup event. Client setup fills
 * static hooks on common classes with PilotInput callbacks and adds tick, input and GUI listeners
 * to the game bus. The other handlers register block-entity renderers, menu screens, key mappings,
 * standalone model parts, lazily built item renderers, baked-model wrappers and a reload listener
 * that drops cached model parts. KlaxiumCasingModel is touched both here in setup and during model
 * registration, so either event loads the class.
 */
package dev.torbevia.client;

import dev.torbevia.ModContent;
import dev.torbevia.client.ponder.WalkersPonderPlugin;
import dev.torbevia.content.PilotControlsBlock;
import dev.torbevia.content.PilotControlsMenu;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.content.RemoteControllerMenu;
import dev.torbevia.content.StationMenu;

import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

@EventBusSubscriber(modid = "let_it_walk", value = Dist.CLIENT)
public final class ClientSetup {

    private ClientSetup() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Loads KlaxiumCasingModel on the client.
        KlaxiumCasingModel.SHIFT.getClass();
        // Assigns client callbacks to static fields on the block and item classes, so they can
        // start piloting, open a panel or read the held item without naming PilotInput themselves.
        PilotControlsBlock.clientStartPiloting = PilotInput::start;
        RemoteControllerItem.clientStartPiloting = PilotInput::startRemote;
        RemoteControllerItem.clientStartPanel = PilotInput::startPanel;
        // Outside a world the client player is null, so the hook answers with the empty stack
        // instead of dereferencing it.
        RemoteControllerItem.clientMainHand = () -> Minecraft.getInstance().player == null
                ? ItemStack.EMPTY : Minecraft.getInstance().player.getMainHandItem();
        // These go on the game event bus rather than the mod bus this class subscribes to, since
        // tick, input, turn and GUI layer events fire there.
        NeoForge.EVENT_BUS.addListener(PilotInput::onClientTickPre);
        NeoForge.EVENT_BUS.addListener(PilotInput::onClientTick);
        NeoForge.EVENT_BUS.addListener(PilotInput::onMovementInput);
        NeoForge.EVENT_BUS.addListener(PilotInput::onScroll);
        NeoForge.EVENT_BUS.addListener(PilotInput::onPlayerTurn);
        NeoForge.EVENT_BUS.addListener(PilotInput::onInteraction);
        NeoForge.EVENT_BUS.addListener(GearHud::onRenderLayer);
        NeoForge.EVENT_BUS.addListener(LegPositionerClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(JetGlow::onClientTick);
        NeoForge.EVENT_BUS.addListener(JetMountAimClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(MountOutlineClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(AssemblyShowClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(JetMountAimClient::onPlayerTurn);
        NeoForge.EVENT_BUS.addListener(JetMountAimClient::onInteraction);
        NeoForge.EVENT_BUS.addListener(LegPositionerClient::onScroll);
        // Ponder scenes and the Create-style tooltips are registered once here, after the mod's
        // items exist.
        PonderIndex.addPlugin(new WalkersPonderPlugin());
        ItemTooltips.register();
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each factory ignores the renderer context and builds a new renderer for its block-entity
        // type.
        event.registerBlockEntityRenderer(ModContent.WALKER_CORE_BE.get(), ctx -> new WalkerCoreRenderer());
        event.registerBlockEntityRenderer(ModContent.LEG_JOINT_BE.get(), ctx -> new LegJointRenderer());
        event.registerBlockEntityRenderer(ModContent.LEG_FOOT_BE.get(), ctx -> new LegFootRenderer());
        event.registerBlockEntityRenderer(ModContent.JET_MOUNT_BE.get(), ctx -> new JetMountRenderer());
        event.registerBlockEntityRenderer(ModContent.PILOT_CONTROLS_BE.get(), ctx -> new PilotControlsRenderer());
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // All three menus open the same screen class; each factory casts the generic menu to its
        // concrete type and picks the matching PilotControlsScreen constructor method.
        event.register(ModContent.PILOT_CONTROLS_MENU.get(),
                (menu, inv, title) -> PilotControlsScreen.controls((PilotControlsMenu) menu, inv, title));
        event.register(ModContent.REMOTE_CONTROLLER_MENU.get(),
                (menu, inv, title) -> PilotControlsScreen.remote((RemoteControllerMenu) menu, inv, title));
        event.register(ModContent.STATION_MENU.get(),
                (menu, inv, title) -> PilotControlsScreen.station((StationMenu) menu, inv, title));
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        // The key mappings are defined in PilotInput and only become bindable in the controls menu
        // once registered here.
        event.register(PilotInput.RAISE);
        event.register(PilotInput.LOWER);
        event.register(PilotInput.LEAN);
        event.register(PilotInput.FLIGHT);
        event.register(PilotInput.DASH);
        event.register(PilotInput.GRAB);
        event.register(PilotInput.CRAB);
        event.register(PilotInput.LEAN_MODE);
    }

    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // Model parts baked standalone for the renderers.
        for (var part : LegJointRenderer.parts()) event.register(part);
        for (var part : PositionerRenderer.parts()) event.register(part);
        for (var part : RemoteControllerRenderer.parts()) event.register(part);
        for (var part : ModelParts.all()) event.register(part);
        KlaxiumCasingModel.SHIFT.getClass();
    }

    @SubscribeEvent
    public static void registerItemExtensions(RegisterClientExtensionsEvent event) {
        // Each item renderer is created on the first getCustomRenderer call and kept in the
        // anonymous instance's field, so later calls reuse the same renderer.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new PositionerRenderer();
                return renderer;
            }

            private PositionerRenderer renderer;
        }, ModContent.LEG_POSITIONER.get());
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new RemoteControllerRenderer();
                return renderer;
            }

            private RemoteControllerRenderer renderer;
        }, ModContent.REMOTE_CONTROLLER.get());
    }

    @SubscribeEvent
    public static void wrapModels(ModelEvent.ModifyBakingResult event) {
        // Runs after models are baked, letting both classes replace entries in the baked model
        // result.
        KlaxiumCasingModel.wrap(event);
        RemoteControllerRenderer.wrap(event);
    }

    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // Drops the cached model parts on resource reload.
        event.registerReloadListener(
                (ResourceManagerReloadListener) manager -> ModelParts.invalidate());
    }
}
