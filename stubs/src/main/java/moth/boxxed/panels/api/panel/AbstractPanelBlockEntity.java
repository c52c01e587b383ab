// Stand-in for Dashpanels' AbstractPanelBlockEntity: only what the mod calls.
package moth.boxxed.panels.api.panel;

import moth.boxxed.panels.api.module.Module;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A panel: its modules by name. */
public abstract class AbstractPanelBlockEntity extends BlockEntity {
    private final Map<String, Module> modules = new LinkedHashMap<>();
    private int blockChanges;

    protected AbstractPanelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public @Nullable Module getModule(String name) {
        return modules.get(name);
    }

    /** Marks the panel for a block update (counted; nothing is sent). */
    public void blockChanged() {
        blockChanges++;
    }
}
