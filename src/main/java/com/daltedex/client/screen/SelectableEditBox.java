/*
 * Extends the vanilla edit box with click-and-drag selection, clipboard shortcuts, and cursor
 * positions that never split a surrogate pair. A left press inside the box sets a selecting flag.
 * Drags then re-run the click handling with an extending flag raised, and the moveCursorTo
 * override turns that flag into a selection extension. The responder wrapper forwards a value only
 * when it differs from the last one forwarded. The cursor and anchor can be saved and restored as
 * an EditingState.
 */
package com.daltedex.client.screen;

import com.daltedex.client.AFNTextInput;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Edit box with mouse drag selection, surrogate-safe cursor positions and clipboard shortcuts.
 */
public class SelectableEditBox extends EditBox {
    private boolean selecting;
    private boolean extendingSelection;
    private int selectionAnchor;
    /**
     * The last value forwarded to the caller's responder. It starts as the text at the moment
     * setResponder was called.
     */
    private String reportedValue;

    public SelectableEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
    }

    @Override
    public void setValue(String value) {
        // Setting the text it already holds is a no-op, so the cursor and selection stay where
        // they are.
        if (!getValue().equals(value)) {
            super.setValue(value);
        }
    }

    /** Vanilla echoes setValue as well as user input; only a real change may notify callers. */
    @Override
    public void setResponder(Consumer<String> responder) {
        // The current text becomes the baseline, so an echo of unchanged text is swallowed.
        reportedValue = getValue();
        super.setResponder(value -> {
            if (value.equals(reportedValue)) {
                return;
            }
            reportedValue = value;
            if (responder != null) {
                responder.accept(value);
            }
        });
    }

    /** Move a UTF-16 index to the nearest boundary at or before it (never inside a pair). */
    private int boundary(int position) {
        String value = getValue();
        int target = Math.clamp(position, 0, value.length());
        // For example, in "a" followed by one emoji (length 3), position 2 falls between the high
        // surrogate at 1 and the low surrogate at 2, so it moves back to 1. Out-of-range positions
        // are first clamped to 0 through the length.
        return target > 0 && target < value.length()
                && Character.isHighSurrogate(value.charAt(target - 1))
                && Character.isLowSurrogate(value.charAt(target)) ? target - 1 : target;
    }

    @Override
    public void setCursorPosition(int position) {
        super.setCursorPosition(boundary(position));
    }

    @Override
    public void setHighlightPos(int position) {
        // The anchor is also kept locally, because editingState reports it from this field.
        selectionAnchor = boundary(position);
        super.setHighlightPos(selectionAnchor);
    }

    /** Snapshot of the cursor and the selection anchor. */
    public record EditingState(int cursor, int anchor) {}

    public EditingState editingState() {
        return new EditingState(getCursorPosition(), selectionAnchor);
    }

    /** Restore the cursor and selection anchor without changing the text. */
    public void restoreEditingState(EditingState state) {
        // Both values pass through the boundary-snapping overrides, so a state saved before the
        // text changed still lands on a valid boundary.
        setHighlightPos(state.anchor());
        setCursorPosition(state.cursor());
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (visible && active && isFocused()) {
            if (AFNTextInput.hasClipboardModifier(modifiers)) {
                switch (key) {
                    case GLFW.GLFW_KEY_A -> {
                        // Moving the cursor to the end and then anchoring at 0 selects the whole
                        // text.
                        moveCursorToEnd(false);
                        setHighlightPos(0);
                        return true;
                    }
                    case GLFW.GLFW_KEY_C -> {
                        AFNTextInput.copy(getHighlighted(), getValue());
                        return true;
                    }
                    case GLFW.GLFW_KEY_V -> {
                        // Paste only while the box is editable, but always consume the shortcut.
                        if (canConsumeInput()) {
                            insertText(AFNTextInput.clipboard());
                        }
                        return true;
                    }
                    default -> {
                        // Other shortcuts fall through to vanilla handling.
                    }
                }
            }
            // Keys without the clipboard modifier, and unhandled letters, keep vanilla editing
            // behaviour.
            return super.keyPressed(key, scan, modifiers);
        }
        // A box that is hidden, inactive or unfocused never consumes keys.
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && active && visible && isMouseOver(mouseX, mouseY)) {
            if (!isFocused()) {
                // Focus is taken before onClick so that the press positions the cursor in a
                // focused box.
                setFocused(true);
            }
            // This flag arms mouseDragged. Only a press that landed in this box can start a drag
            // selection.
            selecting = true;
            onClick(mouseX, mouseY, button);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(
            double mouseX,
            double mouseY,
            int button,
            double dragX,
            double dragY
    ) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && selecting && isFocused() && active && visible) {
            // The flag is raised only while onClick runs, so any moveCursorTo it triggers keeps
            // the anchor from the original press. The finally block clears it even if onClick
            // throws.
            extendingSelection = true;
            try {
                onClick(mouseX, mouseY, button);
            } finally {
                extendingSelection = false;
            }
            return true;
        }
        return false;
    }

    /** While dragging, cursor moves extend the selection instead of collapsing it. */
    @Override
    public void moveCursorTo(int position, boolean select) {
        super.moveCursorTo(position, select || extendingSelection);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return false;
        }
        // A left release is consumed only when it ends a selection this box started. Releases of
        // other buttons are never consumed.
        boolean wasSelecting = selecting;
        selecting = false;
        return wasSelecting;
    }

    boolean isPointerSelecting() {
        // Reports a drag in progress only while the box can still accept input.
        return selecting && isFocused() && visible && active;
    }
}
