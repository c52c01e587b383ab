// Stand-in for Create's AllBlocks: only what the mod calls.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.chassis.StickerBlock;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.fluids.tank.FluidTankBlock;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlock;
import com.simibubi.create.content.processing.basin.BasinBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

// Create's blocks; each is made and registered under create:<name> the first time it is asked for.
public class AllBlocks {
    public static final Entry<ShaftBlock> SHAFT = new Entry<>("shaft", () -> new ShaftBlock(metal()));
    public static final Entry<CogWheelBlock> COGWHEEL = new Entry<>("cogwheel", () -> new CogWheelBlock(metal()));
    public static final Entry<CreativeMotorBlock> CREATIVE_MOTOR =
            new Entry<>("creative_motor", () -> new CreativeMotorBlock(metal()));
    public static final Entry<FluidTankBlock> FLUID_TANK =
            new Entry<>("fluid_tank", () -> new FluidTankBlock(metal().noOcclusion()));
    public static final Entry<PumpBlock> MECHANICAL_PUMP = new Entry<>("mechanical_pump", () -> new PumpBlock(metal()));
    public static final Entry<FluidPipeBlock> FLUID_PIPE = new Entry<>("fluid_pipe", () -> new FluidPipeBlock(metal()));
    public static final Entry<StickerBlock> STICKER = new Entry<>("sticker", () -> new StickerBlock(metal()));
    public static final Entry<BasinBlock> BASIN = new Entry<>("basin", () -> new BasinBlock(metal().noOcclusion()));
    public static final Entry<MechanicalMixerBlock> MECHANICAL_MIXER =
            new Entry<>("mechanical_mixer", () -> new MechanicalMixerBlock(metal().noOcclusion()));
    public static final DyedList<SeatBlock> SEATS = new DyedList<>(color -> new Entry<>(color.getName() + "_seat",
            () -> new SeatBlock(BlockBehaviour.Properties.of().strength(2.0f), color)));

    private static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.of().strength(1.5f, 6.0f);
    }

    public static final class Entry<T extends Block> implements Supplier<T> {
        private final ResourceLocation id;
        private final Supplier<T> factory;
        private T block;

        Entry(String name, Supplier<T> factory) {
            this.id = ResourceLocation.fromNamespaceAndPath(Create.ID, name);
            this.factory = factory;
        }

        @Override
        public synchronized T get() {
            // The block is made and registered on the first get, so each dyed seat only exists
            // once its entry is read; in Create every block, all sixteen seats included, is
            // registered during the registry event, and reading an entry earlier throws instead.
            if (block == null) {
                block = factory.get();
                BuiltInRegistries.BLOCK.register(id, block);
            }
            return block;
        }

        public BlockState getDefaultState() {
            return get().defaultBlockState();
        }
    }

    public static final class DyedList<T extends Block> {
        private final Map<DyeColor, Entry<T>> entries = new EnumMap<>(DyeColor.class);

        DyedList(Function<DyeColor, Entry<T>> factory) {
            for (DyeColor color : DyeColor.values())
                entries.put(color, factory.apply(color));
        }

        public Entry<T> get(DyeColor color) {
            return entries.get(color);
        }
    }
}
