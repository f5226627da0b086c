package com.daltedex.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Render type for bridge map pictures (the terrain texture and entity avatar heads): text-style
 * vertices (position, colour, uv, light) over one texture, blended, unfiltered, and drawn from both
 * sides because projected map polygons may come in either winding.
 */
final class BridgeMapTerrainRenderType extends RenderType {
    private BridgeMapTerrainRenderType() {
        // Never built: extending RenderType only opens its render state shards to create.
        super("create_afn_bridge_map_terrain", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
                VertexFormat.Mode.QUADS, 256, false, false, () -> { }, () -> { });
    }

    /**
     * Each call builds a new render type for its texture. The name is shared, and only the texture
     * state differs.
     */
    static RenderType create(ResourceLocation texture) {
        // Blur and mipmaps are off, so map pixels stay sharp, and the composite state has no
        // outline pass.
        return RenderType.create("create_afn_bridge_map_terrain", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
                VertexFormat.Mode.QUADS, 1536, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_TEXT_SHADER)
                        .setTextureState(new TextureStateShard(texture, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setLightmapState(LIGHTMAP)
                        .setCullState(NO_CULL)
                        .createCompositeState(false));
    }
}
