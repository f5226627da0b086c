// Stand-in for NeoForge: what the loader knows of one mod (id, name, version).
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    ArtifactVersion getVersion();

    IModFileInfo getOwningFile();

    default String getNamespace() {
        return getModId();
    }
}
