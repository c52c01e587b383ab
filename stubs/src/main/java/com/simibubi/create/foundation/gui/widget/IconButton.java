// Stand-in for Create's IconButton: only what the mod calls (drawing is not rebuilt).
package com.simibubi.create.foundation.gui.widget;

import com.simibubi.create.foundation.gui.AllIcons;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

// An 18x18 button showing an icon; a click runs its callback.
public class IconButton extends AbstractWidget {
    protected AllIcons icon;
    private Runnable callback;

    public IconButton(int x, int y, AllIcons icon) {
        this(x, y, 18, 18, icon);
    }

    public IconButton(int x, int y, int w, int h, AllIcons icon) {
        super(x, y, w, h, Component.empty());
        this.icon = icon;
    }

    public IconButton withCallback(Runnable callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (callback != null) callback.run();
    }
}
