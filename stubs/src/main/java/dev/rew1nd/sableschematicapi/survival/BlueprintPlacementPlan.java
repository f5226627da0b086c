// Stand-in for Sable Schematic API: where and how a blueprint is to be placed.
package dev.rew1nd.sableschematicapi.survival;

import dev.rew1nd.sableschematicapi.survival.manuscript.QuarterTurn;

import net.minecraft.core.BlockPos;

public record BlueprintPlacementPlan(BlockPos origin, QuarterTurn rotation) {
}
