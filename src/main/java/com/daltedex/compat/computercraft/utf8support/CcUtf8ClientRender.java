package com.daltedex.compat.computercraft.utf8support;

import com.mojang.blaze3d.vertex.PoseStack;

import dan200.computercraft.client.render.text.FixedWidthFontRenderer;
import dan200.computercraft.core.terminal.Palette;
import dan200.computercraft.core.terminal.Terminal;
import dan200.computercraft.core.terminal.TextBuffer;
import dan200.computercraft.core.util.Colour;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Client drawing of the terminal cells the fixed-width font cannot show: the font renderer mixins
 * skip them, and the terminal widget draws them here with Minecraft's own font.
 */
public final class CcUtf8ClientRender {
    private CcUtf8ClientRender() {
    }

    /** A cell drawn by the overlay: a valid, non-surrogate code point above 0xFF. */
    public static boolean isUnicode(int codePoint) {
        // Latin-1 cells (0xFF and below) stay with the fixed-width font. A lone surrogate is not a
        // character, so it is never drawn.
        return codePoint > 0xFF && Character.isValidCodePoint(codePoint)
            && (codePoint < Character.MIN_SURROGATE || codePoint > Character.MAX_SURROGATE);
    }

    /**
     * Draws each Unicode cell of the terminal in its text colour, centred in its 6 by 9 cell whose
     * top-left corner is (innerX + column * 6, innerY + row * 9); a glyph wider than the cell is
     * scaled down to fit.
     */
    public static void drawWidgetOverlay(GuiGraphics graphics, int innerX, int innerY, Terminal terminal) {
        // Missing graphics, terminal or font draws nothing rather than failing.
        if (graphics == null || terminal == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft == null ? null : minecraft.font;
        if (font == null) return;
        Palette palette = terminal.getPalette();
        int width = terminal.getWidth();
        for (int y = 0; y < terminal.getHeight(); y++) {
            TextBuffer line = terminal.getLine(y);
            // Rows without the mixin or with no wide cell are skipped after one check, so plain
            // terminals cost almost nothing here.
            if (!(line instanceof CcUtf8TextBufferAccess cells) || !cells.dalteDex$hasUnicode()) continue;
            TextBuffer colours = terminal.getTextColourLine(y);
            // Only cells inside both the terminal width and the buffer length are drawn.
            int end = Math.min(width, line.length());
            for (int x = 0; x < end; x++) {
                int codePoint = cells.dalteDex$getCodePoint(x);
                if (!isUnicode(codePoint)) continue;
                // Colour.BLACK is the fallback given to getColour for the text colour char, and
                // the palette then maps it.
                int colour = palette.getRenderColours(FixedWidthFontRenderer.getColour(colours.charAt(x), Colour.BLACK));
                drawGlyph(graphics, font, codePoint, innerX + x * FixedWidthFontRenderer.FONT_WIDTH,
                    innerY + y * FixedWidthFontRenderer.FONT_HEIGHT, colour);
            }
        }
    }

    private static void drawGlyph(GuiGraphics graphics, Font font, int codePoint, int cellX, int cellY, int colour) {
        String glyph = new String(Character.toChars(codePoint));
        int glyphWidth = font.width(glyph);
        // A glyph the font reports as zero or negative width draws nothing.
        if (glyphWidth <= 0) return;
        if (glyphWidth <= FixedWidthFontRenderer.FONT_WIDTH) {
            // A glyph 4 wide is drawn at cellX + (6 - 4) / 2 = cellX + 1, one pixel below the cell
            // top.
            graphics.drawString(font, glyph, cellX + (FixedWidthFontRenderer.FONT_WIDTH - glyphWidth) / 2, cellY + 1, colour, false);
            return;
        }
        // A glyph 9 wide gets scale 6 / 9 ≈ 0.67. With a line height of 9 its top sits (9 - 6) / 2
        // = 1.5 below the cell top.
        float scale = FixedWidthFontRenderer.FONT_WIDTH / (float) glyphWidth;
        PoseStack pose = graphics.pose();
        // Push and pop keep the translate and scale from leaking into later cells.
        pose.pushPose();
        pose.translate(cellX, cellY + (FixedWidthFontRenderer.FONT_HEIGHT - font.lineHeight * scale) / 2.0F, 0.0F);
        pose.scale(scale, scale, 1.0F);
        graphics.drawString(font, glyph, 0, 0, colour, false);
        pose.popPose();
    }
}
