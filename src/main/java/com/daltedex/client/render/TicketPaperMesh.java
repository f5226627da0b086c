/*
 * Builds ticket paper geometry in block space: front and back faces, rim strips split into depth
 * bands, and ink overlays. Every corner goes through a Shape, which turns sheet coordinates (u
 * across and v down, each 0 to 1) plus a depth into a vertex, so a bend moves faces, rim and ink
 * alike. Faces, edges and ink all cut the sheet into the Shape's column and row grid. Paper and
 * ink are drawn into separate buffers taken from paperBuffer and inkBuffer.
 */
package com.daltedex.client.render;

import com.daltedex.DalteDex;
import com.daltedex.ticket.TicketPileShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Shared texture contract and geometry for ticket paper: faces, layered edges and ink overlays. */
final class TicketPaperMesh {
    /**
     * Bend.vertex maps u from 0 to 1 onto x from 0.9375 to 0.0625, and v from 0 to 1 onto y from
     * 0.71875 to 0.28125, which centres the sheet in the block.
     */
    static final float WIDTH = 14F / 16F;
    static final float HEIGHT = 7F / 16F;
    static final float SHEET_DEPTH = 0.0075F;
    /**
     * A single sheet of SHEET_DEPTH is centred on z=0.5; thicker stacks extend toward +z from this
     * front face.
     */
    static final float FRONT = 0.5F - SHEET_DEPTH / 2F;
    /**
     * Bending fades to nothing at this fraction of v, and rowPosition keeps one row boundary here,
     * so the strip from 0.75 to 1 stays flat.
     */
    private static final float WATERMARK_HINGE = 0.75F;
    private static final RenderType PAPER = RenderType.entityCutout(DalteDex.id("textures/item/fare/paper.png"));

    private TicketPaperMesh() {}

    /**
     * columns and rows set the grid that faces, rims and ink are cut into, so a curved shape needs
     * more than one of each.
     */
    interface Shape {
        int columns();

        int rows();

        void vertex(VertexConsumer buffer, PoseStack.Pose pose, int light, int overlay, float u, float v,
                float depth, float texU, float texV, float normalX, float normalY, float normalZ, int color);
    }

    /** Bends the part of the sheet above the watermark hinge; flat when every offset is near zero. */
    record Bend(float lift, float twist, boolean fine, float droop, float tipShift) implements Shape {
        static final Bend FLAT = new Bend(0F, 0F, false);

        Bend(float lift, float twist, boolean fine) { this(lift, twist, fine, 0F, 0F); }

        /**
         * Counts as flat when the absolute offsets sum to less than 0.0001; the grid then
         * collapses to a single quad and the normal is not rebuilt.
         */
        boolean flat() {
            return Math.abs(lift) + Math.abs(twist) + Math.abs(droop) + Math.abs(tipShift) < 0.0001F;
        }

        @Override
        public int columns() {
            return flat() ? 1 : fine ? 5 : 2;
        }

        @Override
        public int rows() {
            return flat() ? 1 : fine ? 4 : 2;
        }

        @Override
        public void vertex(VertexConsumer buffer, PoseStack.Pose pose, int light, int overlay, float u, float v,
                float depth, float texU, float texV, float normalX, float normalY, float normalZ, int color) {
            // height is 1 at the top edge (v=0), falls linearly to 0 at the hinge and stays 0
            // below it; squaring it eases the displacement to zero. For example, v=0.375 gives a
            // height of 0.5 and a style of 0.25.
            float height = Math.max(0F, 1F - v / WATERMARK_HINGE);
            float style = height * height;
            float center = u - 0.5F;
            // The depth offset is a parabola across the width scaled by lift, plus a tilt scaled
            // by twist, plus droop. With lift 0.1 at u=0.5 this gives 0.036, so a vertex at v=0
            // moves 0.036 in depth and one at v=0.375 moves 0.009.
            float z = droop + lift * (0.36F + 2.56F * center * center) + twist * center;
            // Only face vertices have a non-zero normalZ, so rim quads keep their side normals.
            // The face normal is rebuilt from the slopes du and dv and normalised, and it keeps
            // the sign of normalZ.
            if (normalZ != 0F && height > 0F && !flat()) {
                float du = -style * (5.12F * lift * center + twist) / WIDTH;
                float dv = 2F * height * (z - du * tipShift) / 0.328125F;
                float scale = -normalZ / net.minecraft.util.Mth.sqrt(1F + du * du + dv * dv);
                normalX = du * scale;
                normalY = dv * scale;
                normalZ = -scale;
            }
            buffer.addVertex(
                            pose,
                            0.9375F - u * WIDTH + tipShift * style,
                            0.71875F - v * HEIGHT,
                            depth + z * style)
                    .setColor(color)
                    .setUv(texU, texV)
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(pose, normalX, normalY, normalZ);
        }
    }

    static float thickness(int serial) {
        return TicketPileShape.meshThickness(serial);
    }

    /**
     * The band count is 1 + 2*floor(sqrt(serial)), capped at 37 and at serial. Serial 10 gives 7
     * bands, serial 1 gives 1, serial 400 is capped to 37 and serial 0 gives none.
     */
    static int edgeBands(int serial) {
        return Math.min(serial, Math.min(37, 1 + 2 * (int) net.minecraft.util.Mth.sqrt(serial)));
    }

    static VertexConsumer paperBuffer(MultiBufferSource buffers) {
        return buffers.getBuffer(PAPER);
    }

    static VertexConsumer inkBuffer(MultiBufferSource buffers, ResourceLocation print) {
        return buffers.getBuffer(RenderType.entityCutout(print));
    }

    /**
     * Without layering the rim is one band; with it the rim shows edgeBands(serial) slabs.
     */
    static void drawBody(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int serial, Bend bend,
            boolean layered) {
        drawLayer(pose, buffer, light, overlay, thickness(serial), bend, layered ? edgeBands(serial) : 1);
    }

    static void drawLayer(
            PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay,
            float thickness, Shape bend, int edgeBands) {
        drawBody(pose, buffer, light, overlay, thickness, bend, bend.columns(), bend.rows(), edgeBands);
    }

    /**
     * Faces are drawn at FRONT and FRONT+thickness. Each rim band is an equal slice of the
     * thickness: its top and bottom edges follow the column split and its sides follow the row
     * split, so the rim shares corners with the bent faces.
     */
    private static void drawBody(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay,
            float thickness, Shape bend, int columns, int rows, int edgeBands) {
        faces(buffer, pose, light, overlay, bend, thickness, columns, rows, false, true);
        for (int band = 0; band < edgeBands; band++) {
            float front = FRONT + thickness * band / edgeBands;
            float back = FRONT + thickness * (band + 1) / edgeBands;
            // In a rim of several bands, odd bands are tinted with 0xFFE5DDD0 and even bands stay
            // at -1 (opaque white, so no tint); a single band is never tinted.
            int shadedEdge = edgeBands == 1 || band % 2 == 0 ? -1 : 0xFFE5DDD0;
            for (int column = 0; column < columns; column++) {
                float left = (float) column / columns;
                float right = (column + 1F) / columns;
                // The top edge (v=0) faces +y and the bottom edge (v=1) faces -y; u=0 maps to the
                // largest x, so the left edge faces +x. On each opposite edge the endpoints are
                // swapped so that the quad winds outward.
                edge(buffer, pose, light, overlay, bend, front, back, left, 0F, right, 0F, 0F, 1F, shadedEdge);
                edge(buffer, pose, light, overlay, bend, front, back, right, 1F, left, 1F, 0F, -1F, shadedEdge);
            }
            for (int row = 0; row < rows; row++) {
                float top = rowPosition(row, rows);
                float bottom = rowPosition(row + 1, rows);
                edge(buffer, pose, light, overlay, bend, front, back, 0F, bottom, 0F, top, 1F, 0F, shadedEdge);
                edge(buffer, pose, light, overlay, bend, front, back, 1F, top, 1F, bottom, -1F, 0F, shadedEdge);
            }
        }
    }

    /**
     * A scattered sheet uses one column and at most two rows, whatever fine is set to. Serial 1 is
     * drawn as two faces SHEET_DEPTH apart with no rim; larger serials are drawn at full thickness
     * with a single rim band.
     */
    static void drawScatteredPaper(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int serial,
            Bend bend) {
        int rows = bend.flat() ? 1 : 2;
        if (serial == 1) {
            faces(buffer, pose, light, overlay, bend, SHEET_DEPTH, 1, rows, false, true);
        } else {
            drawBody(pose, buffer, light, overlay, thickness(serial), bend, 1, rows, 1);
        }
    }

    static void drawInk(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int serial,
            Bend bend, boolean scattered, boolean back) {
        drawInk(pose, buffer, light, overlay, thickness(serial), bend, scattered, back);
    }

    static void drawInk(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, float thickness,
            Shape bend, boolean scattered, boolean back) {
        // Scattered ink uses the same reduced grid as drawScatteredPaper, so its vertices coincide
        // with the paper's vertices and follow the same bend.
        int columns = scattered ? 1 : bend.columns();
        int rows = scattered ? Math.min(2, bend.rows()) : bend.rows();
        // The ink is pushed 0.000625 outside the face it covers so that it does not z-fight with
        // the paper.
        float offset = 0.5F / 800F;
        float depth = back ? FRONT + thickness + offset : FRONT - offset;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                face(buffer, pose, light, overlay, bend, depth, (float) column / columns,
                        rowPosition(row, rows), (column + 1F) / columns, rowPosition(row + 1, rows), back, true);
            }
        }
    }

    /**
     * With watermark set, both quads move a further 0.000625 outward and take their UVs from the
     * whole texture instead of the paper atlas.
     */
    private static void faces(
            VertexConsumer buffer, PoseStack.Pose pose, int light, int overlay, Shape bend, float thickness,
            int columns, int rows, boolean watermark, boolean back) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                float left = (float) column / columns;
                float right = (column + 1F) / columns;
                float top = rowPosition(row, rows);
                float bottom = rowPosition(row + 1, rows);
                float contactOffset = watermark ? 0.5F / 800F : 0F;
                face(buffer, pose, light, overlay, bend, FRONT - contactOffset, left, top, right, bottom,
                        false, watermark);
                if (back) {
                    face(buffer, pose, light, overlay, bend, FRONT + thickness + contactOffset,
                            left, top, right, bottom, true, watermark);
                }
            }
        }
    }

    /**
     * The first rows-1 rows divide 0 to 0.75 evenly and the last row covers the flat part from
     * 0.75 to 1. With 2 rows the boundaries are 0, 0.75 and 1; with 4 rows they are 0, 0.25, 0.5,
     * 0.75 and 1; with 1 row they are 0 and 1, returned before any division.
     */
    private static float rowPosition(int row, int rows) {
        if (row == 0) {
            return 0F;
        }
        return row == rows ? 1F : WATERMARK_HINGE * row / (rows - 1);
    }

    private static void face(
            VertexConsumer buffer, PoseStack.Pose pose, int light, int overlay, Shape bend,
            float depth, float left, float top, float right, float bottom, boolean back, boolean watermark) {
        // For a HeldTicketPaper shape the back face keeps the unswapped corner order. For any
        // other shape the back face swaps left and right, which reverses its winding relative to
        // the front.
        if (back && bend instanceof HeldTicketPaper) {
            faceVertex(buffer, pose, light, overlay, bend, left, top, depth, true, watermark);
            faceVertex(buffer, pose, light, overlay, bend, right, top, depth, true, watermark);
            faceVertex(buffer, pose, light, overlay, bend, right, bottom, depth, true, watermark);
            faceVertex(buffer, pose, light, overlay, bend, left, bottom, depth, true, watermark);
        } else {
            float boundaryLeft = back ? right : left;
            float boundaryRight = back ? left : right;
            faceVertex(buffer, pose, light, overlay, bend, boundaryLeft, top, depth, back, watermark);
            faceVertex(buffer, pose, light, overlay, bend, boundaryLeft, bottom, depth, back, watermark);
            faceVertex(buffer, pose, light, overlay, bend, boundaryRight, bottom, depth, back, watermark);
            faceVertex(buffer, pose, light, overlay, bend, boundaryRight, top, depth, back, watermark);
        }
    }

    private static void faceVertex(
            VertexConsumer buffer, PoseStack.Pose pose, int light, int overlay, Shape bend,
            float x, float y, float depth, boolean back, boolean watermark) {
        // Back faces mirror the texture horizontally. In the atlas, u runs from 0 to 0.5, front
        // faces use v from 0 to 0.25 and back faces use v from 0.375 to 0.625. Front faces get a
        // -z normal and back faces a +z normal.
        float visualX = back ? 1F - x : x;
        float u = watermark ? visualX : visualX * 0.5F;
        float v = watermark ? y : (back ? 0.375F : 0F) + y * 0.25F;
        float normal = back ? -1F : 1F;
        bend.vertex(buffer, pose, light, overlay, x, y, depth, u, v, 0F, 0F, -normal, -1);
    }

    /**
     * frontU/frontV and backU/backV are the two ends of the rim segment, while front and back are
     * the two depths. Every edge quad samples the same small strip of the paper texture.
     */
    private static void edge(
            VertexConsumer buffer, PoseStack.Pose pose, int light, int overlay, Shape bend,
            float front, float back, float frontU, float frontV, float backU, float backV,
            float normalX, float normalY, int color) {
        float perimeterU = 0.2F;
        float frontV2 = 0.758F;
        float backV2 = 0.773F;
        bend.vertex(buffer, pose, light, overlay, frontU, frontV, front, perimeterU, frontV2, normalX, normalY, 0F, color);
        bend.vertex(buffer, pose, light, overlay, backU, backV, front, perimeterU, frontV2, normalX, normalY, 0F, color);
        bend.vertex(buffer, pose, light, overlay, backU, backV, back, 0.3F, backV2, normalX, normalY, 0F, color);
        bend.vertex(buffer, pose, light, overlay, frontU, frontV, back, 0.3F, backV2, normalX, normalY, 0F, color);
    }
}
