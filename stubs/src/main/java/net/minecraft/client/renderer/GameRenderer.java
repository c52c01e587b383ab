// Stand-in for Minecraft's GameRenderer: only what the mod calls (rendering is not rebuilt).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }
}
