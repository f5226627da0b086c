/*
 * Colours each character of an edit box from the per-character colours returned by
 * BridgeOutputSyntaxHighlighter.colorize. The responder installed in the constructor rebuilds the
 * style array only when the value changes, then calls the external responder. The formatter looks
 * styles up by absolute index, so a scrolled visible slice still lines up with the full text.
 * Typed characters pass through InputSymbols.toAscii before insertion.
 */
package com.daltedex.client.screen;

import com.daltedex.data.InputSymbols;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Edit box whose text is coloured by the bridge output syntax highlighter. */
final class StructuredSyntaxEditBox extends SelectableEditBox {
    private static final Style DEFAULT_STYLE = Style.EMPTY.withColor(0xF2E7C9);

    /**
     * These start empty, so characters use DEFAULT_STYLE until the first changed value is
     * highlighted.
     */
    private String highlightedValue = "";
    private Style[] styles = new Style[0];
    private Consumer<String> responder;

    StructuredSyntaxEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
        setBordered(false);
        setTextColor(0xFFF2E7C9);
        setTextShadow(false);
        setFormatter(this::formatSyntax);
        // Refresh the highlight styles for a changed value, then forward it to the external responder.
        super.setResponder(value -> {
            if (!highlightedValue.equals(value)) {
                highlightedValue = value;
                int[] colours = BridgeOutputSyntaxHighlighter.colorize(value);
                styles = new Style[colours.length];
                // The map shares one Style per distinct colour, and the alpha bits are dropped by
                // the 0xFFFFFF mask.
                Map<Integer, Style> cache = new HashMap<>();
                for (int i = 0; i < colours.length; i++) {
                    styles[i] = cache.computeIfAbsent(colours[i],
                        colour -> Style.EMPTY.withColor(colour & 0xFFFFFF));
                }
                // The external responder is called only for values that differ from the last
                // highlighted one.
                if (responder != null) responder.accept(value);
            }
        });
    }

    @Override
    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    @Override
    public boolean charTyped(char typedChar, int modifiers) {
        // Typed symbols are normalized to their ASCII form before insertion.
        char inserted = InputSymbols.toAscii(Character.toString(typedChar)).charAt(0);
        return super.charTyped(inserted, modifiers);
    }

    private FormattedCharSequence formatSyntax(String visible, int offset) {
        // The array is captured once, so a later refresh does not change a sequence that was
        // already returned.
        Style[] current = styles;
        return sink -> {
            int position = 0;
            while (position < visible.length()) {
                int codepoint = visible.codePointAt(position);
                // offset is where visible starts in the full value. Indices outside the style
                // array fall back to DEFAULT_STYLE.
                int source = offset + position;
                Style style = source >= 0 && source < current.length ? current[source] : DEFAULT_STYLE;
                if (!sink.accept(position, style, codepoint)) return false;
                // Advancing by code point means a surrogate pair takes the style at its first
                // index.
                position += Character.charCount(codepoint);
            }
            return true;
        };
    }
}
