package dev.torbevia.client;

import com.simibubi.create.foundation.block.connected.AllCTTypes;
import com.simibubi.create.foundation.block.connected.CTModel;
import com.simibubi.create.foundation.block.connected.CTSpriteShiftEntry;
import com.simibubi.create.foundation.block.connected.CTSpriteShifter;
import com.simibubi.create.foundation.block.connected.SimpleCTBehaviour;

import dev.torbevia.ModContent;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * Connected textures for the Klaxium casing: every block state's baked model is wrapped in
 * Create's {@code CTModel}, which picks the tile each face shows from its neighbours.
 */
public final class KlaxiumCasingModel {

    /** The casing's base sprite and its connected sheet. */
    public static final CTSpriteShiftEntry SHIFT = CTSpriteShifter.getCT(
            AllCTTypes.OMNIDIRECTIONAL,
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "block/klaxium_casing"),
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "block/klaxium_casing_connected"));

    private KlaxiumCasingModel() {}

    /**
     * Runs during model baking, so every casing state's baked model is replaced before rendering
     * uses it. A missing model is left alone, and one already wrapped is skipped so a second pass
     * never nests a CTModel inside another.
     */
    public static void wrap(ModelEvent.ModifyBakingResult event) {
        for (BlockState state : ModContent.KLAXIUM_CASING.get().getStateDefinition().getPossibleStates()) {
            ModelResourceLocation where = BlockModelShaper.stateToModelLocation(state);
            BakedModel baked = event.getModels().get(where);
            // Skipping an existing CTModel keeps the wrap idempotent; a null entry means the state
            // has no baked model to wrap.
            if (baked == null || baked instanceof CTModel) continue;
            event.getModels().put(where, new CTModel(baked, new SimpleCTBehaviour(SHIFT)));
        }
    }
}
