/*
 * Serves the pilot controls, stations and the remote controller with one generic container screen;
 * each static factory supplies the item drawn on the panel and the check that keeps the screen
 * open. The window is the panel plus a 4-pixel gap and the player inventory below it. Each
 * redstone key gets a 24-pixel column labelled with its bound key name, and hovering one of its
 * two ghost slots adds a frequency-slot line to the tooltip. Every container tick re-runs the
 * check and closes the container once it fails.
 */
package dev.torbevia.client;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.platform.InputConstants;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import com.simibubi.create.foundation.gui.menu.GhostItemMenu;
import com.simibubi.create.foundation.gui.widget.IconButton;
import com.simibubi.create.foundation.utility.CreateLang;

import dev.torbevia.ModContent;
import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.PilotControlsMenu;
import dev.torbevia.content.RemoteControllerMenu;
import dev.torbevia.content.StationMenu;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import net.createmod.catnip.gui.element.GuiGameElement;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The key frequency screen shared by the pilot controls, stations and the remote controller: two
 * ghost slots per redstone key, labelled with the key's bound name. The screen closes itself once
 * its {@code usable} check fails.
 */
public class PilotControlsScreen<M extends GhostItemMenu<?>> extends AbstractSimiContainerScreen<M> {

    private static final ResourceLocation BACKGROUND = ResourceLocation
        .fromNamespaceAndPath("let_it_walk", "textures/gui/pilot_controls.png");
    private static final int WIDTH = 179;
    private static final int HEIGHT = 109;

    /**
     * Empty until init runs; init then fills it with the area to the right of the panel.
     */
    private List<Rect2i> extraAreas = Collections.emptyList();
    private final ItemStack shown;
    private final Predicate<M> usable;

    public PilotControlsScreen(M menu, Inventory inv, Component title, ItemStack shown,
        Predicate<M> usable) {
        super(menu, inv, title);
        this.shown = shown;
        this.usable = usable;
    }

    /** The screen of a pilot controls block, open while the player may use it. */
    public static PilotControlsScreen<PilotControlsMenu> controls(PilotControlsMenu menu,
        Inventory inv, Component title) {
        // Fails, and so closes the screen, when the menu has no content holder, there is no
        // player, or the holder refuses the player.
        return new PilotControlsScreen<>(menu, inv, title,
            new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get()),
            m -> m.contentHolder != null
                && inv.player != null
                && m.contentHolder.canPlayerUse(inv.player));
    }

    /** The screen of a station, open while its menu stays valid. */
    public static PilotControlsScreen<StationMenu> station(StationMenu menu, Inventory inv,
        Component title) {
        return new PilotControlsScreen<>(menu, inv, title,
            new ItemStack(ModContent.REMOTE_CONTROLLER.get()),
            m -> inv.player != null && m.stillValid(inv.player));
    }

    /** The screen of a remote controller. */
    public static PilotControlsScreen<RemoteControllerMenu> remote(RemoteControllerMenu menu,
        Inventory inv, Component title) {
        // Always true, so only the null checks in containerTick can close this screen.
        return new PilotControlsScreen<>(menu, inv, title,
            new ItemStack(ModContent.REMOTE_CONTROLLER.get()), m -> true);
    }

    @Override
    protected void init() {
        // The extra height is the 4-pixel gap plus the inventory texture; renderBg places the
        // inventory at the same topPos + HEIGHT + 4.
        setWindowSize(WIDTH, HEIGHT + 4 + AllGuiTextures.PLAYER_INVENTORY.getHeight());
        setWindowOffset(1, 0);
        super.init();

        int x = leftPos;
        int y = topPos;

        // Both buttons sit 24 pixels above the panel's bottom edge, at y + 85; reset is at x + 117
        // and confirm at x + 151.
        IconButton resetButton = new IconButton(x + WIDTH - 62, y + HEIGHT - 24, AllIcons.I_TRASH);
        resetButton.withCallback(() -> {
            // Clears the local copy first, then sends the clear packet, so the slots empty on
            // screen without waiting for a reply.
            menu.clearContents();
            menu.sendClearPacket();
        });
        IconButton confirmButton = new IconButton(x + WIDTH - 28, y + HEIGHT - 24, AllIcons.I_CONFIRM);
        confirmButton.withCallback(() -> {
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.closeContainer();
            }
        });

        addRenderableWidget(resetButton);
        addRenderableWidget(confirmButton);
        // A 64 by 56 area starting 4 pixels past the panel's right edge, from y + 65 down to y +
        // 121.
        extraAreas = ImmutableList.of(new Rect2i(x + WIDTH + 4, y + HEIGHT - 44, 64, 56));
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        int invX = getLeftOfCentered(AllGuiTextures.PLAYER_INVENTORY.getWidth());
        int invY = topPos + HEIGHT + 4;
        renderPlayerInventory(graphics, invX, invY);

        int x = leftPos;
        int y = topPos;
        graphics.blit(BACKGROUND, x, y, 0, 0, WIDTH, HEIGHT);
        graphics.drawString(font, title, x + 15, y + 4, 0xFFFFFF, false);

        // Key i's label is centred on x + 20 + 24i; for i = 2 that is x + 68. Names wider than 15
        // pixels are drawn at 0.75 scale and 1 pixel lower.
        for (int i = 0; i < PilotControlsBlockEntity.REDSTONE_KEYS.length; i++) {
            Component name = keyName(i);
            float scale = font.width(name) > 15 ? .75f : 1f;
            graphics.pose()
                .pushPose();
            graphics.pose()
                .translate(x + 12 + 24 * i + 8, y + 24, 0);
            graphics.pose()
                .scale(scale, scale, 1f);
            graphics.drawString(font, name, -font.width(name) / 2, scale < 1f ? 1 : 0, 0xFFFFFF, false);
            graphics.pose()
                .popPose();
        }

        // The shown item is drawn at three times its size at z 100.
        GuiGameElement.of(shown)
            .at(x + 116, y + 20, 100)
            .scale(3)
            .render(graphics);
    }

    @Override
    protected void containerTick() {
        // Checked before super.containerTick, so the closing happens on the same tick the check
        // fails.
        if (menu.contentHolder == null || minecraft == null || minecraft.player == null
            || !usable.test(menu)) {
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.closeContainer();
            }
        }
        super.containerTick();
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int x, int y) {
        // Carrying an item, hovering nothing or hovering the player inventory keeps the ordinary
        // tooltip.
        if (!menu.getCarried()
            .isEmpty() || hoveredSlot == null || hoveredSlot.container == menu.playerInventory) {
            super.renderTooltip(graphics, x, y);
            return;
        }
        List<Component> list = new LinkedList<>();
        if (hoveredSlot.hasItem()) {
            list = getTooltipFromContainerItem(hoveredSlot.getItem());
        }
        graphics.renderComponentTooltip(font, addToTooltip(list, hoveredSlot.getSlotIndex()), x, y);
    }

    private List<Component> addToTooltip(List<Component> list, int slot) {
        // Slots outside the two-per-key range keep their item tooltip unchanged.
        if (slot < 0 || slot >= PilotControlsBlockEntity.REDSTONE_KEYS.length * 2) {
            return list;
        }
        // Slot 5, for example, gives key 5 / 2 = 2 and frequency_slot_2 from 5 % 2 + 1.
        list.add(CreateLang.translateDirect("linked_controller.frequency_slot_" + (slot % 2 + 1), keyName(slot / 2).getString())
            .withColor(0x878A8D));
        return list;
    }

    /** A redstone key's bound name; the first mouse buttons get their own translation. */
    public static Component keyName(int index) {
        KeyMapping key = PilotInput.redstoneKey(index);
        InputConstants.Key bound = key.getKey();
        // Mouse buttons with values 0 to 2 get their own translation key ending in that value;
        // every other binding uses the key mapping's own translated name.
        if (bound.getType() == InputConstants.Type.MOUSE && bound.getValue() <= 2) {
            return Component.translatable("let_it_walk.key.mouse." + bound.getValue());
        }
        return key.getTranslatedKeyMessage();
    }

    public List<Rect2i> getExtraAreas() {
        return extraAreas;
    }
}
