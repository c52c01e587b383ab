/*
 * Defines a directional mount block whose state holds a facing, an optional quarter turn for up-
 * and down-facing mounts, and its place in a row-based platform. Placement and every neighbour
 * update recompute that place by scanning matching mounts along the turned x axis, which turn
 * derives from rotX and rotY. Using a jet foot or climbing foot item on an empty mount stores an
 * attachment in its JetMountBlockEntity. Sneak-use with an empty hand, or breaking the block
 * outside creative, gives the attachment back as an item. Only the client ticks the block entity,
 * and enginePoint maps engine model points into world space.
 */
package dev.torbevia.content;

import dev.torbevia.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A mount that takes a jet or climbing foot as an attachment. Mounts placed side by side with the same facing join
 * into platforms of up to {@link #MAX_PLATFORM} pieces, recorded in the {@link #SHAPE} state.
 */
public class JetMountBlock extends Block implements EntityBlock {

    /**
     * All six directions, taken from the clicked face at placement.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /**
     * For a mount facing up or down, whether it is turned a quarter about the vertical axis; set when it is placed
     * while the player looks along X.
     */
    public static final BooleanProperty ALONG_Z = BooleanProperty.create("along_z");

    /** Where this piece sits in its platform. */
    public static final EnumProperty<Shape> SHAPE = EnumProperty.create("shape", Shape.class);

    /** The most pieces joined into one platform. */
    public static final int MAX_PLATFORM = 3;

    /**
     * Serialized in lower case with Locale.ROOT, so the state names do not depend on the default
     * locale.
     */
    public enum Shape implements net.minecraft.util.StringRepresentable {
        SINGLE,
        LEFT,
        MIDDLE,
        RIGHT;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public JetMountBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // All three properties must be declared in createBlockStateDefinition before this default
        // state can set them.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(ALONG_Z, false)
                .setValue(SHAPE, Shape.SINGLE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ALONG_Z, SHAPE);
    }

    /**
     * Degrees about {@code x} that turn the model to {@link #FACING}.
     */
    public static int rotX(BlockState state) {
        // Applied before rotY: up-facing mounts tip 90 degrees about x, down-facing ones 270,
        // horizontal ones not at all.
        return switch (state.getValue(FACING)) {
            case UP -> 90;
            case DOWN -> 270;
            default -> 0;
        };
    }

    /** Degrees about {@code y} that follow.*/
    public static int rotY(BlockState state) {
        // This turn about y comes after rotX. For up and down, only ALONG_Z decides it. SOUTH
        // falls to the default of 0, so it is the unturned frame.
        return switch (state.getValue(FACING)) {
            case UP, DOWN -> state.getValue(ALONG_Z) ? 90 : 0;
            case WEST -> 90;
            case NORTH -> 180;
            case EAST -> 270;
            default -> 0;
        };
    }

    /**
     * A point relative to the block's centre, turned into this block's frame.
     */
    public static Vector3f turn(BlockState state, Vector3f p) {
        // JOML multiplies the rotations on the right, so the point is turned by -rotX about x
        // first and then by -rotY about y. The given vector is changed in place and returned.
        return new Quaternionf()
                .rotateY((float) Math.toRadians(-rotY(state)))
                .rotateX((float) Math.toRadians(-rotX(state)))
                .transform(p);
    }

    /**
     * The direction a platform of {@code state}'s pieces runs along: the turned x axis.
     */
    public static Direction right(BlockState state) {
        // Example: SOUTH leaves (1,0,0) as it is, giving EAST. NORTH turns it by -180 degrees to
        // (-1,0,0), giving WEST. UP with ALONG_Z turns it to about (0,0,1), giving SOUTH, so such
        // platforms run along z. getNearest absorbs the float rounding.
        var r = turn(state, new Vector3f(1, 0, 0));
        return Direction.getNearest(r.x, r.y, r.z);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // ALONG_Z is set only when the clicked face is up or down and the player faces east or
        // west. The partly built state is passed to shapeAt so the scan uses the new facing.
        var face = context.getClickedFace();
        var alongZ = face.getAxis().isVertical()
                && context.getHorizontalDirection().getAxis() == Direction.Axis.X;
        var state = defaultBlockState()
                .setValue(FACING, face)
                .setValue(ALONG_Z, alongZ);
        return state.setValue(SHAPE, shapeAt(context.getLevel(), context.getClickedPos(), state));
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState updateShape(
            net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.core.Direction direction, net.minecraft.world.level.block.state.BlockState neighbour,
            net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.core.BlockPos neighbourPos) {
        // Recomputed on every neighbour change, from any side, because a mount joining or leaving
        // the row can shift this piece's place.
        return state.setValue(SHAPE, shapeAt(level, pos, state));
    }

    /**
     * {@code pos}'s place in its platform, found by counting joined neighbours each way (up to 64) along the row.
     */
    private static Shape shapeAt(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, BlockState state) {
        var rightward = right(state);
        var left = 0;
        // Each scan stops at the first block that does not join, or after 64 steps, so each count
        // is at most 64.
        while (left < 64 && joins(level.getBlockState(pos.relative(rightward, -(left + 1))), state)) {
            left++;
        }
        var right = 0;
        while (right < 64 && joins(level.getBlockState(pos.relative(rightward, right + 1)), state)) {
            right++;
        }
        var total = left + 1 + right;
        // A row is split into platforms of MAX_PLATFORM pieces, counted from its left end.
        var start = left / MAX_PLATFORM * MAX_PLATFORM;
        // Example in a row of five: the piece with left = 3 has start 3, size min(3, 2) = 2 and at
        // = 0, so it is LEFT; left = 4 gives at = 1, so RIGHT; left = 1 gives start 0, size 3 and
        // at = 1, so MIDDLE. The fourth piece of a row of four has size 1 and is SINGLE.
        var size = Math.min(MAX_PLATFORM, total - start);
        var at = left - start;
        if (size == 1) return Shape.SINGLE;
        return at == 0 ? Shape.LEFT : at == size - 1 ? Shape.RIGHT : Shape.MIDDLE;
    }

    private static boolean joins(BlockState other, BlockState state) {
        // Joined pieces must be jet mounts, or a subclass, with the same FACING and ALONG_Z.
        // Placement gives horizontal mounts ALONG_Z false, so for them FACING decides.
        return other.getBlock() instanceof JetMountBlock
                && other.getValue(FACING) == state.getValue(FACING)
                && other.getValue(ALONG_Z) == state.getValue(ALONG_Z);
    }

    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(
            net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        // The corners of the plate relative to the block's centre, turned and boxed again.
        var a = turn(state, new Vector3f(-0.5f, -0.25f, -0.5f));
        // Unturned, this is a plate 0.5 tall and 3/16 deep on the north side, box (0, 0.25, 0) to
        // (1, 0.75, 0.1875). min and max re-sort the corners after turning, and adding 0.5 moves
        // the centre-relative values back to block coordinates.
        var b = turn(state, new Vector3f(0.5f, 0.25f, -0.3125f));
        return Shapes.box(
                Math.min(a.x, b.x) + 0.5, Math.min(a.y, b.y) + 0.5, Math.min(a.z, b.z) + 0.5,
                Math.max(a.x, b.x) + 0.5, Math.max(a.y, b.y) + 0.5, Math.max(a.z, b.z) + 0.5);
    }


    // ------------------------------ mount point

    @Override
    protected net.minecraft.world.ItemInteractionResult useItemOn(
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        // The leg positioner is consumed here without changing the mount, so the interaction ends
        // at this point.
        if (stack.is(ModContent.LEG_POSITIONER.get())) return net.minecraft.world.ItemInteractionResult.CONSUME;
        var put = stack.is(ModContent.JET_FOOT_ITEM.get())
                ? JetMountBlockEntity.Attachment.JET
                : stack.is(ModContent.CLIMBING_FOOT_ITEM.get()) ? JetMountBlockEntity.Attachment.SPIKE : null;
        // Any other item falls through to useWithoutItem, where sneaking removes an attachment.
        if (put == null) return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (level.getBlockEntity(pos) instanceof JetMountBlockEntity mount
                && mount.attachment() == JetMountBlockEntity.Attachment.NONE) {
            // Only the server sets the attachment, takes one item outside creative and plays the
            // sound, while both sides report success.
            if (!level.isClientSide) {
                mount.setAttachment(put);
                if (!player.getAbilities().instabuild) stack.shrink(1);
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.NETHERITE_BLOCK_PLACE,
                        net.minecraft.sounds.SoundSource.BLOCKS, 1f, 0.9f);
            }
            return net.minecraft.world.ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // A mount already holding an attachment, or a position without the block entity, refuses
        // the item.
        return net.minecraft.world.ItemInteractionResult.FAIL;
    }

    /** Sneak-use on a mount with an attachment gives it back to the player, or drops it if that fails. */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(
            net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.phys.BlockHitResult hit) {
        if (!player.isShiftKeyDown()) return net.minecraft.world.InteractionResult.PASS;
        if (!(level.getBlockEntity(pos) instanceof JetMountBlockEntity mount)
                || mount.attachment() == JetMountBlockEntity.Attachment.NONE) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            // The item is built before the attachment is cleared, because attachmentItem reads the
            // current attachment. If the inventory cannot take it, it drops at the mount.
            var back = attachmentItem(mount);
            mount.setAttachment(JetMountBlockEntity.Attachment.NONE);
            if (!player.getInventory().add(back)) net.minecraft.world.level.block.Block.popResource(level, pos, back);
            level.playSound(null, pos, net.minecraft.sounds.SoundEvents.NETHERITE_BLOCK_BREAK,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1f, 1.1f);
            // true shows the message above the hotbar rather than in chat.
            player.displayClientMessage(Component.translatable("let_it_walk.jet_mount.removed"), true);
        }
        return net.minecraft.world.InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static ItemStack attachmentItem(JetMountBlockEntity mount) {
        return switch (mount.attachment()) {
            case JET -> new ItemStack(ModContent.JET_FOOT_ITEM.get());
            case SPIKE -> new ItemStack(ModContent.CLIMBING_FOOT_ITEM.get());
            case NONE -> ItemStack.EMPTY;
        };
    }

    @Override
    public net.minecraft.world.level.block.state.BlockState playerWillDestroy(
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.entity.player.Player player) {
        // Outside creative, the attachment drops along with the mount.
        if (!level.isClientSide && !player.getAbilities().instabuild
                && level.getBlockEntity(pos) instanceof JetMountBlockEntity mount
                && mount.attachment() != JetMountBlockEntity.Attachment.NONE) {
            // Runs before super, so the block entity and its attachment can still be read.
            net.minecraft.world.level.block.Block.popResource(level, pos, attachmentItem(mount));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new JetMountBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The server gets no ticker. The client ticker checks the block entity's class instead of
        // comparing the type.
        if (!level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof JetMountBlockEntity mount) mount.clientTick();
        };
    }

    /**
     * A point of the engine model in world space, through {@link JetMountBlockEntity#engineTransform}.
     */
    public static Vec3 enginePoint(
            net.minecraft.core.BlockPos pos, BlockState state, JetMountBlockEntity mount, Vector3f modelPoint) {
        // modelPoint is copied first because transformPosition writes its result into the vector
        // it is given. The result is then offset from the block's lower corner.
        var p = mount.engineTransform(state).transformPosition(new Vector3f(modelPoint));
        return Vec3.atLowerCornerOf(pos).add(p.x, p.y, p.z);
    }
}
