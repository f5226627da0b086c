// Stand-in for Sable Schematic API: the server folder of uploaded survival blueprint files.
package dev.rew1nd.sableschematicapi.survival;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;

public final class BlueprintServerFiles {
    private BlueprintServerFiles() {
    }

    public static Path uploadedDirectory(ServerLevel level) {
        return level.getServer().getServerDirectory().resolve("schematics").resolve("uploaded");
    }

    public static Path save(ServerLevel level, String uploader, String name, byte[] bytes) throws IOException {
        Path directory = uploadedDirectory(level).resolve(uploader);
        Files.createDirectories(directory);
        Path file = directory.resolve(name.endsWith(".nbt") ? name : name + ".nbt");
        Files.write(file, bytes);
        return file;
    }
}
