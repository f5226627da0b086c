// Stand-in for Sable Schematic API: counts describing a blueprint, shown on blueprint items.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

import dev.rew1nd.sableschematicapi.blueprint.SableBlueprint;

public record BlueprintSummary(int subLevels, int blocks) {
    public static BlueprintSummary of(SableBlueprint blueprint) {
        int blocks = 0;
        for (SableBlueprint.SubLevelData subLevel : blueprint.subLevels()) blocks += subLevel.blocks().size();
        return new BlueprintSummary(blueprint.subLevels().size(), blocks);
    }
}
