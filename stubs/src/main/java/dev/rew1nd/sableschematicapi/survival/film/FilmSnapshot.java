// Stand-in for Sable Schematic API: the name and details of a blueprint frozen onto film.
package dev.rew1nd.sableschematicapi.survival.film;

public record FilmSnapshot(String name, long compressedBytes) {
}
