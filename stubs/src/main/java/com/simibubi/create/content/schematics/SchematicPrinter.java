// Stand-in for Create's SchematicPrinter: prints a saved schematic file into a level at once, as a creative player's print does.
package com.simibubi.create.content.schematics;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Reads the file {@link SchematicExport} writes and sets its blocks (and their data) with the low corner at the anchor. */
public class SchematicPrinter {
    // Places what an export extension added (other mods hook Create's printing this way); runs after the blocks are set.
    @FunctionalInterface
    public interface PrintExtension {
        void place(Level level, BlockPos anchor, CompoundTag schematic);
    }

    public static final List<PrintExtension> EXTENSIONS = new CopyOnWriteArrayList<>();

    // False when the file could not be read.
    public static boolean print(Level level, Path file, BlockPos anchor) {
        CompoundTag schematic;
        try {
            schematic = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            return false;
        }
        ListTag palette = schematic.getList("palette", Tag.TAG_COMPOUND);
        for (Tag t : schematic.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            int[] p = entry.getIntArray("pos");
            BlockPos pos = anchor.offset(p[0], p[1], p[2]);
            level.setBlock(pos, NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK),
                    palette.getCompound(entry.getInt("state"))), Block.UPDATE_ALL);
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null && entry.contains("nbt")) {
                be.loadWithComponents(entry.getCompound("nbt"), level.registryAccess());
                be.setChanged();
            }
        }
        for (PrintExtension extension : EXTENSIONS)
            extension.place(level, anchor, schematic);
        return true;
    }
}
