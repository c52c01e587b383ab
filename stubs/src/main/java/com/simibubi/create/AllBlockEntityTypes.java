// Stand-in for Create's AllBlockEntityTypes: the block entity types of Create's stand-in blocks.
package com.simibubi.create;

import com.simibubi.create.content.fluids.pump.PumpBlockEntity;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlockEntity;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.content.kinetics.base.SimpleKineticBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

// Each type is built and registered under create:<name> the first time it is asked for.
public class AllBlockEntityTypes {
    public static final Entry<SimpleKineticBlockEntity> BRACKETED_KINETIC = new Entry<>("simple_kinetic",
            () -> BlockEntityType.Builder.of((pos, state) -> new SimpleKineticBlockEntity(AllBlockEntityTypes.BRACKETED_KINETIC.get(), pos, state),
                    AllBlocks.SHAFT.get(), AllBlocks.COGWHEEL.get()).build(null));
    public static final Entry<CreativeMotorBlockEntity> MOTOR = new Entry<>("motor",
            () -> BlockEntityType.Builder.of((pos, state) -> new CreativeMotorBlockEntity(AllBlockEntityTypes.MOTOR.get(), pos, state),
                    AllBlocks.CREATIVE_MOTOR.get()).build(null));
    public static final Entry<PumpBlockEntity> MECHANICAL_PUMP = new Entry<>("mechanical_pump",
            () -> BlockEntityType.Builder.of((pos, state) -> new PumpBlockEntity(AllBlockEntityTypes.MECHANICAL_PUMP.get(), pos, state),
                    AllBlocks.MECHANICAL_PUMP.get()).build(null));
    public static final Entry<BasinBlockEntity> BASIN = new Entry<>("basin",
            () -> BlockEntityType.Builder.of((pos, state) -> new BasinBlockEntity(AllBlockEntityTypes.BASIN.get(), pos, state),
                    AllBlocks.BASIN.get()).build(null));
    public static final Entry<MechanicalMixerBlockEntity> MECHANICAL_MIXER = new Entry<>("mechanical_mixer",
            () -> BlockEntityType.Builder.of((pos, state) -> new MechanicalMixerBlockEntity(AllBlockEntityTypes.MECHANICAL_MIXER.get(), pos, state),
                    AllBlocks.MECHANICAL_MIXER.get()).build(null));
    public static final Entry<FluidTankBlockEntity> FLUID_TANK = new Entry<>("fluid_tank",
            () -> BlockEntityType.Builder.of((pos, state) -> new FluidTankBlockEntity(AllBlockEntityTypes.FLUID_TANK.get(), pos, state),
                    AllBlocks.FLUID_TANK.get()).build(null));

    public static final class Entry<T extends BlockEntity> implements Supplier<BlockEntityType<T>> {
        private final ResourceLocation id;
        private final Supplier<BlockEntityType<T>> factory;
        private BlockEntityType<T> type;

        Entry(String name, Supplier<BlockEntityType<T>> factory) {
            this.id = ResourceLocation.fromNamespaceAndPath(Create.ID, name);
            this.factory = factory;
        }

        @Override
        public synchronized BlockEntityType<T> get() {
            // The type is built and registered by whichever call reaches it first, at any time; in
            // Create these types are registered during the registry event, and reading an entry
            // before then throws rather than registering it.
            if (type == null) {
                type = factory.get();
                BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id, type);
            }
            return type;
        }
    }
}
