// Stand-in for Sable Schematic API: the content-addressed store of blueprint files frozen onto film.
package dev.rew1nd.sableschematicapi.survival.film;

import dev.rew1nd.sableschematicapi.survival.BlueprintPayloads;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class BlueprintObjectStore {
    private BlueprintObjectStore() {
    }

    public static Path path(MinecraftServer server, String sha256) throws IOException {
        if (!sha256.matches("[0-9a-f]{64}")) throw new IOException("Invalid blueprint object id");
        return server.getWorldPath(LevelResource.ROOT).resolve("sable_schematic_api").resolve("objects")
                .resolve(sha256 + ".nbt");
    }

    public static void verify(MinecraftServer server, String sha256) throws IOException {
        Path path = path(server, sha256);
        if (!Files.isRegularFile(path)) throw new IOException("Blueprint object is missing");
        if (!BlueprintPayloads.sha256(Files.readAllBytes(path)).equals(sha256)) {
            throw new IOException("Blueprint object is corrupt");
        }
    }

    public static Path store(MinecraftServer server, byte[] bytes) throws IOException {
        Path path = path(server, BlueprintPayloads.sha256(bytes));
        Files.createDirectories(path.getParent());
        if (!Files.exists(path)) Files.write(path, bytes);
        return path;
    }
}
