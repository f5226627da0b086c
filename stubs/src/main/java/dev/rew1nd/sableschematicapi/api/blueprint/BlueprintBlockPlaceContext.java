// Stand-in for Sable Schematic API: what a mapper sees of a block being placed from a blueprint.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public record BlueprintBlockPlaceContext(ServerLevel level, BlockPos pos, BlockState state) {
}
