// Stand-in for Veil's LightRenderHandle: only what the mod calls.
package foundry.veil.api.client.render.light.renderer;

import foundry.veil.api.client.render.light.data.LightData;

// A light added to the light renderer: valid until freed.
public interface LightRenderHandle<T extends LightData> {
    T getLightData();

    boolean isValid();

    // The data changed and must be uploaded again.
    void markDirty();

    void free();
}
