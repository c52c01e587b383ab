package dev.torbevia.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.torbevia.TorbeVia;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3f;

/**
 * Standalone block models for the parts that block entity renderers draw and move themselves,
 * together with the pivots those parts turn about.
 *
 * <p>Parts can be turned like a blockstate variant with {@link #turnLikeVariant} and
 * {@link #variantY}.</p>
 */
public final class ModelParts {

    public static final ModelResourceLocation FOOT_SOLE = part("leg_foot_pad");
    public static final ModelResourceLocation JET_SOLE = part("jet_foot_pad");
    public static final ModelResourceLocation JET_LEFT = part("jet_foot_left");
    public static final ModelResourceLocation JET_RIGHT = part("jet_foot_right");
    public static final ModelResourceLocation JET_STATIC = part("jet_foot_static");
    public static final ModelResourceLocation CLIMB_SOLE = part("spiked_foot_pad");
    public static final ModelResourceLocation CLIMB_STATIC = part("spiked_foot_static");
    /**
     * The pilot controls' levers, each its own model so the renderer can tilt them with the held keys.
     */
    public static final ModelResourceLocation LEVER_LEFT = part("pilot_controls_lever_left");
    public static final ModelResourceLocation LEVER_RIGHT = part("pilot_controls_lever_right");

    /** The walker core model, split into shaft and handles. */
    public static final ModelResourceLocation CORE_SHAFT = part("walker_core_shaft");
    public static final ModelResourceLocation CORE_HANDLES = part("walker_core_handles");

    /** The spikes of a spiked foot. */
    public static final ModelResourceLocation[] SPIKE = {
        part("spiked_foot_spike0"), part("spiked_foot_spike1"),
        part("spiked_foot_spike2"), part("spiked_foot_spike3")
    };

    private static final Map<String, Vector3f> PIVOTS = new HashMap<>();
    private static boolean loaded;

    private ModelParts() {
    }

    /** Every part model. */
    public static List<ModelResourceLocation> all() {
        // Lists each spike separately; a new part must be added here as well as declared.
        return List.of(SPIKE[0], SPIKE[1], SPIKE[2], SPIKE[3],
            FOOT_SOLE, JET_SOLE, JET_LEFT, JET_RIGHT, JET_STATIC, CLIMB_SOLE, CLIMB_STATIC,
            LEVER_LEFT, LEVER_RIGHT, CORE_SHAFT, CORE_HANDLES);
    }

    static ModelResourceLocation part(String name) {
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath(
            "let_it_walk", "block/" + name));
    }

    /**
     * A part's pivot in block units, read in pixels from {@code pivots.json}. Parts carrying no
     * pivot turn about the block centre.
     */
    public static Vector3f pivot(ModelResourceLocation part) {
        if (!loaded) {
            load();
        }
        // Strips the "block/" prefix that part() adds, so pivots.json keys are the bare part names
        // such as "leg_foot_pad".
        String name = part.id().getPath().substring("block/".length());
        // The stored vector is copied before div, so dividing never alters PIVOTS; a pivot of (8,
        // 4, 8) pixels becomes (0.5, 0.25, 0.5) block units.
        return new Vector3f(PIVOTS.getOrDefault(name, new Vector3f(8.0f, 8.0f, 8.0f))).div(16.0f);
    }

    /** Forgets the loaded pivots, so the next {@link #pivot} re-reads them. */
    public static void invalidate() {
        loaded = false;
    }

    private static void load() {
        // Set before reading, so a missing or broken file is not retried every frame; only
        // invalidate() clears it again.
        loaded = true;
        PIVOTS.clear();
        Optional<Resource> res = Minecraft.getInstance().getResourceManager()
            .getResource(ResourceLocation.fromNamespaceAndPath("let_it_walk", "pivots.json"));
        // Without pivots.json every part falls back to the block centre.
        if (res.isEmpty()) {
            return;
        }
        try (Reader reader = res.get().openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                // Each value must be an array of at least three numbers; anything else throws, and
                // the catch keeps whatever entries were read before it.
                JsonArray coords = entry.getValue().getAsJsonArray();
                PIVOTS.put(entry.getKey(), new Vector3f(coords.get(0).getAsFloat(),
                    coords.get(1).getAsFloat(), coords.get(2).getAsFloat()));
            }
        } catch (Exception ex) {
            TorbeVia.LOGGER.warn("Could not read model pivots", ex);
        }
    }

    /**
     * Turns a part about the block's vertical axis the way a blockstate variant's {@code y}
     * rotation turns it.
     */
    public static void turnLikeVariant(PoseStack ps, int yDegrees) {
        ps.translate(0.5, 0.5, 0.5);
        // Negated because a variant's y rotation turns clockwise seen from above, while a positive
        // YP rotation turns counter-clockwise.
        ps.mulPose(Axis.YP.rotationDegrees(-yDegrees));
        ps.translate(-0.5, -0.5, -0.5);
    }

    /** The baked {@code y} rotation of a {@code facing} blockstate variant, in degrees. */
    public static int variantY(Direction facing) {
        return switch (facing) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            // NORTH, UP and DOWN all bake with no rotation.
            default -> 0;
        };
    }

    /** Pushes a part model into the stream at the current pose. */
    public static void draw(PoseStack ps, MultiBufferSource buffers, int light, int overlay,
        ModelResourceLocation location) {
        Minecraft mc = Minecraft.getInstance();
        BakedModel model = mc.getModelManager().getModel(location);
        RenderType type = Sheets.cutoutBlockSheet();
        mc.getBlockRenderer().getModelRenderer().renderModel(ps.last(), buffers.getBuffer(type),
            null, model, 1f, 1f, 1f, light, overlay, ModelData.EMPTY, type);
    }
}
