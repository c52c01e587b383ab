package dev.torbevia.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** The piloting HUD in place of the experience bar: the gear bar, or the jump or dash charge
 * while charging, with a readout above it. */
public final class GearHud {

    private static final ResourceLocation BASE =
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "hud/updated_hud_base");
    private static final ResourceLocation EMPTY =
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "hud/updated_hud_empty");
    /** The lava fill: the jet-powered jump charge and the dash. */
    private static final ResourceLocation LAVA =
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "hud/updated_hud_lava");

    /** Readout colour for the jet jump and dash charge. */
    private static final int CHARGE_TEXT = 0xC35924;
    private static final int GEAR_TEXT = 0x8F95A0; // readout colour for the gears and the plain jump
    /** The plain fill. */
    private static final ResourceLocation FULL =
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "hud/updated_hud_full");
    /** The bar's size in GUI pixels. */
    private static final int WIDTH = 182;
    private static final int HEIGHT = 16;

    /** Right edge of each gear's fill on the bar. */
    private static final int[] GEAR_END = {34, 69, 109, 144, 182};
    private static final int HOTBAR = 22;

    /** Eased gear-bar width; {@code -1} = the first frame snaps straight to the target. */
    private static float shown = -1;
    private static long lastNanos;

    private GearHud() {}

    public static void onRenderLayer(RenderGuiLayerEvent.Pre event) {
        // Resetting shown makes the next piloting session snap to its gear instead of easing from
        // an old width.
        if (!PilotInput.isActive()) {
            shown = -1;
            return;
        }
        // While piloting, the stock experience bar and level give way to this HUD.
        if (event.getName().equals(VanillaGuiLayers.EXPERIENCE_LEVEL)) {
            event.setCanceled(true);
        } else if (event.getName().equals(VanillaGuiLayers.EXPERIENCE_BAR)) {
            event.setCanceled(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
            RenderSystem.disableBlend();
        }
    }

    private static void render(GuiGraphics g, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;

        // Priority: the jump charge, then the dash charge, then the gear bar.
        float charge = PilotInput.jumpCharge(partialTick);
        if (charge >= 0) {
            boolean jets = PilotInput.jetJump();
            bar(g, WIDTH, jets ? LAVA : FULL, Math.round(charge * WIDTH),
                    Math.round(charge * 100) + "%", jets ? CHARGE_TEXT : GEAR_TEXT);
            return;
        }
        float dash = PilotInput.dashCharge(partialTick);
        if (dash >= 0) {
            // For example, a dash charge of 0.5 is shown as 0.3 + 0.35 = 65%.
            float eased = (float) (0.3 + 0.7 * dash); // the dash starts at 30% strength
            bar(g, WIDTH, LAVA, Math.round(eased * WIDTH),
                    Math.round(eased * 100) + "%", CHARGE_TEXT);
            return;
        }

        // The gear is clamped to the table, so out-of-range values show as gear 1 or gear 5.
        int gear = Math.max(0, Math.min(GEAR_END.length - 1, PilotInput.gear()));
        float target = GEAR_END[gear];
        long now = System.nanoTime();
        // The frame gap is capped at 0.25 s so a stall does not make the bar jump.
        float dt = shown < 0 ? 1f : Math.min(0.25f, (now - lastNanos) / 1e9f);
        lastNanos = now;
        // This is exponential easing at rate 12/s: after 0.1 s, about 70% of the remaining gap (1
        // - e^-1.2) has closed.
        shown = shown < 0 ? target : shown + (target - shown) * (1 - (float) Math.exp(-12 * dt));

        // The gear bar's open extent follows the walker's top gear.
        int top = Math.max(0, Math.min(GEAR_END.length - 1, PilotInput.topGear()));
        // At top gear index 2, for example, only the first 109 pixels of the tube are open.
        bar(g, GEAR_END[top], FULL, Math.round(shown), String.valueOf(gear + 1), GEAR_TEXT);
    }

    /** One bar: the gauge with its fill clipped to {@code filled}, the readout above it.
     * {@code open} is how much of the tube is there for the fill to live in: the gear bar
     * grows that way, the charge bars are a full-length tube. */
    private static void bar(GuiGraphics g, int open, ResourceLocation fill, int filled,
                            String text, int textColor) {
        // 91 is half of WIDTH, which centres the bar.
        int x = g.guiWidth() / 2 - 91;
        // The bar sits directly above the hotbar.
        int y = g.guiHeight() - HOTBAR - HEIGHT;
        g.blitSprite(BASE, x, y, WIDTH, HEIGHT);
        int e = Math.max(0, Math.min(WIDTH, open));
        // This blitSprite overload draws the left e pixels of a WIDTH-wide sprite, clipping it
        // instead of stretching it.
        if (e > 0) g.blitSprite(EMPTY, WIDTH, HEIGHT, 0, 0, x, y, e, HEIGHT);
        int w = Math.max(0, Math.min(WIDTH, filled));
        if (w > 0) g.blitSprite(fill, WIDTH, HEIGHT, 0, 0, x, y, w, HEIGHT);

        Font font = Minecraft.getInstance().font;
        // A dark one-pixel outline keeps the readout legible on any backdrop.
        int outline = 0x212732;
        int lx = (g.guiWidth() - font.width(text)) / 2;
        int ly = y - font.lineHeight;
        // The readout is drawn four times offset one pixel in each direction, then once on top in
        // its own colour.
        g.drawString(font, text, lx + 1, ly, outline, false);
        g.drawString(font, text, lx - 1, ly, outline, false);
        g.drawString(font, text, lx, ly + 1, outline, false);
        g.drawString(font, text, lx, ly - 1, outline, false);
        g.drawString(font, text, lx, ly, textColor, false);
    }
}
