// Stand-in for Minecraft's ServerLevel: only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** The server's level: a Level with its server, players, saved data and forced chunks. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage(registryAccess());
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The players among this level's entities. */
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities())
            if (e instanceof ServerPlayer p)
                out.add(p);
        return out;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    /** Particles are the clients' to draw; returns how many players (within 32 blocks) would be sent them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                          double xDist, double yDist, double zDist, double speed) {
        int sent = 0;
        for (ServerPlayer p : players()) {
            var at = p.position();
            double dx = at.x - x, dy = at.y - y, dz = at.z - z;
            if (dx * dx + dy * dy + dz * dz <= 32 * 32)
                sent++;
        }
        return sent;
    }

    /** Keeps a chunk loaded (every chunk is in memory here; the set is recorded). Returns whether it changed. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        return add ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    /** Sends the change to the client of each player in this level that has one. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        for (ServerPlayer p : players())
            if (p.connection != null)
                p.connection.blockChanged(pos);
    }

    /** Stand-in: one game tick of this level (time, its players, then block entity tickers). */
    public void tick() {
        tickTime();
        for (ServerPlayer p : players()) p.tick();
        tickBlockEntities();
    }
}
