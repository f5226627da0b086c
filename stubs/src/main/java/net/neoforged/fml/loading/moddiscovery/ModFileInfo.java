// Stand-in for NeoForge: one mod file and the mods it holds.
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

public class ModFileInfo implements IModFileInfo {
    private final List<IModInfo> mods;
    private final IModFile file;

    public ModFileInfo(Path path, List<ModInfo> mods) {
        this.mods = List.copyOf(mods);
        for (ModInfo m : mods) {
            m.owningFile = this;
        }
        ModFileInfo self = this;
        this.file = new IModFile() {
            @Override
            public Path getFilePath() {
                return path;
            }

            @Override
            public String getFileName() {
                return path == null || path.getFileName() == null ? "" : path.getFileName().toString();
            }

            @Override
            public List<IModInfo> getModInfos() {
                return self.mods;
            }

            @Override
            public IModFileInfo getModFileInfo() {
                return self;
            }
        };
    }

    @Override
    public List<IModInfo> getMods() {
        return mods;
    }

    @Override
    public IModFile getFile() {
        return file;
    }

    /**
     * Gives the first mod's id, or an empty string when the file holds no mods, unlike NeoForge,
     * where this is the module name of the file's jar.
     */
    public String moduleName() {
        return mods.isEmpty() ? "" : mods.get(0).getModId();
    }

    public List<ModInfo> modInfos() {
        List<ModInfo> out = new ArrayList<>();
        for (IModInfo m : mods) {
            out.add((ModInfo) m);
        }
        return out;
    }
}
