// Stand-in for Mojang's Window: only what the mod calls.
package com.mojang.blaze3d.platform;

// The game window: its GLFW handle (0 here: there is no GLFW window), framebuffer size and GUI scale.
public class Window {
    private final long handle;
    private int width;
    private int height;
    private double guiScale;

    public Window(long handle, int width, int height, double guiScale) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long getWindow() {
        return handle;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
