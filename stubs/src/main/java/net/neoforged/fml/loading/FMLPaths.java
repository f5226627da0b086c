// Stand-in for NeoForge: the game's folders (game dir, config dir), under ./run unless -Dfml.gameDir says otherwise.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path root = Paths.get(System.getProperty("fml.gameDir", "run")).toAbsolutePath().normalize();
        Path p = relative.isEmpty() ? root : root.resolve(relative);
        try {
            Files.createDirectories(p);
        } catch (IOException ignored) {
            // the caller finds out when it uses the folder
        }
        return p;
    }
}
