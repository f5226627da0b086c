package com.daltedex.client.screen;

import com.daltedex.data.InputSymbols;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Edit box for a frequency expression: punctuation is typed as ASCII, and characters that no
 * frequency can hold (whitespace, controls, format characters and '|') are dropped from typed or
 * pasted text.
 */
public class FrequencyEditBox extends PunctuationEditBox {
    public FrequencyEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
    }

    /**
     * Filtering by code point keeps or drops a supplementary character whole, never half a
     * surrogate pair.
     */
    @Override
    public void insertText(String text) {
        // Converted first, so a fullwidth '｜' is caught as the '|' it becomes.
        StringBuilder kept = new StringBuilder(text.length());
        InputSymbols.toAscii(text).codePoints()
                .filter(codePoint -> codePoint != '|' && !Character.isWhitespace(codePoint)
                        && !Character.isSpaceChar(codePoint) && !Character.isISOControl(codePoint)
                        && Character.getType(codePoint) != Character.FORMAT)
                .forEach(kept::appendCodePoint);
        super.insertText(kept.toString());
    }
}
