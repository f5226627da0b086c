// Stand-in for CC: Tweaked: a read-only mount over a data-pack folder of files.
package dan200.computercraft.shared.computer.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceMount {
    private final String namespace;
    private final String subPath;
    private ResourceManager manager;

    public ResourceMount(String namespace, String subPath, ResourceManager manager) {
        this.namespace = namespace;
        this.subPath = subPath;
        this.manager = manager;
    }

    public byte[] getFileContents(String path, Object entry) throws IOException {
        Optional<Resource> resource = manager.getResource(ResourceLocation.fromNamespaceAndPath(namespace, subPath + "/" + path));
        if (resource.isEmpty()) throw new IOException("/" + path + ": No such file");
        try (InputStream stream = resource.get().open()) {
            return stream.readAllBytes();
        }
    }
}
