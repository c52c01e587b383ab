// Stand-in for NeoForge's FluidStack: only what the mod calls.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

// An amount (mB) of one fluid. Empty when the fluid is Fluids.EMPTY or the amount is not positive.
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0, true);

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, false);
    }

    private FluidStack(Fluid fluid, int amount, boolean empty) {
        if (!empty && fluid == null) throw new NullPointerException("fluid");
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        if (this == EMPTY) throw new IllegalStateException("Can't modify the empty stack");
        this.amount = amount;
    }

    public void grow(int by) {
        setAmount(amount + by);
    }

    public void shrink(int by) {
        setAmount(amount - by);
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == Fluids.EMPTY || amount <= 0;
    }

    public boolean is(Fluid fluid) {
        return getFluid() == fluid;
    }

    public FluidStack copyWithAmount(int amount) {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount);
    }

    // The fluid's name: "block.<namespace>.<path>" of its registry id (a vanilla fluid is named by its block).
    public Component getHoverName() {
        if (isEmpty()) return Component.translatable("block.minecraft.air");
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid);
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath());
    }

    // The stand-in carries no data components, so the same fluid means the same stack kind.
    public static boolean isSameFluid(FluidStack a, FluidStack b) {
        return a.getFluid() == b.getFluid();
    }

    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) {
        return isSameFluid(a, b);
    }

    // {id: "<fluid registry id>", amount: n}
    public CompoundTag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty FluidStack");
        CompoundTag tag = new CompoundTag();
        // Only id and amount are written, and registries goes unused; NeoForge's FluidStack
        // encodes through its codec with the registries, data components included.
        tag.putString("id", BuiltInRegistries.FLUID.getKey(fluid).toString());
        tag.putInt("amount", amount);
        return tag;
    }

    public static Optional<FluidStack> parse(HolderLookup.Provider registries, CompoundTag tag) {
        if (!tag.contains("id")) return Optional.empty();
        // The id and amount are read straight from the tag, with registries unused, and invalid
        // data is dropped silently, unlike NeoForge's FluidStack, which decodes through its codec
        // and logs invalid data.
        Fluid f = BuiltInRegistries.FLUID.get(ResourceLocation.parse(tag.getString("id")));
        if (f == null || f == Fluids.EMPTY) return Optional.empty();
        int n = tag.getInt("amount");
        return n > 0 ? Optional.of(new FluidStack(f, n)) : Optional.empty();
    }

    public static FluidStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getAmount() + " " + (isEmpty() ? "empty" : BuiltInRegistries.FLUID.getKey(fluid));
    }
}
