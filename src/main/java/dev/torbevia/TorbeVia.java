package dev.torbevia;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.stress.BlockStressValues;

import dev.torbevia.compat.dashpanels.DashpanelsCompat;
import dev.torbevia.compat.drivebywire.DriveByWireCompat;
import dev.torbevia.content.WalkerCoreBlock;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod("let_it_walk")
public class TorbeVia {
    public static final String MODID = "let_it_walk";
    public static final Logger LOGGER = LogUtils.getLogger();

    public TorbeVia(IEventBus modEventBus, ModContainer container) {
        ModContent.register(modEventBus);

        // Soft compat: Dashpanels integration, only when the mod is installed.
        if (ModList.get().isLoaded("dashpanels")) {
            // Guarded by isLoaded so the compat classes, which reference the other mod, are only
            // loaded when that mod is present.
            DashpanelsCompat.init(modEventBus);
        }
        // Soft compat: Drive By Wire integration, only when the mod is installed.
        if (ModList.get().isLoaded("drivebywire")) {
            DriveByWireCompat.init();
        }

        // Server config.
        container.registerConfig(ModConfig.Type.SERVER, WalkersConfig.SPEC);
        // Client config.
        container.registerConfig(ModConfig.Type.CLIENT, WalkersClientConfig.SPEC);
        // In-game settings screen, registered only on the client dist.
        if (FMLEnvironment.dist.isClient()) {
            // The screen class is named fully qualified inside a client-only branch so a dedicated
            // server never loads client classes.
            dev.torbevia.client.ConfigScreen.register(container);
        }

        // Network payloads (protocol version 10).
        modEventBus.addListener(TorbeVia::registerPayloads);

        // Photomancy compat when the schematic API is present, and schematic NBT writers
        // for the walker core and leg joint block entities.
        modEventBus.addListener((net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent e) -> { e.enqueueWork(() -> {
            // Schematic writers are registered inside enqueueWork so the registry is touched on
            // the main thread after the block entity types exist.
            if (ModList.get().isLoaded("sable_schematic_api"))
                dev.torbevia.compat.PhotomancyCompat.register();
            com.simibubi.create.api.schematic.nbt.SafeNbtWriterRegistry.REGISTRY.register(
                ModContent.WALKER_CORE_BE.get(),
                (be, tag, registries) -> {
                    // Starts from the full block entity save so every field reaches the schematic;
                    // only keys removed after this merge are left out.
                    tag.merge(be.saveWithFullMetadata(registries));
                    // The core's lava is not carried into schematics.
                    tag.remove("lava");
                });
            com.simibubi.create.api.schematic.nbt.SafeNbtWriterRegistry.REGISTRY.register(
                ModContent.LEG_JOINT_BE.get(),
                (be, tag, registries) -> {
                    // The leg joint keeps its full saved state in schematics, with nothing
                    // removed.
                    tag.merge(be.saveWithFullMetadata(registries));
                });
        }); });

        // Stress impact of the walker core.
        modEventBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(() ->
                BlockStressValues.IMPACTS.register(ModContent.WALKER_CORE.get(), () -> 4.0)));

        // The core's lava tank is exposed on every side except its facing.
        modEventBus.addListener((RegisterCapabilitiesEvent e) -> e.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK, ModContent.WALKER_CORE_BE.get(),
                (core, side) -> side != null && side == core.getBlockState().getValue(WalkerCoreBlock.FACING)
                        ? null : core.lavaTank));

        // Reset walker state on server stop so stale entity references don't
        // survive into the next world load.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.server.ServerStoppedEvent e) -> {
                // These registries are static, so they outlive a world; clearing all of them here
                // keeps one world's walkers from leaking into the next save loaded in the same
                // game session.
                dev.torbevia.walker.WalkerTracker.clear();
                dev.torbevia.walker.WalkerRemnants.clear();
                dev.torbevia.walker.WalkerAssemblyShow.clear();
                dev.torbevia.network.WalkerControlPayload.clear();
                dev.torbevia.walker.WalkerCargo.clear();
        });
        // Remnants are ticked on server levels only.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.tick.LevelTickEvent.Post e) -> {
            // Client levels also fire this event, so the type check keeps remnant ticking on the
            // server side only.
            if (e.getLevel() instanceof net.minecraft.server.level.ServerLevel sl) {
                dev.torbevia.walker.WalkerRemnants.tick(sl);
            }
        });
    }

    // Payload network registration (protocol version 10).
    private static void registerPayloads(final net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent event) {
        // Clients and servers must share this protocol string; bump it whenever any payload below
        // changes its codec or is added or removed, or mismatched installs will connect and
        // misread packets.
        final var registrar = event.registrar("10");
        registrar.playToServer(dev.torbevia.network.JetMountAimPayload.TYPE,
                dev.torbevia.network.JetMountAimPayload.STREAM_CODEC,
                (pkt, ctx) -> dev.torbevia.network.JetMountAimPayload.handle(pkt, ctx));
        registrar.playToServer(dev.torbevia.network.WalkerControlPayload.TYPE,
                dev.torbevia.network.WalkerControlPayload.STREAM_CODEC,
                (pkt, ctx) -> dev.torbevia.network.WalkerControlPayload.handle(pkt, ctx));
        registrar.playToServer(dev.torbevia.network.JointPosePayload.TYPE,
                dev.torbevia.network.JointPosePayload.STREAM_CODEC,
                (pkt, ctx) -> dev.torbevia.network.JointPosePayload.handle(pkt, ctx));
        registrar.playToClient(dev.torbevia.network.PilotStatusPayload.TYPE,
                dev.torbevia.network.PilotStatusPayload.STREAM_CODEC,
                (pkt, ctx) -> dev.torbevia.network.PilotStatusPayload.handle(pkt, ctx));
        registrar.playToClient(dev.torbevia.network.AssemblyShowPayload.TYPE,
                dev.torbevia.network.AssemblyShowPayload.STREAM_CODEC,
                (pkt, ctx) -> dev.torbevia.network.AssemblyShowPayload.handle(pkt, ctx));
    }
}
