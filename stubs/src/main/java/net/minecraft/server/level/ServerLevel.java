// Stand-in for Minecraft: a server-side level, knowing its server, players, saved data and forced chunks.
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
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private DimensionDataStorage dataStorage;
    private final java.util.Set<Long> forcedChunks = new java.util.LinkedHashSet<>();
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
        return getEntities((Entity) null, new net.minecraft.world.phys.AABB(-3.0E7, -2048, -3.0E7, 3.0E7, 4096, 3.0E7));
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z,
                                                              int count, double dx, double dy, double dz, double speed) {
        return false;
    }

    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = net.minecraft.world.level.ChunkPos.asLong(x, z);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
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
    public void setDefaultSpawnPos(BlockPos pos, float angle) { this.sharedSpawnPos = pos; }

    /** Advances the game time by one tick (the stand-in has no tick loop of its own). */
    public void tickTime() { gameTime++; }

    /** One game tick of this level (run by MinecraftServer.tickServer); here only the game time advances. */
    public void tick(java.util.function.BooleanSupplier hasTime) { tickTime(); }

    public void setGameTime(long time) { gameTime = time; }

    @Override public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
