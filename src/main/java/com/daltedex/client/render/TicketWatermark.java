/*
 * Fits an owner name into a watermark box. layout derives a scale from the target height, cuts the
 * name to a width budget with an ellipsis, then lowers the scale if the text is still wider than
 * the target.
 */
package com.daltedex.client.render;

import java.text.BreakIterator;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.gui.Font;

/** Shared watermark label layout for ticket rendering. */
public final class TicketWatermark {
    public static final int BASE_WIDTH = 32;
    public static final int BASE_HEIGHT = 32 / 2;
    public static final float X = 2F;
    public static final float Y = 12.4F;
    public static final float WIDTH = 23.5F;
    public static final float HEIGHT = 2.5F;
    public static final int COLOR = 0x945A4936;

    private TicketWatermark() {}

    public static Layout layout(Font font, String owner, float targetWidth, float targetHeight) {
        Objects.requireNonNull(font);
        float baseline = targetHeight / 9F;
        // A target of 23.5 by 2.5 gives a baseline of about 0.278 and a budget of 130, which fit
        // compares against font widths. Math.max(1, width) keeps an empty label from dividing by
        // zero.
        int approximateChars = (int) Math.floor(targetWidth / (baseline * 0.65F));
        String label = fit(font, owner, approximateChars);
        int width = font.width(label);
        return new Layout(label, width, Math.min(baseline, targetWidth / Math.max(1, width)));
    }

    private static String fit(Font font, String label, int maxChars) {
        if (font.width(label) <= maxChars) return label;
        int maxWidth = Math.max(0, maxChars - font.width("…"));
        int end = font.plainSubstrByWidth(label, maxWidth).length();
        BreakIterator boundaries = BreakIterator.getCharacterInstance(Locale.ROOT);
        boundaries.setText(label);
        // Backs up to a character boundary so that the cut never splits a user-perceived
        // character.
        if (!boundaries.isBoundary(end)) end = boundaries.preceding(end);
        return label.substring(0, Math.max(0, end)) + "…";
    }

    public record Layout(String text, int width, float scale) {}
}
