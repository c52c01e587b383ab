// Stand-in for Minecraft's VoxelShape: only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape held as a list of boxes in block-local units. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** The box around every part; an empty shape has none. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape");
        AABB out = boxes.get(0);
        for (AABB b : boxes) out = out.minmax(b);
        return out;
    }

    public double min(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.POSITIVE_INFINITY;
        AABB b = bounds();
        return switch (axis) {
            case X -> b.minX;
            case Y -> b.minY;
            case Z -> b.minZ;
        };
    }

    public double max(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB b = bounds();
        return switch (axis) {
            case X -> b.maxX;
            case Y -> b.maxY;
            case Z -> b.maxZ;
        };
    }

    /** Drops duplicate boxes and boxes lying wholly inside another. */
    public VoxelShape optimize() {
        List<AABB> kept = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            AABB b = boxes.get(i);
            boolean covered = false;
            for (int j = 0; j < boxes.size() && !covered; j++) {
                if (i == j) continue;
                AABB o = boxes.get(j);
                boolean inside = o.minX <= b.minX && o.minY <= b.minY && o.minZ <= b.minZ
                        && o.maxX >= b.maxX && o.maxY >= b.maxY && o.maxZ >= b.maxZ;
                // of two equal boxes, keep the first
                covered = inside && (!o.equals(b) || j < i);
            }
            if (!covered) kept.add(b);
        }
        return new VoxelShape(kept);
    }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>();
        for (AABB b : boxes) moved.add(b.move(dx, dy, dz));
        return new VoxelShape(moved);
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer action) {
        for (AABB b : boxes) action.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    /** The first hit of the segment from..to on this shape placed at pos, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-7) return null;
        double best = -1;
        AABB hitBox = null;
        for (AABB b : boxes) {
            double t = b.move(pos).entryFraction(from, to);
            if (t >= 0 && (best < 0 || t < best)) {
                best = t;
                hitBox = b.move(pos);
            }
        }
        if (hitBox == null) return null;
        Vec3 at = from.lerp(to, best);
        if (best == 0 && hitBox.contains(from)) {
            return new BlockHitResult(at, nearest(delta.reverse()), pos, true);
        }
        return new BlockHitResult(at, face(hitBox, at), pos, false);
    }

    /** The face of b nearest to a point on its surface. */
    private static Direction face(AABB b, Vec3 p) {
        double[] d = {Math.abs(p.x - b.minX), Math.abs(p.x - b.maxX), Math.abs(p.y - b.minY),
                Math.abs(p.y - b.maxY), Math.abs(p.z - b.minZ), Math.abs(p.z - b.maxZ)};
        Direction[] faces = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
        int best = 0;
        for (int i = 1; i < 6; i++) if (d[i] < d[best]) best = i;
        return faces[best];
    }

    private static Direction nearest(Vec3 v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ax >= ay && ax >= az) return v.x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return v.y > 0 ? Direction.UP : Direction.DOWN;
        return v.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
