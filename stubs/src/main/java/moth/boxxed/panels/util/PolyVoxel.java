// Stand-in for Dashpanels' PolyVoxel: only what the mod calls.
package moth.boxxed.panels.util;

/** A module's footprint on the panel grid. */
public record PolyVoxel(int x, int y, int width, int height) {
}
