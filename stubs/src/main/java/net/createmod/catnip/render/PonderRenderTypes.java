// Stand-in for Catnip: Ponder's render types (no drawing here).
package net.createmod.catnip.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class PonderRenderTypes {
    /**
     * Always gives the solid type and ignores texture and cull; Ponder's builds a translucent
     * outline type.
     */
    public static RenderType outlineTranslucent(ResourceLocation texture, boolean cull) {
        return RenderType.solid();
    }
}
