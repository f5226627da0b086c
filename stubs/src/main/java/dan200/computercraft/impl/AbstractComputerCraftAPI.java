// Stand-in for CC: Tweaked: the API implementation base, which loads the mod's bundled resource files.
package dan200.computercraft.impl;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;

public abstract class AbstractComputerCraftAPI {
    public static InputStream getResourceFile(MinecraftServer server, String domain, String subPath) {
        Resource resource = server.getResourceManager()
                .getResource(ResourceLocation.fromNamespaceAndPath(domain, subPath)).orElse(null);
        if (resource == null) return null;
        try {
            return resource.open();
        } catch (IOException e) {
            return null;
        }
    }
}
