// Stand-in for Sable Schematic API: decides what each block of a survival build carries, including whether its block-entity data loads.
package dev.rew1nd.sableschematicapi.survival;

import dev.rew1nd.sableschematicapi.api.blueprint.survival.BlueprintNbtLoadMode;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprint;

public final class BlueprintBuildPayloads {
    public record NbtDecision(BlueprintNbtLoadMode mode) {
        public boolean loadsNbt() {
            return mode == BlueprintNbtLoadMode.SAFE || mode == BlueprintNbtLoadMode.FULL;
        }
    }

    public record Payload(SableBlueprint.SubLevelData subLevel, SableBlueprint.BlockData block, NbtDecision nbtDecision) {
    }

    private BlueprintBuildPayloads() {
    }

    public static Payload resolve(SableBlueprint blueprint, SableBlueprint.SubLevelData subLevel, SableBlueprint.BlockData block) {
        boolean hasNbt = block.blockEntityData() != null && !block.blockEntityData().isEmpty();
        return new Payload(subLevel, block, new NbtDecision(hasNbt ? BlueprintNbtLoadMode.SAFE : BlueprintNbtLoadMode.NONE));
    }
}
