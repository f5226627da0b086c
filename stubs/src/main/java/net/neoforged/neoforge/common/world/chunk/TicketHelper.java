// Stand-in for NeoForge: lets a ticket controller drop saved tickets when the world loads.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public class TicketHelper {
    private final Map<BlockPos, TicketSet> blockTickets;
    private final Map<UUID, TicketSet> entityTickets;

    public TicketHelper(Map<BlockPos, TicketSet> blockTickets, Map<UUID, TicketSet> entityTickets) {
        this.blockTickets = blockTickets;
        this.entityTickets = entityTickets;
    }

    public Map<BlockPos, TicketSet> getBlockTickets() {
        return blockTickets;
    }

    public Map<UUID, TicketSet> getEntityTickets() {
        return entityTickets;
    }

    /**
     * Only whole-owner removal is offered here; NeoForge's TicketHelper also has removeTicket for
     * a single chunk.
     */
    public void removeAllTickets(BlockPos owner) {
        blockTickets.remove(owner);
    }

    public void removeAllTickets(UUID owner) {
        entityTickets.remove(owner);
    }
}
