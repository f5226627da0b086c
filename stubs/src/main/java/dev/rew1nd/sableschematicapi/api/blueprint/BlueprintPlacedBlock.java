// Stand-in for Sable Schematic API: a block placed from a blueprint: its reference, where it landed and its state.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public record BlueprintPlacedBlock(BlueprintBlockRef ref, BlockPos storagePos, BlockState state) {
}
