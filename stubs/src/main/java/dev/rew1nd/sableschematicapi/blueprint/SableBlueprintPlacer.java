// Stand-in for Sable Schematic API: places a blueprint into a level.
package dev.rew1nd.sableschematicapi.blueprint;

import java.util.List;
import java.util.UUID;

public final class SableBlueprintPlacer {
    public record Result(List<UUID> subLevels, int placedBlocks) {
    }

    private SableBlueprintPlacer() {
    }
}
