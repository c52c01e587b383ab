// Stand-in for the Sable Schematic API's SableBlueprintExporter: only what the mod calls.
package dev.rew1nd.sableschematicapi.blueprint;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Saves the sub-levels within a radius into a blueprint. */
public class SableBlueprintExporter {
    public static SableBlueprint export(ServerLevel level, Vec3 center, double radius) {
        List<SubLevel> found = new ArrayList<>();
        BoundingBox3d area = new BoundingBox3d(center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);
        for (SubLevel s : Sable.HELPER.getAllIntersecting(level, area)) {
            BoundingBox3d b = Sable.HELPER.worldBounds(s);
            double dx = Math.max(0, Math.max(b.minX - center.x, center.x - b.maxX));
            double dy = Math.max(0, Math.max(b.minY - center.y, center.y - b.maxY));
            double dz = Math.max(0, Math.max(b.minZ - center.z, center.z - b.maxZ));
            if (dx * dx + dy * dy + dz * dz <= radius * radius) {
                found.add(s);
            }
        }
        List<SubLevelSaveFrame> frames = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) {
            BoundingBox3ic box = found.get(i).getPlot().getBoundingBox();
            frames.add(new SubLevelSaveFrame(found.get(i).getUniqueId(), i,
                    new BlockPos(box.minX(), box.minY(), box.minZ())));
        }
        BlueprintBlockSaveContext.Session session = new BlueprintBlockSaveContext.Session(List.copyOf(frames));
        List<SableBlueprint.Entry> entries = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) {
            SubLevel s = found.get(i);
            BoundingBox3ic box = s.getPlot().getBoundingBox();
            BlockPos origin = frames.get(i).blocksOrigin();
            List<SableBlueprint.Block> blocks = new ArrayList<>();
            for (int x = box.minX(); x <= box.maxX(); x++) {
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    for (int z = box.minZ(); z <= box.maxZ(); z++) {
                        BlockPos p = new BlockPos(x, y, z);
                        BlockState state = level.getBlockState(p);
                        if (state.isAir()) {
                            continue;
                        }
                        CompoundTag data = null;
                        BlockEntity be = level.getBlockEntity(p);
                        if (be != null) {
                            data = be.saveWithFullMetadata(level.registryAccess());
                            SableBlueprintBlockMapper mapper = SableBlueprintMapperRegistry.get(be.getType());
                            if (mapper != null) {
                                data = mapper.save(new BlueprintBlockSaveContext(session, p), data);
                            }
                        }
                        blocks.add(new SableBlueprint.Block(p.subtract(origin), state, data));
                    }
                }
            }
            entries.add(new SableBlueprint.Entry(frames.get(i), new Pose3d(s.logicalPose()), blocks));
        }
        return new SableBlueprint(center, entries);
    }
}
