// Stand-in for NeoForge: the chunks one owner keeps loaded, ticking and not.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Set;

public record TicketSet(Set<Long> nonTicking, Set<Long> ticking) {
}
