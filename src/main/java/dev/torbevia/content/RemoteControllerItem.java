package dev.torbevia.content;

import com.simibubi.create.foundation.item.ItemHelper;

import dev.torbevia.ModContent;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The remote controller. Shift-right-click opens {@link RemoteControllerMenu},
 * a ghost grid of frequency slots stored in {@link DataComponents#CONTAINER}
 * on the stack itself. Right-click with a linked controller starts piloting
 * the linked walker on the client.
 */
public class RemoteControllerItem extends Item implements WalkerLink.Linkable {

    /** Frequency slots: two per redstone key column. */
    public static final int SLOTS = PilotControlsBlockEntity.REDSTONE_KEYS.length * 2;

    /** Client-side hook to start piloting; a no-op until replaced. */
    public static Consumer<InteractionHand> clientStartPiloting = h -> {};

    /** Client-side hook taking a position and a name; a no-op until replaced. */
    public static BiConsumer<BlockPos, String> clientStartPanel = (pos, name) -> {};

    /** Client-side accessor for the main-hand stack; empty until replaced. */
    public static java.util.function.Supplier<net.minecraft.world.item.ItemStack>
            clientMainHand = () -> net.minecraft.world.item.ItemStack.EMPTY;

    public RemoteControllerItem(Properties props) {
        super(props);
    }

    /**
     * Shift-right-click in the main hand opens the frequency menu; otherwise
     * a linked controller starts piloting on the client, and an unlinked one
     * reports that it has no link.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The stack is captured by the menu factory and the buffer encoder, so the menu edits and
        // sends this same held stack.
        ItemStack stack = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) {
            // Only the main hand opens the menu; the off hand passes so its shift-use falls
            // through to other handling.
            if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.pass(stack);
            if (!level.isClientSide && player instanceof ServerPlayer sp) {
                sp.openMenu(
                        new SimpleMenuProvider(
                                (id, inv, p) -> new RemoteControllerMenu(
                                        ModContent.REMOTE_CONTROLLER_MENU.get(), id, inv, stack),
                                stack.getHoverName()),
                        buf -> ItemStack.STREAM_CODEC.encode(buf, stack));
            }
            // Both sides return consume on shift-use, so an unlinked controller opens its menu
            // without the "no link" message.
            return InteractionResultHolder.consume(stack);
        }
        // The link check runs on both sides; only the server shows the message, while both return
        // fail.
        if (linked(stack) == null) {
            if (!level.isClientSide)
                player.displayClientMessage(Component.translatable("let_it_walk.link.remote_none"), true);
            return InteractionResultHolder.fail(stack);
        }
        // Piloting starts only on the client; the server just consumes the use.
        if (level.isClientSide) clientStartPiloting.accept(hand);
        return InteractionResultHolder.consume(stack);
    }

    /** The frequency slots as a ghost inventory snapshot. */
    public static ItemStackHandler frequencies(ItemStack stack) {
        // Sized to SLOTS regardless of what is stored, so a container with fewer entries leaves
        // the rest empty.
        ItemStackHandler inv = new ItemStackHandler(SLOTS);
        ItemHelper.fillItemStackHandler(
                stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY), inv);
        return inv;
    }

    /**
     * Replaces the whole container component with the handler's current contents; edits to a
     * frequencies() snapshot persist only through this.
     */
    public static void setFrequencies(ItemStack stack, ItemStackHandler inv) {
        stack.set(DataComponents.CONTAINER, ItemHelper.containerContentsFromHandler(inv));
    }

    /** A {@link PilotStation} over a snapshot of the stack's frequency slots
     *  and link; powered keys are kept in {@code powered[0]}. */
    public static PilotStation station(ItemStack stack, int[] powered) {
        // The slots and link are read once here, so later changes to the stack are not seen by the
        // returned station.
        ItemStackHandler inv = frequencies(stack);
        UUID walker = WalkerLink.getCustom(stack);
        return new PilotStation() {
            @Override public @Nullable UUID linkedWalker() { return walker; }
            @Override public ItemStack frequency(int slot) { return inv.getStackInSlot(slot); }
            // The one-element array lets the caller keep the powered-key mask across stations
            // built from fresh snapshots.
            @Override public int poweredKeys() { return powered[0]; }
            @Override public void setPoweredKeys(int mask) { powered[0] = mask; }
        };
    }

    @Override
    public void link(ItemStack stack, UUID walkerId) {
        // The link lives on the stack, so copies of the stack keep pointing at the same walker.
        WalkerLink.setCustom(stack, walkerId);
    }

    @Override
    public @Nullable UUID linked(ItemStack stack) {
        return WalkerLink.getCustom(stack);
    }

    @Override
    public Component linkedMessage() {
        return Component.translatable("let_it_walk.link.remote");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, ctx, tooltip, flag);
        // Adds the link line after the base tooltip; null means unlinked.
        WalkerLink.tooltip(linked(stack), tooltip);
    }
}
