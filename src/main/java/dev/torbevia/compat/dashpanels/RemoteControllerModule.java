/*
 * A panel module that acts as a remote controller: as a PilotStation it holds a walker link and
 * frequency items and takes key states through showKeys. showKeys splits each key mask in two. Its
 * redstone bits go into held, which the four output suppliers from getValues read when asked. Its
 * low four movement bits go into keys, which is saved and drawn when the client has no live input
 * for this panel. Shift-use opens a StationMenu on the server, and plain use starts panel driving
 * on the client. The link and frequencies are saved with the module and go back to an unlinked
 * remote when a survival player removes it.
 */
package dev.torbevia.compat.dashpanels;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.torbevia.ModContent;
import dev.torbevia.client.PilotInput;
import dev.torbevia.client.RemoteControllerRenderer;
import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.PilotStation;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.content.StationMenu;
import dev.torbevia.content.WalkerLink;
import dev.torbevia.walker.WalkerDeferred;

import java.util.UUID;
import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.util.thread.EffectiveSide;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A DashPanels module drawn as the remote controller: it puts the model on the
 * panel, turns the panel's buttons into driving keys, and outputs like the block
 * for anything wired onto them.
 */
public class RemoteControllerModule extends moth.boxxed.panels.api.module.Module implements PilotStation, IMultiInput {

    /** Output keys, in REDSTONE_KEYS order. */
    private static final String[] OUTPUTS = {"right_click", "left_click", "q", "e"};

    /**
     * The walker this module drives. Null means unlinked, and plain use then only shows a message.
     */
    @Nullable
    private UUID walker;

    /**
     * The number of slots matches the remote item, so frequencies can be copied in either
     * direction with the same slot indexes.
     */
    private final ItemStackHandler frequencies = new ItemStackHandler(RemoteControllerItem.SLOTS);

    /** Keys wired to the panel buttons. */
    private int powered;

    /** Movement keys shown on the panel's buttons. */
    private int keys;

    /** Keys held now, for the output. */
    private int held;

    /**
     * Only the client seeds from the main-hand remote. On the server the module starts unlinked
     * with empty slots.
     */
    public RemoteControllerModule(int x, int y) {
        super(DashpanelsCompat.REMOTE.get(), x, y);
        // On the client, seed the link and frequencies from the remote in the main hand.
        if (EffectiveSide.get().isClient()) {
            ItemStack held = RemoteControllerItem.clientMainHand.get();
            if (held.getItem() instanceof RemoteControllerItem) {
                this.walker = WalkerLink.getCustom(held);
                ItemStackHandler from = RemoteControllerItem.frequencies(held);
                // Each stack is copied, so the module's slots and the held item do not share stack
                // objects.
                for (int i = 0; i < from.getSlots(); i++) this.frequencies.setStackInSlot(i, from.getStackInSlot(i).copy());
            }
        }
    }

    public InteractionResult onUse(Level level, Player player) {
        if (player.isShiftKeyDown()) {
            // Only the server opens the menu; the client still returns SUCCESS. The extra data
            // holds the panel position and then the module name, and whatever reads it must take
            // them in that order.
            if (player instanceof ServerPlayer sp && this.parentBlockEntity != null) {
                BlockPos pos = this.getParentPos();
                String name = this.getName();
                sp.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> new StationMenu(ModContent.STATION_MENU.get(), id, inv, this, pos, name),
                        ModContent.REMOTE_CONTROLLER.get().getDescription()), buf -> {
                    buf.writeBlockPos(pos);
                    buf.writeUtf(name);
                });
            }
            return InteractionResult.SUCCESS;
        }

        if (level.isClientSide) {
            if (this.walker == null) {
                player.displayClientMessage(Component.translatable("let_it_walk.link.remote_none"), true);
            } else {
                // These are the same position and name that render later passes to
                // PilotInput.panelKeys.
                RemoteControllerItem.clientStartPanel.accept(this.getParentPos(), this.getName());
            }
        }
        return InteractionResult.SUCCESS;
    }

    public void onRemove(Player player) {
        // Nothing is handed back to creative or non-server players. Nothing is handed back either
        // when there is no link and every frequency slot is empty.
        if (!(player instanceof ServerPlayer sp) || sp.isCreative()) return;
        // The module was removed with its bindings still in it. Put them back on
        // the first unlinked remote in the inventory.
        if (this.walker == null && isEmpty(this.frequencies)) return;
        UUID link = this.walker;
        ItemStackHandler bindings = this.frequencies;
        // The link and the handler are captured first, and the hand-back runs later through
        // WalkerDeferred. Only the first inventory remote with no custom link gets them. If no
        // such remote exists, nothing is given back.
        WalkerDeferred.later(() -> {
            for (ItemStack stack : sp.getInventory().items) {
                if (stack.getItem() instanceof RemoteControllerItem && WalkerLink.getCustom(stack) == null) {
                    // A null link leaves the remote unlinked, but the frequencies are still set on
                    // it.
                    if (link != null) WalkerLink.setCustom(stack, link);
                    RemoteControllerItem.setFrequencies(stack, bindings);
                    return;
                }
            }
        });
    }

    private static boolean isEmpty(ItemStackHandler handler) {
        for (int i = 0; i < handler.getSlots(); i++) {
            if (!handler.getStackInSlot(i).isEmpty()) return false;
        }
        return true;
    }

    /* ----- PilotStation (drives the walker) ----- */

    @Override
    @Nullable
    public UUID linkedWalker() {
        return this.walker;
    }

    @Override
    public ItemStack frequency(int slot) {
        return this.frequencies.getStackInSlot(slot);
    }

    @Override
    public int poweredKeys() {
        return this.powered;
    }

    @Override
    public void setPoweredKeys(int keys) {
        this.powered = keys;
    }

    /* ----- key display ----- */

    @Override
    public void showKeys(int keys) {
        // keep the held keys so the output can keep sending them
        int redstone = 0;
        // Only the bits listed in REDSTONE_KEYS survive. For example, a mask with one movement bit
        // and one redstone bit leaves just the redstone bit in held.
        for (int bit : PilotControlsBlockEntity.REDSTONE_KEYS) redstone |= keys & bit;
        this.held = redstone;

        // movement keys, shown on the panel's own buttons
        int moving = keys & 0xf;
        // The low four bits are the movement keys. The parent is marked changed only when they
        // differ from the stored value, so repeated identical calls do nothing more.
        if (moving == this.keys || this.parentBlockEntity == null) return;
        this.keys = moving;
        this.parentBlockEntity.setChanged();
        this.parentBlockEntity.blockChanged();
    }

    @Override
    public void setFrequency(int slot, ItemStack stack) {
        this.frequencies.setStackInSlot(slot, stack);
        if (this.parentBlockEntity != null) this.parentBlockEntity.setChanged();
    }

    /* ----- outputs (redstone / signal wires) ----- */

    public void getValues(BiConsumer<String, IMultiInput.AnalogResult> consumer) {
        // OUTPUTS[i] pairs with REDSTONE_KEYS[i]. Each result reads held when it is queried and
        // gives 15 while that key is held and 0 otherwise.
        for (int i = 0; i < OUTPUTS.length; i++) {
            int bit = PilotControlsBlockEntity.REDSTONE_KEYS[i];
            consumer.accept(OUTPUTS[i], () -> (held & bit) != 0 ? 15 : 0);
        }
    }

    /* ----- data ----- */

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        // The link is written only when set, and loadData restores it with WalkerLink.read. keys
        // is stored so the panel shows the last movement keys after a reload.
        if (this.walker != null) tag.putUUID("linkedWalker", this.walker);
        tag.put("frequencies", this.frequencies.serializeNBT(registries));
        tag.putInt("keys", this.keys);
        return super.saveData(tag, registries);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        this.walker = WalkerLink.read(tag);
        // Frequencies are replaced only when the tag has them, so a tag without them keeps the
        // current slots. A missing keys entry reads as 0.
        if (tag.contains("frequencies")) this.frequencies.deserializeNBT(registries, tag.getCompound("frequencies"));
        this.keys = tag.getInt("keys");
        return super.loadData(tag, registries);
    }

    /* ----- shape & render ----- */

    public VoxelShape getVoxelShape() {
        // The box is 10 by 7 by 6 pixels, matching the 10 by 6 footprint returned by getShape.
        return Block.box(0, 0, 0, 10, 7, 6);
    }

    public PolyVoxel getShape() {
        return new PolyVoxel(0, 0, 10, 6);
    }

    @OnlyIn(Dist.CLIENT)
    public void render(AbstractPanelBlockEntity pbe, PoseStack ps, float partialTick, MultiBufferSource buffers, int light, int overlay) {
        // A non-negative value from PilotInput is used as the live key state; otherwise the saved
        // keys are drawn. The draw key joins the panel's packed position and the module name, so
        // each module on each panel gets its own entry.
        int own = PilotInput.panelKeys(pbe.getBlockPos(), this.getName());
        RemoteControllerRenderer.drawOnPanel(pbe.getBlockPos().asLong() + "/" + this.getName(),
                own >= 0 ? own : this.keys, ps, buffers, light, overlay);
    }
}
