// Stand-in for NeoForge's BlockCapability: only what the mod calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

// A capability looked up at a block position; it keeps the providers registered through
// RegisterCapabilitiesEvent and answers lookups from them.
public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> blockProviders = new HashMap<>();
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> blockEntityProviders = new HashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new BlockCapability<>(name, typeClass, contextClass);
    }

    // The first non-null answer of the providers for the block there, then for its block entity's type.
    // A null state or block entity is read from the level.
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        if (state == null) state = level.getBlockState(pos);
        List<IBlockCapabilityProvider<T, C>> forBlock = blockProviders.get(state.getBlock());
        if (forBlock != null) {
            for (IBlockCapabilityProvider<T, C> p : forBlock) {
                T found = p.getCapability(level, pos, state, blockEntity != null ? blockEntity : level.getBlockEntity(pos), context);
                if (found != null) return found;
            }
        }
        if (blockEntity == null) blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return null;
        List<ICapabilityProvider<BlockEntity, C, T>> forType = blockEntityProviders.get(blockEntity.getType());
        if (forType != null) {
            for (ICapabilityProvider<BlockEntity, C, T> p : forType) {
                T found = p.getCapability(blockEntity, context);
                if (found != null) return found;
            }
        }
        return null;
    }

    void addBlockEntityProvider(BlockEntityType<?> type, ICapabilityProvider<BlockEntity, C, T> provider) {
        blockEntityProviders.computeIfAbsent(type, t -> new ArrayList<>()).add(provider);
    }

    @Override
    public String toString() {
        return "BlockCapability[" + name + "]";
    }
}
