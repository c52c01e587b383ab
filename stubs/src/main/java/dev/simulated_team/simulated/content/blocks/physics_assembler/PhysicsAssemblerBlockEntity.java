// Stand-in for Simulated's PhysicsAssemblerBlockEntity, from the mod's mixin on it: puts a sub-level's blocks back where they stand.
package dev.simulated_team.simulated.content.blocks.physics_assembler;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.Simulated;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class PhysicsAssemblerBlockEntity extends BlockEntity {
    public PhysicsAssemblerBlockEntity(BlockPos pos, BlockState state) {
        super(Simulated.PHYSICS_ASSEMBLER_BE.get(), pos, state);
    }

    /** Puts the sub-level's blocks back into the sub-level holding it, or the world when none does, and removes it. */
    public void startDisassembling(ServerSubLevel subLevel, ServerLevel serverLevel, @Nullable SubLevel containingSubLevel) {
        moveOut(serverLevel, subLevel, containingSubLevel, getBlockPos(), Rotation.NONE);
    }

    /**
     * Moves every block of {@code from} to where it stands in {@code into}'s plot (the world when null),
     * {@code anchor} onto the block holding its centre, then removes the emptied sub-level.
     */
    public static void moveOut(ServerLevel level, ServerSubLevel from, @Nullable SubLevel into, BlockPos anchor, Rotation rotation) {
        Vec3 at = from.logicalPose().transformPosition(Vec3.atCenterOf(anchor));
        if (into != null) at = into.logicalPose().transformPositionInverse(at);
        BoundingBox3ic box = from.getPlot().getBoundingBox();
        List<BlockPos> blocks = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
            if (!level.getBlockState(p).isAir()) blocks.add(p.immutable());
        }
        SubLevelAssemblyHelper.moveBlocks(level, new SubLevelAssemblyHelper.AssemblyTransform(anchor,
                BlockPos.containing(at.x, at.y, at.z), 0, rotation, level), blocks);
        SubLevelContainer.getContainer(level).removeSubLevel(from);
    }
}
