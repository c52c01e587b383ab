// Stand-in for Veil's LightRenderer: only what the mod calls (shading is not rebuilt).
package foundry.veil.api.client.render.light.renderer;

import foundry.veil.api.client.render.light.data.LightData;

import java.util.ArrayList;
import java.util.List;

/** Keeps the lights added until their handles are freed. */
public class LightRenderer {
    private final List<Handle<?>> lights = new ArrayList<>();

    public <T extends LightData> LightRenderHandle<T> addLight(T data) {
        Handle<T> h = new Handle<>(data);
        lights.add(h);
        return h;
    }

    private final class Handle<T extends LightData> implements LightRenderHandle<T> {
        final T data;
        boolean valid = true;
        boolean dirty;

        Handle(T data) {
            this.data = data;
        }

        @Override
        public T getLightData() {
            return data;
        }

        @Override
        public boolean isValid() {
            return valid;
        }

        @Override
        public void markDirty() {
            dirty = true;
        }

        @Override
        public void free() {
            valid = false;
            lights.remove(this);
        }
    }
}
