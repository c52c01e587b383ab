// Stand-in for Minecraft's FluidState: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A fluid and its amount in a block (8 = source, 0 = empty). */
public final class FluidState {
    public static final int SOURCE_AMOUNT = 8;

    private final Fluid type;
    private final int amount;

    public FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return amount == 0;
    }

    public boolean isSource() {
        // Here amount 8 alone counts; in Minecraft a flowing fluid at 8 is not a source.
        return amount == SOURCE_AMOUNT;
    }

    /** Height of the fluid surface within its block, ignoring the block above. */
    public float getOwnHeight() {
        return amount / 9.0f;
    }

    /** A fluid with the same fluid above it fills its block. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return type.isSame(level.getFluidState(pos.above()).getType()) ? 1.0f : getOwnHeight();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        float h = getHeight(level, pos);
        return isEmpty() ? Shapes.empty() : h >= 1.0f ? Shapes.block() : Shapes.box(0, 0, 0, 1, h, 1);
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    @Override
    public String toString() {
        return "FluidState{" + type + ", amount=" + amount + "}";
    }
}
