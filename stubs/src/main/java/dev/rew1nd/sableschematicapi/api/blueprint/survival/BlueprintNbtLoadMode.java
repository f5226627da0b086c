// Stand-in for Sable Schematic API: how much block-entity data a survival build may load for a block.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

public enum BlueprintNbtLoadMode {
    NONE,
    DENY,
    SAFE,
    FULL
}
