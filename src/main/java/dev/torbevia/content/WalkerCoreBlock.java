/*
 * Defines the walker core as a horizontally facing kinetic block that takes a shaft only on its
 * facing side, with a detailed outline shape but full-cube collision. Using a linkable item on it
 * stores this core's walker id on the item, on the server only. Empty-hand use on the server
 * branches on whether Sable reports a containing sub-level. Without one, it starts assembly
 * through WalkerAssemblyShow. With one, an assembled core toggles parking and an unassembled core
 * tries WalkerFold.splitNow. The block entity class and type are supplied for Create's IBE helper.
 */
package dev.torbevia.content;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import dev.torbevia.ModContent;
import dev.torbevia.walker.WalkerAssemblyShow;
import dev.torbevia.walker.WalkerFold;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The walker's core block. Right-click assembles the walker, or, once it is
 * on a sub-level, toggles parking or splits it. Using a
 * {@link WalkerLink.Linkable} item on it links that item to this walker.
 */
public class WalkerCoreBlock extends HorizontalKineticBlock implements IBE<WalkerCoreBlockEntity> {

    /**
     * Read for placement, shaft side, rotation axis and outline shape.
     */
    public static final EnumProperty<Direction> FACING = SimpleFacingBlock.FACING;

    public WalkerCoreBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Uses the placer's horizontal facing, so a player looking north places a core facing
        // north with its shaft on the north side.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    /** Only the facing side takes a shaft. */
    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        return face == state.getValue(FACING);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // North or south facing turns about Z, and east or west about X, matching the single shaft
        // side.
        return state.getValue(FACING).getAxis();
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Items that are not linkable fall through to useWithoutItem, so they still toggle parking
        // or assemble.
        if (!(stack.getItem() instanceof WalkerLink.Linkable linkable))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The link is written only on the server, and only if the block entity really is a core.
        // The client still returns success so the hand swings.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof WalkerCoreBlockEntity core) {
            linkable.link(stack, core.walkerId());
            player.displayClientMessage(linkable.linkedMessage(), true);
            // A null player plays the sound to everyone nearby, including the user.
            level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.PLAYERS, 0.4f, 1.6f);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only reports success; all state changes happen on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof WalkerCoreBlockEntity core)) return InteractionResult.PASS;
        // A containing sub-level means the walker has already been turned into a moving body.
        if (Sable.HELPER.getContaining(level, pos) != null) {
            if (core.isAssembled()) {
                // An assembled walker toggles parking.
                core.parked = !core.parked;
                // Sync so clients see the new parked value straight away.
                core.syncToClients();
                player.displayClientMessage(Component.translatable(core.parked
                        ? "let_it_walk.parked.on" : "let_it_walk.parked.off"), true);
                return InteractionResult.CONSUME;
            }
            // The sub-level is fetched again and must be a server sub-level. If it is another
            // kind, or if splitNow returns false, the "already" message is shown instead.
            if (Sable.HELPER.getContaining(level, pos) instanceof ServerSubLevel hull
                    && WalkerFold.splitNow(core, (ServerLevel) level, hull)) {
                // Report the number of legs that are not arms.
                player.displayClientMessage(Component.translatable("let_it_walk.assembly.split",
                        core.legs.stream().filter(l -> !l.arm).count()), false);
            } else {
                player.displayClientMessage(Component.translatable("let_it_walk.assembly.already"), true);
            }
            return InteractionResult.CONSUME;
        }
        // Not on a sub-level yet: start assembly and report any problem.
        Component error = WalkerAssemblyShow.begin(
                (ServerLevel) level, pos,
                player instanceof ServerPlayer sp ? sp : null);
        // A null result means assembly began. Errors go to chat rather than the action bar so they
        // stay readable.
        if (error != null) player.displayClientMessage(error, false);
        return InteractionResult.CONSUME;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Picks the outline variant from the shared shape table by the value BlockShapes.yOf gives
        // for the facing.
        return BlockShapes.get(
                "walker_core", 0, BlockShapes.yOf(state.getValue(FACING)));
    }

    /** Collision is a full cube, independent of the outline shape. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    @Override
    public Class<WalkerCoreBlockEntity> getBlockEntityClass() {
        return WalkerCoreBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends WalkerCoreBlockEntity> getBlockEntityType() {
        // The type comes from the mod registry and must create the class named in
        // getBlockEntityClass.
        return ModContent.WALKER_CORE_BE.get();
    }
}
