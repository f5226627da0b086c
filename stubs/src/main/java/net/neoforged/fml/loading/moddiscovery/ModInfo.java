// Stand-in for NeoForge: one loaded mod's id, display name and version.
package net.neoforged.fml.loading.moddiscovery;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModInfo implements IModInfo {
    private final String modId;
    private final String displayName;
    private final ArtifactVersion version;
    ModFileInfo owningFile;

    /**
     * Takes the id, name and version as given instead of reading a mods.toml entry as NeoForge
     * does; a null version becomes 0.0.0.
     */
    public ModInfo(String modId, String displayName, String version) {
        this.modId = modId;
        this.displayName = displayName == null ? modId : displayName;
        this.version = new DefaultArtifactVersion(version == null ? "0.0.0" : version);
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ArtifactVersion getVersion() {
        return version;
    }

    @Override
    public ModFileInfo getOwningFile() {
        return owningFile;
    }

    @Override
    public String toString() {
        return modId + "@" + version;
    }
}
