// Stand-in for Sable Schematic API: what a blueprint manuscript item refers to, and its rotation.
package dev.rew1nd.sableschematicapi.survival.manuscript;

import java.util.Optional;

public record BlueprintManuscriptState(Optional<BlueprintAlias> alias, QuarterTurn rotation) {
    public static final BlueprintManuscriptState EMPTY = new BlueprintManuscriptState(Optional.empty(), QuarterTurn.NONE);
}
