// Stand-in for Veil's LightData: only what the mod calls.
package foundry.veil.api.client.render.light.data;

// A light's colour and brightness.
public abstract class LightData {
    protected float red = 1;
    protected float green = 1;
    protected float blue = 1;
    protected float brightness = 1;

    public LightData setColor(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        return this;
    }

    public LightData setBrightness(float brightness) {
        this.brightness = brightness;
        return this;
    }
}
