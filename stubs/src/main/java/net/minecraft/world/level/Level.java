// Stand-in for Minecraft: a world that keeps block states, block entities and entities per position, with signals, scheduled ticks and chunks that unload to its storage and load back.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.ticks.LevelTickAccess;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public abstract class Level extends net.neoforged.neoforge.attachment.AttachmentHolder implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    /** The level's storage: what each unloaded chunk saved, read back when the chunk loads again. */
    private final Map<Long, LevelChunk.Saved> savedChunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final ChunkSource chunkSource = new ChunkSource() {
        @Override
        public Level getLevel() {
            return Level.this;
        }
    };
    protected long gameTime;

    protected Level() {
        this(false, OVERWORLD);
    }

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
    }

    /** A tick asked for with scheduleTick: what (a block or a fluid), where, and at which game time. */
    public record ScheduledTick(BlockPos pos, Object type, long triggerTick) {
    }

    public List<ScheduledTick> scheduledTicks() {
        return scheduledTicks;
    }

    public LevelTickAccess<Block> getBlockTicks() {
        return ticksOf(Block.class);
    }

    public LevelTickAccess<Fluid> getFluidTicks() {
        return ticksOf(Fluid.class);
    }

    private <T> LevelTickAccess<T> ticksOf(Class<T> kind) {
        return new LevelTickAccess<>() {
            @Override
            public boolean hasScheduledTick(BlockPos pos, T type) {
                for (ScheduledTick t : scheduledTicks) if (t.type() == type && t.pos().equals(pos)) return true;
                return false;
            }

            @Override
            public boolean willTickThisTick(BlockPos pos, T type) {
                for (ScheduledTick t : scheduledTicks) if (t.type() == type && t.pos().equals(pos) && t.triggerTick() <= gameTime) return true;
                return false;
            }
        };
    }

    // ---- identity and time

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    /**
     * Always equals the game time here; in Minecraft the day time is kept apart and can be set or
     * stop advancing on its own.
     */
    public long getDayTime() {
        return gameTime;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RegistryAccess registryAccess() {
        MinecraftServer server = getServer();
        return server != null ? server.registryAccess() : RegistryAccess.EMPTY;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** True when no entity's box overlaps the collision shape the state would have at pos. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        // Here every entity but the context's own counts; Minecraft's check leaves out removed
        // entities and ones that do not block building, but not the context entity.
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        if (shape.isEmpty()) return true;
        Entity self = context instanceof EntityCollisionContext ec ? ec.getEntity() : null;
        for (Entity e : entities) {
            if (e == self) continue;
            for (AABB box : shape.move(pos.getX(), pos.getY(), pos.getZ()).toAabbs()) {
                if (e.getBoundingBox().intersects(box)) return false;
            }
        }
        return true;
    }

    public FeatureFlagSet enabledFeatures() {
        // Fixed to the default flags here; Minecraft answers with the features the world has
        // enabled.
        return FeatureFlags.DEFAULT_FLAGS;
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -30000000 && pos.getZ() >= -30000000 && pos.getX() < 30000000 && pos.getZ() < 30000000;
    }

    // ---- chunks

    @Override
    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    /**
     * The chunk at these chunk coordinates, loading it if needed: from the level's storage when it was
     * unloaded, else new and empty. A load posts ChunkEvent.Load, then the loaded block entities' onLoad.
     */
    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (chunk != null) return chunk;
        chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
        chunks.put(key, chunk);
        LevelChunk.Saved saved = savedChunks.remove(key);
        if (saved != null) chunk.load(saved, registryAccess());
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, saved == null));
        for (BlockEntity blockEntity : List.copyOf(chunk.getBlockEntities().values())) blockEntity.onLoad();
        return chunk;
    }

    /**
     * Unloads a loaded chunk: posts ChunkEvent.Unload, saves its block states, block entities and
     * attachments to the level's storage and takes them out of the world (getBlockEntity there answers
     * null, isLoaded false) until getChunk loads it again. False when the chunk was not loaded.
     */
    public boolean unloadChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) return false;
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, this));
        chunks.remove(key);
        savedChunks.put(key, chunk.unload(registryAccess()));
        return true;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** A chunk is loaded once something has been put in it or it was asked for, until it is unloaded. */
    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunks.containsKey(ChunkPos.asLong(chunkX, chunkZ));
    }

    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos) && hasChunkAt(pos);
    }

    public LevelChunk getLoadedChunk(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = getLoadedChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        // Unlike Minecraft, nothing here calls sendBlockUpdated or updateNeighbourForOutputSignal
        // after the change, and neighbour shapes are updated in one pass over the six sides with
        // no indirect neighbour updates.
        BlockState old = getChunkAt(pos).setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) return false;
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) blockUpdated(pos, old.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int next = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction d : Direction.values()) {
                BlockPos np = pos.relative(d);
                BlockState neighbor = getBlockState(np);
                BlockState updated = neighbor.updateShape(d.getOpposite(), state, this, np, pos);
                if (updated != neighbor) {
                    // A destroyed neighbour gets a fresh budget of 512 through destroyBlock, not
                    // the caller's remaining budget as in Minecraft.
                    if (updated.isAir() && !neighbor.isAir()) destroyBlock(np, (next & Block.UPDATE_SUPPRESS_DROPS) == 0);
                    else setBlock(np, updated, next, recursionLeft - 1);
                }
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && this instanceof net.minecraft.server.level.ServerLevel server) {
            BlockEntity be = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            net.minecraft.world.level.storage.loot.LootParams.Builder params = new net.minecraft.world.level.storage.loot.LootParams.Builder(server)
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(pos))
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, state)
                    .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY, be)
                    .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, entity);
            for (net.minecraft.world.item.ItemStack drop : state.getDrops(params)) Block.popResource(this, pos, drop);
        }
        // Always leaves air; Minecraft puts the block's fluid there instead, so breaking a
        // waterlogged block leaves water, and it also plays the break effect and game event.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Tells the six neighbours that the block at pos changed. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Neighbours are told at once in Direction.values() order (down, up, north, south, west,
        // east); Minecraft goes west, east, down, up, north, south through a neighbour updater
        // that on servers queues nested updates instead of recursing.
        for (Direction d : Direction.values()) neighborChanged(pos.relative(d), block, pos);
    }

    public void updateNeighborsAtExceptFromFacing(BlockPos pos, Block block, Direction skip) {
        for (Direction d : Direction.values()) if (d != skip) neighborChanged(pos.relative(d), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block neighborBlock, BlockPos neighborPos) {
        if (isClientSide) return;
        getBlockState(pos).handleNeighborChanged(this, pos, neighborBlock, neighborPos, false);
    }

    @Override
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    /**
     * Does nothing here; Minecraft tells comparators on the horizontal sides, and one block
     * further past a solid block, that the output signal changed.
     */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    /**
     * Does nothing here; on a server Minecraft sends the changed block to players watching its
     * chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void blockEntityChanged(BlockPos pos) {
        LevelChunk chunk = getLoadedChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk != null) chunk.setUnsaved(true);
    }

    /** Keeps a tick for the block at pos, unless one is already waiting there for the same block. */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        if (!getBlockTicks().hasScheduledTick(pos, block)) scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        if (!getFluidTicks().hasScheduledTick(pos, fluid)) scheduledTicks.add(new ScheduledTick(pos.immutable(), fluid, gameTime + delay));
    }

    // ---- block entities

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        LevelChunk chunk = getLoadedChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    /** Runs, for each block entity of the loaded chunks, the ticker its block's getTicker gives. */
    protected void tickBlockEntities() {
        // Every loaded chunk ticks here; Minecraft ticks block entities only in chunks within
        // ticking range, using tickers stored when the block entity was added.
        for (LevelChunk chunk : List.copyOf(chunks.values())) {
            for (BlockEntity blockEntity : List.copyOf(chunk.getBlockEntities().values())) {
                if (!blockEntity.isRemoved()) tickBlockEntity(blockEntity);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockState state = getBlockState(pos);
        if (!(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) ticker.tick(this, pos, state, blockEntity);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).setBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = getLoadedChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk != null) chunk.removeBlockEntity(pos);
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    /**
     * Does nothing here; on a NeoForge server this drops the cached block capabilities at pos so
     * listeners look them up again.
     */
    public void invalidateCapabilities(BlockPos pos) {
    }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (uuid.equals(p.getUUID())) return p;
        return null;
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    // ---- the engine's own business: nothing happens

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void gameEvent(Entity entity, GameEvent event, BlockPos pos) {
    }

    public void levelEvent(Player player, int type, BlockPos pos, int data) {
    }

    @Override
    public void close() {
    }
}
