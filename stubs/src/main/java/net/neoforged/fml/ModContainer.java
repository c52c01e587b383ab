// Stand-in for NeoForge FML's ModContainer: only what the mod calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

// A loaded mod: its id, its mod bus, its configs and its extension points.
// A loader builds one with (modId, modBus), which also lists the id in ModList.
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
        ModList.get().addLoaded(modId);
    }

    public String getModId() {
        return modId;
    }

    // Startup, client and common configs load at once; server configs load when a server starts (loadConfigs).
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        ModConfig config = new ModConfig(type, spec, modId);
        configs.add(config);
        if (type != ModConfig.Type.SERVER) config.load();
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    // Stand-in: load every config of a type (a runner calls this with SERVER when its server starts).
    public void loadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs) if (config.getType() == type) config.load();
    }
}
