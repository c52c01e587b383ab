// Stand-in for Create's CTModel: only what the mod calls (quads are not rebuilt).
package com.simibubi.create.foundation.block.connected;

import net.minecraft.client.resources.model.BakedModel;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

// A baked model whose faces take connected-texture tiles chosen by its behaviour.
public class CTModel extends BakedModelWrapper<BakedModel> {
    protected final CTBehaviour behaviour;

    public CTModel(BakedModel originalModel, CTBehaviour behaviour) {
        super(originalModel);
        this.behaviour = behaviour;
    }
}
