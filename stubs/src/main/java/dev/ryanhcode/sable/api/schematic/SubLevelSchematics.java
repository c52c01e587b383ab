// Stand-in for Sable's hook into Create's schematic export (the mod's schematic data relies on it).
package dev.ryanhcode.sable.api.schematic;

import com.simibubi.create.content.schematics.SchematicExport;
import com.simibubi.create.content.schematics.SchematicPrinter;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Adds the sub-levels standing in an exported area to Create's schematic as a "sub_levels" list:
 * {uuid, pose, blocks: [{pos (from the plot box's low corner), state, nbt}]}. Block entities are
 * saved under a SAVE {@link SubLevelSchematicSerializationContext} that keeps each saved sub-level's
 * id and moves its plot's low corner to the origin. The pose's position is kept from the area's low corner.
 * Printing the schematic brings each back as a new sub-level (see {@link #place}).
 */
public final class SubLevelSchematics {
    private static boolean installed;

    private SubLevelSchematics() {}

    /** Adds the export hook once (done when the sub-level containers are first used). */
    public static synchronized void install() {
        if (!installed) {
            installed = true;
            SchematicExport.EXTENSIONS.add(SubLevelSchematics::write);
            SchematicPrinter.EXTENSIONS.add(SubLevelSchematics::place);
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
                entry.put("pose", pose(s.logicalPose(), low, box));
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

    /**
     * Each saved sub-level comes back as a new sub-level (a new id and plot) at the same offset from the anchor as
     * it had from the area's low corner. All are made first; their blocks' data then loads under a PLACE
     * {@link SubLevelSchematicSerializationContext} that maps each saved id to the new one and the saved plot
     * frame to the new plot's low corner.
     */
    private static void place(Level level, BlockPos anchor, CompoundTag schematic) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(server);
        SubLevelSchematicSerializationContext ctx =
                new SubLevelSchematicSerializationContext(SubLevelSchematicSerializationContext.Type.PLACE);
        ListTag entries = schematic.getList("sub_levels", Tag.TAG_COMPOUND);
        List<BlockPos> lows = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            CompoundTag t = entry.getCompound("pose");
            ServerSubLevel sub = container.allocateSubLevel(new Pose3d());
            BlockPos newLow = new BlockPos(sub.getPlot().originX() + 16, anchor.getY(), sub.getPlot().originZ() + 16);
            Pose3d pose = sub.logicalPose();
            pose.position().set(anchor.getX() + t.getDouble("x"), anchor.getY() + t.getDouble("y"),
                    anchor.getZ() + t.getDouble("z"));
            pose.orientation().set(t.getDouble("qx"), t.getDouble("qy"), t.getDouble("qz"), t.getDouble("qw"));
            pose.rotationPoint().set(newLow.getX() + t.getDouble("rx"), newLow.getY() + t.getDouble("ry"),
                    newLow.getZ() + t.getDouble("rz"));
            pose.scale().set(t.getDouble("scale"));
            ctx.putMapping(entry.getUUID("uuid"), new SubLevelSchematicSerializationContext.Mapping(sub.getUniqueId(),
                    new SubLevelAssemblyHelper.AssemblyTransform(BlockPos.ZERO, newLow, 0, Rotation.NONE, server)));
            lows.add(newLow);
        }
        SubLevelSchematicSerializationContext previous = SubLevelSchematicSerializationContext.getCurrentContext();
        SubLevelSchematicSerializationContext.setCurrentContext(ctx);
        try {
            for (int i = 0; i < entries.size(); i++) {
                for (Tag bt : entries.getCompound(i).getList("blocks", Tag.TAG_COMPOUND)) {
                    CompoundTag b = (CompoundTag) bt;
                    int[] p = b.getIntArray("pos");
                    BlockPos pos = lows.get(i).offset(p[0], p[1], p[2]);
                    level.setBlock(pos, NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK),
                            b.getCompound("state")), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    BlockEntity be = level.getBlockEntity(pos);
                    if (be != null && b.contains("nbt")) {
                        be.loadWithComponents(b.getCompound("nbt"), level.registryAccess());
                        be.setChanged();
                    }
                }
            }
        } finally {
            SubLevelSchematicSerializationContext.setCurrentContext(previous);
        }
    }

    /** The pose with its position taken from the area's low corner and its rotation point into the saved frame. */
    private static CompoundTag pose(Pose3dc pose, BlockPos low, BoundingBox3ic box) {
        CompoundTag t = new CompoundTag();
        t.putDouble("x", pose.position().x() - low.getX());
        t.putDouble("y", pose.position().y() - low.getY());
        t.putDouble("z", pose.position().z() - low.getZ());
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
