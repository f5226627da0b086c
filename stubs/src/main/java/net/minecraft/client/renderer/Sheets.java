// Stand-in for Minecraft's stock atlas render types.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class Sheets {
    private static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private Sheets() {
    }

    public static RenderType solidBlockSheet() {
        return RenderType.entitySolid(BLOCK_ATLAS);
    }

    public static RenderType cutoutBlockSheet() {
        return RenderType.entityCutout(BLOCK_ATLAS);
    }

    /**
     * Builds an entityTranslucent render type, unlike Minecraft, which uses its item-entity
     * translucent-cull render type here.
     */
    public static RenderType translucentCullBlockSheet() {
        return RenderType.entityTranslucent(BLOCK_ATLAS);
    }
}
