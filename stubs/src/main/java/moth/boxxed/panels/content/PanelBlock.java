// Stand-in for Dashpanels' PanelBlock: only what the mod and its tests call.
package moth.boxxed.panels.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PanelBlock extends Block implements EntityBlock {
    private static PanelBlock block;
    private static BlockEntityType<PanelBlockEntity> type;

    public PanelBlock(Properties properties) {
        super(properties);
    }

    /** The panel block, made and registered as dashpanels:panel when first asked for. */
    public static synchronized PanelBlock block() {
        if (block == null) {
            block = new PanelBlock(Properties.of());
            BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("dashpanels", "panel"), block);
        }
        return block;
    }

    public static synchronized BlockEntityType<PanelBlockEntity> type() {
        if (type == null) {
            type = BlockEntityType.Builder.of(PanelBlockEntity::new, block()).build(null);
            BuiltInRegistries.BLOCK_ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("dashpanels", "panel"), type);
        }
        return type;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PanelBlockEntity(pos, state);
    }
}
