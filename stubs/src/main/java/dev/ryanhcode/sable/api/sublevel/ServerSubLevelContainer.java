// Stand-in for Sable: a server level's sub-levels, with force-load tickets and the chunk map of unloaded ones.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final Map<UUID, SubLevelTicketInfo> tickets = new HashMap<>();
    private final SubLevelHoldingChunkMap holdingChunkMap = new SubLevelHoldingChunkMap(this);

    protected ServerSubLevelContainer(ServerLevel level) {
        super(level);
    }

    public boolean addForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<?> type, Object key) {
        SubLevelTicketInfo info = tickets.computeIfAbsent(subLevel.getUniqueId(),
                id -> new SubLevelTicketInfo(subLevel.getLastSerializationPointer(), new LinkedHashSet<>()));
        return info.tickets().add(new SubLevelLoadingTicket(type, key));
    }

    public boolean removeForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<?> type, Object key) {
        SubLevelTicketInfo info = tickets.get(subLevel.getUniqueId());
        if (info == null || !info.tickets().remove(new SubLevelLoadingTicket(type, key))) return false;
        if (info.tickets().isEmpty()) tickets.remove(subLevel.getUniqueId());
        return true;
    }

    /** Ticket records by sub-level id. */
    public Map<UUID, SubLevelTicketInfo> getAllTickets() {
        return Map.copyOf(tickets);
    }

    public Set<SubLevelLoadingTicket> ticketsOf(UUID id) {
        SubLevelTicketInfo info = tickets.get(id);
        return info == null ? Set.of() : Set.copyOf(info.tickets());
    }

    public SubLevelHoldingChunkMap getHoldingChunkMap() {
        return holdingChunkMap;
    }
}
