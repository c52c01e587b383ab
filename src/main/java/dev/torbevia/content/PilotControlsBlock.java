package dev.torbevia.content;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Pilot Controls. Right-click takes the controls on the client; shift-right-click opens
 * {@link PilotControlsMenu}, the frequency slots of its {@link PilotControlsBlockEntity}.
 */
public class PilotControlsBlock extends SimpleFacingBlock implements EntityBlock {

    /** Client-side hook to start piloting from the controls at a position; a no-op until replaced. */
    public static Consumer<BlockPos> clientStartPiloting = pos -> {};

    public PilotControlsBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (player.isShiftKeyDown()) {
            // The menu buffer carries the position, which the client side of the menu reads to
            // find this block entity.
            if (!level.isClientSide && player instanceof ServerPlayer sp
                    && level.getBlockEntity(pos) instanceof PilotControlsBlockEntity controls) {
                // Only the server opens the menu, and only when the block entity at this position
                // is the controls.
                sp.openMenu(controls, buf -> buf.writeBlockPos(pos));
            }
            // Both sides report success even when no menu opens: the client swings the hand and
            // the server consumes the click.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // Piloting starts only on the client; the server learns of it from the pilot's packets.
        if (level.isClientSide) clientStartPiloting.accept(pos);
        // The server does nothing on a plain click, but still reports success so the click is not
        // passed on.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each controls block gets its own block entity, which holds its frequency slots.
        return new PilotControlsBlockEntity(pos, state);
    }
}
