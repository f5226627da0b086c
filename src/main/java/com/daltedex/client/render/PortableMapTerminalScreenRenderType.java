package com.daltedex.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Render type for the portable map terminal's screen face on the item: text-style vertices
 * (position, colour, uv, light) over one texture, opaque, and drawn from both sides since the held
 * item is seen from either.
 */
final class PortableMapTerminalScreenRenderType extends RenderType {
    private PortableMapTerminalScreenRenderType() {
        // Never built: extending RenderType only opens its render state shards to create.
        super("create_afn_portable_map_terminal_screen", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
                VertexFormat.Mode.QUADS, 256, false, false, () -> { }, () -> { });
    }

    /**
     * Each call builds a new render type bound to the given texture. Callers emit quads of four
     * vertices with position, colour, uv and packed light, and the text shader draws them.
     * createCompositeState(false) adds no outline pass.
     */
    static RenderType create(ResourceLocation texture) {
        return RenderType.create("create_afn_portable_map_terminal_screen",
                DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, 256, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_TEXT_SHADER)
                        .setTextureState(new TextureStateShard(texture, false, false))
                        .setLightmapState(LIGHTMAP)
                        .setCullState(NO_CULL)
                        .createCompositeState(false));
    }
}
