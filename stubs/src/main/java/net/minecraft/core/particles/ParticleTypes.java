// Stand-in for Minecraft's ParticleTypes: only what the mod calls.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final SimpleParticleType CLOUD = create("cloud");
    public static final SimpleParticleType LARGE_SMOKE = create("large_smoke");
    public static final SimpleParticleType SPLASH = create("splash");

    private static SimpleParticleType create(String name) {
        // Not registered in any registry, unlike Minecraft's particle types.
        return new SimpleParticleType(ResourceLocation.withDefaultNamespace(name));
    }
}
