// Stand-in for Sable: one force-load ticket, its type and key.
package dev.ryanhcode.sable.api.sublevel.ticket;

public record SubLevelLoadingTicket(SubLevelLoadingTicketType<?> type, Object key) {
}
