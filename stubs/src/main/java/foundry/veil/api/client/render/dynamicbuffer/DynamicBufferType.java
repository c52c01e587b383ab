// Stand-in for Veil's DynamicBufferType: only what the mod calls.
package foundry.veil.api.client.render.dynamicbuffer;

// Extra per-frame buffers Veil can render into.
public enum DynamicBufferType {
    ALBEDO,
    NORMAL
}
