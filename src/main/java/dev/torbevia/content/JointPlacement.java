package dev.torbevia.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Aligns joints toward a block placed beside them - so an arm lays down
 * while being built, not after.
 */
@EventBusSubscriber(modid = "let_it_walk")
public final class JointPlacement {
    private JointPlacement() {
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof Level level && !level.isClientSide())
            turnJointsTowards(level, event.getPos());
    }

    /** Point every free joint touching `placed` sideways, at `placed`. Returns joints turned. */
    public static int turnJointsTowards(Level level, BlockPos placed) {
        // If the placed block is already gone or is air, nothing is turned.
        if (level.getBlockState(placed).isAir())
            return 0;
        int turned = 0;
        for (Direction d : Direction.values()) {
            BlockPos jointPos = placed.relative(d);
            BlockState joint = level.getBlockState(jointPos);
            if (!(joint.getBlock() instanceof LegJointBlock))
                continue;
            Direction towardsPlaced = d.getOpposite();
            Direction facing = joint.getValue(LegJointBlock.FACING);
            // A joint lying along the axis to the placed block is left as is; only sideways
            // neighbours turn.
            if (towardsPlaced == facing || towardsPlaced == facing.getOpposite())
                continue; // already lengthwise - the placed block sits along the facing
            // A joint whose facing target is occupied keeps its facing so the existing link isn't
            // broken.
            if (!level.getBlockState(jointPos.relative(facing)).isAir())
                continue; // something already sits where the joint points
            if (level.getBlockEntity(jointPos) instanceof LegJointBlockEntity be && be.child() != null)
                continue; // the joint already has a child
            // Flag 3 updates clients and neighbours; each joint turned is counted once, up to six.
            level.setBlock(jointPos, joint.setValue(LegJointBlock.FACING, towardsPlaced), 3);
            turned++;
        }
        return turned;
    }
}
