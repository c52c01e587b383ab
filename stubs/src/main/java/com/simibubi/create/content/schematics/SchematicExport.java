// Stand-in for Create's SchematicExport: saves a region of a level as a compressed schematic file.
package com.simibubi.create.content.schematics;

import com.simibubi.create.foundation.utility.BlockHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The file holds "size" [x, y, z], a "palette" of block states and "blocks" entries {pos: [x, y, z] from the
 * low corner, state: palette index, nbt: the block entity data BlockHelper deems safe}. Air is left out.
 */
public class SchematicExport {
    // Adds to a schematic being exported (other mods hook Create's export this way); runs before the file is written.
    @FunctionalInterface
    public interface ExportExtension {
        void write(Level level, BlockPos low, BlockPos high, CompoundTag schematic);
    }

    public static final List<ExportExtension> EXTENSIONS = new CopyOnWriteArrayList<>();

    public record SchematicExportResult(Path file, Path dir, String fileName, boolean overwritten, BlockPos origin,
                                        BlockPos bounds) {
    }

    // Null when the file could not be written.
    @Nullable
    public static SchematicExportResult saveSchematic(Path dir, String fileName, boolean overwrite, Level level,
                                                      BlockPos first, BlockPos second) {
        BlockPos low = new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()),
                Math.min(first.getZ(), second.getZ()));
        BlockPos high = new BlockPos(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()),
                Math.max(first.getZ(), second.getZ()));
        BlockPos bounds = new BlockPos(high.getX() - low.getX() + 1, high.getY() - low.getY() + 1,
                high.getZ() - low.getZ() + 1);

        CompoundTag schematic = new CompoundTag();
        schematic.putIntArray("size", new int[] {bounds.getX(), bounds.getY(), bounds.getZ()});
        ListTag palette = new ListTag();
        ListTag blocks = new ListTag();
        Map<BlockState, Integer> indices = new HashMap<>();
        // Only blocks are walked; entities in the region are not saved, unlike Create's export,
        // which stores them too.
        for (BlockPos pos : BlockPos.betweenClosed(low, high)) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir())
                continue;
            Integer index = indices.get(state);
            if (index == null) {
                index = indices.size();
                indices.put(state, index);
                palette.add(NbtUtils.writeBlockState(state));
            }
            CompoundTag entry = new CompoundTag();
            entry.putIntArray("pos", new int[] {pos.getX() - low.getX(), pos.getY() - low.getY(), pos.getZ() - low.getZ()});
            entry.putInt("state", index);
            BlockEntity be = level.getBlockEntity(pos);
            CompoundTag data = BlockHelper.prepareBlockEntityData(level, state, be);
            if (data != null)
                entry.put("nbt", data);
            blocks.add(entry);
        }
        schematic.put("palette", palette);
        schematic.put("blocks", blocks);
        for (ExportExtension extension : EXTENSIONS)
            extension.write(level, low, high, schematic);

        String name = fileName.endsWith(".nbt") ? fileName : fileName + ".nbt";
        Path file = dir.resolve(name);
        boolean overwritten = Files.exists(file);
        if (overwritten && !overwrite) {
            String base = name.substring(0, name.length() - 4);
            for (int i = 2; Files.exists(file); i++)
                file = dir.resolve(base + "_" + i + ".nbt");
            overwritten = false;
        }
        try {
            Files.createDirectories(dir);
            NbtIo.writeCompressed(schematic, file);
        } catch (IOException e) {
            return null;
        }
        return new SchematicExportResult(file, dir, file.getFileName().toString(), overwritten, low, bounds);
    }
}
