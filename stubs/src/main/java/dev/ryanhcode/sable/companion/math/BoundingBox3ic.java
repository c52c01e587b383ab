// Stand-in for Sable's BoundingBox3ic: only what the mod calls.
package dev.ryanhcode.sable.companion.math;

/** Read-only view of an inclusive integer box. */
public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();
}
