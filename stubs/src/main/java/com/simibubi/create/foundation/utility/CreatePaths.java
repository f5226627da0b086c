// Stand-in for Create: Create's folders in the game directory.
package com.simibubi.create.foundation.utility;

import java.nio.file.Path;

public class CreatePaths {
    public static final Path GAME_DIR = Path.of(".").toAbsolutePath().normalize();
    public static final Path SCHEMATICS_DIR = GAME_DIR.resolve("schematics");
    public static final Path UPLOADED_SCHEMATICS_DIR = SCHEMATICS_DIR.resolve("uploaded");
}
