// Stand-in for Minecraft's Mth: only what the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
}
