package dev.torbevia.client;

import com.simibubi.create.AllSpecialTextures;

import dev.torbevia.walker.WalkerAssemblyShow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side assembly show: a brief wireframe on each part of the walker in turn.
 * Timing comes from {@link WalkerAssemblyShow}; this class only draws.
 */
public final class AssemblyShowClient {

    /** Ticks a show runs before its wireframes are removed. */
    private static final int LIFETIME = 40;

    /**
     * ticks is a one-element array so the record's tick counter can be advanced in place.
     */
    private record Show(List<List<BlockPos>> parts, Object[] slots, int[] ticks) {}

    private static final List<Show> SHOWS = new ArrayList<>();

    private AssemblyShowClient() {}

    /** A walker assembled: light each part in turn over its slice of the show. */
    public static void show(List<List<BlockPos>> parts) {
        // Each part gets its own Object key so the outliner tracks one cluster per part.
        Object[] slots = new Object[parts.size()];
        for (int i = 0; i < slots.length; i++) slots[i] = new Object();
        SHOWS.add(new Show(parts, slots, new int[]{0}));
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        if (SHOWS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            SHOWS.clear(); // left the world mid-show
            return;
        }
        if (mc.isPaused()) return; // the show holds while paused

        Iterator<Show> it = SHOWS.iterator();
        while (it.hasNext()) {
            Show show = it.next();
            // The counter is read before the increment, so the first tick of a show is t=0.
            int t = show.ticks[0]++;
            // After LIFETIME ticks every part's outline is removed and the show is dropped; parts
            // never lit by then are also cleared.
            if (t >= LIFETIME) {
                for (Object slot : show.slots) Outliner.getInstance().remove(slot);
                it.remove();
                continue;
            }
            int n = show.parts.size();
            for (int i = 0; i < n; i++) {
                int start = WalkerAssemblyShow.startOf(i, n);
                // This break relies on startOf returning non-decreasing values for increasing i.
                if (start > t) break; // starts ascend: none of the rest have lit yet
                // An outline is drawn only on the tick its start equals t and kept alive
                // afterwards; a start skipped by pausing is not re-drawn.
                if (start < t) {
                    // Already lit: keep its outline alive
                    Outliner.getInstance().keep(show.slots[i]);
                } else {
                    Outliner.getInstance()
                            .showCluster(show.slots[i], show.parts.get(i))
                            .colored(0x65686B)
                            .lineWidth(1 / 16f)
                            .withFaceTexture(AllSpecialTextures.SELECTION);
                }
            }
        }
    }
}
