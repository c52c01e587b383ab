// Stand-in for Dashpanels' AbstractPanelBlockEntity: only what the mod calls.
package moth.boxxed.panels.api.panel;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.registry.ModulesRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A panel: its modules by name. */
public abstract class AbstractPanelBlockEntity extends BlockEntity {
    private final Map<String, Module> modules = new LinkedHashMap<>();
    private int blockChanges;
    private int placed;

    protected AbstractPanelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public @Nullable Module getModule(String name) {
        return modules.get(name);
    }

    /**
     * Places the module whose type the held item makes, at grid cell (x, y); null if it makes none. Placed on a
     * client's panel, it reaches the server's panel as Dashpanels' sync does: the same module there, given the
     * data the client's one saves.
     */
    public @Nullable Module placeModule(ItemStack held, int x, int y) {
        for (ModuleType<?> type : ModulesRegistry.MODULES) {
            if (type.getItem() != held.getItem()) continue;
            Module module = place(type, x, y, ModulesRegistry.MODULES.getKey(type).getPath() + "_" + placed++);
            ClientPacketListener connection = Minecraft.getInstance().connection;
            if (level != null && level.isClientSide && connection != null) {
                CompoundTag data = new CompoundTag();
                module.saveData(data, level.registryAccess());
                BlockPos pos = worldPosition;
                connection.send(player -> {
                    if (player.level().getBlockEntity(pos) instanceof AbstractPanelBlockEntity panel)
                        panel.place(type, x, y, module.getName()).loadData(data, player.level().registryAccess());
                });
            }
            return module;
        }
        return null;
    }

    private Module place(ModuleType<?> type, int x, int y, String name) {
        Module module = type.create(x, y);
        module.attach(this, name);
        modules.put(name, module);
        setChanged();
        return module;
    }

    /** A player uses the named module. */
    public InteractionResult useModule(String name, Player player) {
        Module module = modules.get(name);
        return module == null ? InteractionResult.PASS : module.onUse(level, player);
    }

    /** A player takes the named module off. */
    public void removeModule(String name, Player player) {
        Module module = modules.remove(name);
        if (module == null) return;
        module.onRemove(player);
        setChanged();
    }

    /** Marks the panel for a block update (counted; nothing is sent). */
    public void blockChanged() {
        blockChanges++;
    }
}
