package dev.torbevia.client;

import dev.torbevia.TorbeVia;

import foundry.veil.api.client.render.VeilRenderSystem;
import foundry.veil.api.client.render.dynamicbuffer.DynamicBufferType;
import foundry.veil.api.client.render.light.data.PointLightData;
import foundry.veil.api.client.render.light.renderer.LightRenderHandle;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL21C;

/**
 * Real light for the Jet Foot: one Veil point light per burning foot.
 *
 * <p>This class only registers point lights and enables the {@link DynamicBufferType}s
 * the light renderer needs; Veil does the shading each frame. Lights that are no
 * longer kept are freed on the client tick.
 *
 * <p>Any failure in the Veil calls is caught as a {@code Throwable}: it turns the
 * glow off for the session, never the client.
 */
public final class JetGlow {
    /**
     * Id under which this class enables and disables Veil's dynamic buffers; it must match in keep
     * and onClientTick.
     */
    private static final ResourceLocation BUFFERS =
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "jet_glow");
    /** Reach of the point light at full power. */
    private static final float RADIUS = 12f;

    private static final class Glow {
        final LightRenderHandle<PointLightData> handle;
        /**
         * Compared with the level game time in onClientTick; a light not refreshed within 3 ticks
         * is freed.
         */
        long seen; // last game tick this light was kept, for reaping
        Glow(LightRenderHandle<PointLightData> h) { this.handle = h; }
    }

    /**
     * Keyed by immutable block position, so each foot has at most one light.
     */
    private static final Map<BlockPos, Glow> GLOWS = new HashMap<>();
    private static boolean buffersOn;
    /** Set once a Veil call failed, so we stop making lights; those already made are still reaped. */
    private static boolean broken;

    private JetGlow() {}

    /**
     * Light the Jet Foot at {@code at} this frame. {@code key} is the foot's
     * block position.
     */
    static void keep(BlockPos key, Vec3 at, long gameTime, float phase, float power) {
        // Once broken, every later call is a no-op for the rest of the session.
        if (broken) return;
        try {
            Glow glow = GLOWS.get(key);
            // A handle invalidated by Veil is replaced rather than reused.
            if (glow == null || !glow.handle.isValid()) {
                // The shadow grid must exist before the first light is added; if it can't be made,
                // the glow is turned off for good.
                if (!prepareShadowGrid()) {
                    broken = true;
                    TorbeVia.LOGGER.warn("Jet Foot glow off: Veil's light shadow texture "
                            + "could not be made safely; the flames will still glow");
                    return;
                }
                PointLightData data = new PointLightData();
                data.setRadius(RADIUS);
                data.setColor(1f, 0.42f, 0.08f); // deep red-orange
                glow = new Glow(VeilRenderSystem.renderer().getLightRenderer().addLight(data));
                // The key is stored immutable, because a mutable BlockPos could change and break
                // the map lookup.
                GLOWS.put(key.immutable(), glow);
                // The buffers are enabled once, shared by all lights, and disabled only when the
                // last light is reaped.
                if (!buffersOn) {
                    // The light renderer needs albedo and normals.
                    VeilRenderSystem.renderer().enableBuffers(BUFFERS,
                            DynamicBufferType.ALBEDO, DynamicBufferType.NORMAL);
                    buffersOn = true;
                }
            }
            PointLightData data = glow.handle.getLightData();
            data.setPosition(at.x, at.y, at.z);
            // The burn swells with demand; a fine flicker rides it like the flame.
            data.setBrightness(power * (1.5f + 0.25f * (float) Math.sin(phase * 1.7f + key.hashCode())
                    + 0.1f * (float) Math.sin(phase * 4.3f)));
            // At zero power the reach is 4.8 blocks; at full power it is 12.
            data.setRadius(RADIUS * (0.4f + 0.6f * power));
            glow.handle.markDirty();
            glow.seen = gameTime;
        } catch (Throwable t) {
            broken = true;
            TorbeVia.LOGGER.warn("Jet Foot glow (Veil lights) unavailable; the flames will still glow", t);
        }
    }

    private static Method ensureTexture;
    private static boolean noGrid;

    /**
     * Makes Veil's voxel shadow grid texture ourselves if it doesn't exist yet:
     * unbind any pixel-unpack buffer, reset the unpack state and force an aligned
     * upload, then restore the 3D texture binding, the unpack buffer and the
     * unpack state. Reflection keeps this optional if the grid class is missing.
     */
    private static boolean prepareShadowGrid() {
        // A missing grid class needs no preparation, so later calls skip the reflection lookup.
        if (noGrid) return true;
        try {
            Class<?> grid = Class.forName(
                    "foundry.veil.impl.client.render.light.VoxelShadowGrid");
            // A non-zero id means Veil already made the texture; only a fresh one needs the
            // guarded upload.
            if (((Integer) grid.getMethod("getTextureId").invoke(null)) != 0) return true;
            if (ensureTexture == null) {
                ensureTexture = grid.getDeclaredMethod("ensureTexture");
                ensureTexture.setAccessible(true);
            }
            // Nonzero unpack state or a bound unpack buffer would make the upload read the wrong
            // memory, so both are zeroed for the call.
            int[] names = {GL11C.GL_UNPACK_ROW_LENGTH, GL11C.GL_UNPACK_SKIP_ROWS,
                    GL11C.GL_UNPACK_SKIP_PIXELS, GL12C.GL_UNPACK_IMAGE_HEIGHT,
                    GL12C.GL_UNPACK_SKIP_IMAGES, GL11C.GL_UNPACK_SWAP_BYTES,
                    GL11C.GL_UNPACK_LSB_FIRST};
            int[] saved = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                saved[i] = GL11C.glGetInteger(names[i]);
                GL11C.glPixelStorei(names[i], 0);
            }
            int alignment = GL11C.glGetInteger(GL11C.GL_UNPACK_ALIGNMENT);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);
            int unpackBuffer = GL11C.glGetInteger(GL21C.GL_PIXEL_UNPACK_BUFFER_BINDING);
            GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
            int texture3d = GL11C.glGetInteger(GL12C.GL_TEXTURE_BINDING_3D);
            // The finally block restores all GL state even if the upload throws, so vanilla
            // rendering is left undisturbed.
            try {
                ensureTexture.invoke(null);
            } finally {
                GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, texture3d);
                GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
                GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, alignment);
                for (int i = 0; i < names.length; i++) GL11C.glPixelStorei(names[i], saved[i]);
            }
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // Implementation without this grid class: nothing to prepare.
            noGrid = true;
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
            TorbeVia.LOGGER.warn("Could not prepare Veil's light shadow texture", t);
            return false;
        }
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        if (GLOWS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // With no level, now is the maximum value, so every light is reaped below.
        long now = (mc.level != null) ? mc.level.getGameTime() : Long.MAX_VALUE;
        try {
            // Reap lights no foot kept recently (block broken / sub-level unloaded / level gone).
            for (Iterator<Glow> it = GLOWS.values().iterator(); it.hasNext(); ) {
                Glow glow = it.next();
                // A light is kept if it was seen within 3 ticks. The check now >= seen frees
                // lights whose time ran backwards, such as after a level change.
                if (mc.level != null && now - glow.seen <= 3 && now >= glow.seen) continue;
                glow.handle.free();
                it.remove();
            }
            if (GLOWS.isEmpty() && buffersOn) {
                VeilRenderSystem.renderer().disableBuffers(BUFFERS);
                buffersOn = false;
            }
        } catch (Throwable t) {
            broken = true;
            GLOWS.clear();
            TorbeVia.LOGGER.warn("Jet Foot glow (Veil lights) unavailable", t);
        }
    }
}
