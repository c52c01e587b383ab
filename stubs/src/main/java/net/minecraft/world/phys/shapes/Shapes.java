// Stand-in for Minecraft's Shapes: only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

/** Builds shapes as lists of boxes. */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** A box in block units (0 to 1); a box with no volume is empty. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Swapped corners still make a box here, while Minecraft throws an
        // IllegalArgumentException instead.
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape create(AABB box) {
        if (box.getXsize() <= 0 || box.getYsize() <= 0 || box.getZsize() <= 0) return EMPTY;
        return new VoxelShape(List.of(box));
    }

    /** The union: every box of both. */
    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        List<AABB> all = new ArrayList<>(a.toAabbs());
        all.addAll(b.toAabbs());
        return new VoxelShape(all);
    }

}
