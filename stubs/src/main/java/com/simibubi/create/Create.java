// Stand-in for Create's mod class: its shared handlers and the listeners it adds to the mod bus.
package com.simibubi.create;

import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.foundation.gui.menu.ClearMenuPacket;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public class Create {
    public static final String ID = "create";
    public static final RedstoneLinkNetworkHandler REDSTONE_LINK_NETWORK_HANDLER = new RedstoneLinkNetworkHandler();

    // Adds Create's mod-bus listeners; a runner that loads Create calls this with the mod bus.
    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(Create::registerCapabilities);
        modEventBus.addListener(Create::registerPayloads);
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Only this payload is registered here. Create registers many more.
        event.registrar("create").playToServer(ClearMenuPacket.TYPE, ClearMenuPacket.STREAM_CODEC, ClearMenuPacket::handle);
    }

    // Fluid tanks expose their tank, basins their items and fluids, on every side.
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, AllBlockEntityTypes.FLUID_TANK.get(),
                (be, side) -> be.getTankInventory());
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, AllBlockEntityTypes.BASIN.get(), (be, side) -> be.fluids);
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, AllBlockEntityTypes.BASIN.get(), (be, side) -> be.inventory);
    }
}
