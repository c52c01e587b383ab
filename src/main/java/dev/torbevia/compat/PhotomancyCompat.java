package dev.torbevia.compat;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.walker.WalkerCopy;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprint;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprintExporter;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprintPlacer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Sable Photomancy compatibility. Registers blueprint mappers for the walker core
 * and the leg joint so their sub-level references survive a save and paste.
 */
public final class PhotomancyCompat {

    /** Key of the list where the core keeps the saved sub-level frames. */
    private static final String FRAMES = "let_it_walk:blueprint_frames";

    private PhotomancyCompat() {}

    /**
     * Each mapper is keyed by block entity type, so the ModContent suppliers must already be
     * registered when this runs.
     */
    public static void register() {
        SableBlueprintMapperRegistry.register(ModContent.WALKER_CORE_BE.get(), new SableBlueprintBlockMapper() {
            @Override
            public CompoundTag save(BlueprintBlockSaveContext ctx, CompoundTag tag) {
                ListTag frames = new ListTag();
                for (SubLevelSaveFrame f : ctx.session().frames()) {
                    CompoundTag t = new CompoundTag();
                    t.putUUID("uuid", f.sourceUuid());
                    t.putInt("id", f.blueprintId());
                    // The origin is packed with BlockPos.asLong, so remapCore must unpack it with
                    // BlockPos.of to get the same position back.
                    t.putLong("origin", f.blocksOrigin().asLong());
                    frames.add(t);
                }
                tag.put(FRAMES, frames);
                return tag;
            }

            @Override
            public void beforeLoadBlockEntity(BlueprintBlockPlaceContext ctx, CompoundTag tag) {
                remapCore(ctx, tag);
            }
        });

        // A leg joint's child sub-level is saved as its old UUID; map it to the pasted one or drop it.
        SableBlueprintMapperRegistry.register(ModContent.LEG_JOINT_BE.get(), new SableBlueprintBlockMapper() {
            @Override
            public void beforeLoadBlockEntity(BlueprintBlockPlaceContext ctx, CompoundTag tag) {
                if (!tag.hasUUID("child")) return;
                UUID child = ctx.mapSubLevel(tag.getUUID("child"));
                if (child != null) {
                    tag.putUUID("child", child);
                } else {
                    tag.remove("child");
                }
            }
        });

        TorbeVia.LOGGER.info("Sable Photomancy found: walkers can be saved and pasted as blueprints");
    }

    /** Copy a build: export it, then paste it at the target point. */
    public static int copy(ServerLevel level, Vec3 from, double radius, Vec3 to) {
        // The export covers the area within radius of from, and the return value is the number of
        // sub-levels the paste placed.
        SableBlueprint blueprint = SableBlueprintExporter.export(level, from, radius);
        return SableBlueprintPlacer.place(level, blueprint, to).placedSubLevels();
    }

    /**
     * Work out how far each saved sub-level moved in the paste, remap the core's
     * positions and sub-level references with that, and mark it as a fresh copy.
     */
    private static void remapCore(BlueprintBlockPlaceContext ctx, CompoundTag tag) {
        Map<UUID, Vec3> shift = new HashMap<>();
        for (Tag element : tag.getList(FRAMES, Tag.TAG_COMPOUND)) {
            CompoundTag f = (CompoundTag) element;
            // A frame whose blueprint id was not placed in this paste is skipped, and its
            // sub-level gets no shift entry.
            BlockPos now = ctx.session().placedBlockOrigin(f.getInt("id"));
            if (now == null) continue;
            BlockPos was = BlockPos.of(f.getLong("origin"));
            // The shift is the whole-block move of the sub-level's origin. A frame saved at (10,
            // 64, 10) and placed at (30, 64, 5) gives (20, 0, -5).
            shift.put(f.getUUID("uuid"), Vec3.atLowerCornerOf(now.subtract(was)));
        }

        // The frame list is only paste-time data, so it is removed before the block entity loads
        // and never lands in the copy.
        tag.remove(FRAMES);
        // Sub-levels missing from the map look up to null, the same as references the paste
        // context cannot map.
        WalkerCopy.remapCore(tag, shift::get, ctx::mapSubLevel);
        WalkerCopy.freshCopy(tag);
    }
}
