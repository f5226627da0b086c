// Stand-in for Minecraft's multi-line text model: value, cursor, selection, limit and wrapped lines work for real.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;

public class MultilineTextField {
    public static final int NO_CHARACTER_LIMIT = Integer.MAX_VALUE;
    private final Font font;
    private final List<StringView> displayLines = new ArrayList<>();
    private String value = "";
    private int cursor;
    private int selectCursor;
    private boolean selecting;
    private int characterLimit = NO_CHARACTER_LIMIT;
    private final int width;
    private Consumer<String> valueListener = value -> {
    };
    private Runnable cursorListener = () -> {
    };

    public MultilineTextField(Font font, int width) {
        this.font = font;
        this.width = width;
        setValue("");
    }

    public int characterLimit() {
        return characterLimit;
    }

    public void setCharacterLimit(int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Character limit cannot be negative");
        }
        characterLimit = limit;
    }

    public boolean hasCharacterLimit() {
        return characterLimit != NO_CHARACTER_LIMIT;
    }

    public void setValueListener(Consumer<String> listener) {
        valueListener = listener;
    }

    public void setCursorListener(Runnable listener) {
        cursorListener = listener;
    }

    public void setValue(String text) {
        value = truncateFullText(text);
        cursor = value.length();
        selectCursor = cursor;
        onValueChange();
    }

    public String value() {
        return value;
    }

    public void insertText(String text) {
        if (text.isEmpty() && !hasSelection()) {
            return;
        }
        String filtered = truncateInsertionText(filterText(text));
        StringView selected = getSelected();
        value = new StringBuilder(value).replace(selected.beginIndex(), selected.endIndex(), filtered).toString();
        cursor = selected.beginIndex() + filtered.length();
        selectCursor = cursor;
        onValueChange();
    }

    private static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\n' || c != 167 && c >= ' ' && c != 127) {
                out.append(c);
            }
        }
        return out.toString();
    }

    public void deleteText(int length) {
        if (!hasSelection()) {
            selectCursor = Mth.clamp(cursor + length, 0, value.length());
        }
        insertText("");
    }

    public int cursor() {
        return cursor;
    }

    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    public StringView getSelected() {
        return new StringView(Math.min(selectCursor, cursor), Math.max(selectCursor, cursor));
    }

    public int getLineCount() {
        return displayLines.size();
    }

    public int getLineAtCursor() {
        for (int i = 0; i < displayLines.size(); i++) {
            StringView line = displayLines.get(i);
            if (cursor >= line.beginIndex() && cursor <= line.endIndex()) {
                return i;
            }
        }
        return -1;
    }

    public StringView getLineView(int line) {
        return displayLines.get(Mth.clamp(line, 0, displayLines.size() - 1));
    }

    public void seekCursor(Whence whence, int position) {
        switch (whence) {
            case ABSOLUTE -> cursor = position;
            case RELATIVE -> cursor += position;
            case END -> cursor = value.length() + position;
        }
        cursor = Mth.clamp(cursor, 0, value.length());
        cursorListener.run();
        if (!selecting) {
            selectCursor = cursor;
        }
    }

    public void seekCursorLine(int offset) {
        if (offset == 0) {
            return;
        }
        int x = font.width(value.substring(getCursorLineView().beginIndex(), cursor)) + 2;
        StringView target = getCursorLineView(offset);
        int index = font.plainSubstrByWidth(value.substring(target.beginIndex(), target.endIndex()), x).length();
        seekCursor(Whence.ABSOLUTE, target.beginIndex() + index);
    }

    public void seekCursorToPoint(double x, double y) {
        int lineIndex = Mth.floor(y / 9.0);
        StringView line = displayLines.get(Mth.clamp(lineIndex, 0, displayLines.size() - 1));
        int index = font.plainSubstrByWidth(value.substring(line.beginIndex(), line.endIndex()), Mth.floor(x)).length();
        seekCursor(Whence.ABSOLUTE, line.beginIndex() + index);
    }

    public boolean keyPressed(int keyCode) {
        selecting = Screen.hasShiftDown();
        if (Screen.isSelectAll(keyCode)) {
            cursor = value.length();
            selectCursor = 0;
            return true;
        } else if (Screen.isCopy(keyCode)) {
            net.minecraft.client.Minecraft.getInstance().keyboardHandler.setClipboard(getSelectedText());
            return true;
        } else if (Screen.isPaste(keyCode)) {
            insertText(net.minecraft.client.Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        } else if (Screen.isCut(keyCode)) {
            net.minecraft.client.Minecraft.getInstance().keyboardHandler.setClipboard(getSelectedText());
            insertText("");
            return true;
        }
        // Control is never checked in this stub, so Left and Right move one character and Home and
        // End stay on the cursor's line, unlike Minecraft, where Control with Left or Right moves
        // by word and with Home or End goes to the start or end of the whole text.
        switch (keyCode) {
            case 257, 335 -> {
                insertText("\n");
                return true;
            }
            case 259 -> {
                deleteText(-1);
                return true;
            }
            case 261 -> {
                deleteText(1);
                return true;
            }
            case 262 -> {
                seekCursor(Whence.RELATIVE, 1);
                return true;
            }
            case 263 -> {
                seekCursor(Whence.RELATIVE, -1);
                return true;
            }
            case 264 -> {
                seekCursorLine(1);
                return true;
            }
            case 265 -> {
                seekCursorLine(-1);
                return true;
            }
            case 268 -> {
                seekCursor(Whence.ABSOLUTE, getCursorLineView().beginIndex());
                return true;
            }
            case 269 -> {
                seekCursor(Whence.ABSOLUTE, getCursorLineView().endIndex());
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public Iterable<StringView> iterateLines() {
        return displayLines;
    }

    public boolean hasSelection() {
        return selectCursor != cursor;
    }

    public String getSelectedText() {
        StringView selected = getSelected();
        return value.substring(selected.beginIndex(), selected.endIndex());
    }

    private StringView getCursorLineView() {
        return getCursorLineView(0);
    }

    private StringView getCursorLineView(int offset) {
        int line = getLineAtCursor();
        if (line < 0) {
            throw new IllegalStateException("Cursor is not within text (cursor = " + cursor + ", length = " + value.length() + ")");
        }
        return displayLines.get(Mth.clamp(line + offset, 0, displayLines.size() - 1));
    }

    private void reflowDisplayLines() {
        displayLines.clear();
        if (value.isEmpty()) {
            displayLines.add(StringView.EMPTY);
            return;
        }
        int start = 0;
        while (true) {
            int newline = value.indexOf('\n', start);
            int end = newline < 0 ? value.length() : newline;
            wrap(start, end);
            if (newline < 0) {
                break;
            }
            start = newline + 1;
        }
        if (value.charAt(value.length() - 1) == '\n') {
            displayLines.add(new StringView(value.length(), value.length()));
        }
    }

    private void wrap(int start, int end) {
        if (start == end) {
            displayLines.add(new StringView(start, end));
            return;
        }
        int pos = start;
        while (pos < end) {
            String rest = value.substring(pos, end);
            int fit = font.plainSubstrByWidth(rest, width).length();
            if (fit >= rest.length()) {
                displayLines.add(new StringView(pos, end));
                return;
            }
            if (fit == 0) {
                fit = Character.charCount(rest.codePointAt(0));
            }
            int space = rest.lastIndexOf(' ', fit);
            int cut = space > 0 ? space + 1 : fit;
            displayLines.add(new StringView(pos, pos + (space > 0 ? space : fit)));
            pos += cut;
        }
    }

    private void onValueChange() {
        reflowDisplayLines();
        valueListener.accept(value);
        cursorListener.run();
    }

    private String truncateFullText(String text) {
        return hasCharacterLimit() && text.length() > characterLimit ? text.substring(0, characterLimit) : text;
    }

    private String truncateInsertionText(String text) {
        if (hasCharacterLimit()) {
            int room = characterLimit - value.length() + getSelected().length();
            room = Math.max(0, room);
            return text.length() > room ? text.substring(0, room) : text;
        }
        return text;
    }

    public record StringView(int beginIndex, int endIndex) {
        static final StringView EMPTY = new StringView(0, 0);

        int length() {
            return endIndex - beginIndex;
        }
    }
}
