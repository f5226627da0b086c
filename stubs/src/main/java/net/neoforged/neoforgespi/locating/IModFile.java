// Stand-in for NeoForge: one mod file found by the loader.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;
import java.util.List;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public interface IModFile {
    Path getFilePath();

    String getFileName();

    List<IModInfo> getModInfos();

    IModFileInfo getModFileInfo();

    /** The path of a file inside the mod file, by its path parts. */
    default Path findResource(String... pathName) {
        Path p = getFilePath();
        for (String part : pathName) {
            p = p.resolve(part);
        }
        return p;
    }
}
