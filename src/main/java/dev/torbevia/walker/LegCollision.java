package dev.torbevia.walker;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Collision tests for a leg treated as a chain of joint-to-joint segments. */
public final class LegCollision {
    private LegCollision() {}

    /** World-space joint positions of the leg, solved from its current angles
     *  so that the foot reaches {@code footWorld}. */
    public static List<Vec3> joints(LegRuntime leg, Pose3dc pose, BlockPos core, Vec3 footWorld) {
        // The foot is moved into the core's local frame, relative to the core block corner,
        // because the chain solves in those coordinates.
        Vec3 t = pose.transformPositionInverse(footWorld).subtract(Vec3.atLowerCornerOf(core));
        // The solver works on a copy, so the leg's stored angles stay unchanged by this query.
        double[] angles = leg.built.angles.clone();
        leg.built.chain.solve(new double[]{t.x, t.y, t.z}, angles, 12);
        List<Vec3> out = new ArrayList<>();
        for (double[] p : leg.built.chain.forward(angles, null))
            out.add(pose.transformPosition(Vec3.atLowerCornerOf(core).add(p[0], p[1], p[2])));
        return out;
    }

    /** Whether sample points along the leg's inner links lie inside a block's
     *  collision shape. The links nearest the foot are not sampled, and the
     *  last sampled link only over its first half. */
    public static boolean hitsBlocks(Level level, List<Vec3> joints) {
        // With fewer than five joints the loop body never runs, so the leg reports no hit.
        int last = joints.size() - 3;
        for (int i = 1; i < last; i++) {
            Vec3 a = joints.get(i);
            Vec3 b = joints.get(i + 1);
            for (double t : new double[]{0.2, 0.5, 0.8}) {
                // On the last sampled link only the 0.2 and 0.5 samples are taken, so points
                // closer to the foot never count as a hit.
                if (i == last - 1 && t > 0.5) continue;
                // Joint positions come from the walker's frame and are converted to world space
                // before the block lookup.
                if (solidAt(level, WalkerFrame.toWorld(a.lerp(b, t)))) return true;
            }
        }
        return false;
    }

    /** A point inside a block's collision boxes, slightly inflated. */
    private static boolean solidAt(Level level, Vec3 p) {
        BlockPos pos = BlockPos.containing(p);
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        // Collision boxes are relative to the block's corner, so the point is moved into that
        // block's local space first.
        Vec3 local = p.subtract(pos.getX(), pos.getY(), pos.getZ());
        for (AABB box : shape.toAabbs())
            if (box.inflate(0.05).contains(local)) return true;
        return false;
    }

    /** Approximate minimum distance between the links of two legs, skipping
     *  the first joint of each. */
    public static double distance(List<Vec3> a, List<Vec3> b) {
        double min = Double.MAX_VALUE;
        // Starting at index 1 skips the link from the first joint; with fewer than three joints in
        // either list the result stays Double.MAX_VALUE.
        for (int i = 1; i < a.size() - 1; i++)
            for (int j = 1; j < b.size() - 1; j++)
                min = Math.min(min, segmentDistance(a.get(i), a.get(i + 1), b.get(j), b.get(j + 1)));
        return min;
    }

    private static Vec3 closestOnSegment(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // The projection parameter is clamped to [0, 1] to stay on the segment; a zero-length
        // segment returns its start point instead of dividing by zero.
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, p.subtract(a).dot(ab) / len2));
        return a.add(ab.scale(t));
    }

    private static double segmentDistance(Vec3 p1, Vec3 q1, Vec3 p2, Vec3 q2) {
        double min = Double.MAX_VALUE;
        // Five evenly spaced samples (0, 0.25, 0.5, 0.75, 1) on the first segment, each measured
        // exactly to the second, so the result can be slightly above the true minimum.
        for (int i = 0; i <= 4; i++) {
            Vec3 p = p1.lerp(q1, i / 4.0);
            min = Math.min(min, p.distanceTo(closestOnSegment(p2, q2, p)));
        }
        return min;
    }

    public static final double RADIUS = 0.3;
}
