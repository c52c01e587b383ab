// Stand-in for Ponder's SceneBuildingUtil: only what the mod calls.
package net.createmod.ponder.api.scene;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Positions, selections and vectors within a scene of the given size (from its schematic). */
public class SceneBuildingUtil {
    private final int sizeX;
    private final int sizeZ;
    private final SelectionUtil select = new SelectionUtil();
    private final PositionUtil grid = new PositionUtil();
    private final VectorUtil vector = new VectorUtil();

    public SceneBuildingUtil(int sizeX, int sizeY, int sizeZ) {
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
    }

    public SelectionUtil select() {
        return select;
    }

    public PositionUtil grid() {
        return grid;
    }

    public VectorUtil vector() {
        return vector;
    }

    public class SelectionUtil {
        public Selection layer(int y) {
            return fromTo(0, y, 0, sizeX - 1, y, sizeZ - 1);
        }

        public Selection position(BlockPos pos) {
            return new Selection(List.of(pos));
        }

        public Selection position(int x, int y, int z) {
            return position(new BlockPos(x, y, z));
        }

        public Selection fromTo(BlockPos a, BlockPos b) {
            return fromTo(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
        }

        // Every position of the box between the two corners, inclusive.
        public Selection fromTo(int x1, int y1, int z1, int x2, int y2, int z2) {
            List<BlockPos> out = new ArrayList<>();
            for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
                for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                    for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                        out.add(new BlockPos(x, y, z));
            return new Selection(out);
        }
    }

    public static class PositionUtil {
        public BlockPos at(int x, int y, int z) {
            return new BlockPos(x, y, z);
        }
    }

    public static class VectorUtil {
        public Vec3 centerOf(BlockPos pos) {
            return Vec3.atCenterOf(pos);
        }

        public Vec3 topOf(BlockPos pos) {
            return blockSurface(pos, Direction.UP);
        }

        // The centre of the block's face on that side.
        public Vec3 blockSurface(BlockPos pos, Direction face) {
            return Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        }
    }
}
