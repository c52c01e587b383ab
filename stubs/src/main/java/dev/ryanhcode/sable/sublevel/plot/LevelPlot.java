// Stand-in for Sable's plot of a sub-level (the mod reaches it through SubLevel.getPlot()).
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The region of the level where a sub-level's blocks are kept: every y of the
 * columns [originX, originX + SIZE) x [originZ, originZ + SIZE). The bounding box
 * covers the positions blocks were moved to.
 */
public class LevelPlot {
    public static final int SIZE = 8192;

    private final int originX;
    private final int originZ;
    private @Nullable BoundingBox3i box;

    public LevelPlot(int originX, int originZ) {
        this.originX = originX;
        this.originZ = originZ;
    }

    public int originX() { return originX; }

    public int originZ() { return originZ; }

    public boolean contains(BlockPos pos) {
        return pos.getX() >= originX && pos.getX() < originX + SIZE
                && pos.getZ() >= originZ && pos.getZ() < originZ + SIZE;
    }

    /** The box of the plot's blocks; an empty plot gives a one-block box at its origin. */
    public BoundingBox3ic getBoundingBox() {
        return box != null ? box : new BoundingBox3i(originX, 0, originZ, originX, 0, originZ);
    }

    /** Shrinks the box to the plot's non-air blocks (none left: no box). */
    public void fit(Level level) {
        if (box == null) {
            return;
        }
        BoundingBox3i old = box;
        box = null;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = old.minX(); x <= old.maxX(); x++) {
            for (int y = old.minY(); y <= old.maxY(); y++) {
                for (int z = old.minZ(); z <= old.maxZ(); z++) {
                    if (!level.getBlockState(p.set(x, y, z)).isAir()) {
                        include(p);
                    }
                }
            }
        }
    }

    /** Stand-in: takes another plot's box (a client's copy of a server's plot). */
    public void copyBox(LevelPlot other) {
        BoundingBox3i b = other.box;
        box = b == null ? null : new BoundingBox3i(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ());
    }

    public void include(BlockPos pos) {
        if (box == null) {
            box = new BoundingBox3i(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
        } else {
            box.expandTo(pos.getX(), pos.getY(), pos.getZ());
        }
    }
}
