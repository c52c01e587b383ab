// Stand-in for Create's SmartBlockEntity: only what the mod calls.
package com.simibubi.create.foundation.blockEntity;

import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

// A block entity made of behaviours; saves through write/read with a client-packet flag.
public abstract class SmartBlockEntity extends BlockEntity {
    private final Map<BehaviourType<?>, BlockEntityBehaviour> behaviours = new LinkedHashMap<>();
    private boolean initialized;
    private int lazyTickRate = 10;
    private int lazyTickCounter;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        List<BlockEntityBehaviour> list = new ArrayList<>();
        addBehaviours(list);
        for (BlockEntityBehaviour b : list)
            behaviours.put(b.getType(), b);
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    // First tick with a level.
    public void initialize() {
        for (BlockEntityBehaviour b : behaviours.values())
            b.initialize();
        lazyTick();
    }

    public void tick() {
        if (!initialized && level != null) {
            initialized = true;
            initialize();
        }
        if (lazyTickCounter-- <= 0) {
            lazyTickCounter = lazyTickRate;
            lazyTick();
        }
        for (BlockEntityBehaviour b : new ArrayList<>(behaviours.values()))
            b.tick();
    }

    public void lazyTick() {
    }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour b : behaviours.values())
            b.write(tag, registries, clientPacket);
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour b : behaviours.values())
            b.read(tag, registries, clientPacket);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag, registries, false);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        read(tag, registries, false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        write(tag, registries, true);
        return tag;
    }

    /**
     * Nothing here overrides onDataPacket, so NeoForge's default passes these packets through
     * loadAdditional and read runs with clientPacket false, although getUpdateTag wrote them with
     * true; Create's block entities read such packets through readClient instead.
     */
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // The client applies the server's update tag as a client packet.
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readClient(tag, registries);
    }

    // Applies a tag from the server as a client packet.
    public void readClient(CompoundTag tag, HolderLookup.Provider registries) {
        read(tag, registries, true);
    }

    // Pushes this block entity's data to clients.
    public void sendData() {
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        for (BlockEntityBehaviour b : behaviours.values())
            b.unload();
        invalidate();
    }

    // The block entity leaves the world (removed or unloaded).
    public void invalidate() {
    }

    // The block was broken.
    public void destroy() {
        for (BlockEntityBehaviour b : behaviours.values())
            b.destroy();
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntityBehaviour> T getBehaviour(BehaviourType<T> type) {
        return (T) behaviours.get(type);
    }
}
