// Stand-in for Minecraft's AbstractContainerScreen: only what the mod calls (drawing is not rebuilt).
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** The screen of a menu: its window (imageWidth x imageHeight) centred at leftPos/topPos, the hovered slot. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Inventory playerInventory;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    @Nullable
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    // A click no widget takes goes to the slot under the mouse (picking up or putting down), through the game mode.
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        for (Slot slot : menu.slots) {
            double x = mouseX - leftPos - slot.x, y = mouseY - topPos - slot.y;
            if (x >= -1 && x < 17 && y >= -1 && y < 17) {
                // Every click is PICKUP here; Minecraft also makes shift-clicks QUICK_MOVE and
                // handles drags and drops outside.
                slotClicked(slot, slot.index, button, ClickType.PICKUP);
                return true;
            }
        }
        return false;
    }

    protected void slotClicked(Slot slot, int slotId, int button, ClickType type) {
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, button, type, minecraft.player);
    }

    @Override
    public final void tick() {
        containerTick();
    }

    protected void containerTick() {
    }

    protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void renderTooltip(GuiGraphics graphics, int x, int y) {
    }

    // The hovered item's tooltip lines (its name; there is no tooltip builder here).
    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        // Only the name, unlike Minecraft, which builds the item's full tooltip.
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        return lines;
    }
}
