// Stand-in for Minecraft's RandomSource: only what the mod calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers, backed by java.util.Random. */
public interface RandomSource {
    static RandomSource create() {
        return new Simple(new Random());
    }

    int nextInt(int bound);

    float nextFloat();

    double nextDouble();

    final class Simple implements RandomSource {
        private final Random random;

        Simple(Random random) {
            this.random = random;
        }

        public int nextInt(int bound) { return random.nextInt(bound); }
        public float nextFloat() { return random.nextFloat(); }
        public double nextDouble() { return random.nextDouble(); }
    }
}
