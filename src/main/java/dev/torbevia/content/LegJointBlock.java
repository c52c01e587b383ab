/*
 * Defines a directional leg joint whose look and state live in a LegJointBlockEntity reached
 * through Create's IBE. Placing a joint points it away from the clicked block. A shift right-click
 * on the server locks the joint to a side or unlocks it, then tells BuiltLegAssembler something
 * changed. A plain right-click does nothing unless the player holds the leg positioner, and then
 * only for a joint inside an arm, where it toggles holding still. mountSide picks the lock side
 * from the surrounding blocks when the entity has no stored mount.
 */
package dev.torbevia.content;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import dev.torbevia.ModContent;
import dev.torbevia.walker.BuiltLegAssembler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** A leg joint pointing along FACING. Shift+right-click locks or unlocks it to a mount side;
 *  right-click with the leg positioner toggles whether a joint in an arm holds still.
 *  A swivel joint locks to the side opposite its facing. */
public class LegJointBlock extends Block implements IBE<LegJointBlockEntity>, IWrenchable {
    /**
     * Reusing DirectionalBlock.FACING gives all six directions, not just horizontal ones.
     */
    public static final EnumProperty<Direction> FACING = DirectionalBlock.FACING;
    private final boolean swivel;

    public LegJointBlock(boolean swivel, Properties properties) {
        super(properties);
        this.swivel = swivel;
        // A fresh joint points down until placement sets the facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.DOWN));
    }

    public boolean isSwivel() {
        return swivel;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** Rendered by the block entity. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public Class<LegJointBlockEntity> getBlockEntityClass() {
        return LegJointBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends LegJointBlockEntity> getBlockEntityType() {
        return ModContent.LEG_JOINT_BE.get();
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Removal goes through the IBE helper instead of the superclass; the moving flag is not
        // passed on.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!player.isShiftKeyDown()) {
            // only the leg positioner toggles holding still
            if (!player.isHolding(ModContent.LEG_POSITIONER.get()))
                return InteractionResult.PASS;
            if (level.getBlockEntity(pos) instanceof LegJointBlockEntity joint && joint.inArm()) {
                // The client only reports success, so the toggle and its sound happen once, on the
                // server.
                if (level.isClientSide)
                    return InteractionResult.SUCCESS;
                joint.setStill(!joint.still());
                level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.5f,
                        joint.still() ? 0.6f : 0.9f);
                return InteractionResult.CONSUME;
            }
            // A joint outside an arm ignores the positioner.
            return InteractionResult.PASS;
        }
        if (level.isClientSide)
            return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof LegJointBlockEntity joint) {
            Direction facing = state.getValue(FACING);
            // unlock if locked, otherwise lock to the mount side
            Direction side = joint.locked() != null ? null
                    : swivel ? facing.getOpposite()
                    : joint.mount() != null ? joint.mount() : mountSide(level, pos, facing);
            joint.setLocked(side);
            BuiltLegAssembler.markEdited();
            // The true flag shows the message above the hotbar; the side name comes from the
            // translation key let_it_walk.side plus the direction name.
            player.displayClientMessage(side == null
                    ? Component.translatable("let_it_walk.joint.unlocked")
                    : Component.translatable("let_it_walk.joint.locked",
                    Component.translatable("let_it_walk.side." + side.getName())), true);
            level.playSound(null, pos, side == null ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE,
                    SoundSource.BLOCKS, 0.6f, 1.4f);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /** Side a joint mounts on: a neighboring joint facing back at it, else a block behind it,
     *  else any solid side other than the facing; defaults to the back. */
    public static Direction mountSide(BlockGetter level, BlockPos pos, Direction facing) {
        // First choice is a neighboring joint whose facing points back at this position. The
        // facing side is skipped, and Direction.values order (down, up, north, south, west, east)
        // settles ties.
        for (Direction d : Direction.values()) {
            if (d == facing)
                continue;
            BlockState n = level.getBlockState(pos.relative(d));
            if (n.getBlock() instanceof LegJointBlock && n.getValue(FACING) == d.getOpposite())
                return d; // a neighboring joint pointing at this one
        }
        Direction back = facing.getOpposite();
        // Second choice is any non-air block directly behind the joint, on the line of its facing.
        if (!level.getBlockState(pos.relative(back)).isAir())
            return back; // something behind, along the line
        // Last search: any other non-air side. A joint facing north with air behind it, air above
        // and below, and stone to the west mounts west.
        for (Direction d : Direction.values())
            if (d != facing && d != back && !level.getBlockState(pos.relative(d)).isAir())
                return d; // any solid side
        // With every side air, the joint falls back to its back.
        return back;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the top of a block gives UP, so the joint points away from the block it was
        // placed against.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }
}
