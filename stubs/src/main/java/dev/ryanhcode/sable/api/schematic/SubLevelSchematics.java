// Stand-in for Sable's hook into Create's schematic export (the mod's schematic data relies on it).
package dev.ryanhcode.sable.api.schematic;

import com.simibubi.create.content.schematics.SchematicExport;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Adds the sub-levels standing in an exported area to Create's schematic as a "sub_levels" list:
 * {uuid, pose, blocks: [{pos (from the plot box's low corner), state, nbt}]}. Block entities are
 * saved under a SAVE {@link SubLevelSchematicSerializationContext} that keeps each saved sub-level's
 * id and moves its plot's low corner to the origin.
 */
public final class SubLevelSchematics {
    private static boolean installed;

    private SubLevelSchematics() {}

    /** Adds the export hook once (done when the sub-level containers are first used). */
    public static synchronized void install() {
        if (!installed) {
            installed = true;
            SchematicExport.EXTENSIONS.add(SubLevelSchematics::write);
        }
    }

    private static void write(Level level, BlockPos low, BlockPos high, CompoundTag schematic) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        List<SubLevel> found = Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(low.getX(), low.getY(),
                low.getZ(), high.getX() + 1, high.getY() + 1, high.getZ() + 1));
        SubLevelSchematicSerializationContext ctx =
                new SubLevelSchematicSerializationContext(SubLevelSchematicSerializationContext.Type.SAVE);
        for (SubLevel s : found) {
            BoundingBox3ic box = s.getPlot().getBoundingBox();
            ctx.putMapping(s.getUniqueId(), new SubLevelSchematicSerializationContext.Mapping(s.getUniqueId(),
                    new SubLevelAssemblyHelper.AssemblyTransform(new BlockPos(box.minX(), box.minY(), box.minZ()),
                            BlockPos.ZERO, 0, Rotation.NONE, server)));
        }
        ListTag out = new ListTag();
        SubLevelSchematicSerializationContext previous = SubLevelSchematicSerializationContext.getCurrentContext();
        SubLevelSchematicSerializationContext.setCurrentContext(ctx);
        try {
            for (SubLevel s : found) {
                BoundingBox3ic box = s.getPlot().getBoundingBox();
                CompoundTag entry = new CompoundTag();
                entry.putUUID("uuid", s.getUniqueId());
                entry.put("pose", pose(s.logicalPose(), box));
                ListTag blocks = new ListTag();
                for (int x = box.minX(); x <= box.maxX(); x++) {
                    for (int y = box.minY(); y <= box.maxY(); y++) {
                        for (int z = box.minZ(); z <= box.maxZ(); z++) {
                            BlockPos p = new BlockPos(x, y, z);
                            BlockState state = level.getBlockState(p);
                            if (state.isAir()) {
                                continue;
                            }
                            CompoundTag b = new CompoundTag();
                            b.putIntArray("pos", new int[] {x - box.minX(), y - box.minY(), z - box.minZ()});
                            b.put("state", NbtUtils.writeBlockState(state));
                            BlockEntity be = level.getBlockEntity(p);
                            if (be != null) {
                                b.put("nbt", be.saveWithFullMetadata(level.registryAccess()));
                            }
                            blocks.add(b);
                        }
                    }
                }
                entry.put("blocks", blocks);
                out.add(entry);
            }
        } finally {
            SubLevelSchematicSerializationContext.setCurrentContext(previous);
        }
        schematic.put("sub_levels", out);
    }

    /** The pose with its rotation point taken into the saved frame. */
    private static CompoundTag pose(Pose3dc pose, BoundingBox3ic box) {
        CompoundTag t = new CompoundTag();
        t.putDouble("x", pose.position().x());
        t.putDouble("y", pose.position().y());
        t.putDouble("z", pose.position().z());
        t.putDouble("qx", pose.orientation().x());
        t.putDouble("qy", pose.orientation().y());
        t.putDouble("qz", pose.orientation().z());
        t.putDouble("qw", pose.orientation().w());
        t.putDouble("rx", pose.rotationPoint().x() - box.minX());
        t.putDouble("ry", pose.rotationPoint().y() - box.minY());
        t.putDouble("rz", pose.rotationPoint().z() - box.minZ());
        t.putDouble("scale", pose.scale().x());
        return t;
    }
}
