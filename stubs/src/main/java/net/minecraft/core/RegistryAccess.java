// Stand-in for Minecraft's RegistryAccess: only what the mod calls.
package net.minecraft.core;

/** Access to the registries during save and load; BUILTIN stands for BuiltInRegistries. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILTIN = new RegistryAccess() {
        @Override
        public String toString() {
            return "RegistryAccess.BUILTIN";
        }
    };
}
