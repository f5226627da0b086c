/*
 * Draws reusable GUI widgets from GuiSprites: digit lookups, a bordered input box, a brown input
 * bar, a scrollbar, a divider and a text button. The stretchable widgets share one pattern. Each
 * draws a fixed start cap, tiles the sprite's middle slice across the gap with the last tile
 * clipped, and then draws the end cap.
 */
package com.daltedex.client.gui;

import net.minecraft.client.gui.GuiGraphics;

public final class GuiControls {
    private GuiControls() {}
    /**
     * Indexed by digit value, so index 0 holds digit 0. frequencyDigit and stockDigit throw
     * ArrayIndexOutOfBoundsException for any index outside 0 to 9.
     */
    private static final GuiSprite[] FREQUENCY_DIGITS = {
        GuiSprites.FREQUENCY_DIGIT_0, GuiSprites.FREQUENCY_DIGIT_1,
        GuiSprites.FREQUENCY_DIGIT_2, GuiSprites.FREQUENCY_DIGIT_3,
        GuiSprites.FREQUENCY_DIGIT_4, GuiSprites.FREQUENCY_DIGIT_5,
        GuiSprites.FREQUENCY_DIGIT_6, GuiSprites.FREQUENCY_DIGIT_7,
        GuiSprites.FREQUENCY_DIGIT_8, GuiSprites.FREQUENCY_DIGIT_9
    };
    private static final GuiSprite[] STOCK_DIGITS = {
        GuiSprites.STOCK_DIGIT_0, GuiSprites.STOCK_DIGIT_1,
        GuiSprites.STOCK_DIGIT_2, GuiSprites.STOCK_DIGIT_3,
        GuiSprites.STOCK_DIGIT_4, GuiSprites.STOCK_DIGIT_5,
        GuiSprites.STOCK_DIGIT_6, GuiSprites.STOCK_DIGIT_7,
        GuiSprites.STOCK_DIGIT_8, GuiSprites.STOCK_DIGIT_9
    };

    public static GuiSprite frequencyDigit(int digit) {
        return FREQUENCY_DIGITS[digit];
    }

    public static GuiSprite stockDigit(int digit) {
        return STOCK_DIGITS[digit];
    }

    /**
     * Stretches a 99 by 14 source interior over everything but a one-pixel border. It then draws
     * the top and bottom rows across the full width and the side columns between them, so the
     * corners come from the edge rows.
     */
    public static void input(GuiGraphics g, int x, int y, int width, int height) {
        GuiSprites.INPUT.blit(g, x + 1, y + 1, width - 2, height - 2, 2, 2, 99, 14);
        GuiSprites.INPUT.blit(g, x, y, width, 1, 2, 0, 99, 1);
        GuiSprites.INPUT.blit(g, x, y + 1, 1, height - 2, 0, 2, 1, 14);
        GuiSprites.INPUT.blit(g, x + width - 1, y + 1, 1, height - 2, 102, 2, 1, 14);
        GuiSprites.INPUT.blit(g, x, y + height - 1, width, 1, 2, 17, 99, 1);
    }

    public static void brownInput(GuiGraphics g, int x, int y, int width, boolean logistics) {
        if (width <= 0) {
            return;
        }
        GuiSprite sprite = GuiSprites.BROWN_INPUT;
        int sourceOffset = logistics ? 6 : 0;
        // Logistics mode starts 6 pixels into the sprite and uses one-pixel caps. Otherwise caps
        // are 7 wide but never more than half the width, so a 10-wide bar gets 5-pixel caps that
        // meet and the loop draws nothing.
        int cap = Math.min(logistics ? 1 : 7, width / 2);
        // This is the source column where the right cap begins. The loop's step is the width of
        // the middle slice lying between the two caps.
        int centerSourceWidth = sprite.width() - sourceOffset - cap;
        sprite.blit(g, x, y, sourceOffset, 0, cap, 16);
        for (int offset = cap, step = centerSourceWidth - sourceOffset - cap; offset < width - cap; offset += step) {
            sprite.blit(g, x + offset, y, sourceOffset + cap, 0, Math.min(step, width - cap - offset), 16);
        }
        sprite.blit(g, x + width - cap, y, centerSourceWidth, 0, cap, 16);
    }

    public static void scrollbar(GuiGraphics g, int x, int y, int height, boolean compactAllowed) {
        if (height <= 0) {
            return;
        }
        if (compactAllowed && height <= 20) {
            GuiSprites.SCROLLBAR.blit(g, x, y, 0, 0, 5, height);
            return;
        }
        GuiSprites.SCROLLBAR.blit(g, x, y, 0, 0, 5, 2);
        // A 40-high bar draws the 2-pixel top, tiles at offsets 2, 18 and 34 (the last cut to 4),
        // then the bottom cap at 38.
        for (int offset = 2; offset < height - 2; offset += 16) {
            GuiSprites.SCROLLBAR.blit(g, x, y + offset, 0, 2, 5, Math.min(16, height - 2 - offset));
        }
        GuiSprites.SCROLLBAR.blit(g, x, y + height - 2, 0, 18, 5, 2);
    }

    public static void divider(GuiGraphics g, int x, int y, int height) {
        // Fills a solid two-pixel-wide column in a fixed, fully opaque ARGB color.
        g.fill(x, y, x + 2, y + height, 0xff603d39);
    }

    public static void textButton(GuiGraphics g, int x, int y, int width, int height, int capWidth,
        boolean active) {
        GuiSprite sprite = active ? GuiSprites.TEXT_BUTTON_PRESSED : GuiSprites.TEXT_BUTTON;
        sprite.blit(g, x, y, 0, 0, capWidth, height);
        // The middle slice is the sprite minus both caps. With a 30-wide sprite, 3-pixel caps and
        // width 50, tiles go at 3 (24 wide) and 27 (cut to 20), then the right cap at 47.
        for (int offset = capWidth, step = sprite.width() - capWidth * 2; offset < width - capWidth; offset += step) {
            sprite.blit(g, x + offset, y, capWidth, 0, Math.min(step, width - capWidth - offset), height);
        }
        sprite.blit(g, x + width - capWidth, y, sprite.width() - capWidth, 0, capWidth, height);
    }

}
