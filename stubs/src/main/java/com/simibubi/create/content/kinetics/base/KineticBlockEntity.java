// Stand-in for Create's KineticBlockEntity: only what the mod calls.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.simpleRelays.ICogWheel;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A turning block entity. Each server tick it takes its speed from a connected neighbour that turns
 * (a shaft face meeting a shaft face keeps the speed, two meshing cogs reverse it), or from itself when
 * it generates. The network is the generator's position; stress is only recorded, never limiting.
 */
public class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    protected float speed;
    protected boolean overStressed;
    protected float lastStressApplied;
    @Nullable
    protected BlockPos source;
    @Nullable
    public Long network;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void initialize() {
        super.initialize();
        if (hasNetwork() && level != null && !level.isClientSide)
            getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
    }

    @Override
    public void tick() {
        super.tick();
        if (level != null && !level.isClientSide)
            updateKinetics();
    }

    // Finds this tick's speed; generators override this.
    protected void updateKinetics() {
        if (level == null)
            return;
        for (Direction d : Direction.values()) {
            BlockPos other = worldPosition.relative(d);
            if (!(level.getBlockEntity(other) instanceof KineticBlockEntity k))
                continue;
            // A neighbour fed by this one cannot feed it back.
            if (k.speed == 0 || worldPosition.equals(k.source))
                continue;
            float ratio = connection(k, d);
            if (ratio == 0)
                continue;
            applySpeed(k.speed * ratio, other, k.network);
            return;
        }
        applySpeed(0, null, null);
    }

    // Speed ratio from the neighbour on side d to this one; 0 when they do not connect.
    protected float connection(KineticBlockEntity other, Direction d) {
        BlockState state = getBlockState();
        BlockState otherState = other.getBlockState();
        if (!(state.getBlock() instanceof IRotate mine) || !(otherState.getBlock() instanceof IRotate theirs))
            return 0;
        if (mine.hasShaftTowards(level, worldPosition, state, d)
                && theirs.hasShaftTowards(level, other.getBlockPos(), otherState, d.getOpposite()))
            return 1;
        if (mine instanceof ICogWheel && theirs instanceof ICogWheel) {
            Direction.Axis axis = mine.getRotationAxis(state);
            if (axis == theirs.getRotationAxis(otherState) && d.getAxis() != axis)
                return -1;
        }
        return 0;
    }

    // Sets speed, source and network; a change is saved and sent.
    protected void applySpeed(float newSpeed, @Nullable BlockPos newSource, @Nullable Long newNetwork) {
        if (newSpeed == speed && Objects.equals(newSource, source) && Objects.equals(newNetwork, network))
            return;
        float previous = speed;
        if (hasNetwork() && !Objects.equals(newNetwork, network))
            getOrCreateNetwork().remove(this);
        speed = newSpeed;
        source = newSource;
        network = newNetwork;
        if (hasNetwork())
            getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
        onSpeedChanged(previous);
        setChanged();
        sendData();
    }

    public void onSpeedChanged(float previousSpeed) {
    }

    // Joins a turning neighbour now instead of on the next tick.
    public void attachKinetics() {
        if (level != null && !level.isClientSide)
            updateKinetics();
    }

    // Forgets the source: stops until a turning neighbour feeds it again.
    public void removeSource() {
        applySpeed(0, null, null);
    }

    /**
     * Returns the stored speed even when overstressed; Create's getSpeed returns 0 then.
     */
    public float getSpeed() {
        return speed;
    }

    public float getTheoreticalSpeed() {
        return speed;
    }

    /**
     * In this class only read() sets it; Create sets it when network stress exceeds capacity.
     */
    public boolean isOverStressed() {
        return overStressed;
    }

    public boolean hasNetwork() {
        return network != null;
    }

    @Nullable
    public KineticNetwork getOrCreateNetwork() {
        if (network == null || level == null)
            return null;
        return KineticNetwork.getOrCreate(level, network);
    }

    // The block whose stress values apply.
    public Block getStressConfigKey() {
        return getBlockState().getBlock();
    }

    public float calculateStressApplied() {
        float impact = (float) BlockStressValues.getImpact(getStressConfigKey());
        lastStressApplied = impact;
        return impact;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        float impact = calculateStressApplied();
        if (impact == 0)
            return false;
        tooltip.add(Component.translatable("create.gui.goggles.kinetic_stats"));
        tooltip.add(Component.translatable("create.tooltip.stressImpact", impact * Math.abs(speed)));
        return true;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (hasNetwork())
            getOrCreateNetwork().remove(this);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putFloat("Speed", speed);
        if (source != null)
            tag.putLong("Source", source.asLong());
        if (network != null)
            tag.putLong("Network", network);
        if (overStressed)
            tag.putBoolean("Overstressed", true);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        speed = tag.getFloat("Speed");
        source = tag.contains("Source") ? BlockPos.of(tag.getLong("Source")) : null;
        network = tag.contains("Network") ? tag.getLong("Network") : null;
        overStressed = tag.getBoolean("Overstressed");
    }
}
