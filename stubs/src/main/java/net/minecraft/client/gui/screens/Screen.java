// Stand-in for Minecraft's Screen: only what the mod calls (drawing is not rebuilt).
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** A GUI screen: a title, the widgets its init() adds, and a tick. */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    protected final List<AbstractWidget> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    // Sets the screen up for a window of that GUI size: drops old widgets and runs init().
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        renderables.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return widget;
    }

    public void tick() {
    }

    // A click: the first widget under the mouse that takes it.
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : renderables)
            if (widget.mouseClicked(mouseX, mouseY, button)) return true;
        return false;
    }

    public List<AbstractWidget> children() {
        return renderables;
    }

    /**
     * Checks the Control keys on every system; Minecraft checks Command instead on macOS.
     */
    public static boolean hasControlDown() {
        long window = Minecraft.getInstance().getWindow().getWindow();
        return InputConstants.isKeyDown(window, InputConstants.KEY_LCONTROL)
                || InputConstants.isKeyDown(window, InputConstants.KEY_RCONTROL);
    }
}
