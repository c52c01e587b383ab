// Stand-in for Minecraft's Blocks: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/** The vanilla blocks the mod names: plain blocks registered under their ids. */
public class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().noCollission().air().replaceable()));
    public static final Block STONE = register("stone", solid(MapColor.STONE, 1.5f, 6f, SoundType.STONE));
    public static final Block GRASS_BLOCK = register("grass_block", solid(MapColor.GRASS, 0.6f, 0.6f, SoundType.GRASS));
    public static final Block DIRT = register("dirt", solid(MapColor.DIRT, 0.5f, 0.5f, SoundType.GRASS));
    public static final Block BEDROCK = register("bedrock", solid(MapColor.STONE, -1f, 3600000f, SoundType.STONE));
    public static final Block SANDSTONE = register("sandstone", solid(MapColor.SAND, 0.8f, 0.8f, SoundType.STONE));
    public static final Block STONE_BRICKS = register("stone_bricks", solid(MapColor.STONE, 1.5f, 6f, SoundType.STONE));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", solid(MapColor.WOOD, 2f, 3f, SoundType.WOOD));
    public static final Block OAK_LOG = register("oak_log", solid(MapColor.WOOD, 2f, 2f, SoundType.WOOD));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", solid(MapColor.WOOD, 2f, 2f, SoundType.WOOD));
    public static final Block IRON_BLOCK = register("iron_block", solid(MapColor.METAL, 5f, 6f, SoundType.METAL));
    public static final Block DIAMOND_BLOCK = register("diamond_block", solid(MapColor.METAL, 5f, 6f, SoundType.METAL));
    public static final Block SOUL_SAND = register("soul_sand", solid(MapColor.DIRT, 0.5f, 0.5f, SoundType.SAND));
    public static final Block GLASS = register("glass", new Block(BlockBehaviour.Properties.of().strength(0.3f)
            .sound(SoundType.GLASS).noOcclusion()));
    /**
     * Magma, cactus, fire and campfire are plain blocks here, without their Minecraft classes'
     * damage, spreading or lit state. The fire and campfire tags are filled in code, not loaded
     * from tag data.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", solid(MapColor.STONE, 0.5f, 0.5f, SoundType.STONE));
    public static final Block CACTUS = register("cactus", new Block(BlockBehaviour.Properties.of().strength(0.4f)
            .sound(SoundType.WOOD)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(BlockBehaviour.Properties.of()
            .noCollission().sound(SoundType.GRASS)));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(BlockBehaviour.Properties.of()
            .strength(0.25f).noCollission()));
    public static final Block REDSTONE_LAMP = register("redstone_lamp", new RedstoneLampBlock(BlockBehaviour.Properties.of()
            .strength(0.3f).sound(SoundType.GLASS)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of()
            .mapColor(MapColor.WATER).noCollission().replaceable().strength(100f)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, BlockBehaviour.Properties.of()
            .noCollission().replaceable().strength(100f)));
    public static final Block FIRE = tag(register("fire", new Block(BlockBehaviour.Properties.of().noCollission()
            .replaceable())), BlockTags.FIRE);
    public static final Block SOUL_FIRE = tag(register("soul_fire", new Block(BlockBehaviour.Properties.of().noCollission()
            .replaceable())), BlockTags.FIRE);
    public static final Block CAMPFIRE = tag(register("campfire", new Block(BlockBehaviour.Properties.of().strength(2f)
            .sound(SoundType.WOOD))), BlockTags.CAMPFIRES);
    public static final Block SOUL_CAMPFIRE = tag(register("soul_campfire", new Block(BlockBehaviour.Properties.of().strength(2f)
            .sound(SoundType.WOOD))), BlockTags.CAMPFIRES);

    /**
     * Minecraft marks stone, sandstone, stone bricks, iron, diamond and magma blocks as needing
     * the correct tool for drops. This helper never sets requiresCorrectToolForDrops.
     */
    private static Block solid(MapColor color, float hardness, float resistance, SoundType sound) {
        return new Block(BlockBehaviour.Properties.of().mapColor(color).strength(hardness, resistance).sound(sound));
    }

    private static Block tag(Block block, TagKey<Block> tag) {
        BuiltInRegistries.BLOCK.addToTag(tag, block);
        return block;
    }

    private static Block register(String id, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("minecraft", id), block);
    }

    private Blocks() {
    }
}
