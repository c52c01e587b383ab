// Stand-in for Create's MechanicalMixerBlockEntity: mixes the basin two blocks below by its mixing recipes.
package com.simibubi.create.content.kinetics.mixer;

import com.simibubi.create.AllRecipeTypes;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.content.processing.recipe.ProcessingOutput;
import com.simibubi.create.content.processing.recipe.ProcessingRecipe;
import com.simibubi.create.content.processing.recipe.ProcessingRecipeParams;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * While turning, picks a mixing recipe the basin's contents satisfy and works on it: each tick adds |speed|
 * to the progress; at 16 x the recipe's duration (default 100) the ingredients are taken and the results
 * put in the basin's output slots. At 16 RPM a recipe takes its duration in ticks.
 */
public class MechanicalMixerBlockEntity extends KineticBlockEntity {
    public static final int DEFAULT_DURATION = 100;

    private float progress;

    public MechanicalMixerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Nullable
    public BasinBlockEntity getBasin() {
        return level != null && level.getBlockEntity(worldPosition.below(2)) instanceof BasinBlockEntity b ? b : null;
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide)
            return;
        BasinBlockEntity basin = getBasin();
        // Progress grows in a straight line with speed here, whereas Create's mixer works out its
        // processing ticks from a logarithm of the speed, so mixing times here differ from
        // Create's at most speeds.
        ProcessingRecipe<?, ?> recipe = speed == 0 || basin == null ? null : findRecipe(basin);
        if (recipe == null) {
            progress = 0;
            return;
        }
        progress += Math.abs(speed);
        int duration = recipe.getProcessingDuration() > 0 ? recipe.getProcessingDuration() : DEFAULT_DURATION;
        if (progress < duration * 16f)
            return;
        progress = 0;
        apply(basin, recipe);
    }

    @Nullable
    private ProcessingRecipe<?, ?> findRecipe(BasinBlockEntity basin) {
        // Only mixing recipes are tried, the first that fits is used, and no heat is checked;
        // Create's mixer also requires the heat under the basin that a recipe asks for and can
        // take shapeless crafting recipes.
        for (RecipeHolder<Recipe<?>> holder : level.getRecipeManager().getAllRecipesFor(AllRecipeTypes.MIXING.<Recipe<?>>getType()))
            if (holder.value() instanceof ProcessingRecipe<?, ?> r && matches(basin, r, false))
                return r;
        return null;
    }

    // Whether the basin holds every ingredient and has room for the results; with execute, takes and gives them.
    private static boolean matches(BasinBlockEntity basin, ProcessingRecipe<?, ?> recipe, boolean execute) {
        int[] used = new int[BasinBlockEntity.INPUT_SLOTS];
        for (ProcessingRecipeParams.ItemIngredient ing : recipe.getIngredients()) {
            boolean found = false;
            for (int i = 0; i < BasinBlockEntity.INPUT_SLOTS && !found; i++) {
                ItemStack stack = basin.inventory.getStackInSlot(i);
                if (stack.getCount() - used[i] > 0 && ing.test(stack)) {
                    used[i]++;
                    found = true;
                }
            }
            if (!found)
                return false;
        }
        for (ProcessingRecipeParams.FluidIngredient ing : recipe.getFluidIngredients()) {
            boolean found = false;
            for (int t = 0; t < basin.fluids.getTanks() && !found; t++)
                found = ing.test(basin.fluids.getFluidInTank(t));
            if (!found)
                return false;
        }
        for (ProcessingOutput out : recipe.getRollableResults())
            if (!basin.acceptOutput(out.getStack(), true))
                return false;
        if (!execute)
            return true;
        for (int i = 0; i < used.length; i++)
            if (used[i] > 0)
                basin.inventory.extractItem(i, used[i], false);
        for (ProcessingRecipeParams.FluidIngredient ing : recipe.getFluidIngredients())
            for (int t = 0; t < basin.tanks.length; t++) {
                FluidStack in = basin.tanks[t].getFluid();
                if (ing.test(in)) {
                    basin.tanks[t].drain(ing.amount(), IFluidHandler.FluidAction.EXECUTE);
                    break;
                }
            }
        for (ProcessingOutput out : recipe.getRollableResults())
            if (out.getChance() >= 1 || basin.getLevel().random.nextFloat() < out.getChance())
                basin.acceptOutput(out.getStack(), false);
        return true;
    }

    private static void apply(BasinBlockEntity basin, ProcessingRecipe<?, ?> recipe) {
        matches(basin, recipe, true);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putFloat("Progress", progress);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        progress = tag.getFloat("Progress");
    }
}
