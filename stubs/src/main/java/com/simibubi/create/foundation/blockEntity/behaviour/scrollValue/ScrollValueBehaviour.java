// Stand-in for Create's ScrollValueBehaviour: an int value set by scrolling, saved with its block entity.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Nothing here reacts to a player, so the value changes only through setValue or a loaded tag,
 * while Create's version is also set from its value box in the world.
 */
public class ScrollValueBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<ScrollValueBehaviour> TYPE = new BehaviourType<>("scroll_value");

    protected final Component label;
    protected final ValueBoxTransform slotPositioning;
    protected int value;
    protected int min = 0;
    protected int max = 1;
    protected Consumer<Integer> callback = v -> {
    };

    public ScrollValueBehaviour(Component label, SmartBlockEntity be, ValueBoxTransform slot) {
        super(be);
        this.label = label;
        this.slotPositioning = slot;
    }

    public ScrollValueBehaviour between(int min, int max) {
        this.min = min;
        this.max = max;
        value = Math.max(min, Math.min(max, value));
        return this;
    }

    public ScrollValueBehaviour withCallback(Consumer<Integer> callback) {
        this.callback = callback;
        return this;
    }

    // Clamps to the range; a change runs the callback and marks the block entity changed.
    public void setValue(int value) {
        value = Math.max(min, Math.min(max, value));
        if (value == this.value)
            return;
        this.value = value;
        callback.accept(value);
        if (blockEntity.getLevel() != null) {
            blockEntity.setChanged();
            blockEntity.sendData();
        }
    }

    public int getValue() {
        return value;
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putInt("ScrollValue", value);
        super.write(tag, registries, clientPacket);
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (tag.contains("ScrollValue"))
            value = Math.max(min, Math.min(max, tag.getInt("ScrollValue")));
        super.read(tag, registries, clientPacket);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }
}
