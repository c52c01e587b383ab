// Stand-in for Minecraft's ParticleOptions: only what the mod calls.
package net.minecraft.core.particles;

/** What a level is asked to show as particles. */
public interface ParticleOptions {
}
