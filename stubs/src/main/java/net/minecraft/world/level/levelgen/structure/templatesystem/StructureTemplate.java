// Stand-in for Minecraft's StructureTemplate: only what the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A structure read from its tag: size, and each block's position, state (from the palette) and block entity data. */
public class StructureTemplate {
    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }

    private Vec3i size = new Vec3i(0, 0, 0);
    private final List<StructureBlockInfo> blocks = new ArrayList<>();

    public StructureTemplate() {
    }

    public void load(HolderGetter<Block> blockGetter, CompoundTag tag) {
        blocks.clear();
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = sizeTag.size() == 3 ? new Vec3i(intAt(sizeTag, 0), intAt(sizeTag, 1), intAt(sizeTag, 2)) : new Vec3i(0, 0, 0);
        // Only the first palette of a multi-palette tag is kept. Minecraft keeps every palette and
        // picks one when placing.
        ListTag paletteTag = tag.contains("palettes")
                ? tag.getList("palettes", Tag.TAG_LIST).isEmpty() ? new ListTag() : (ListTag) tag.getList("palettes", Tag.TAG_LIST).get(0)
                : tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++)
            palette.add(NbtUtils.readBlockState(blockGetter, paletteTag.getCompound(i)));
        ListTag blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag b = blockList.getCompound(i);
            ListTag p = b.getList("pos", Tag.TAG_INT);
            int index = b.getInt("state");
            // A block whose state index falls outside the palette is dropped here, whereas
            // Minecraft reads it as air.
            if (p.size() != 3 || index < 0 || index >= palette.size())
                continue;
            BlockPos pos = new BlockPos(intAt(p, 0), intAt(p, 1), intAt(p, 2));
            blocks.add(new StructureBlockInfo(pos, palette.get(index), b.contains("nbt") ? b.getCompound("nbt") : null));
        }
    }

    public Vec3i getSize() {
        return size;
    }

    private static int intAt(ListTag list, int i) {
        return Integer.parseInt(list.get(i).getAsString());
    }
}
