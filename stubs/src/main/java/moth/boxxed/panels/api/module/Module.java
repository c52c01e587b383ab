// Stand-in for Dashpanels' Module: only what the mod calls.
package moth.boxxed.panels.api.module;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** A module placed on a panel at (x, y), under a name the panel gives it. */
public abstract class Module {
    private final ModuleType<?> type;
    private final int x;
    private final int y;
    private String name = "";
    protected @Nullable AbstractPanelBlockEntity parentBlockEntity;

    protected Module(ModuleType<?> type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    /** The panel calls this when it takes the module. */
    public void attach(AbstractPanelBlockEntity parent, String name) {
        this.parentBlockEntity = parent;
        this.name = name;
    }

    public String getName() { return name; }

    public @Nullable BlockPos getParentPos() {
        return parentBlockEntity == null ? null : parentBlockEntity.getBlockPos();
    }

    /** A player used the module on its panel. */
    public InteractionResult onUse(Level level, Player player) {
        return InteractionResult.PASS;
    }

    /** A player took the module off its panel. */
    public void onRemove(Player player) {
    }

    /** Writes the module's own data; true when written. */
    public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        return true;
    }

    /** Reads the module's own data; true when read. */
    public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        return true;
    }
}
