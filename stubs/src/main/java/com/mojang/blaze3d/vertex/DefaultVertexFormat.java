// Stand-in for Minecraft's stock vertex layouts; they carry no data here.
package com.mojang.blaze3d.vertex;

/**
 * Every format here is an empty VertexFormat with no elements, unlike Minecraft's real attribute
 * layouts.
 */
public final class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat();
    public static final VertexFormat NEW_ENTITY = new VertexFormat();
    public static final VertexFormat POSITION_COLOR = new VertexFormat();
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat();
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat();
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat();

    private DefaultVertexFormat() {
    }
}
