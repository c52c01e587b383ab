// Stand-in for Minecraft's BlockEntity: only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Data kept at one position for a block; the level owns it while the block stays. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    /** Called by the level once the block entity is in it. */
    public void onLoad() {
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("NeoForgeData"))
            persistentData = tag.getCompound("NeoForgeData");
    }

    /**
     * Only loadAdditional runs here. Minecraft also reads the block entity's saved data
     * components, and saveWithoutMetadata likewise writes none in this stub.
     */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (persistentData != null)
            tag.put("NeoForgeData", persistentData.copy());
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    public final CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        addEntityType(tag, type);
        return tag;
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithId(registries);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public static void addEntityType(CompoundTag tag, BlockEntityType<?> type) {
        ResourceLocation id = BlockEntityType.getKey(type);
        if (id == null)
            throw new IllegalStateException(type + " is not registered");
        tag.putString("id", id.toString());
    }

    /** A block entity of the type named in the tag, loaded from it; null when the type is unknown. */
    @Nullable
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        BlockEntityType<?> type;
        try {
            type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.parse(tag.getString("id")));
        } catch (RuntimeException e) {
            type = null;
        }
        if (type == null)
            return null;
        // Exceptions thrown while creating or loading propagate here, whereas Minecraft logs them
        // and returns null.
        BlockEntity be = type.create(pos, state);
        if (be != null)
            be.loadWithComponents(tag, registries);
        return be;
    }

    /** Marks the block entity changed in its level. */
    public void setChanged() {
        // Minecraft also updates neighbouring comparators when the state is not air. This stub
        // only reports the change to the level.
        if (level != null)
            level.blockEntityChanged(worldPosition);
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    /** Client side: applies the tag sent by getUpdateTag. */
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadWithComponents(tag, registries);
    }

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    /** The components an item dropped from this block carries. */
    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        collectImplicitComponents(builder);
        return builder.build();
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    public void clearRemoved() {
        this.remove = false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + " at " + worldPosition + "}";
    }
}
