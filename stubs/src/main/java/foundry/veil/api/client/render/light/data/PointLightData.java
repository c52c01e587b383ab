// Stand-in for Veil's PointLightData: only what the mod calls.
package foundry.veil.api.client.render.light.data;

import org.joml.Vector3d;

// A light shining from a point out to a radius.
public class PointLightData extends LightData {
    private final Vector3d position = new Vector3d();
    private float radius = 1;

    public PointLightData setPosition(double x, double y, double z) {
        position.set(x, y, z);
        return this;
    }

    public PointLightData setRadius(float radius) {
        this.radius = radius;
        return this;
    }
}
