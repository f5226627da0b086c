/*
 * Drives inline ghost completion and whole-text formatting for a single rule editor through the
 * small Editor interface. The suggestion from StructuredRuleSuggestions is cached against the last
 * observed text and cursor, and it is recomputed only when either of those changes. Changing the
 * channel names or the condition flag clears the observed text to force a recomputation. ghostText
 * feeds rendering, and keyPressed applies either the formatter or the pending suggestion, then
 * dismisses.
 */
package com.daltedex.client.screen;

import java.util.List;
import java.util.function.Supplier;

import org.lwjgl.glfw.GLFW;

/**
 * Stateful inline ghost completion and formatting for one rule editor.
 */
public final class StructuredRuleCompletion {
    /** Minimal editor contract the completion operates on. */
    public interface Editor {
        String value();

        int cursor();

        void replace(int from, int to, String replacement, int caret);

        boolean available();

        default int maximumLength() {
            return 4096;
        }
    }

    private final Editor editor;
    private Supplier<List<String>> channelNames = List::of;
    private String observed;
    /**
     * Together with a null observed text, -1 guarantees that the first refresh computes a
     * suggestion.
     */
    private int observedCursor = -1;
    private boolean condition;
    private StructuredRuleSuggestions.Suggestion suggestion;

    public StructuredRuleCompletion(Editor editor) {
        this.editor = editor;
    }

    public void setChannelNames(Supplier<List<String>> names) {
        this.channelNames = names;
        observed = null;
    }

    public void setCondition(boolean condition) {
        this.condition = condition;
        observed = null;
    }

    public void dismiss() {
        suggestion = null;
        // Recording the current text and cursor makes refresh skip recomputation, so a dismissed
        // suggestion stays hidden until the user edits or moves the cursor.
        observed = editor.value();
        observedCursor = editor.cursor();
    }

    private void refresh() {
        if (!editor.available()) {
            dismiss();
            return;
        }
        String value = editor.value();
        int cursor = editor.cursor();
        if (value.equals(observed) && cursor == observedCursor) {
            return;
        }
        observed = value;
        observedCursor = cursor;
        suggestion = StructuredRuleSuggestions.inline(
                value, cursor, condition, channelNames.get());
        // This is the length after replacing [from, to) with the insertion. For example, 4090
        // characters with 2 replaced by 10 gives 4098, which exceeds 4096, so the suggestion is
        // dropped.
        if (suggestion != null && value.length() - (suggestion.to() - suggestion.from())
                + suggestion.insertion().length() > editor.maximumLength()) {
            suggestion = null;
        }
    }

    /** Part of the pending suggestion after the caret, minus text already present after it. */
    public String ghostText() {
        refresh();
        if (suggestion == null) {
            return "";
        }
        // The offset counts how much of the insertion was already typed before the caret. For
        // example, with from 5 and cursor 7, the insertion "channel" leaves the suffix "annel".
        int offset = editor.cursor() - suggestion.from();
        if (offset < 0 || offset > suggestion.insertion().length()) {
            return "";
        }
        String suffix = suggestion.insertion().substring(offset);
        String retained = editor.value().substring(editor.cursor(), suggestion.to());
        // Text up to `to` that already follows the caret is trimmed off the end. With "el" after
        // the caret, the suffix "annel" shows as "ann".
        return retained.isEmpty() || !suffix.endsWith(retained)
                ? suffix : suffix.substring(0, suffix.length() - retained.length());
    }

    /**
     * Map a pointer x on the caret's line back to editor coordinates by skipping the ghost text
     * drawn after the caret; positions inside the ghost text snap to the caret.
     */
    public static double pointerX(
            double x, int pointerLine, int caretLine, int caretX, int ghostWidth
    ) {
        if (ghostWidth <= 0 || pointerLine != caretLine || x <= caretX) {
            return x;
        }
        // For example, with caretX 50 and ghost width 20, x 60 snaps to 50 and x 80 maps to 60.
        return x <= caretX + ghostWidth ? caretX : x - ghostWidth;
    }

    /** Handles Ctrl+Shift+F formatting and Tab completion; other keys are not consumed. */
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (!editor.available()) {
            return false;
        }
        // Super counts as Control, so the shortcut works with either key.
        boolean control = (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        if (key == GLFW.GLFW_KEY_F && control && shift) {
            String before = editor.value();
            String formatted = StructuredRuleSuggestions.format(before, condition);
            // The caret keeps its index, clamped to the formatted text length.
            editor.replace(0, before.length(), formatted, Math.min(editor.cursor(), formatted.length()));
            dismiss();
            return true;
        }
        // Only a bare Tab accepts a suggestion. When there is none, it returns false so the Tab
        // keeps its normal meaning.
        if (key == GLFW.GLFW_KEY_TAB && !shift && !control && (modifiers & GLFW.GLFW_MOD_ALT) == 0) {
            refresh();
            if (suggestion == null) {
                return false;
            }
            StructuredRuleSuggestions.Suggestion accepted = suggestion;
            editor.replace(
                    accepted.from(), accepted.to(), accepted.insertion(),
                    accepted.from() + accepted.caret());
            dismiss();
            return true;
        }
        return false;
    }
}
