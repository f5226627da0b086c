// Stand-in for Sable Schematic API: a player's named blueprint in the world store.
package dev.rew1nd.sableschematicapi.survival.manuscript;

import java.util.UUID;

public record BlueprintAlias(UUID ownerId, String ownerName, String blueprintName) {
}
