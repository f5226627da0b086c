/*
 * Emits textured, colored, lit quads for panel backgrounds. gaugeBackground turns a fixed table of
 * tile rectangles into face calls, and face writes four vertices through vertex, each placed by
 * the pose stack's current top entry. The public float constants are z depths, and the background
 * tiles are drawn at BACKGROUND.
 */
package com.daltedex.compat.dashpanels;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public final class PanelDisplayGeometry {
    public static final float BACKGROUND = 0.04F;
    public static final float AVATAR_BASE = -0.045F;
    public static final float AVATAR_FACE = -0.07F;
    public static final float AVATAR_HAT = -0.09F;
    /**
     * Each row is one tile as {minX, minY, maxX, maxY} within a 5 by 4 area; each row's maxY
     * equals the previous row's minY, so the bands meet edge to edge with no gaps.
     */
    private static final float[][] FAN_FACE = {
        {2.03F, 3.72F, 2.97F, 3.80F},
        {1.23F, 3.38F, 3.77F, 3.72F},
        {0.73F, 2.90F, 4.27F, 3.38F},
        {0.36F, 2.35F, 4.64F, 2.90F},
        {0.18F, 0.28F, 4.82F, 2.35F}
    };
    /**
     * Same layout for the 3 by 3 circular gauge; its bands also meet edge to edge in y, and each
     * row is symmetric about x = 1.5 (for example 1.12 + 1.88 = 3).
     */
    private static final float[][] CIRCULAR_FACE = {
        {1.12F, 0.20F, 1.88F, 0.22F},
        {0.60F, 0.22F, 2.40F, 0.58F},
        {0.36F, 0.58F, 2.64F, 0.94F},
        {0.18F, 0.94F, 2.82F, 2.06F},
        {0.36F, 2.06F, 2.64F, 2.42F},
        {0.60F, 2.42F, 2.40F, 2.78F},
        {1.12F, 2.78F, 1.88F, 2.80F}
    };

    private PanelDisplayGeometry() {}

    public static void gaugeBackground(VertexConsumer vertices, PoseStack poses, boolean circular, int color,
                                int light) {
        float width = circular ? 3.0F : 5.0F;
        float height = circular ? 3.0F : 4.0F;
        for (float[] tile : circular ? CIRCULAR_FACE : FAN_FACE) {
            // Tiles are mirrored in both axes and scaled by 16, which is why tile[2] feeds x1 and
            // tile[0] feeds x2. For the first fan tile, x runs from (5 - 2.97) * 16 = 32.48 to (5
            // - 2.03) * 16 = 47.52, and y runs from (4 - 3.80) * 16 = 3.2 to (4 - 3.72) * 16 =
            // 4.48. Every tile maps the whole 0..1 texture range.
            face(vertices, poses, (width - tile[2]) * 16.0F, (height - tile[3]) * 16.0F,
                (width - tile[0]) * 16.0F, (height - tile[1]) * 16.0F, BACKGROUND,
                0.0F, 0.0F, 1.0F, 1.0F, color, light);
        }
    }

    /**
     * Writes the corners in the order (x1,y1), (x1,y2), (x2,y2), (x2,y1), pairing u0/u1 with x1/x2
     * and v0/v1 with y1/y2; swapping x1 with x2 reverses the winding.
     */
    public static void face(VertexConsumer vertices, PoseStack poses, float x1, float y1, float x2, float y2,
                     float z, float u0, float v0, float u1, float v1, int color, int light) {
        vertex(vertices, poses, x1, y1, z, u0, v0, color, light);
        vertex(vertices, poses, x1, y2, z, u0, v1, color, light);
        vertex(vertices, poses, x2, y2, z, u1, v1, color, light);
        vertex(vertices, poses, x2, y1, z, u1, v0, color, light);
    }

    /**
     * Every vertex of a face gets the same color and light, and positions are transformed by
     * poses.last(), so callers must set up the stack before calling face.
     */
    private static void vertex(VertexConsumer vertices, PoseStack poses, float x, float y, float z,
                               float u, float v, int color, int light) {
        vertices.addVertex(poses.last(), x, y, z).setColor(color).setUv(u, v).setLight(light);
    }
}
