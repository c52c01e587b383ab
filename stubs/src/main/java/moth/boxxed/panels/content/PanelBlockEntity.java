// Stand-in for Dashpanels' PanelBlockEntity: only what the mod and its tests call.
package moth.boxxed.panels.content;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class PanelBlockEntity extends AbstractPanelBlockEntity {
    public PanelBlockEntity(BlockPos pos, BlockState state) {
        super(PanelBlock.type(), pos, state);
    }
}
