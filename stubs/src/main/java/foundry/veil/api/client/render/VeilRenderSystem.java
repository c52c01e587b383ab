// Stand-in for Veil's VeilRenderSystem: only what the mod calls.
package foundry.veil.api.client.render;

// Veil's entry point: the one renderer.
public class VeilRenderSystem {
    private static final VeilRenderer RENDERER = new VeilRenderer();

    public static VeilRenderer renderer() {
        return RENDERER;
    }
}
