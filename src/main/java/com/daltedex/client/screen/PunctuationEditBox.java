package com.daltedex.client.screen;

import com.daltedex.data.InputSymbols;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Edit box that turns CJK, typographic and fullwidth punctuation into its ASCII form as it is
 * typed or pasted, so an input method gives the same text as an ASCII keyboard. Values set by code
 * are kept as they are.
 */
public class PunctuationEditBox extends SelectableEditBox {
    public PunctuationEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
    }

    /** Typing and pasting both arrive here, so one conversion covers them. */
    @Override
    public void insertText(String text) {
        // FrequencyEditBox runs toAscii before calling this, so its text passes the conversion
        // twice.
        super.insertText(InputSymbols.toAscii(text));
    }
}
