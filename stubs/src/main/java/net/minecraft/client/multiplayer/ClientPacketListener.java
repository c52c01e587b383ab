// Stand-in for Minecraft's ClientPacketListener: the client's end of its connection to the integrated server.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.util.thread.EffectiveSide;

/**
 * The integrated server's sync without a network: what the server sends to its player waits here, and the
 * client applies it at the start of its next tick ({@link #tick}), as the game handles its received packets.
 */
public class ClientPacketListener {
    private static final int FLAGS = 19; // as the client sets a block the server sent: update all, known shape

    private final Minecraft minecraft;
    private final ServerPlayer player;
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();
    private final List<Runnable> received = new ArrayList<>();

    /** Joins the client to the server as its player: the player's level is sent as whole chunks first. */
    public ClientPacketListener(Minecraft minecraft, ServerPlayer player) {
        this.minecraft = minecraft;
        this.player = player;
        player.connection = this;
        minecraft.gameMode = new MultiPlayerGameMode(this);
        ServerLevel level = player.serverLevel();
        for (BlockPos pos : level.blockPositions()) {
            minecraft.level.setBlock(pos, level.getBlockState(pos), FLAGS);
            BlockEntity be = level.getBlockEntity(pos), client = minecraft.level.getBlockEntity(pos);
            if (be != null && client != null) client.handleUpdateTag(be.getUpdateTag(level.registryAccess()), level.registryAccess());
        }
    }

    /** The server changed a block (sendBlockUpdated): its state and block-entity packet go out at the next flush. */
    public void blockChanged(BlockPos pos) {
        changedBlocks.add(pos.immutable());
    }

    /** A packet to the server: handled there at once, as the server's work, for this client's player. */
    public void send(Consumer<ServerPlayer> packet) {
        EffectiveSide.runAsServer(() -> packet.accept(player));
    }

    /** A packet from the server, handled on the next tick. */
    public void receive(Runnable packet) {
        received.add(packet);
    }

    /**
     * Handles what the server sent since the last tick: each changed block's state, then its block entity's update
     * packet, applied through handleUpdateTag (what the block entity's onDataPacket does unless overridden); then
     * the sub-levels, as Sable syncs them; then the other packets, in the order sent.
     */
    public void tick() {
        ServerLevel level = player.serverLevel();
        // Block changes apply before all other packets here, whatever the send order; Minecraft
        // handles packets in the order received.
        for (BlockPos pos : changedBlocks) {
            BlockState state = level.getBlockState(pos);
            minecraft.level.setBlock(pos, state, FLAGS);
            BlockEntity be = level.getBlockEntity(pos), client = minecraft.level.getBlockEntity(pos);
            if (be != null && client != null && be.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket p)
                client.handleUpdateTag(p.getTag(), level.registryAccess());
        }
        changedBlocks.clear();
        SubLevelContainer.getContainer(minecraft.level).follow(SubLevelContainer.getContainer(level));
        List<Runnable> packets = new ArrayList<>(received);
        received.clear();
        packets.forEach(Runnable::run);
    }
}
