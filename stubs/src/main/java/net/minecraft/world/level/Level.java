// Stand-in for Minecraft's Level: only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/** Blocks and block entities by position (air where unset), their tickers, a game time and entities. */
public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    public static final int MIN_BUILD_HEIGHT = -64;
    public static final int MAX_BUILD_HEIGHT = 320;
    private static final int MAX_HORIZONTAL = 30_000_000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** The y of every stored block, per column (x, z), for heightmaps. */
    private final Map<Long, TreeSet<Integer>> columns = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<BlockPos, BlockEntityTicker<?>> tickers = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<BiConsumer<BlockPos, BlockState>> blockChangeListeners = new ArrayList<>();
    private final RecipeManager recipeManager = new RecipeManager();
    private long gameTime;
    private boolean unsaved;

    public Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Nullable
    public MinecraftServer getServer() {
        // This is always null here, even for a server-side level, while a vanilla server level
        // returns its server.
        return null;
    }

    /** The registries (the built-in ones) for saving and loading. */
    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> registry) {
        @SuppressWarnings("unchecked")
        Registry<T> r = (Registry<T>) BuiltInRegistries.byKey((ResourceKey) registry);
        if (r == null)
            throw new IllegalStateException("Unknown registry " + registry);
        return r.asLookup();
    }

    /** This level's recipes (filled by whoever loads recipe data, with replaceRecipes). */
    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    // ---------------------------------------------------------------- bounds

    public boolean isOutsideBuildHeight(BlockPos pos) {
        // The range is fixed for every dimension here, while vanilla takes it from the dimension
        // type, and -64 to 320 is the overworld's.
        return pos.getY() < MIN_BUILD_HEIGHT || pos.getY() >= MAX_BUILD_HEIGHT;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        // An x or z of exactly -30,000,000 is out of bounds here, while vanilla's horizontal
        // bounds include it and stop below 30,000,000.
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < MAX_HORIZONTAL && Math.abs(pos.getZ()) < MAX_HORIZONTAL;
    }

    /** Every chunk of a stand-in level is in memory, so a position is loaded when it is in bounds. */
    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos);
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return Math.abs(pos.getX()) < MAX_HORIZONTAL && Math.abs(pos.getZ()) < MAX_HORIZONTAL;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        // This builds a new chunk object on every call, while vanilla hands back the one loaded
        // chunk.
        return new LevelChunk(this, new ChunkPos(pos));
    }

    // ---------------------------------------------------------------- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isInWorldBounds(pos))
            return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state)
            return false;
        boolean moving = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        store(pos, state);
        if (!isClientSide)
            old.onRemove(this, pos, state, moving);
        // the block entity goes when the block changes (whatever onRemove did)
        BlockEntity present = blockEntities.get(pos);
        if (present != null && (!old.is(state.getBlock()) || !state.hasBlockEntity()))
            removeBlockEntity(pos);
        if (getBlockState(pos) != state) {
            notifyListeners(pos, state);
            return true; // onRemove replaced the block already
        }
        if (!isClientSide)
            state.onPlace(this, pos, old, moving);
        if (state.hasBlockEntity() && getBlockState(pos) == state) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null)
                    setBlockEntity(be);
            } else {
                be.setBlockState(state);
                updateTicker(be);
            }
        }
        notifyListeners(pos, state);
        if ((flags & Block.UPDATE_CLIENTS) != 0)
            sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0)
            updateNeighborsAt(pos, old.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0)
            updateNeighbourShapes(pos, state, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
        return true;
    }

    /** Stand-in hook: called with (pos, new state) after each stored block change. */
    public void addBlockChangeListener(BiConsumer<BlockPos, BlockState> listener) {
        blockChangeListeners.add(listener);
    }

    private void notifyListeners(BlockPos pos, BlockState state) {
        for (BiConsumer<BlockPos, BlockState> l : new ArrayList<>(blockChangeListeners))
            l.accept(pos, state);
    }

    private void store(BlockPos pos, BlockState state) {
        long column = ChunkPos.asLong(pos.getX(), pos.getZ());
        if (state.isAir()) {
            blocks.remove(pos);
            TreeSet<Integer> ys = columns.get(column);
            if (ys != null) {
                ys.remove(pos.getY());
                if (ys.isEmpty()) columns.remove(column);
            }
        } else {
            blocks.put(pos, state);
            columns.computeIfAbsent(column, k -> new TreeSet<>()).add(pos.getY());
        }
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // This always leaves air, while vanilla puts back the block of the fluid that was there,
        // so a waterlogged block leaves water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null, 512);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir())
            return false;
        if (dropBlock)
            Block.dropResources(state, this, pos);
        // As in removeBlock, this leaves air even where vanilla would leave the fluid's block.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Tells the six neighbours that the block at pos changed. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Neighbours are told in Direction.values() order (down, up, north, south, west, east),
        // while vanilla uses west, east, down, up, north, south.
        for (Direction d : Direction.values())
            neighborChanged(pos.relative(d), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block neighborBlock, BlockPos neighborPos) {
        if (!isClientSide)
            getBlockState(pos).handleNeighborChanged(this, pos, neighborBlock, neighborPos, false);
    }

    /** Lets each neighbour reshape itself against the new state; a neighbour that turns to air is destroyed. */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Neighbours reshape in Direction.values() order, while vanilla goes west, east, north,
        // south, down, up.
        for (Direction d : Direction.values()) {
            BlockPos np = pos.relative(d);
            BlockState ns = getBlockState(np);
            if (ns.isAir())
                continue;
            BlockState updated = ns.updateShape(d.getOpposite(), state, this, np, pos);
            if (updated == ns)
                continue;
            if (updated.isAir()) {
                if (!isClientSide)
                    destroyBlock(np, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
            } else {
                setBlock(np, updated, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft);
            }
        }
    }

    /** Tells the clients about the change at pos (a server level sends it; a client level has no one to tell). */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Height of a column: one above the topmost block the heightmap type counts, or the bottom of the world. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        TreeSet<Integer> ys = columns.get(ChunkPos.asLong(x, z));
        if (ys != null)
            for (int y : ys.descendingSet())
                if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z))))
                    return y + 1;
        return MIN_BUILD_HEIGHT;
    }

    /** Stand-in: the positions of every stored (non-air) block, as a server sends its chunks to a joining client. */
    public Set<BlockPos> blockPositions() {
        return Collections.unmodifiableSet(blocks.keySet());
    }

    // ---------------------------------------------------------------- block entities

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    /** Puts a block entity at its position (replacing one there), hands it this level, and registers its ticker. */
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity())
            return;
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be)
            old.setRemoved();
        updateTicker(be);
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        tickers.remove(pos);
        if (be != null)
            be.setRemoved();
    }

    /** setChanged lands here: the level has unsaved changes. */
    public void blockEntityChanged(BlockPos pos) {
        if (blockEntities.containsKey(pos))
            unsaved = true;
    }

    private void updateTicker(BlockEntity be) {
        BlockState state = be.getBlockState();
        BlockEntityTicker<?> ticker = state.getBlock() instanceof EntityBlock eb ? tickerOf(eb, state, be.getType()) : null;
        if (ticker == null)
            tickers.remove(be.getBlockPos());
        else
            tickers.put(be.getBlockPos(), ticker);
    }

    private <T extends BlockEntity> BlockEntityTicker<T> tickerOf(EntityBlock block, BlockState state, BlockEntityType<T> type) {
        return block.getTicker(this, state, type);
    }

    /** Stand-in: runs every ticker handed out by EntityBlock.getTicker once (the runner calls it each tick). */
    @SuppressWarnings("unchecked")
    public void tickBlockEntities() {
        for (Map.Entry<BlockPos, BlockEntityTicker<?>> e : new ArrayList<>(tickers.entrySet())) {
            BlockEntity be = blockEntities.get(e.getKey());
            if (be == null || be.isRemoved() || tickers.get(e.getKey()) != e.getValue())
                continue;
            ((BlockEntityTicker<BlockEntity>) e.getValue()).tick(this, e.getKey(), be.getBlockState(), be);
        }
    }

    /** NeoForge's capability lookup at a position: asks the capability with this level's state and block entity there. */
    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    // ---------------------------------------------------------------- time

    @Override
    public long getGameTime() {
        return gameTime;
    }

    /** Stand-in: advances the game time by one tick (the runner calls it each tick, before tickBlockEntities). */
    public void tickTime() {
        gameTime++;
    }

    // ---------------------------------------------------------------- entities and effects

    /** Adds the entity; false when it is already in the level. */
    public boolean addFreshEntity(Entity entity) {
        return !entities.contains(entity) && entities.add(entity);
    }

    /** Stand-in: the entities added to this level. */
    public List<Entity> getAllEntities() {
        return Collections.unmodifiableList(entities);
    }

    /** Stand-in: takes an entity out of this level. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Sound is not rebuilt: nothing is played. */
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** Sound is not rebuilt: nothing is played. */
    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension + "]";
    }
}
