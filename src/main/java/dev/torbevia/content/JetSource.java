package dev.torbevia.content;

import net.minecraft.world.phys.Vec3;

/**
 * Anything with a jet: a throttle and a nozzle position.
 */
public interface JetSource {
    /** Throttle 0..1, eased by partial tick. */
    float jetPower(float partialTick);

    /** World position of the nozzle. */
    Vec3 nozzlePlot();
}
