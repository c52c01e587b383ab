// Stand-in for Ponder's EffectInstructions: only what the mod calls.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;

// Scene instructions for effects.
public interface EffectInstructions {
    void indicateSuccess(BlockPos pos);
}
