// Stand-in for Sable Schematic API: the per-world store of players' uploaded blueprints, with staged writes.
package dev.rew1nd.sableschematicapi.survival.manuscript;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class BlueprintWorldStore {
    private BlueprintWorldStore() {
    }

    private static Path root(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("sable_schematic_api");
    }

    public static Path uploadPath(MinecraftServer server, UUID owner, String name) {
        return root(server).resolve("uploads").resolve(owner.toString()).resolve(name + ".nbt");
    }

    public static Path newStagingPath(MinecraftServer server, UUID owner, UUID id) throws IOException {
        Path directory = root(server).resolve("staging").resolve(owner.toString());
        Files.createDirectories(directory);
        return directory.resolve(id + ".nbt.tmp");
    }

    public static void commit(Path staging, MinecraftServer server, BlueprintAlias alias) throws IOException {
        Path target = uploadPath(server, alias.ownerId(), alias.blueprintName());
        Files.createDirectories(target.getParent());
        Files.move(staging, target, StandardCopyOption.REPLACE_EXISTING);
    }

    public static void deleteStaging(Path staging) {
        if (staging == null) return;
        try {
            Files.deleteIfExists(staging);
        } catch (IOException ignored) {
            // Staging files are best-effort cleanup.
        }
    }
}
