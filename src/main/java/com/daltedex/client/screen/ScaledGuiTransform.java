/*
 * Maps rectangles given in logical GUI coordinates onto the screen by scaling them about a fixed
 * origin. It can also apply the result directly as a scissor region. Scale and edge order are
 * validated at construction, so every Bounds it produces is well formed.
 */
package com.daltedex.client.screen;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Affine transform from a logical GUI rectangle to screen coordinates.
 *
 * <p>Edges are rounded outward so clipping never erodes an item by one pixel.
 */
public record ScaledGuiTransform(int originX, int originY, float scale) {
    public ScaledGuiTransform {
        // The check rejects NaN, both infinities, zero and negative scales, so a transform can
        // never collapse or mirror a rectangle.
        if (!Float.isFinite(scale) || scale <= 0.0F) {
            throw new IllegalArgumentException("GUI scale must be finite and positive");
        }
    }

    public Bounds screenBounds(int left, int top, int right, int bottom) {
        if (right < left || bottom < top) {
            throw new IllegalArgumentException("GUI bounds must not be inverted");
        }
        // The maths runs in double before rounding. For example, with origin 10 and scale 1.5,
        // left 3 gives 14.5, which floors to 14, and right 7 gives 20.5, which ceils to 21.
        return new Bounds(
                floorEdge(originX + left * (double) scale),
                floorEdge(originY + top * (double) scale),
                ceilEdge(originX + right * (double) scale),
                ceilEdge(originY + bottom * (double) scale));
    }

    public void enableScissor(GuiGraphics graphics, int left, int top, int right, int bottom) {
        Bounds bounds = screenBounds(left, top, right, bottom);
        // Clipping uses the outward-rounded box, so partially covered edge pixels stay visible.
        graphics.enableScissor(bounds.left(), bounds.top(), bounds.right(), bounds.bottom());
    }

    private static int floorEdge(double value) {
        return (int) Math.floor(value);
    }

    private static int ceilEdge(double value) {
        return (int) Math.ceil(value);
    }

    /** Screen-space rectangle with non-inverted edges. */
    public record Bounds(int left, int top, int right, int bottom) {
        public Bounds {
            if (right < left || bottom < top) {
                throw new IllegalArgumentException("GUI bounds must not be inverted");
            }
        }
    }
}
