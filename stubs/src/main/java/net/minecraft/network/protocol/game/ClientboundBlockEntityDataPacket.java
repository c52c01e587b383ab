// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Tells the client a block entity's update data; it keeps the block entity, whose getUpdateTag gives the data. */
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockEntity blockEntity;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntity blockEntity) {
        this.pos = pos;
        this.blockEntity = blockEntity;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be);
    }
}
