// Stand-in for Dashpanels: the creative-tab sections Dashpanels adds.
package moth.boxxed.panels.index;

import moth.boxxed.panels.util.CustomSectionTextured;
import net.minecraft.resources.ResourceLocation;

public final class PanelCreativeTabs {
    public static final CustomSectionTextured MODULES_SECTION =
            new CustomSectionTextured(ResourceLocation.fromNamespaceAndPath("dashpanels", "modules"));

    private PanelCreativeTabs() {
    }
}
