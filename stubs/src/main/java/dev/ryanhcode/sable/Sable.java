// Stand-in for Sable's Sable: only what the mod calls.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class Sable {
    public static final Helper HELPER = new Helper();

    /** Queries that see through sub-levels. */
    public static class Helper {
        /** The sub-level whose plot holds the position, or null. */
        public @Nullable SubLevel getContaining(Level level, BlockPos pos) {
            SubLevelContainer c = SubLevelContainer.getContainer(level);
            return c == null ? null : c.getContaining(pos);
        }

        /** Every sub-level whose blocks, placed in the world, reach into the box. */
        public List<SubLevel> getAllIntersecting(Level level, BoundingBox3d box) {
            List<SubLevel> out = new ArrayList<>();
            SubLevelContainer c = SubLevelContainer.getContainer(level);
            if (c == null) {
                return out;
            }
            for (SubLevel s : c.getAllSubLevels()) {
                if (worldBounds(s).intersects(box)) {
                    out.add(s);
                }
            }
            return out;
        }

        /** The world box around a sub-level's plot box placed by its pose. */
        public BoundingBox3d worldBounds(SubLevel s) {
            BoundingBox3ic b = s.getPlot().getBoundingBox();
            double x0 = Double.POSITIVE_INFINITY, y0 = x0, z0 = x0;
            double x1 = Double.NEGATIVE_INFINITY, y1 = x1, z1 = x1;
            for (int i = 0; i < 8; i++) {
                Vec3 corner = new Vec3((i & 1) == 0 ? b.minX() : b.maxX() + 1,
                        (i & 2) == 0 ? b.minY() : b.maxY() + 1, (i & 4) == 0 ? b.minZ() : b.maxZ() + 1);
                Vec3 w = s.logicalPose().transformPosition(corner);
                x0 = Math.min(x0, w.x);
                y0 = Math.min(y0, w.y);
                z0 = Math.min(z0, w.z);
                x1 = Math.max(x1, w.x);
                y1 = Math.max(y1, w.y);
                z1 = Math.max(z1, w.z);
            }
            return new BoundingBox3d(x0, y0, z0, x1, y1, z1);
        }

        /** A point in a sub-level's plot moved out to where it is in the world; other points unchanged. */
        public Vec3 projectOutOfSubLevel(Level level, Vec3 pos) {
            SubLevel s = getContaining(level, BlockPos.containing(pos.x, pos.y, pos.z));
            return s == null ? pos : s.logicalPose().transformPosition(pos);
        }

        /** Squared distance between two points after moving each out of its sub-level. */
        public double distanceSquaredWithSubLevels(Level level, Vec3 a, Vec3 b) {
            return projectOutOfSubLevel(level, a).distanceToSqr(projectOutOfSubLevel(level, b));
        }
    }
}
