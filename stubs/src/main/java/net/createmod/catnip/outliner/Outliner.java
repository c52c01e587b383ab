// Stand-in for Catnip's Outliner: only what the mod calls (drawing is not rebuilt).
package net.createmod.catnip.outliner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.createmod.catnip.render.BindableTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Outlines kept by slot: showing one (re)starts it, keep() extends it, each tick() counts it down and
 * drops it after FADE_TICKS ticks without being shown or kept.
 */
public class Outliner {
    public static final int FADE_TICKS = 8;
    private static final Outliner INSTANCE = new Outliner();

    private final Map<Object, Outline> outlines = new HashMap<>();

    public static Outliner getInstance() {
        return INSTANCE;
    }

    /**
     * Each call makes a new outline with default params, losing colour and width set earlier;
     * Catnip reuses the slot's box outline and its params.
     */
    public synchronized OutlineParams showAABB(Object slot, AABB bb) {
        return put(slot, new Outline(bb, List.of()));
    }

    public synchronized OutlineParams showCluster(Object slot, Iterable<BlockPos> selection) {
        List<BlockPos> blocks = new ArrayList<>();
        for (BlockPos p : selection)
            blocks.add(p);
        return put(slot, new Outline(null, blocks));
    }

    private OutlineParams put(Object slot, Outline outline) {
        outlines.put(slot, outline);
        return outline.params;
    }

    public synchronized void keep(Object slot) {
        Outline o = outlines.get(slot);
        if (o != null)
            o.ticksLeft = FADE_TICKS;
    }

    public synchronized void remove(Object slot) {
        outlines.remove(slot);
    }

    @Nullable
    public synchronized OutlineParams edit(Object slot) {
        Outline o = outlines.get(slot);
        return o == null ? null : o.params;
    }

    public synchronized boolean isShown(Object slot) {
        return outlines.containsKey(slot);
    }

    public synchronized void tickOutlines() {
        Iterator<Outline> it = outlines.values().iterator();
        while (it.hasNext())
            if (--it.next().ticksLeft < 0)
                it.remove();
    }

    private static final class Outline {
        @Nullable
        final AABB box;
        final List<BlockPos> blocks;
        final OutlineParams params = new OutlineParams();
        /**
         * Catnip keeps an outline one tick, then fades it over FADE_TICKS more; this stub has no
         * fade and drops it on the ninth tick.
         */
        int ticksLeft = FADE_TICKS;

        Outline(@Nullable AABB box, List<BlockPos> blocks) {
            this.box = box;
            this.blocks = blocks;
        }
    }

    // How an outline is drawn.
    public static class OutlineParams {
        public int color = 0xFFFFFF;
        public float lineWidth = 1 / 32f;
        @Nullable
        public BindableTexture faceTexture;

        public OutlineParams colored(int color) {
            this.color = color;
            return this;
        }

        public OutlineParams lineWidth(float width) {
            this.lineWidth = width;
            return this;
        }

        public OutlineParams withFaceTexture(@Nullable BindableTexture texture) {
            this.faceTexture = texture;
            return this;
        }
    }
}
