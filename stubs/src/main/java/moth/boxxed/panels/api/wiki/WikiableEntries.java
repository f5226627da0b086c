// Stand-in for Dashpanels: the wiki pages registered per item id.
package moth.boxxed.panels.api.wiki;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class WikiableEntries {
    private static final Map<ResourceLocation, WikiPage> PAGES = new LinkedHashMap<>();

    private WikiableEntries() {
    }

    public static void register(ResourceLocation id, WikiPage page) {
        if (PAGES.putIfAbsent(id, page) != null) throw new IllegalStateException("Duplicate wiki page " + id);
    }

    public static WikiPage get(ResourceLocation id) {
        return PAGES.get(id);
    }
}
