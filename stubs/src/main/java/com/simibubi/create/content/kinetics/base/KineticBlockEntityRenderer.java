// Stand-in for Create's KineticBlockEntityRenderer: only what the mod calls.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class KineticBlockEntityRenderer {
    // Angle in radians a block entity has turned by now: speed RPM is 360*speed/60/20 = 0.3*speed degrees per tick.
    public static float getAngleForBe(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
        long time = be.getLevel() == null ? 0 : be.getLevel().getGameTime();
        // pos and axis are ignored; Create offsets the angle by position.
        float degrees = (time * be.getSpeed() * 0.3f) % 360;
        return degrees / 180 * (float) Math.PI;
    }
}
