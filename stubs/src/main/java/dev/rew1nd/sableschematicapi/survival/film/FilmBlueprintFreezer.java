// Stand-in for Sable Schematic API: freezes a manuscript's uploaded blueprint into the object store as film content.
package dev.rew1nd.sableschematicapi.survival.film;

import dev.rew1nd.sableschematicapi.survival.BlueprintPayloads;
import dev.rew1nd.sableschematicapi.survival.manuscript.BlueprintAlias;
import dev.rew1nd.sableschematicapi.survival.manuscript.BlueprintManuscriptState;
import dev.rew1nd.sableschematicapi.survival.manuscript.BlueprintWorldStore;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

public final class FilmBlueprintFreezer {
    public record Frozen(FilmState filmState, long compressedBytes) {
    }

    private FilmBlueprintFreezer() {
    }

    public static Frozen freeze(MinecraftServer server, BlueprintManuscriptState manuscript) throws IOException {
        BlueprintAlias alias = manuscript.alias().orElseThrow(() -> new IOException("Manuscript has no blueprint"));
        byte[] bytes = Files.readAllBytes(BlueprintWorldStore.uploadPath(server, alias.ownerId(), alias.blueprintName()));
        BlueprintObjectStore.store(server, bytes);
        FilmState state = new FilmState(Optional.of(BlueprintPayloads.sha256(bytes)),
                Optional.of(new FilmSnapshot(alias.blueprintName(), bytes.length)), manuscript.rotation());
        return new Frozen(state, bytes.length);
    }
}
