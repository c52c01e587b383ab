// Stand-in for Minecraft's ModelManager: only what the mod calls (models are not baked here).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.model.ItemTransforms;

/** The baked models by id; an id with none gives the missing model, as in the game. */
public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
    private final BakedModel missingModel = () -> ItemTransforms.NO_TRANSFORMS;

    public BakedModel getModel(ModelResourceLocation id) {
        return models.getOrDefault(id, missingModel);
    }

    // Stand-in: the baked model map (what ModelEvent.ModifyBakingResult edits).
    public Map<ModelResourceLocation, BakedModel> getModels() {
        return models;
    }
}
