// Stand-in for Minecraft's one-line text field: value, cursor, selection, max length, filter and responder work for real.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public class EditBox extends AbstractWidget implements Renderable {
    public static final int BACKWARDS = -1;
    public static final int FORWARDS = 1;
    public static final int DEFAULT_TEXT_COLOR = 14737632;
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = DEFAULT_TEXT_COLOR;
    private int textColorUneditable = 7368816;
    private String suggestion;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private BiFunction<String, Integer, FormattedCharSequence> formatter;
    private Component hint;
    private boolean textShadow = true;

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) {
            setValue(previous.getValue());
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    @Override
    protected net.minecraft.network.chat.MutableComponent createNarrationMessage() {
        return Component.translatable("gui.narrate.editBox", getMessage(), value);
    }

    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            moveCursorToEnd(false);
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    public String getValue() {
        return value;
    }

    public String getHighlighted() {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        return value.substring(start, end);
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void insertText(String textToWrite) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() - (start - end);
        if (room <= 0) {
            return;
        }
        String text = filterText(textToWrite);
        int length = text.length();
        if (room < length) {
            if (Character.isHighSurrogate(text.charAt(room - 1))) {
                room--;
            }
            text = text.substring(0, room);
            length = room;
        }
        String next = new StringBuilder(value).replace(start, end, text).toString();
        if (filter.test(next)) {
            value = next;
            setCursorPosition(start + length);
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    private static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c != 167 && c >= ' ' && c != 127) {
                out.append(c);
            }
        }
        return out.toString();
    }

    private void onValueChange(String newText) {
        if (responder != null) {
            responder.accept(newText);
        }
    }

    private void deleteText(int count) {
        if (Screen.hasControlDown()) {
            deleteWords(count);
        } else {
            deleteChars(count);
        }
    }

    public void deleteWords(int count) {
        if (!value.isEmpty()) {
            if (highlightPos != cursorPos) {
                insertText("");
            } else {
                deleteCharsToPos(getWordPosition(count));
            }
        }
    }

    public void deleteChars(int count) {
        deleteCharsToPos(getCursorPos(count));
    }

    public void deleteCharsToPos(int pos) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int start = Math.min(pos, cursorPos);
        int end = Math.max(pos, cursorPos);
        if (start != end) {
            String next = new StringBuilder(value).delete(start, end).toString();
            if (filter.test(next)) {
                value = next;
                moveCursorTo(start, false);
                onValueChange(value);
            }
        }
    }

    public int getWordPosition(int numWords) {
        return getWordPosition(numWords, getCursorPosition());
    }

    private int getWordPosition(int numWords, int pos) {
        int i = pos;
        boolean backwards = numWords < 0;
        for (int k = 0; k < Math.abs(numWords); k++) {
            if (!backwards) {
                int len = value.length();
                i = value.indexOf(' ', i);
                if (i == -1) {
                    i = len;
                } else {
                    while (i < len && value.charAt(i) == ' ') {
                        i++;
                    }
                }
            } else {
                while (i > 0 && value.charAt(i - 1) == ' ') {
                    i--;
                }
                while (i > 0 && value.charAt(i - 1) != ' ') {
                    i--;
                }
            }
        }
        return i;
    }

    public void moveCursor(int delta, boolean select) {
        moveCursorTo(getCursorPos(delta), select);
    }

    private int getCursorPos(int delta) {
        int pos = cursorPos;
        if (delta > 0) {
            for (int i = 0; i < delta && pos < value.length(); i++) {
                pos += Character.isHighSurrogate(value.charAt(pos)) && pos + 1 < value.length() ? 2 : 1;
            }
        } else {
            for (int i = 0; i < -delta && pos > 0; i++) {
                pos -= Character.isLowSurrogate(value.charAt(pos - 1)) && pos > 1 ? 2 : 1;
            }
        }
        return pos;
    }

    public void moveCursorTo(int delta, boolean select) {
        setCursorPosition(delta);
        if (!select) {
            setHighlightPos(cursorPos);
        }
        onValueChange(value);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Mth.clamp(pos, 0, value.length());
        scrollTo(cursorPos);
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isActive() || !isFocused()) {
            return false;
        }
        boolean select = Screen.hasShiftDown();
        if (Screen.isSelectAll(keyCode)) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        } else if (Screen.isCopy(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            return true;
        } else if (Screen.isPaste(keyCode)) {
            if (isEditable()) {
                insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            }
            return true;
        } else if (Screen.isCut(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            if (isEditable()) {
                insertText("");
            }
            return true;
        }
        switch (keyCode) {
            case 259:
                if (isEditable()) {
                    deleteText(-1);
                }
                return true;
            case 261:
                if (isEditable()) {
                    deleteText(1);
                }
                return true;
            case 262:
                if (Screen.hasControlDown()) {
                    moveCursorTo(getWordPosition(1), select);
                } else {
                    moveCursor(1, select);
                }
                return true;
            case 263:
                if (Screen.hasControlDown()) {
                    moveCursorTo(getWordPosition(-1), select);
                } else {
                    moveCursor(-1, select);
                }
                return true;
            case 268:
                moveCursorToStart(select);
                return true;
            case 269:
                moveCursorToEnd(select);
                return true;
            default:
                return false;
        }
    }

    public boolean canConsumeInput() {
        return isActive() && isFocused() && isEditable();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (codePoint != 167 && codePoint >= ' ' && codePoint != 127) {
            if (isEditable) {
                insertText(Character.toString(codePoint));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = Mth.floor(mouseX) - getX();
        if (bordered) {
            offset -= 4;
        }
        String visible = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        moveCursorTo(font.plainSubstrByWidth(visible, offset).length() + displayPos, Screen.hasShiftDown());
    }

    @Override
    public void playDownSound(net.minecraft.client.sounds.SoundManager handler) {
    }

    /**
     * Draws nothing in this stub, unlike Minecraft's EditBox, which draws the border, visible
     * text, cursor, selection, suggestion and hint here; the colours, shadow flag, formatter,
     * suggestion and hint stored by this stub are kept but never shown.
     */
    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    private int getMaxLength() {
        return maxLength;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    @Override
    public void setFocused(boolean focused) {
        if (canLoseFocus || focused) {
            super.setFocused(focused);
        }
    }

    private boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean enabled) {
        isEditable = enabled;
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public void setHighlightPos(int position) {
        highlightPos = Mth.clamp(position, 0, value.length());
        scrollTo(highlightPos);
    }

    private void scrollTo(int position) {
        if (font == null) {
            return;
        }
        displayPos = Math.min(displayPos, value.length());
        int inner = getInnerWidth();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), inner);
        int end = shown.length() + displayPos;
        if (position == displayPos) {
            displayPos -= font.plainSubstrByWidth(value, inner, true).length();
        }
        if (position > end) {
            displayPos += position - end;
        } else if (position <= displayPos) {
            displayPos -= displayPos - position;
        }
        displayPos = Mth.clamp(displayPos, 0, value.length());
    }

    public void setCanLoseFocus(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public int getScreenX(int charNum) {
        return charNum > value.length() ? getX() : getX() + font.width(value.substring(0, charNum));
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, createNarrationMessage());
    }

    public void setTextShadow(boolean textShadow) {
        this.textShadow = textShadow;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }
}
