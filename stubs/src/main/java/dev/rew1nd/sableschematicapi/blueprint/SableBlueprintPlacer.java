// Stand-in for the Sable Schematic API's SableBlueprintPlacer: only what the mod calls.
package dev.rew1nd.sableschematicapi.blueprint;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Places a blueprint: each saved sub-level becomes a new sub-level with the same blocks and
 * orientation, moved by {@code at - blueprint.origin()}.
 */
public class SableBlueprintPlacer {
    public record Result(int placedSubLevels, Map<UUID, UUID> subLevels) {}

    public static Result place(ServerLevel level, SableBlueprint blueprint, Vec3 at) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        Vec3 move = at.subtract(blueprint.origin());
        Map<Integer, BlockPos> origins = new HashMap<>();
        Map<UUID, UUID> ids = new HashMap<>();
        List<ServerSubLevel> made = new ArrayList<>();
        // every sub-level is made first, so block entities can map references to any of them
        for (SableBlueprint.Entry e : blueprint.subLevels()) {
            ServerSubLevel sub = container.allocateSubLevel(new Pose3d());
            BlockPos was = e.frame().blocksOrigin();
            BlockPos now = new BlockPos(sub.getPlot().originX() + 16, was.getY(), sub.getPlot().originZ() + 16);
            origins.put(e.frame().blueprintId(), now);
            ids.put(e.frame().sourceUuid(), sub.getUniqueId());
            made.add(sub);
            Pose3d pose = sub.logicalPose();
            pose.set(e.pose());
            BlockPos shift = now.subtract(was);
            pose.rotationPoint().add(shift.getX(), shift.getY(), shift.getZ());
            pose.position().add(move.x, move.y, move.z);
        }
        BlueprintBlockPlaceContext.Session session = new BlueprintBlockPlaceContext.Session(origins, ids);
        for (int i = 0; i < made.size(); i++) {
            SableBlueprint.Entry e = blueprint.subLevels().get(i);
            ServerSubLevel sub = made.get(i);
            BlockPos origin = origins.get(e.frame().blueprintId());
            for (SableBlueprint.Block b : e.blocks()) {
                BlockPos p = origin.offset(b.offset());
                level.setBlock(p, b.state(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                sub.getPlot().include(p);
                BlockEntity be = level.getBlockEntity(p);
                if (be != null && b.data() != null) {
                    CompoundTag tag = b.data().copy();
                    SableBlueprintBlockMapper mapper = SableBlueprintMapperRegistry.get(be.getType());
                    if (mapper != null) {
                        mapper.beforeLoadBlockEntity(new BlueprintBlockPlaceContext(session, p), tag);
                    }
                    be.loadWithComponents(tag, level.registryAccess());
                    be.setChanged();
                }
            }
        }
        MassData.blocksChanged();
        return new Result(made.size(), ids);
    }
}
