// Stand-in for Sable: the force-load tickets held on one sub-level and where it is stored.
package dev.ryanhcode.sable.api.sublevel.ticket;

import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import java.util.Set;

public record SubLevelTicketInfo(GlobalSavedSubLevelPointer pointer, Set<SubLevelLoadingTicket> tickets) {
    public GlobalSavedSubLevelPointer getPointer() {
        return pointer;
    }
}
