// Stand-in for Minecraft: a server-side level, knowing its server, players, saved data and forced chunks; a tick runs its events, scheduled ticks, inventories and block entities.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private DimensionDataStorage dataStorage;
    private final java.util.Set<Long> forcedChunks = new java.util.LinkedHashSet<>();
    /** Forced chunks that were not loaded before their force: they unload again when it is lifted. */
    private final java.util.Set<Long> loadedByForce = new java.util.HashSet<>();
    private BlockPos sharedSpawnPos = BlockPos.ZERO;
    private long seed;
    public boolean noSave;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
        if (server != null) server.addLevel(this);
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) dataStorage = new DimensionDataStorage(registryAccess());
        return dataStorage;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : super.players()) if (p instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) if (filter.test(p)) out.add(p);
        return out;
    }

    public ServerPlayer getRandomPlayer() {
        List<ServerPlayer> all = players();
        return all.isEmpty() ? null : all.get(random.nextInt(all.size()));
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : getAllEntities()) if (uuid.equals(e.getUUID())) return e;
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        // Only entities inside this fixed box are found; Minecraft's returns every loaded entity.
        return getEntities((Entity) null, new net.minecraft.world.phys.AABB(-3.0E7, -2048, -3.0E7, 3.0E7, 4096, 3.0E7));
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Sends nothing and returns 0; Minecraft sends to nearby players and counts those reached.
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z,
                                                              int count, double dx, double dy, double dz, double speed) {
        return false;
    }

    /**
     * Forces the chunk (loading it now, and keeping it loaded) or lifts the force; a chunk that only the
     * force loaded unloads when it is lifted. True when the chunk's forced state changed.
     */
    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = ChunkPos.asLong(x, z);
        if (forced) {
            if (!forcedChunks.add(key)) return false;
            if (!hasChunk(x, z)) loadedByForce.add(key);
            getChunk(x, z);
            return true;
        }
        if (!forcedChunks.remove(key)) return false;
        if (loadedByForce.remove(key)) unloadChunk(x, z);
        return true;
    }

    /** A forced chunk does not unload. */
    @Override
    public boolean unloadChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        if (forcedChunks.contains(key)) return false;
        loadedByForce.remove(key);
        return super.unloadChunk(chunkX, chunkZ);
    }

    public java.util.Set<Long> getForcedChunks() { return forcedChunks; }

    /**
     * The collision shapes of the blocks that touch the box (moved to their positions). In the real
     * game this comes from Level's CollisionGetter side; entities are not included.
     */
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> getBlockCollisions(Entity entity, net.minecraft.world.phys.AABB box) {
        List<net.minecraft.world.phys.shapes.VoxelShape> out = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(net.minecraft.util.Mth.floor(box.minX) - 1, net.minecraft.util.Mth.floor(box.minY) - 1,
                net.minecraft.util.Mth.floor(box.minZ) - 1, net.minecraft.util.Mth.floor(box.maxX) + 1, net.minecraft.util.Mth.floor(box.maxY) + 1,
                net.minecraft.util.Mth.floor(box.maxZ) + 1)) {
            net.minecraft.world.phys.shapes.VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
            if (shape.isEmpty()) continue;
            net.minecraft.world.phys.shapes.VoxelShape moved = shape.move(pos.getX(), pos.getY(), pos.getZ());
            if (moved.bounds().intersects(box)) out.add(moved);
        }
        return out;
    }

    public long getSeed() { return seed; }
    public void setSeed(long seed) { this.seed = seed; }
    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }
    /**
     * The angle is ignored here; Minecraft stores it with the position.
     */
    public void setDefaultSpawnPos(BlockPos pos, float angle) { this.sharedSpawnPos = pos; }

    /** Advances the game time by one tick. */
    public void tickTime() { gameTime++; }

    /**
     * One game tick of the level: LevelTickEvent.Pre; the game time; the due block ticks of loaded
     * chunks (each runs its block state's tick if the block is still there; fluid ticks run nothing);
     * each player's inventory tick and its open menu's broadcast of changes; each block entity's ticker; LevelTickEvent.Post.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, this));
        tickTime();
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks().iterator(); it.hasNext(); ) {
            ScheduledTick tick = it.next();
            if (tick.triggerTick() <= gameTime && hasChunkAt(tick.pos())) {
                due.add(tick);
                it.remove();
            }
        }
        // Sorted by due time only; Minecraft also orders by priority and caps how many run per
        // tick.
        due.sort(Comparator.comparingLong(ScheduledTick::triggerTick));
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (tick.type() instanceof Block block && state.is(block)) state.tick(this, tick.pos(), random);
        }
        for (ServerPlayer player : players()) {
            player.getInventory().tick();
            player.containerMenu.broadcastChanges();
        }
        tickBlockEntities();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, this));
    }

    public void setGameTime(long time) { gameTime = time; }

    @Override public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
