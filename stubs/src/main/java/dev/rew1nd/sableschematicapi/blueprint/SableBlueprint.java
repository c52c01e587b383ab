// Stand-in for the Sable Schematic API's SableBlueprint: only what the mod calls.
package dev.rew1nd.sableschematicapi.blueprint;

import dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Saved sub-levels: each with its frame, pose and blocks (relative to the frame's origin). */
public record SableBlueprint(Vec3 origin, List<Entry> subLevels) {
    public record Block(BlockPos offset, BlockState state, @Nullable CompoundTag data) {}

    public record Entry(SubLevelSaveFrame frame, Pose3d pose, List<Block> blocks) {}
}
