// Stand-in for Create's CreativeMotorBlockEntity: only what the mod calls.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.CenteredSideValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

// Generates the RPM set on its scroll value.
public class CreativeMotorBlockEntity extends GeneratingKineticBlockEntity {
    public static final int DEFAULT_SPEED = 16;
    public static final int MAX_SPEED = 256;

    public ScrollValueBehaviour generatedSpeed;

    public CreativeMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        generatedSpeed = new ScrollValueBehaviour(Component.translatable("create.kinetics.creative_motor.rotation_speed"),
                this, new CenteredSideValueBoxTransform((state, d) -> d != state.getValue(DirectionalKineticBlock.FACING)))
                .between(-MAX_SPEED, MAX_SPEED);
        generatedSpeed.setValue(DEFAULT_SPEED);
        generatedSpeed.withCallback(i -> updateGeneratedRotation());
        behaviours.add(generatedSpeed);
    }

    @Override
    public float getGeneratedSpeed() {
        // Returns the scroll value as set; Create's motor converts it by the facing direction
        // first, so the sign of speeds here can be the opposite of Create's.
        return generatedSpeed == null ? 0 : generatedSpeed.getValue();
    }
}
