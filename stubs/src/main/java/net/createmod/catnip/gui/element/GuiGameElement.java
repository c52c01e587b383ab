// Stand-in for Catnip's GuiGameElement: only what the mod calls (drawing is not rebuilt).
package net.createmod.catnip.gui.element;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

// An item drawn in a GUI at a position and scale.
public class GuiGameElement {
    public static GuiItem of(ItemStack stack) {
        return new GuiItem(stack);
    }

    public static class GuiItem {
        public final ItemStack stack;
        public double x, y, z;
        public double scale = 1;

        GuiItem(ItemStack stack) {
            this.stack = stack;
        }

        public GuiItem at(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public GuiItem scale(double scale) {
            this.scale = scale;
            return this;
        }

        /**
         * Draws nothing here; Catnip's renders the item.
         */
        public void render(GuiGraphics graphics) {
        }
    }
}
