// Stand-in for Minecraft's SimpleParticleType: only what the mod calls.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/** A particle with no options beyond its name. */
public class SimpleParticleType implements ParticleOptions {
    private final ResourceLocation id;

    public SimpleParticleType(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
