// Stand-in for Sable Schematic API: a block written into a blueprint: where it was stored, its local position, sub-level and state.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public record BlueprintSavedBlock(BlockPos storagePos, BlockPos localPos, int blueprintSubLevelId, BlockState state) {
    public BlueprintBlockRef ref() {
        return new BlueprintBlockRef(blueprintSubLevelId, localPos);
    }
}
