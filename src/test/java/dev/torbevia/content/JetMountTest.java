/*
 * Covers the jet mount block on the server. It tests the facing and ALONG_Z turn set at placement,
 * and how neighbouring mounts of one facing and turn group into LEFT, MIDDLE and RIGHT platforms
 * of up to three. It also tests fitting and removing a jet or spike attachment by click, refusal
 * on an occupied mount, creative and survival drops, and saving with old or unknown attachment
 * tags. The static helpers, also imported by the aim and pilot controls tests, build hit results
 * on a face centre and place mounts with their item. Clicks and breaking go through HANDS, the
 * server player's game mode. emptyHands undoes the hand, inventory, sneak, creative and yaw
 * changes a test makes.
 */
package dev.torbevia.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.content.JetMountBlock.Shape;
import dev.torbevia.content.JetMountBlockEntity.Attachment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JetMountTest {
    /**
     * One game mode for Game.PLAYER, shared by the tests so clicks and block breaking take the
     * server's normal interaction path.
     */
    static final ServerPlayerGameMode HANDS = new ServerPlayerGameMode(Game.PLAYER);

    @AfterEach
    void emptyHands() {
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Game.PLAYER.getInventory().clearContent();
        Game.PLAYER.setShiftKeyDown(false);
        Game.PLAYER.getAbilities().instabuild = false;
        Game.PLAYER.setYRot(0);
    }

    static BlockHitResult hit(BlockPos pos, Direction face) {
        // The hit point is the block centre pushed half a block along the face normal, which is
        // the centre of that face; for UP on a block at 0,0,0 it is 0.5, 1.0, 0.5.
        return new BlockHitResult(Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.5)), face, pos, false);
    }

    /** Places a jet mount with its item on the given face of {@code against}; returns where it went. */
    static BlockPos placeMount(BlockPos against, Direction face) {
        ItemStack stack = new ItemStack(ModContent.JET_MOUNT_ITEM.get());
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // useOn places through the item, so the block's own placement logic picks facing and
        // shape; the returned position is computed from the face, not read back from the level.
        stack.getItem().useOn(new UseOnContext(Game.PLAYER, InteractionHand.MAIN_HAND, hit(against, face)));
        return against.relative(face);
    }

    static InteractionResult click(BlockPos pos, ItemStack stack) {
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Going through the game mode means the click is handled as a player's right-click would
        // be, not just by the block.
        return HANDS.useItemOn(Game.PLAYER, Game.LEVEL, stack, InteractionHand.MAIN_HAND, hit(pos, Direction.UP));
    }

    static JetMountBlockEntity mount(BlockPos pos) {
        return (JetMountBlockEntity) Game.LEVEL.getBlockEntity(pos);
    }

    static Shape shape(BlockPos pos) {
        return Game.LEVEL.getBlockState(pos).getValue(JetMountBlock.SHAPE);
    }

    /** Item entities lying in the block at pos, taken out of the level. */
    static List<Item> pickUp(BlockPos pos) {
        List<Item> out = new ArrayList<>();
        // The entity list is copied because matching items are removed while looping.
        for (Entity e : new ArrayList<>(Game.LEVEL.getAllEntities())) {
            // inflate(1) widens the block's box by one on every side, catching items that landed
            // next to it.
            if (e instanceof ItemEntity item && new AABB(pos).inflate(1).contains(e.position())) {
                out.add(item.getItem().getItem());
                Game.LEVEL.removeEntity(e);
            }
        }
        return out;
    }

    @Test
    void mountsPlacedInARowOnAWallJoinIntoPlatformsOfThreeFromTheLeft() {
        BlockPos at = Game.area();
        List<BlockPos> row = new ArrayList<>();
        // Each mount goes on the south face of its own stone block, one column east per step.
        for (int i = 0; i < 5; i++) {
            BlockPos wall = at.east(i).above();
            Game.LEVEL.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
            row.add(placeMount(wall, Direction.SOUTH));
        }
        assertEquals(Direction.SOUTH, Game.LEVEL.getBlockState(row.get(0)).getValue(JetMountBlock.FACING));
        // Five in a row group from the left: the first three form LEFT, MIDDLE, RIGHT, and the
        // last two a LEFT-RIGHT pair with no middle.
        assertEquals(List.of(Shape.LEFT, Shape.MIDDLE, Shape.RIGHT, Shape.LEFT, Shape.RIGHT), row.stream().map(JetMountTest::shape).toList());
    }

    @Test
    void onlyMountsOfTheSameFacingAndTurnJoinAndBreakingOneRegroupsTheRow() {
        BlockPos floor = Game.area().below();
        // On the floor, looking along X turns the mount a quarter; looking along Z does not.
        Game.PLAYER.setYRot(-90);
        // This mount sits next to the straight one but has ALONG_Z set, so it stays SINGLE.
        BlockPos turned = placeMount(floor, Direction.UP);
        Game.PLAYER.setYRot(0);
        BlockPos straight = placeMount(floor.east(1), Direction.UP);
        BlockPos right = placeMount(floor.east(3), Direction.UP);
        Game.LEVEL.setBlock(floor.east(5).above(), Blocks.STONE.defaultBlockState(), 3);
        // The wall mount lands one block up at floor.east(4), beside the right one, but it faces
        // WEST, so it stays SINGLE too.
        BlockPos wall = placeMount(floor.east(5).above(), Direction.WEST);
        BlockState turnedState = Game.LEVEL.getBlockState(turned);
        assertEquals(Direction.UP, turnedState.getValue(JetMountBlock.FACING));
        assertTrue(turnedState.getValue(JetMountBlock.ALONG_Z));
        assertFalse(Game.LEVEL.getBlockState(straight).getValue(JetMountBlock.ALONG_Z));
        // Placed last in the gap, the middle mount turns the straight and right mounts from
        // singles into one LEFT-MIDDLE-RIGHT row.
        BlockPos middle = placeMount(floor.east(2), Direction.UP);
        assertEquals(List.of(Shape.SINGLE, Shape.LEFT, Shape.MIDDLE, Shape.RIGHT, Shape.SINGLE),
                List.of(shape(turned), shape(straight), shape(middle), shape(right), shape(wall)));
        HANDS.destroyBlock(middle);
        // Clears the broken mount's drops so they cannot turn up in a later pickUp.
        pickUp(middle);
        assertEquals(List.of(Shape.SINGLE, Shape.SINGLE), List.of(shape(straight), shape(right)));
    }

    @Test
    void aJetFootClickedOnAnEmptyMountIsFittedAndSneakingWithAnEmptyHandTakesItBack() {
        BlockPos pos = placeMount(Game.area().below(), Direction.UP);
        ItemStack feet = new ItemStack(ModContent.JET_FOOT_ITEM.get(), 2);
        // Two feet in hand, so fitting shows one consumed rather than an emptied stack.
        assertTrue(click(pos, feet).consumesAction());
        assertEquals(Attachment.JET, mount(pos).attachment());
        assertEquals(1, feet.getCount());

        Game.PLAYER.setShiftKeyDown(true);
        // Called once to discard earlier messages, so the later call returns only the removal's
        // message.
        Game.said();
        assertTrue(click(pos, ItemStack.EMPTY).consumesAction());
        assertEquals(Attachment.NONE, mount(pos).attachment());
        // The removed foot goes into the inventory rather than being dropped.
        assertTrue(Game.PLAYER.getInventory().items.stream().anyMatch(s -> s.is(ModContent.JET_FOOT_ITEM.get())));
        assertEquals(List.of("let_it_walk.jet_mount.removed"), Game.said());
    }

    @Test
    void fittingRefusesAnOccupiedMountThePositionerDoesNothingAndBreakingDropsTheSpikeOutsideCreative() {
        BlockPos pos = placeMount(Game.area().below(), Direction.UP);
        // Sneaking on an empty mount passes.
        Game.PLAYER.setShiftKeyDown(true);
        // Nothing is fitted, so there is nothing to take back.
        assertEquals(InteractionResult.PASS, click(pos, ItemStack.EMPTY));
        Game.PLAYER.setShiftKeyDown(false);
        ItemStack positioner = new ItemStack(ModContent.LEG_POSITIONER.get());
        // The positioner consumes the click on a mount yet leaves the attachment as it was.
        assertEquals(InteractionResult.CONSUME, click(pos, positioner));
        assertEquals(Attachment.NONE, mount(pos).attachment());
        // A climbing foot fits as the SPIKE attachment.
        click(pos, new ItemStack(ModContent.CLIMBING_FOOT_ITEM.get()));
        assertEquals(Attachment.SPIKE, mount(pos).attachment());
        // The mount itself refuses (the game may then use the item as a block elsewhere).
        ItemStack jet = new ItemStack(ModContent.JET_FOOT_ITEM.get());
        // Calls the block state directly, so only the mount's own answer is seen.
        assertEquals(ItemInteractionResult.FAIL, Game.LEVEL.getBlockState(pos).useItemOn(jet, Game.LEVEL, Game.PLAYER,
                InteractionHand.MAIN_HAND, hit(pos, Direction.UP)));
        assertEquals(1, jet.getCount());
        assertEquals(Attachment.SPIKE, mount(pos).attachment());
        // Creative players keep what they fit, and breaking drops nothing.
        Game.PLAYER.getAbilities().instabuild = true;
        // A second mount, fitted while in creative, so this case leaves the first mount's spike
        // alone.
        BlockPos other = placeMount(pos.east().below(), Direction.UP);
        ItemStack spike = new ItemStack(ModContent.CLIMBING_FOOT_ITEM.get());
        click(other, spike);
        assertEquals(1, spike.getCount());
        HANDS.destroyBlock(other);
        // In creative the broken mount drops neither itself nor its spike.
        assertEquals(List.of(), pickUp(other));
        Game.PLAYER.getAbilities().instabuild = false;
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Back in survival with an empty hand, breaking the first mount must drop its spike.
        HANDS.destroyBlock(pos);
        assertTrue(pickUp(pos).contains(ModContent.CLIMBING_FOOT_ITEM.get()));
    }

    @Test
    void aMountSavesItsAttachmentAndAimAndReadsOldOrUnknownAttachments() {
        BlockPos pos = placeMount(Game.area().below(), Direction.UP);
        JetMountBlockEntity saved = mount(pos);
        saved.setAttachment(Attachment.SPIKE);
        // aim counts in 15-degree steps, so 2 and -1 become yaw 30 and pitch -15, checked on the
        // copy after loading.
        saved.aim(2, -1);
        CompoundTag tag = saved.saveWithFullMetadata(Game.LEVEL.registryAccess());
        BlockPos copyPos = placeMount(pos.east(2).below(), Direction.UP);
        JetMountBlockEntity copy = mount(copyPos);
        copy.loadWithComponents(tag, Game.LEVEL.registryAccess());
        assertEquals(List.of(Attachment.SPIKE, 30, -15), List.of(copy.attachment(), copy.yaw(), copy.pitch()));
        CompoundTag old = new CompoundTag();
        // An old save with only an engine flag loads as a JET attachment.
        old.putBoolean("engine", true);
        copy.loadWithComponents(old, Game.LEVEL.registryAccess());
        assertEquals(Attachment.JET, copy.attachment());
        CompoundTag unknown = new CompoundTag();
        unknown.putString("attachment", "ROCKET");
        // An unknown attachment name loads as NONE, even though the copy held JET just before.
        copy.loadWithComponents(unknown, Game.LEVEL.registryAccess());
        assertEquals(Attachment.NONE, copy.attachment());
    }
}
