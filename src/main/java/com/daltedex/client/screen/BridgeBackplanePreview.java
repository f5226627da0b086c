/*
 * Lays out and draws a preview grid of 1 to 16 by 1 to 16 cells inside a fixed screen rectangle
 * and maps port coordinates onto it. geometry() clamps the layout, fits a whole-pixel cell size,
 * scales it by zoom and centres it plus a pan offset; the resulting Geometry goes to render() for
 * drawing and to projectPort() and nearPort() for placing ports and hit-testing the mouse. Each
 * cell's tile depends on which of its four neighbours exist, so the grid reads as one plate with a
 * rim on its outer edges.
 */
package com.daltedex.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class BridgeBackplanePreview
{
    /**
     * Preview rectangle in screen pixels, 170 wide and 181 tall.
     */
    public static final int LEFT = 284;
    public static final int TOP = 53;
    public static final int RIGHT = 454;
    public static final int BOTTOM = 234;
    public static final int MIN_LAYOUT = 1;
    public static final int MAX_LAYOUT = 16;
    /**
     * Port coordinates span 0 to 112 across the whole rendered grid, whatever the layout size.
     */
    private static final int PORT_COORDINATE_MAX = 112;
    private static final ResourceLocation BACK = ResourceLocation.fromNamespaceAndPath(
            "create_afn", "textures/block/bridge_foundry/back.png");
    private static final ResourceLocation CABINET = ResourceLocation.fromNamespaceAndPath(
            "create_afn", "textures/block/bridge_foundry/cabinet.png");
    private static final int TILE = 32;
    private static final int ATLAS = 128;

    private BridgeBackplanePreview()
    {
    }

    public record Geometry(
            int width,
            int height,
            int originX,
            int originY,
            int cellSize,
            int renderedWidth,
            int renderedHeight)
    {
        public Geometry
        {
            // Rejects sizes outside 1 to 16, cells under one pixel and rendered sizes that differ
            // from size times cell; values from geometry() pass because it clamps first.
            if (width < MIN_LAYOUT || width > MAX_LAYOUT
                    || height < MIN_LAYOUT || height > MAX_LAYOUT
                    || cellSize < 1
                    || renderedWidth != width * cellSize
                    || renderedHeight != height * cellSize)
            {
                throw new IllegalArgumentException("Invalid adaptive bridge preview geometry");
            }
        }

        public int right()
        {
            return originX + renderedWidth;
        }

        public int bottom()
        {
            return originY + renderedHeight;
        }
    }

    public static Geometry geometry(int layoutWidth, int layoutHeight)
    {
        return geometry(layoutWidth, layoutHeight, 0, 0, 1F);
    }

    /**
     * Fits the layout into the preview region, then applies zoom and pan.
     * The cell size never drops below one pixel.
     */
    public static Geometry geometry(int layoutWidth, int layoutHeight, int panX, int panY, float zoom)
    {
        int width = Mth.clamp(layoutWidth, MIN_LAYOUT, MAX_LAYOUT);
        int height = Mth.clamp(layoutHeight, MIN_LAYOUT, MAX_LAYOUT);
        int availableWidth = RIGHT - LEFT;
        int availableHeight = BOTTOM - TOP;
        float safeZoom = Mth.clamp(zoom, 0.65F, 1.60F);
        // Fit first; zoom then scales the already-fitted cell size.
        int baseCellSize = Math.max(1, Math.min(availableWidth / width, availableHeight / height));
        // At zoom 1.6 the same layout gets round(67.2) = 67 px cells and 268 px width, wider than
        // the region, so the centring offset turns negative and originX becomes 235, spilling past
        // LEFT and RIGHT.
        int cellSize = Math.max(1, Math.round(baseCellSize * safeZoom));
        int renderedWidth = cellSize * width;
        int renderedHeight = cellSize * height;
        int originX = LEFT + (availableWidth - renderedWidth) / 2 + panX;
        int originY = TOP + (availableHeight - renderedHeight) / 2 + panY;
        return new Geometry(width, height, originX, originY, cellSize, renderedWidth, renderedHeight);
    }

    public static void render(GuiGraphics graphics, Geometry geometry)
    {
        render(graphics, geometry, 0, 0);
    }

    /**
     * Draws every cell with the offsets added to its position. Nothing is drawn
     * when the graphics or geometry is null.
     */
    public static void render(
            GuiGraphics graphics,
            Geometry geometry,
            int offsetX,
            int offsetY)
    {
        if (graphics == null || geometry == null)
        {
            return;
        }
        for (int row = 0; row < geometry.height; row++)
        {
            for (int column = 0; column < geometry.width; column++)
            {
                int mask = connectionMask(column, row, geometry.width, geometry.height);
                int x = offsetX + geometry.originX + column * geometry.cellSize;
                int y = offsetY + geometry.originY + row * geometry.cellSize;
                drawCover(graphics, x, y, geometry.cellSize, mask);
            }
        }
    }

    /**
     * Each adjacency mask selects one 32 px tile of the 4x4 back atlas. Edges
     * without a neighbour leave a cabinet rim visible around the back plate.
     */
    private static void drawCover(GuiGraphics graphics, int x, int y, int size, int mask)
    {
        // The mask picks the atlas tile as column mask % 4 and row mask / 4; a fully surrounded
        // cell (0xF) uses the tile at 96, 96.
        int u = (mask % 4) * TILE;
        int v = (mask / 4) * TILE;
        // The rim scales with the cell: 42 px gives round(1.64) = 2, while cells of 12 px or less
        // round to 0 and get the plain back tile.
        int rim = Math.round(size * 0.0390625F);
        if (mask == 0xF || rim == 0)
        {
            graphics.blit(BACK, x, y, size, size, u, v, TILE, TILE, ATLAS, ATLAS);
            return;
        }
        // The cabinet tile covers the whole cell first, so it shows wherever the inset back plate
        // drawn next leaves a rim.
        graphics.blit(CABINET, x, y, size, size, TILE, 2 * TILE, TILE, TILE, ATLAS, ATLAS);
        // One flag per open edge; each moves the back plate in by rim pixels on screen and trims
        // one texel off that side of the source tile. Example mask 0x5 (right and above): left and
        // bottom are open, so the plate starts rim pixels in from the left and stops rim pixels
        // above the cell bottom.
        int left = (mask & 0x2) == 0 ? 1 : 0;
        int right = (mask & 0x1) == 0 ? 1 : 0;
        int top = (mask & 0x4) == 0 ? 1 : 0;
        int bottom = (mask & 0x8) == 0 ? 1 : 0;
        graphics.blit(
                BACK,
                x + left * rim,
                y + top * rim,
                size - (left + right) * rim,
                size - (top + bottom) * rim,
                u + left,
                v + top,
                TILE - left - right,
                TILE - top - bottom,
                ATLAS,
                ATLAS);
    }

    /** Bits: 0x1 right, 0x2 left, 0x4 above, 0x8 below neighbour present. */
    public static int connectionMask(int column, int row, int width, int height)
    {
        // Inputs are clamped, so a cell outside the grid gets the mask of the nearest edge cell
        // and a 1 x 1 grid returns 0. Example: column 0, row 0 of a 4 x 3 grid has right and below
        // neighbours, mask 0x9.
        int safeWidth = Mth.clamp(width, MIN_LAYOUT, MAX_LAYOUT);
        int safeHeight = Mth.clamp(height, MIN_LAYOUT, MAX_LAYOUT);
        int safeColumn = Mth.clamp(column, 0, safeWidth - 1);
        int safeRow = Mth.clamp(row, 0, safeHeight - 1);
        int mask = 0;
        if (safeColumn > 0)
        {
            mask |= 0x2;
        }
        if (safeColumn + 1 < safeWidth)
        {
            mask |= 0x1;
        }
        if (safeRow > 0)
        {
            mask |= 0x4;
        }
        if (safeRow + 1 < safeHeight)
        {
            mask |= 0x8;
        }
        return mask;
    }

    /** Screen position of a port whose coordinates are clamped to [0, 112]. */
    public record PortProjection(int pixelX, int pixelY, int portX, int portY) {}

    public static PortProjection projectPort(
            Geometry geometry, int portX, int portY)
    {
        if (geometry == null)
        {
            throw new IllegalArgumentException("geometry");
        }
        int x = Mth.clamp(portX, 0, PORT_COORDINATE_MAX);
        int y = Mth.clamp(portY, 0, PORT_COORDINATE_MAX);
        // Scaling by rendered size minus one puts 0 on the first pixel and 112 on the last,
        // keeping ports inside the grid; e.g. width 168 and port 56 give round(0.5 * 167) =
        // round(83.5) = 84.
        int pixelX = geometry.originX
                + Math.round(x / (float) PORT_COORDINATE_MAX * (geometry.renderedWidth - 1));
        int pixelY = geometry.originY
                + Math.round(y / (float) PORT_COORDINATE_MAX * (geometry.renderedHeight - 1));
        return new PortProjection(pixelX, pixelY, x, y);
    }

    public static boolean nearPort(
            Geometry geometry,
            int mouseX,
            int mouseY,
            int portX,
            int portY,
            int radius)
    {
        PortProjection projection = projectPort(geometry, portX, portY);
        // Square hit test of side 2 * radius + 1 around the port pixel; a negative radius counts
        // as 0, so only the exact pixel matches.
        int safeRadius = Math.max(0, radius);
        return Math.abs(mouseX - projection.pixelX) <= safeRadius
                && Math.abs(mouseY - projection.pixelY) <= safeRadius;
    }
}
