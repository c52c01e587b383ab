package dev.torbevia.core;

/**
 * Per-leg gait parameters: whether the leg is planar, its reach, stand height, stride, step height and speed.
 */
public record LegGait(boolean planar, double reach, double standHeight, double stride, double stepHeight,
                      double speed) {

    /** Planarity tolerance for classifying a body as planar. */
    public static final double PLANAR_TOLERANCE = 0.25;

    /** Wider planarity tolerance, used for the foot-lock decision of planted rigs. */
    public static final double PLANTED_PLANAR_TOLERANCE = 0.6;
}
