// Stand-in for Sable Schematic API: a block of a blueprint, named by its sub-level id and local position.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;

public record BlueprintBlockRef(int subLevelId, BlockPos localPos) {
    public BlueprintBlockRef {
        localPos = localPos.immutable();
    }
}
