// Stand-in for Simulated's mod class: registers the blocks the mod's mixins target, with their items and block entity types.
package dev.simulated_team.simulated;

import dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlock;
import dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity;
import dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlock;
import dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class Simulated {
    public static final String ID = "simulated";
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);

    public static final DeferredBlock<MergingGlueBlock> MERGING_GLUE =
            BLOCKS.register("merging_glue", () -> new MergingGlueBlock(BlockBehaviour.Properties.of()));
    public static final DeferredBlock<PhysicsAssemblerBlock> PHYSICS_ASSEMBLER =
            BLOCKS.register("physics_assembler", () -> new PhysicsAssemblerBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MergingGlueBlockEntity>> MERGING_GLUE_BE =
            BLOCK_ENTITIES.register("merging_glue", () -> BlockEntityType.Builder.of(MergingGlueBlockEntity::new, MERGING_GLUE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PhysicsAssemblerBlockEntity>> PHYSICS_ASSEMBLER_BE =
            BLOCK_ENTITIES.register("physics_assembler", () -> BlockEntityType.Builder.of(PhysicsAssemblerBlockEntity::new, PHYSICS_ASSEMBLER.get()).build(null));

    // Puts the registers on the mod bus; a runner that loads Simulated calls this with the mod bus.
    public static void init(IEventBus modEventBus) {
        ITEMS.registerSimpleBlockItem(MERGING_GLUE);
        ITEMS.registerSimpleBlockItem(PHYSICS_ASSEMBLER);
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
    }
}
