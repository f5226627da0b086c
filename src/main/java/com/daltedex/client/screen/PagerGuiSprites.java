/*
 * Draws pager backgrounds of any size by cutting texture regions into fixed corners and edges and
 * stretching the middle pieces. `drawPanel` slices the large panel texture into nine pieces
 * through the private `blit` helper. `drawChannelRow` slices the row sprite the same way but
 * shrinks or drops edge pieces when the requested size is too small to hold them.
 */
package com.daltedex.client.screen;

import com.daltedex.client.gui.GuiSprites;
import com.daltedex.client.gui.GuiTexture;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Piecewise sprites for the pager. Arbitrary widget dimensions stretch
 * individual source regions of the panel texture.
 */
final class PagerGuiSprites {
    private static final GuiTexture TEXTURE = GuiTexture.PAGER;

    /**
     * The panel texture measures 461 by 270, and these border widths are the regions drawn
     * unstretched.
     */
    private static final int PANEL_WIDTH = 461;
    private static final int PANEL_HEIGHT = 270;
    private static final int PANEL_LEFT = 8;
    private static final int PANEL_RIGHT = 9;
    private static final int PANEL_TOP = 14;
    private static final int PANEL_BOTTOM = 17;

    private static final int ROW_WIDTH = 78;
    private static final int ROW_HEIGHT = 18;

    private PagerGuiSprites() {}

    /** Draws the panel stretched to an arbitrary GUI rectangle. */
    static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        // The centre is at least 1 pixel, so a panel never draws smaller than 18 by 32: the
        // borders 8+9 and 14+17 plus one pixel each way.
        int centerWidth = Math.max(1, width - PANEL_LEFT - PANEL_RIGHT);
        int centerHeight = Math.max(1, height - PANEL_TOP - PANEL_BOTTOM);
        int rightU = PANEL_WIDTH - PANEL_RIGHT;
        int bottomV = PANEL_HEIGHT - PANEL_BOTTOM;

        // Top row of pieces: the corners keep their source size and the middle strip stretches
        // only horizontally.
        blit(graphics, x, y, PANEL_LEFT, PANEL_TOP, 0, 0, PANEL_LEFT, PANEL_TOP);
        blit(graphics, x + PANEL_LEFT, y, centerWidth, PANEL_TOP,
                PANEL_LEFT, 0, rightU - PANEL_LEFT, PANEL_TOP);
        blit(graphics, x + PANEL_LEFT + centerWidth, y,
                PANEL_RIGHT, PANEL_TOP, rightU, 0, PANEL_RIGHT, PANEL_TOP);

        // Middle row of pieces: the side edges stretch only vertically and the centre stretches
        // both ways.
        blit(graphics, x, y + PANEL_TOP, PANEL_LEFT, centerHeight,
                0, PANEL_TOP, PANEL_LEFT, bottomV - PANEL_TOP);
        blit(graphics, x + PANEL_LEFT, y + PANEL_TOP, centerWidth, centerHeight,
                PANEL_LEFT, PANEL_TOP, rightU - PANEL_LEFT, bottomV - PANEL_TOP);
        blit(graphics, x + PANEL_LEFT + centerWidth, y + PANEL_TOP,
                PANEL_RIGHT, centerHeight, rightU, PANEL_TOP,
                PANEL_RIGHT, bottomV - PANEL_TOP);

        // Bottom row of pieces, taken from the 17-pixel strip starting at v=253.
        blit(graphics, x, y + PANEL_TOP + centerHeight, PANEL_LEFT, PANEL_BOTTOM,
                0, bottomV, PANEL_LEFT, PANEL_BOTTOM);
        blit(graphics, x + PANEL_LEFT, y + PANEL_TOP + centerHeight, centerWidth,
                PANEL_BOTTOM, PANEL_LEFT, bottomV, rightU - PANEL_LEFT, PANEL_BOTTOM);
        blit(graphics, x + PANEL_LEFT + centerWidth, y + PANEL_TOP + centerHeight,
                PANEL_RIGHT, PANEL_BOTTOM, rightU, bottomV, PANEL_RIGHT, PANEL_BOTTOM);
    }

    /**
     * Draws one channel row, keeping its one-pixel sides, two-pixel top and
     * one-pixel bottom edges unstretched.
     */
    static void drawChannelRow(GuiGraphics graphics, int x, int y, int width,
            int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Edges shrink to fit small rows. For example, width 1 keeps only the left column, and
        // height 2 keeps only the top edge, with no centre or bottom.
        int left = Math.min(1, width);
        int right = Math.min(1, Math.max(0, width - left));
        int top = Math.min(2, height);
        int bottom = Math.min(1, Math.max(0, height - top));
        int centerWidth = Math.max(0, width - left - right);
        int centerHeight = Math.max(0, height - top - bottom);

        // Only the inner 76x15 source area is stretched.
        int sourceCenterWidth = ROW_WIDTH - 2;
        int sourceCenterHeight = ROW_HEIGHT - 3;
        // Each piece is drawn only when both of its sizes are non-zero, so a very small row draws
        // just the pieces that fit.
        if (left > 0 && top > 0) {
            GuiSprites.PAGER_ROW.blit(graphics, x, y, left, top,
                    0.0F, 0.0F, left, top);
        }
        if (centerWidth > 0 && top > 0) {
            GuiSprites.PAGER_ROW.blit(graphics, x + left, y, centerWidth, top,
                    1.0F, 0.0F, sourceCenterWidth, top);
        }
        if (right > 0 && top > 0) {
            GuiSprites.PAGER_ROW.blit(graphics, x + width - right, y,
                    right, top, ROW_WIDTH - right, 0.0F, right, top);
        }

        // Middle pieces read from v equal to the top height, which is 2 for any row at least 3
        // pixels tall.
        if (left > 0 && centerHeight > 0) {
            GuiSprites.PAGER_ROW.blit(graphics, x, y + top, left, centerHeight,
                    0.0F, top, left, sourceCenterHeight);
        }
        if (centerWidth > 0 && centerHeight > 0) {
            GuiSprites.PAGER_ROW.blit(graphics, x + left, y + top, centerWidth,
                    centerHeight, 1.0F, top,
                    sourceCenterWidth, sourceCenterHeight);
        }
        if (right > 0 && centerHeight > 0) {
            GuiSprites.PAGER_ROW.blit(graphics, x + width - right, y + top,
                    right, centerHeight, ROW_WIDTH - right,
                    top, right, sourceCenterHeight);
        }

        // The bottom edge reads from the last source line, v=17, when the bottom is 1 pixel.
        int bottomV = ROW_HEIGHT - bottom;
        if (left > 0 && bottom > 0) {
            GuiSprites.PAGER_ROW.blit(graphics, x, y + height - bottom, left,
                    bottom, 0.0F, bottomV, left, bottom);
        }
        if (centerWidth > 0 && bottom > 0) {
            GuiSprites.PAGER_ROW.blit(graphics, x + left, y + height - bottom,
                    centerWidth, bottom, 1.0F, bottomV, sourceCenterWidth, bottom);
        }
        if (right > 0 && bottom > 0) {
            GuiSprites.PAGER_ROW.blit(graphics, x + width - right, y + height - bottom,
                    right, bottom, ROW_WIDTH - right, bottomV, right, bottom);
        }
    }

    private static void blit(GuiGraphics graphics, int x, int y, int width, int height,
            int u, int v, int sourceWidth, int sourceHeight) {
        TEXTURE.blit(graphics, x, y, width, height, u, v, sourceWidth, sourceHeight);
    }
}
