// Stand-in for Minecraft's VoxelShape: only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.phys.AABB;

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
        // This list is unmodifiable here, while Minecraft returns a fresh mutable list.
        return boxes;
    }

    /** The box around every part; an empty shape has none. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape");
        AABB out = boxes.get(0);
        for (AABB b : boxes) out = out.minmax(b);
        return out;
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

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
