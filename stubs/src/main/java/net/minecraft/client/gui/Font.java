// Stand-in for Minecraft's text renderer: fixed per-character widths so layouts compute; drawing does nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public final int lineHeight = 9;

    /** Advance in GUI pixels of one code point (glyph plus one pixel of spacing). */
    public static int charWidth(int codePoint) {
        // A fixed table stands in for the glyph metrics Minecraft loads from its font resources,
        // so widths differ wherever a real font's glyph widths do.
        return switch (codePoint) {
            case ' ' -> 4;
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case 't', 'I', '[', ']', '(', ')', '{', '}', '"', '*' -> 4;
            case 'f', 'k', '<', '>' -> 5;
            case '\n', '\r' -> 0;
            default -> codePoint < 32 ? 0 : 6;
        };
    }

    public int width(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            width += charWidth(cp);
            i += Character.charCount(cp);
        }
        return width;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] width = {0};
        text.accept((index, style, codePoint) -> {
            width[0] += charWidth(codePoint);
            return true;
        });
        return width[0];
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int width = 0;
        if (tail) {
            int i = text.length();
            while (i > 0) {
                int cp = text.codePointBefore(i);
                width += charWidth(cp);
                if (width > maxWidth) {
                    break;
                }
                i -= Character.charCount(cp);
            }
            return text.substring(i);
        }
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            width += charWidth(cp);
            if (width > maxWidth) {
                break;
            }
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        String s = text.getString();
        String cut = plainSubstrByWidth(s, maxWidth);
        if (cut.length() == s.length()) {
            return text;
        }
        Style style = text instanceof Component c ? c.getStyle() : Style.EMPTY;
        return Component.literal(cut).withStyle(style);
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Every line gets only the outer component's style, so styles of siblings are lost, unlike
        // Minecraft's split, which keeps the style of each part.
        Style style = text instanceof Component c ? c.getStyle() : Style.EMPTY;
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) {
            lines.add(sequence(line, style));
        }
        return lines;
    }

    /** Breaks text at newlines and then at the last space that fits the width (or mid-word when none does). */
    static List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (true) {
                String fit = new Font().plainSubstrByWidth(rest, Math.max(0, maxWidth));
                if (fit.length() >= rest.length()) {
                    lines.add(rest);
                    break;
                }
                int space = fit.lastIndexOf(' ');
                if (space > 0) {
                    lines.add(rest.substring(0, space));
                    rest = rest.substring(space + 1);
                } else {
                    int cut = Math.max(fit.length(), Character.charCount(rest.codePointAt(0)));
                    lines.add(rest.substring(0, cut));
                    rest = rest.substring(cut);
                }
                if (rest.isEmpty()) {
                    break;
                }
            }
        }
        return lines;
    }

    private static FormattedCharSequence sequence(String line, Style style) {
        return sink -> {
            for (int i = 0; i < line.length(); ) {
                int cp = line.codePointAt(i);
                if (!sink.accept(i, style, cp)) {
                    return false;
                }
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    public int wordWrapHeight(String text, int maxWidth) {
        return lineHeight * wrap(text, maxWidth).size();
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return lineHeight * wrap(text.getString(), maxWidth).size();
    }

    public boolean isBidirectional() {
        // Always false here, whatever the language; Minecraft's reports whether the selected
        // language is bidirectional.
        return false;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        // Draws nothing and only returns the end x that Minecraft's drawInBatch returns: x plus
        // the text width plus one for a shadow.
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public void drawInBatch8xOutline(FormattedCharSequence text, float x, float y, int color, int outlineColor,
            Matrix4f pose, MultiBufferSource buffers, int packedLight) {
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
