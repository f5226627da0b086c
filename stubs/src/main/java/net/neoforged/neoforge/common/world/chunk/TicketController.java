// Stand-in for NeoForge: forces chunks to stay loaded for an owner; here it keeps the forced chunks per level and owner.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class TicketController {
    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<Object, TicketSet>> forced = new IdentityHashMap<>();

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public TicketController(ResourceLocation id) {
        this(id, null);
    }

    public ResourceLocation id() {
        return id;
    }

    public LoadingValidationCallback callback() {
        return callback;
    }

    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, owner.immutable(), chunkX, chunkZ, add, ticking);
    }

    public boolean forceChunk(ServerLevel level, Entity owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, owner.getUUID(), chunkX, chunkZ, add, ticking);
    }

    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, owner, chunkX, chunkZ, add, ticking);
    }

    private synchronized boolean force(ServerLevel level, Object owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        long chunk = ((long) chunkX & 0xFFFFFFFFL) | (((long) chunkZ & 0xFFFFFFFFL) << 32);
        Map<Object, TicketSet> byOwner = forced.computeIfAbsent(level, l -> new HashMap<>());
        TicketSet set = byOwner.computeIfAbsent(owner, o -> new TicketSet(new HashSet<>(), new HashSet<>()));
        boolean changed = add ? (ticking ? set.ticking() : set.nonTicking()).add(chunk)
                : (ticking ? set.ticking() : set.nonTicking()).remove(chunk);
        if (set.ticking().isEmpty() && set.nonTicking().isEmpty()) {
            byOwner.remove(owner);
        }
        return changed || add;
    }

    /** The tickets this controller holds in a level, by owner (a BlockPos or a UUID). */
    public synchronized Map<Object, TicketSet> tickets(ServerLevel level) {
        return new HashMap<>(forced.getOrDefault(level, Map.of()));
    }
}
