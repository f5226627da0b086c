// Stand-in for Dashpanels: a creative-tab section with its own title texture.
package moth.boxxed.panels.util;

import net.mcexpanded.fancytabsections.creativetab.TabSection;
import net.minecraft.resources.ResourceLocation;

public class CustomSectionTextured extends TabSection {
    private ResourceLocation texture;

    public CustomSectionTextured(ResourceLocation id) {
        super(id);
    }

    public ResourceLocation getTexture() {
        return texture;
    }

    public void setTexture(ResourceLocation texture) {
        this.texture = texture;
    }
}
