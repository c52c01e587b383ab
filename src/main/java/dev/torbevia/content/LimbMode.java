package dev.torbevia.content;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions;
import com.simibubi.create.foundation.gui.AllIcons;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Whether a joint is built as a <b>leg</b> or an <b>arm</b>. Chosen with Create's scroll wrench; the icons come from
 * our own atlas.
 */
public enum LimbMode implements INamedIconOptions {
  /**
   * Leg mode.
   */
  LEG(Icon.LEG),
  /**
   * Arm mode.
   */
  ARM(Icon.ARM);

  private final Icon icon;

  LimbMode(Icon icon) {
    this.icon = icon;
  }

  @Override
  public AllIcons getIcon() {
    return icon;
  }

  @Override
  public String getTranslationKey() {
    return "let_it_walk.limb_mode." + name().toLowerCase(Locale.ROOT);
  }

  /**
   * A 16×16 view onto the shared limb icon atlas.
   */
  public static final class Icon extends AllIcons {
    /**
     * Shared atlas: two 16px columns, Leg then Arm.
     */
    public static final ResourceLocation ATLAS =
        ResourceLocation.fromNamespaceAndPath("let_it_walk", "textures/gui/limb_icons.png");
    /**
     * Atlas size in pixels: two 16px columns side by side, one row.
     */
    private static final int WIDTH = 32, HEIGHT = 16;

    public static final Icon LEG = new Icon(0);
    public static final Icon ARM = new Icon(1);

    private final int u;

    private Icon(int col) {
      // The base class's sheet coordinates are not used; this class draws from its own atlas with
      // u below.
      super(0, 0);
      // Column 0 starts at u=0 and column 1 at u=16.
      this.u = col * 16;
    }

    /**
     * Binds the shared atlas.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public void bind() {
      RenderSystem.setShaderTexture(0, ATLAS);
    }

    /**
     * Paints this icon's 16x16 slice at the given spot, in the GUI.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public void render(GuiGraphics graphics, int x, int y) {
      graphics.blit(ATLAS, x, y, 0, u, 0, 16, 16, WIDTH, HEIGHT);
    }

    /**
     * Paints this icon on a unit quad, tinted with the given color, at full brightness.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public void render(PoseStack ms, MultiBufferSource buffer, int color) {
      VertexConsumer vc = buffer.getBuffer(RenderType.text(ATLAS));
      Matrix4f pose = ms.last().pose();
      int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
      // Normalised texture coordinates; for ARM, u0 = 16/32 = 0.5 and u1 = 32/32 = 1.0.
      float u0 = u / (float) WIDTH, u1 = (u + 16) / (float) WIDTH;
      // The four corners go in order around the quad, (0,0), (0,1), (1,1), (1,0), so the unit
      // square is one face.
      vertex(vc, pose, 0, 0, r, g, b, u0, 0);
      vertex(vc, pose, 0, 1, r, g, b, u0, 1);
      vertex(vc, pose, 1, 1, r, g, b, u1, 1);
      vertex(vc, pose, 1, 0, r, g, b, u1, 0);
    }

    @OnlyIn(Dist.CLIENT)
    private static void vertex(VertexConsumer vc, Matrix4f pose, float x, float y, int r, int g, int b, float u,
        float v) {
      // Alpha is fixed at 255; only the RGB channels of the colour tint the icon.
      vc.addVertex(pose, x, y, 0).setColor(r, g, b, 255).setUv(u, v).setLight(LightTexture.FULL_BRIGHT);
    }
  }
}
