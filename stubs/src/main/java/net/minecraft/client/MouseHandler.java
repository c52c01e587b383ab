// Stand-in for Minecraft's MouseHandler: only what the mod calls.
package net.minecraft.client;

import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The cursor: its position in window pixels and the movement accumulated since the last turn. A runner
 * feeds it with the stand-in {@link #onMove} and {@link #onScroll}, and calls {@link #turnPlayer} each frame.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    // Stand-in: the cursor moved to (x, y).
    public void onMove(double x, double y) {
        accumulatedDX += x - xpos;
        accumulatedDY += y - ypos;
        xpos = x;
        ypos = y;
    }

    // Stand-in: a wheel turn; posts the scrolling event and says whether it was cancelled.
    public boolean onScroll(double deltaX, double deltaY) {
        InputEvent.MouseScrollingEvent event = new InputEvent.MouseScrollingEvent(deltaX, deltaY, xpos, ypos);
        NeoForge.EVENT_BUS.post(event);
        return event.isCanceled();
    }

    // Stand-in: a mouse button pressed; an open screen takes the click at the cursor, in GUI coordinates.
    public void onPress(int button) {
        double scale = minecraft.getWindow().getGuiScale();
        if (minecraft.screen != null) minecraft.screen.mouseClicked(xpos / scale, ypos / scale, button);
    }

    // The per-frame turn: posts CalculatePlayerTurnEvent with the current settings and takes the accumulated movement.
    public CalculatePlayerTurnEvent turnPlayer() {
        Options options = minecraft.options;
        CalculatePlayerTurnEvent event = new CalculatePlayerTurnEvent(options.sensitivity().get(), options.smoothCamera);
        NeoForge.EVENT_BUS.post(event);
        accumulatedDX = 0;
        accumulatedDY = 0;
        return event;
    }
}
