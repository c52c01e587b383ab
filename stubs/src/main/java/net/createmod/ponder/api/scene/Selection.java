// Stand-in for Ponder's Selection: only what the mod calls.
package net.createmod.ponder.api.scene;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

/** A set of block positions of a scene. */
public final class Selection {
    private final Set<BlockPos> positions;

    public Selection(Collection<BlockPos> positions) {
        this.positions = new LinkedHashSet<>();
        for (BlockPos p : positions) this.positions.add(p.immutable());
    }
}
