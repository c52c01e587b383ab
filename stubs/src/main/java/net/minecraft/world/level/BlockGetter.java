// Stand-in for Minecraft's BlockGetter: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Read access to blocks by position. */
public interface BlockGetter {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /** Casts the context's ray through the blocks: the first face hit, or a miss at its end. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        Direction missFace = Direction.getNearest(-dx, -dy, -dz);
        if (dx == 0 && dy == 0 && dz == 0)
            return BlockHitResult.miss(to, missFace, BlockPos.containing(to.x, to.y, to.z));
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tDeltaX = dx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = dy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = dz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = dx == 0 ? Double.MAX_VALUE : tDeltaX * (dx > 0 ? (x + 1 - from.x) : (from.x - x));
        double tMaxY = dy == 0 ? Double.MAX_VALUE : tDeltaY * (dy > 0 ? (y + 1 - from.y) : (from.y - y));
        double tMaxZ = dz == 0 ? Double.MAX_VALUE : tDeltaZ * (dz > 0 ? (z + 1 - from.z) : (from.z - z));
        int guard = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 2;
        for (int i = 0; i <= guard; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            // The block shape's hit is used as it is here. Minecraft also clips the block's
            // interaction shape, and when that is hit nearer, it takes the face from that hit.
            BlockHitResult blockHit = ClipContext.clipShape(context.getBlockShape(state, this, pos), from, to, pos);
            FluidState fluid = getFluidState(pos);
            BlockHitResult fluidHit = context.getFluid().canPick(fluid)
                    ? ClipContext.clipShape(context.getFluidShape(fluid, this, pos), from, to, pos) : null;
            BlockHitResult best = blockHit;
            if (fluidHit != null && (best == null
                    || fluidHit.getLocation().distanceToSqr(from) < best.getLocation().distanceToSqr(from)))
                best = fluidHit;
            if (best != null)
                return best;
            if (x == endX && y == endY && z == endZ)
                break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                if (tMaxX > 1) break;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1) break;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1) break;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return BlockHitResult.miss(to, missFace, BlockPos.containing(to.x, to.y, to.z));
    }
}
