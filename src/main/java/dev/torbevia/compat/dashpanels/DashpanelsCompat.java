/*
 * Registers the remote pilot controller as a DashPanels module type under the let_it_walk
 * namespace, and lets station menus find that module on a panel. init must get the mod event bus
 * so the deferred register is attached. It also points StationMenu.lookup at station, which turns
 * a panel position and module name into the RemoteControllerModule there.
 */
package dev.torbevia.compat.dashpanels;

import dev.torbevia.ModContent;
import dev.torbevia.content.PilotStation;
import dev.torbevia.content.StationMenu;

import java.util.function.Supplier;

import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.api.registry.ModulesRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/** DashPanels: the remote pilot controller becomes a panel module. */
public final class DashpanelsCompat {

    public static final String MODID = "dashpanels";

    private static final DeferredRegister<ModuleType<?>> MODULES =
            DeferredRegister.create(ModulesRegistry.MODULE_REGISTRY, "let_it_walk");

    /**
     * Each module of this type is built from its panel x and y by the RemoteControllerModule
     * constructor, and the type is tied to the remote controller item.
     */
    public static final Supplier<ModuleType<RemoteControllerModule>> REMOTE =
            MODULES.register("remote_pilot_controller",
                    () -> new ModuleType(RemoteControllerModule::new, ModContent.REMOTE_CONTROLLER.get()));

    private DashpanelsCompat() {}

    public static void init(IEventBus modBus) {
        MODULES.register(modBus);
        StationMenu.lookup = DashpanelsCompat::station;
    }

    /** @return the key source at this panel module, or null. */
    @Nullable
    public static PilotStation station(Level level, BlockPos pos, String name) {
        // Returns null when the block at pos is not a panel, or when the module with that name is
        // missing or is not a remote controller module.
        return level.getBlockEntity(pos) instanceof AbstractPanelBlockEntity panel
                && panel.getModule(name) instanceof RemoteControllerModule remote ? remote : null;
    }
}
