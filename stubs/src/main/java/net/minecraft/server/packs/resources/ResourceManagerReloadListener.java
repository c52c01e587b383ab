// Stand-in for Minecraft's ResourceManagerReloadListener: only what the mod calls.
package net.minecraft.server.packs.resources;

/** Told when resources are (re)loaded. */
@FunctionalInterface
public interface ResourceManagerReloadListener {
    /**
     * Unlike the game's, this interface does not extend PreparableReloadListener.
     */
    void onResourceManagerReload(ResourceManager manager);
}
