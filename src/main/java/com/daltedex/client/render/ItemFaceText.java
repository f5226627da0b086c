/*
 * Fits a string into a width-by-height box on an item face and draws it there. fit picks a line
 * wrap and one uniform scale. The drawing methods then centre the lines vertically about the pose
 * origin. The public entry points differ only in face rotation, horizontal alignment, baseline
 * shift and display mode, and each one hands off to the same private drawCentered or to
 * drawCenteredTop.
 */
package com.daltedex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Shared layout for text drawn onto a flat item face. */
final class ItemFaceText {
    /**
     * Height of the visible glyph body in font units, which is smaller than font.lineHeight.
     */
    private static final int PAPER_GLYPH_HEIGHT = 7;

    private ItemFaceText() {
    }

    static void drawCentered(String text, float surfaceX, float surfaceY, float depth,
            float width, float height, int lines, int color,
            PoseStack poses, MultiBufferSource buffers, int light, Font font) {
        drawCentered(text, surfaceX, surfaceY, depth, width, height, lines, color,
                true, true, 0f, poses, buffers, light, font,
                Font.DisplayMode.POLYGON_OFFSET);
    }

    /** Draws without polygon offset, shifting lines so glyph bodies sit centred on paper. */
    static void drawCenteredOnPaper(String text, float surfaceX, float surfaceY,
            float depth, float width, float height, int lines, int color,
            PoseStack poses, MultiBufferSource buffers, int light, Font font) {
        drawCentered(text, surfaceX, surfaceY, depth, width, height, lines, color,
                true, true, paperLineOffset(font.lineHeight), poses, buffers, light, font,
                Font.DisplayMode.NORMAL);
    }

    /** Inset between the line height and the glyph body. */
    static float paperLineOffset(int lineHeight) {
        // With a line height of 9, this gives (9 - 7) / 2 = 1 unit of shift.
        return (lineHeight - PAPER_GLYPH_HEIGHT) / 2f;
    }

    static void drawLeft(String text, float surfaceX, float surfaceY, float depth,
            float width, float height, int lines, int color,
            PoseStack poses, MultiBufferSource buffers, int light, Font font) {
        // Lines start at x 0 of the rotated pose instead of being centred on surfaceX.
        drawCentered(text, surfaceX, surfaceY, depth, width, height, lines, color,
                true, false, 0f, poses, buffers, light, font,
                Font.DisplayMode.POLYGON_OFFSET);
    }

    static void drawCenteredNorth(String text, float surfaceX, float surfaceY, float depth,
            float width, float height, int lines, int color,
            PoseStack poses, MultiBufferSource buffers, int light, Font font) {
        // No 180° turn, so the text reads from the side the unrotated pose faces.
        drawCentered(text, surfaceX, surfaceY, depth, width, height, lines, color,
                false, true, 0f, poses, buffers, light, font,
                Font.DisplayMode.POLYGON_OFFSET);
    }

    static void drawCenteredTop(String text, float surfaceX, float topY, float surfaceZ,
            float width, float depth, int lines, int color,
            PoseStack poses, MultiBufferSource buffers, int light, Font font) {
        drawCenteredTop(text, surfaceX, topY, surfaceZ, width, depth, lines, color, 0f,
                poses, buffers, light, font);
    }

    /**
     * Renders text on an upward-facing item surface.
     * {@code faceRollDegrees} rotates text within the face before it turns up.
     */
    static void drawCenteredTop(String text, float surfaceX, float topY, float surfaceZ,
            float width, float depth, int lines, int color, float faceRollDegrees,
            PoseStack poses, MultiBufferSource buffers, int light, Font font) {
        // Empty text returns before pushing the pose, so the stack stays balanced.
        if (text.isEmpty()) return;
        TextLayout layout = fit(font, Component.literal(text), width, depth, lines);
        poses.pushPose();
        poses.translate(surfaceX, topY, surfaceZ);
        if (faceRollDegrees != 0f) {
            poses.mulPose(Axis.YP.rotationDegrees(faceRollDegrees));
        }
        // Preserve the top-to-bottom text reading order when turning +Z to +Y.
        poses.mulPose(Axis.XP.rotationDegrees(-90f));
        // Negative y scale flips the font's downward-growing y so that lines stack downward on the
        // surface.
        poses.scale(layout.scale(), -layout.scale(), layout.scale());

        // Centres the block: two lines at lineHeight 9 give height 18, so the lines sit at y -9
        // and 0.
        float firstLine = -layout.height() / 2f;
        for (int line = 0; line < layout.lines().size(); line++) {
            FormattedCharSequence visual = layout.lines().get(line);
            float x = -font.width(visual) / 2f;
            float y = firstLine + line * font.lineHeight;
            font.drawInBatch(visual, x, y, color, false, poses.last().pose(), buffers,
                    Font.DisplayMode.POLYGON_OFFSET, 0, light);
        }
        poses.popPose();
    }

    private static void drawCentered(String text, float surfaceX, float surfaceY, float depth,
            float width, float height, int lines, int color, boolean southFace, boolean horizontalCentering,
            float baselineOffset, PoseStack poses, MultiBufferSource buffers, int light, Font font,
            Font.DisplayMode displayMode) {
        if (text.isEmpty()) return;
        TextLayout layout = fit(font, Component.literal(text), width, height, lines);
        poses.pushPose();
        poses.translate(surfaceX, surfaceY, depth);
        // A 180° turn about Y makes the text read from the opposite side.
        if (southFace) poses.mulPose(Axis.YP.rotationDegrees(180f));
        poses.scale(layout.scale(), -layout.scale(), layout.scale());

        float firstLine = -layout.height() / 2f + baselineOffset;
        for (int line = 0; line < layout.lines().size(); line++) {
            FormattedCharSequence visual = layout.lines().get(line);
            int lineWidth = font.width(visual);
            // When left-aligned, every line begins at x 0.
            float x = horizontalCentering ? -lineWidth / 2f : 0f;
            float y = firstLine + line * font.lineHeight;
            font.drawInBatch(visual, x, y, color, false, poses.last().pose(), buffers,
                    displayMode, 0, light);
        }
        poses.popPose();
    }

    private static TextLayout fit(Font font, Component source, float maxWidth,
            float maxHeight, int maxLines) {
        // Clamped to at least 1 so split and the binary search get a positive width; splitting at
        // the text's own width gives the fewest lines it can take.
        int fullWidth = Math.max(1, font.width(source));
        List<FormattedCharSequence> complete = List.copyOf(font.split(source, fullWidth));
        // If split returns nothing, the whole text is used as a single line so that later code
        // always has at least one line.
        if (complete.isEmpty()) complete = List.of(source.getVisualOrderText());
        int mandatoryLines = complete.size();
        // The budget never drops below the forced line count, and a maxLines of 0 or less is
        // treated as 1.
        int lineBudget = Math.max(mandatoryLines, Math.max(1, maxLines));
        // The unwrapped layout is the baseline; a wrap replaces it only with a strictly larger
        // scale, so ties keep fewer lines.
        TextLayout best = fittedLayout(font, complete, maxWidth, maxHeight);
        // Try each allowed line count with its narrowest wrap and keep the largest scale.
        for (int lineLimit = mandatoryLines; lineLimit <= lineBudget; lineLimit++) {
            // Binary search for the narrowest width whose split stays within lineLimit; fullWidth
            // already meets any limit from mandatoryLines upward, so it is a safe default.
            int low = 1;
            int high = fullWidth;
            int wrapWidth = fullWidth;
            while (low <= high) {
                // The unsigned shift halves low + high without the sign flip that an int overflow
                // would cause.
                int candidate = (low + high) >>> 1;
                if (font.split(source, candidate).size() <= lineLimit) {
                    wrapWidth = candidate;
                    high = candidate - 1;
                } else {
                    low = candidate + 1;
                }
            }
            List<FormattedCharSequence> lines = List.copyOf(font.split(source, wrapWidth));
            // Discards a wrap that split into more lines than the budget or into none.
            if (!lines.isEmpty() && lines.size() <= lineBudget) {
                TextLayout candidate = fittedLayout(font, lines, maxWidth, maxHeight);
                if (candidate.scale() > best.scale()) best = candidate;
            }
        }
        return best;
    }

    private static TextLayout fittedLayout(Font font, List<FormattedCharSequence> lines, float maxWidth,
            float maxHeight) {
        int widest = lines.stream().mapToInt(font::width).max().orElse(1);
        int height = lines.size() * font.lineHeight;
        // The tighter axis wins: maxWidth 0.5 with widest 50 gives 0.01, maxHeight 0.2 with height
        // 18 gives about 0.011, so the scale is 0.01.
        float scale = Math.min(maxWidth / Math.max(1, widest),
                maxHeight / Math.max(1, height));
        return new TextLayout(lines, scale, height);
    }

    /**
     * height is the unscaled block height in font units, which is lines times lineHeight.
     */
    private record TextLayout(List<FormattedCharSequence> lines, float scale, int height) {
    }
}
