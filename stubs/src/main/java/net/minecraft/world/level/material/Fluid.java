// Stand-in for Minecraft's Fluid: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

/** A kind of fluid; its default state is a full source (or nothing, for the empty fluid). */
public class Fluid {
    private final FluidState defaultState;

    public Fluid(boolean empty) {
        this.defaultState = new FluidState(this, empty ? 0 : FluidState.SOURCE_AMOUNT);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.isInTag(tag, this);
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}";
    }
}
