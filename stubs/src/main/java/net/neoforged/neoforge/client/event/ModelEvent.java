// Stand-in for NeoForge's ModelEvent: only what the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

// Model loading events, posted on the mod bus.
public abstract class ModelEvent extends Event implements IModBusEvent {
    // Extra standalone models to load and bake; keeps them.
    public static class RegisterAdditional extends ModelEvent {
        private final Set<ModelResourceLocation> models = new LinkedHashSet<>();

        public void register(ModelResourceLocation model) {
            models.add(model);
        }
    }

    // After baking: listeners may replace baked models in the map.
    public static class ModifyBakingResult extends ModelEvent {
        private final Map<ModelResourceLocation, BakedModel> models;

        // The client's own baked models (Minecraft's ModelManager).
        public ModifyBakingResult() {
            this(Minecraft.getInstance().getModelManager().getModels());
        }

        public ModifyBakingResult(Map<ModelResourceLocation, BakedModel> models) {
            this.models = models;
        }

        public Map<ModelResourceLocation, BakedModel> getModels() {
            return models;
        }
    }
}
