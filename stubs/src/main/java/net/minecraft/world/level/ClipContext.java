// Stand-in for Minecraft's ClipContext: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** A ray cast: its ends, which block shapes stop it and which fluids it picks. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public Fluid getFluid() {
        return fluid;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block.get(state, level, pos, collisionContext);
    }

    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        return fluid.canPick(state) ? state.getShape(level, pos) : Shapes.empty();
    }

    /** Where from-to first enters one of the shape's boxes at pos (inside = starts in one), or null. */
    @Nullable
    static BlockHitResult clipShape(VoxelShape shape, Vec3 from, Vec3 to, BlockPos pos) {
        if (shape.isEmpty())
            return null;
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double bestT = Double.MAX_VALUE;
        Direction bestFace = null;
        for (AABB b : shape.toAabbs()) {
            double minX = b.minX + pos.getX(), minY = b.minY + pos.getY(), minZ = b.minZ + pos.getZ();
            double maxX = b.maxX + pos.getX(), maxY = b.maxY + pos.getY(), maxZ = b.maxZ + pos.getZ();
            // The inside test here checks from itself and reports it as the location. Minecraft's
            // VoxelShape.clip instead tests and reports a point moved 0.001 of the way along the
            // ray, and it gives null for a ray of near-zero length.
            if (from.x > minX && from.x < maxX && from.y > minY && from.y < maxY && from.z > minZ && from.z < maxZ)
                return new BlockHitResult(from, Direction.getNearest(dx, dy, dz).getOpposite(), pos, true);
            double tEnter = Double.NEGATIVE_INFINITY, tExit = Double.POSITIVE_INFINITY;
            Direction face = null;
            double[][] slabs = {{from.x, dx, minX, maxX}, {from.y, dy, minY, maxY}, {from.z, dz, minZ, maxZ}};
            Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
            boolean miss = false;
            for (int a = 0; a < 3 && !miss; a++) {
                double o = slabs[a][0], d = slabs[a][1], lo = slabs[a][2], hi = slabs[a][3];
                if (d == 0) {
                    if (o < lo || o > hi) miss = true;
                    continue;
                }
                double t1 = (lo - o) / d, t2 = (hi - o) / d;
                // entering through the low side when moving up the axis, the high side otherwise
                Direction enterFace = d > 0 ? faces[a][0] : faces[a][1];
                if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
                if (t1 > tEnter) { tEnter = t1; face = enterFace; }
                if (t2 < tExit) tExit = t2;
                if (tEnter > tExit) miss = true;
            }
            if (miss || face == null || tEnter > 1 || tExit < 0)
                continue;
            tEnter = Math.max(0, tEnter);
            if (tEnter < bestT) {
                bestT = tEnter;
                bestFace = face;
            }
        }
        if (bestFace == null)
            return null;
        return new BlockHitResult(new Vec3(from.x + dx * bestT, from.y + dy * bestT, from.z + dz * bestT), bestFace, pos, false);
    }

    @FunctionalInterface
    public interface ShapeGetter {
        VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context);
    }

    public enum Block implements ShapeGetter {
        COLLIDER(BlockState::getCollisionShape),
        OUTLINE(BlockState::getShape),
        /**
         * VISUAL uses getShape here. Minecraft gives VISUAL the block's visual shape through
         * BlockState.getVisualShape.
         */
        VISUAL(BlockState::getShape),
        FALLBACK_OUTLINE(BlockState::getShape);

        private final ShapeGetter shapeGetter;

        Block(ShapeGetter shapeGetter) {
            this.shapeGetter = shapeGetter;
        }

        @Override
        public VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shapeGetter.get(state, level, pos, context);
        }
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER;

        public boolean canPick(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                case ANY -> !state.isEmpty();
                case WATER -> state.is(FluidTags.WATER);
            };
        }
    }
}
