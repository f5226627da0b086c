// Stand-in for Sable Schematic API: what a film item holds: the stored blueprint object, its snapshot and rotation.
package dev.rew1nd.sableschematicapi.survival.film;

import dev.rew1nd.sableschematicapi.survival.manuscript.QuarterTurn;

import java.util.Optional;

public record FilmState(Optional<String> objectSha256, Optional<FilmSnapshot> snapshot, QuarterTurn rotation) {
    public static final FilmState BLANK = new FilmState(Optional.empty(), Optional.empty(), QuarterTurn.NONE);

    public boolean isRecorded() {
        return objectSha256.isPresent();
    }
}
