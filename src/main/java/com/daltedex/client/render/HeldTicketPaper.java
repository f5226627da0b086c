/*
 * Bends a paper strip into a curved pose and supplies its vertices to a mesh and to watermark
 * geometry. pose fills shared per-sample arrays: a centreline of eight equal-length segments, a
 * tilt across the strip's width, and a surface normal. vertex and watermarkBuffers only read these
 * arrays, so pose must run before either of them.
 */
package com.daltedex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.model.pipeline.VertexConsumerWrapper;

/** Paper shape posed by the held ticket animation. */
final class HeldTicketPaper implements TicketPaperMesh.Shape {
    /**
     * Samples run from index 0, the fixed root, to index SEGMENTS at the tip, so each array holds
     * SEGMENTS + 1 entries.
     */
    private static final int SEGMENTS = 8;

    private final float[] x = new float[SEGMENTS + 1];
    private final float[] y = new float[SEGMENTS + 1];
    private final float[] z = new float[SEGMENTS + 1];
    /**
     * Height change per unit of y offset across the strip's width at each sample; positions and
     * normals both use it.
     */
    private final float[] slope = new float[SEGMENTS + 1];
    private final float[] normalX = new float[SEGMENTS + 1];
    private final float[] normalY = new float[SEGMENTS + 1];
    private final float[] normalZ = new float[SEGMENTS + 1];

    void pose(float acceleration, int count, float previousYaw, float yaw, float previousPitch, float pitch) {
        // Larger stacks bend less: count 1 gives bulk 1, and count 64 gives 1 / sqrt(1 + 0.12 *
        // 63) ≈ 0.342.
        float bulk = 1f / Mth.sqrt(1f + 0.12f * (Math.clamp(count, 1, 64) - 1));
        // Eight steps of 0.109375 add up to 0.875, so an unbent strip spans x 0.0625 to 0.9375,
        // which is the span watermarkBuffers maps back.
        float step = 0.109375f;
        x[0] = 0.0625f;
        y[0] = 0.5f;
        for (int i = 1; i <= SEGMENTS; i++) {
            float sample = (i - 0.5f) / SEGMENTS;
            // Smoothstep of the segment midpoint lets the root follow the previous angles and the
            // tip the current ones: sample 0.0625 gives a blend of about 0.011.
            float blend = sample * sample * (3f - 2f * sample);
            float lateral = Mth.lerp(blend, previousYaw, yaw) * bulk;
            float vertical = Mth.lerp(blend, previousPitch, pitch) * bulk;

            float lifted = sample * (0.09f + 0.30f * bulk + 0.53f * vertical);
            float swept = -sample * 0.42f * lateral;
            // Splitting step by the lift and sweep angles keeps every segment exactly step long,
            // so bending never stretches the paper.
            float horizontal = step * Mth.cos(lifted);
            x[i] = x[i - 1] + horizontal * Mth.cos(swept);
            y[i] = y[i - 1] + horizontal * Mth.sin(swept);
            z[i] = z[i - 1] + step * Mth.sin(lifted);
            slope[i] = sample * (0.04f * acceleration * bulk + 0.15f * lateral);
        }
        for (int i = 0; i <= SEGMENTS; i++) {
            int before = Math.max(0, i - 1);
            int after = Math.min(SEGMENTS, i + 1);
            float dx = x[after] - x[before];
            float dy = y[after] - y[before];
            // Central differences, one-sided at the ends; subtracting slope * dy removes the
            // height change from sideways drift before (gradient, slope, -1) is normalised.
            float gradient = (z[after] - z[before] - slope[i] * dy) / dx;
            float inverse = 1f / Mth.sqrt(1f + gradient * gradient + slope[i] * slope[i]);
            normalX[i] = gradient * inverse;
            normalY[i] = slope[i] * inverse;
            normalZ[i] = -inverse;
        }
    }

    @Override
    public int columns() {
        return SEGMENTS;
    }

    @Override
    public int rows() {
        return 1;
    }

    @Override
    public void vertex(VertexConsumer out, PoseStack.Pose pose, int light, int overlay, float u, float v, float z,
            float textureU, float textureV, float normalX, float normalY, float normalZ, int color) {
        // u is mirrored, so u 1 lands on column 0 and u 0 on column 8; v 0 and v 1 sit 0.21875
        // either side of the centreline.
        int column = Math.round((1f - u) * SEGMENTS);
        float cross = (0.5f - v) * 0.4375f;
        // Edge faces have a zero z normal and keep their own normal; the front and back take the
        // bent normal, flipped by the given sign so each side still faces outward.
        if (normalZ != 0f) {
            float sign = -normalZ;
            normalX = sign * this.normalX[column];
            normalY = sign * this.normalY[column];
            normalZ = sign * this.normalZ[column];
        }
        out.addVertex(pose, x[column], y[column] + cross,
                        z + this.z[column] + slope[column] * cross)
                .setColor(color).setUv(textureU, textureV)
                .setOverlay(overlay).setLight(light)
                .setNormal(pose, normalX, normalY, normalZ);
    }

    /**
     * Only the three-float addVertex is overridden: it takes coordinates in flat-strip space and
     * writes them bent through pose, 0.003 off the paper on the chosen side.
     */
    MultiBufferSource watermarkBuffers(PoseStack.Pose pose, MultiBufferSource buffers, boolean back) {
        return type -> new VertexConsumerWrapper(buffers.getBuffer(type)) {
            @Override
            public VertexConsumer addVertex(float ox, float oy, float oz) {
                float column = Mth.clamp((ox - 0.0625f) / 0.875f, 0f, 1f) * SEGMENTS;
                // Capping first at 7 keeps first + 1 in range; at the tip, column is 8, first is 7
                // and blend is 1.
                int first = Math.min((int) column, SEGMENTS - 1);
                float blend = column - first;
                float cross = oy - 0.5f;
                float triangle = 0.4375f;
                // side follows the quad's two triangles: at blend 0 the last term vanishes,
                // leaving slope[first] * cross, and at blend 1 it becomes slope[first + 1] *
                // cross, which matches vertex at both columns.
                float side = Math.min(blend, 0.5f + cross / triangle);
                float surface = Mth.lerp(blend, z[first], z[first + 1])
                        + slope[first] * cross + (slope[first + 1] - slope[first]) * triangle * (side - 0.5f * blend);
                parent.addVertex(pose,
                        Mth.lerp(blend, x[first], x[first + 1]),
                        Mth.lerp(blend, y[first], y[first + 1]) + cross,
                        oz + surface + (back ? 0.003f : -0.003f));
                return this;
            }
        };
    }
}
