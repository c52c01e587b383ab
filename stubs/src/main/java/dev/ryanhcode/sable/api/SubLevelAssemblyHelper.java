// Stand-in for Sable's SubLevelAssemblyHelper: only what the mod calls.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Collection;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Moves blocks (states and block entity data) between the world and sub-level plots. */
public class SubLevelAssemblyHelper {
    /** Update flags for lifting and putting down: clients, immediate, known shape, no drops, moving. */
    private static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_IMMEDIATE | Block.UPDATE_KNOWN_SHAPE
            | Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_MOVE_BY_PISTON;

    /**
     * Where moved blocks go: {@code anchor} lands on {@code target}, the rest keep their offset
     * from it. Only {@link Rotation#NONE} is supported by the stand-in.
     */
    public record AssemblyTransform(BlockPos anchor, BlockPos target, int extra, Rotation rotation,
            ServerLevel level) {
        public BlockPos apply(BlockPos pos) {
            if (rotation != Rotation.NONE) {
                throw new UnsupportedOperationException("stand-in moves blocks without rotation only");
            }
            return pos.subtract(anchor).offset(target);
        }
    }

    /**
     * Moves the blocks into a new sub-level's plot and places the sub-level where they stood (in
     * the world, or in the sub-level holding the anchor). Its rotation point is the blocks' centre
     * of mass.
     */
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Collection<BlockPos> blocks,
            BoundingBox3i bounds) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel parent = Sable.HELPER.getContaining(level, anchor);
        ServerSubLevel sub = container.allocateSubLevel(new Pose3d());
        // plot = source + shift; y is kept so the plot stays in build height
        BlockPos shift = new BlockPos(sub.getPlot().originX() + 16 - bounds.minX(), 0,
                sub.getPlot().originZ() + 16 - bounds.minZ());
        moveBlocks(level, new AssemblyTransform(anchor, anchor.offset(shift), 0, Rotation.NONE, level), blocks);

        Vector3d com = sub.getSelfMassTracker().getCenterOfMass() != null
                ? new Vector3d(sub.getSelfMassTracker().getCenterOfMass())
                : new Vector3d(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5)
                        .add(shift.getX(), shift.getY(), shift.getZ());
        Vector3d source = new Vector3d(com).sub(shift.getX(), shift.getY(), shift.getZ());
        Pose3d pose = sub.logicalPose();
        pose.rotationPoint().set(com);
        if (parent != null) {
            // placed where the parent puts the blocks' old plot position
            pose.position().set(parent.logicalPose().transformPosition(source, new Vector3d()));
            pose.orientation().set(parent.logicalPose().orientation());
            pose.scale().set(parent.logicalPose().scale());
            RigidBodyHandle ph = parent instanceof ServerSubLevel ps ? RigidBodyHandle.of(ps) : null;
            if (ph != null) {
                // the new body moves as that point of the parent did
                Vector3d v = ph.getLinearVelocity(new Vector3d());
                Vector3d w = ph.getAngularVelocity(new Vector3d());
                v.add(w.cross(new Vector3d(pose.position()).sub(parent.logicalPose().position()), new Vector3d()));
                sub.rigidBody().setLinearAndAngularVelocity(v, w);
            }
        } else {
            pose.position().set(source);
            pose.orientation().set(new Quaterniond());
            pose.scale().set(1, 1, 1);
        }
        return sub;
    }

    /**
     * Moves each block (state and block entity data) to {@code transform.apply(pos)}: all are lifted
     * first (block entity removed, then the block, as a move), then put down, so sources and
     * targets may overlap. The plot holding each target grows to take it.
     */
    public static void moveBlocks(ServerLevel level, AssemblyTransform transform, Collection<BlockPos> blocks) {
        record Lifted(BlockPos to, BlockState state, @Nullable CompoundTag data) {}
        List<Lifted> lifted = new ArrayList<>();
        Map<BlockPos, BlockPos> moves = new LinkedHashMap<>();
        for (BlockPos from : blocks) {
            moves.put(from.immutable(), transform.apply(from).immutable());
        }
        for (Map.Entry<BlockPos, BlockPos> e : moves.entrySet()) {
            BlockState state = level.getBlockState(e.getKey());
            BlockEntity be = level.getBlockEntity(e.getKey());
            CompoundTag data = be != null ? be.saveWithFullMetadata(level.registryAccess()) : null;
            lifted.add(new Lifted(e.getValue(), state, data));
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        Set<SubLevel> sources = new HashSet<>();
        for (BlockPos from : moves.keySet()) {
            SubLevel source = container.getContaining(from);
            if (source != null) {
                sources.add(source);
            }
            // the block entity goes first, so removing the block does not destroy its contents
            level.removeBlockEntity(from);
            level.setBlock(from, Blocks.AIR.defaultBlockState(), FLAGS);
        }
        for (SubLevel source : sources) {
            source.getPlot().fit(level);
        }
        for (Lifted l : lifted) {
            level.setBlock(l.to, l.state, FLAGS);
            if (l.data != null) {
                BlockEntity be = level.getBlockEntity(l.to);
                if (be != null) {
                    be.loadWithComponents(l.data, level.registryAccess());
                    be.setChanged();
                }
            }
            SubLevel holder = container.getContaining(l.to);
            if (holder != null && !l.state.isAir()) {
                holder.getPlot().include(l.to);
            }
        }
        MassData.blocksChanged();
    }
}
