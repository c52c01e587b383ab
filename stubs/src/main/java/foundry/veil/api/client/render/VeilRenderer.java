// Stand-in for Veil's VeilRenderer: only what the mod calls (shading is not rebuilt).
package foundry.veil.api.client.render;

import foundry.veil.api.client.render.dynamicbuffer.DynamicBufferType;
import foundry.veil.api.client.render.light.renderer.LightRenderer;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** The light renderer and the dynamic buffers enabled, per requesting id. */
public class VeilRenderer {
    private final LightRenderer lightRenderer = new LightRenderer();
    private final Map<ResourceLocation, Set<DynamicBufferType>> buffers = new HashMap<>();

    public LightRenderer getLightRenderer() {
        return lightRenderer;
    }

    public void enableBuffers(ResourceLocation name, DynamicBufferType... types) {
        Set<DynamicBufferType> set = buffers.computeIfAbsent(name, n -> EnumSet.noneOf(DynamicBufferType.class));
        for (DynamicBufferType t : types) set.add(t);
    }

    public void disableBuffers(ResourceLocation name) {
        buffers.remove(name);
    }
}
