// Stand-in for Minecraft's AbstractWidget: only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

// A GUI element at a position with a size; a click inside it calls onClick.
public abstract class AbstractWidget {
    protected int width;
    protected int height;
    private int x;
    private int y;
    protected Component message;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Plays no click sound, unlike Minecraft, which plays one first.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!active || !visible || button != 0 || mouseX < x || mouseY < y || mouseX >= x + width || mouseY >= y + height)
            return false;
        onClick(mouseX, mouseY);
        return true;
    }

    public void onClick(double mouseX, double mouseY) {
    }
}
