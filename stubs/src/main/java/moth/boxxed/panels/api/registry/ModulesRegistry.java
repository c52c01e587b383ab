// Stand-in for Dashpanels' ModulesRegistry: only what the mod calls.
package moth.boxxed.panels.api.registry;

import moth.boxxed.panels.api.module.ModuleType;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegistryBuilder;

public class ModulesRegistry {
    /** Key of the registry of module types. */
    public static final ResourceKey<Registry<ModuleType<?>>> MODULE_REGISTRY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("dashpanels", "modules"));

    /** The registry, made and listed (as Dashpanels does on NewRegistryEvent) when this class loads. */
    public static final Registry<ModuleType<?>> MODULES = new RegistryBuilder<>(MODULE_REGISTRY).create();

    static {
        new NewRegistryEvent().register(MODULES);
    }
}
