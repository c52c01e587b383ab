// Stand-in for Ponder's PonderIndex: only what the mod calls.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.List;

import net.createmod.ponder.api.registration.MultiSceneBuilder;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderStoryBoardEntry;
import net.minecraft.resources.ResourceLocation;

/**
 * The plugins added, and the storyboards they registered. Ponder registers all plugins' scenes once the
 * game has loaded: here the stand-in {@link #registerAll()} does it (a runner calls it after client setup).
 */
public class PonderIndex {
    private static final List<PonderPlugin> PLUGINS = new ArrayList<>();
    private static final List<PonderStoryBoardEntry> STORY_BOARDS = new ArrayList<>();

    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
    }

    public static void registerAll() {
        STORY_BOARDS.clear();
        for (PonderPlugin plugin : PLUGINS) plugin.registerScenes(new Helper(plugin.getModId()));
    }

    private record Helper(String modId) implements PonderSceneRegistrationHelper<ResourceLocation> {
        @Override
        @SafeVarargs
        public final MultiSceneBuilder forComponents(ResourceLocation... components) {
            List<ResourceLocation> ids = List.of(components);
            return new MultiSceneBuilder() {
                @Override
                public MultiSceneBuilder addStoryBoard(String schematicPath, net.createmod.ponder.api.scene.PonderStoryBoard board) {
                    ResourceLocation schematic = ResourceLocation.fromNamespaceAndPath(modId, schematicPath);
                    for (ResourceLocation id : ids) STORY_BOARDS.add(new PonderStoryBoardEntry(id, schematic, board));
                    return this;
                }
            };
        }
    }
}
