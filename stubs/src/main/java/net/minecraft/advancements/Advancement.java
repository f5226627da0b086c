// Stand-in for Minecraft: an advancement (its criteria names; display is the client's business).
package net.minecraft.advancements;

import java.util.Optional;
import java.util.Set;

/**
 * Minecraft's record also holds display, rewards and requirements.
 */
public record Advancement(Optional<net.minecraft.resources.ResourceLocation> parent, Set<String> criteria) {
    public Advancement(Set<String> criteria) { this(Optional.empty(), criteria); }
}
