// Stand-in for NeoForge: forces chunks to stay loaded for an owner; keeps the tickets per level and owner and forces their chunks in the level.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.entity.Entity;

public final class TicketController {
    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    private static final Object LOCK = new Object();
    /**
     * Kept only in memory; NeoForge saves tickets with the level and hands them back through the
     * callback on load.
     */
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

    /**
     * Takes or drops one ticket; true when that changed anything, so false when the ticket is already held (or was not held).
     * A controller that was not registered through RegisterTicketControllersEvent is refused. The first ticket on a chunk
     * forces it loaded in the level and the last one lets it go.
     */
    private boolean force(ServerLevel level, Object owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (!RegisterTicketControllersEvent.controllers().contains(this)) {
            throw new IllegalArgumentException("Controller with ID " + id + " is not registered!");
        }
        long chunk = ChunkPos.asLong(chunkX, chunkZ);
        synchronized (LOCK) {
            Map<Object, TicketSet> byOwner = forced.computeIfAbsent(level, l -> new HashMap<>());
            TicketSet set = byOwner.computeIfAbsent(owner, o -> new TicketSet(new HashSet<>(), new HashSet<>()));
            Set<Long> chunks = ticking ? set.ticking() : set.nonTicking();
            boolean changed = add ? chunks.add(chunk) : chunks.remove(chunk);
            if (set.ticking().isEmpty() && set.nonTicking().isEmpty()) {
                byOwner.remove(owner);
            }
            if (changed && (add || !heldByAny(level, chunk))) {
                // Uses vanilla forced chunks, which tick whatever ticking says and are shared with
                // the forceload command; NeoForge adds its own ticket type instead.
                level.setChunkForced(chunkX, chunkZ, add);
            }
            return changed;
        }
    }

    private static boolean heldByAny(ServerLevel level, long chunk) {
        for (TicketController controller : RegisterTicketControllersEvent.controllers()) {
            for (TicketSet set : controller.forced.getOrDefault(level, Map.of()).values()) {
                if (set.ticking().contains(chunk) || set.nonTicking().contains(chunk)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The tickets this controller holds in a level, by owner (a BlockPos or a UUID). */
    public Map<Object, TicketSet> tickets(ServerLevel level) {
        synchronized (LOCK) {
            return new HashMap<>(forced.getOrDefault(level, Map.of()));
        }
    }
}
