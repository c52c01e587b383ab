// Stand-in for Ponder's WorldSectionElement: only what the mod calls.
package net.createmod.ponder.api.element;

import net.createmod.ponder.api.scene.Selection;
import net.minecraft.world.phys.Vec3;

/** A section of the scene's blocks shown as one piece, which can be turned about a centre. */
public class WorldSectionElement {
    private final Selection section;
    private Vec3 centerOfRotation = Vec3.ZERO;
    private Vec3 rotation = Vec3.ZERO;

    public WorldSectionElement(Selection section) {
        this.section = section;
    }

    public void setCenterOfRotation(Vec3 center) {
        this.centerOfRotation = center;
    }

    public void rotate(double x, double y, double z) {
        rotation = rotation.add(x, y, z);
    }
}
