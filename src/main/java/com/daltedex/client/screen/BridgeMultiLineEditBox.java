/*
 * Provides a multi-line text editor widget on top of Minecraft's MultiLineEditBox, swapping in its
 * own BridgeTextField that handles surrogate pairs, syntax colouring and completion ghost text.
 * Key, character and mouse events are checked against visibility, focus, editability and an
 * optional viewport clip, then forwarded to the inner field. The field's cursor listener drives
 * scrollToCursor. Rendering translates the pose by the scroll amount and lets the field draw only
 * the lines that are visible. The field is rebuilt whenever the width changes, so its limit and
 * listeners must be re-attached each time. Completion reaches the editor through an adapter
 * created in the constructor.
 */
package com.daltedex.client.screen;

import com.daltedex.client.AFNTextInput;
import com.daltedex.data.InputSymbols;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringUtil;
import org.lwjgl.glfw.GLFW;

public final class BridgeMultiLineEditBox extends MultiLineEditBox {
    private static final int TEXT_COLOR = -858167;
    private static final int PLACEHOLDER_COLOR = -4740462;
    private static final int SELECTION_COLOR = 1717278576;
    private static final int LINE_HEIGHT = 9;
    private static final int INNER_PADDING = 3;
    private final Font editorFont;
    private BridgeTextField editor;
    private Component hint;
    private List<FormattedCharSequence> hintLines;
    /**
     * Defaults to a no-op so attachListeners can always pass a non-null listener to the field.
     */
    private Consumer<String> responder = value -> {};
    /**
     * Effectively unlimited until setCharacterLimit narrows it; the completion adapter also checks
     * replacements against this value.
     */
    private int characterLimit = Integer.MAX_VALUE;
    private boolean editable = true;
    /**
     * Enables highlighted rendering, completion ghost text, raw clipboard pastes and indent-aware
     * Enter.
     */
    private boolean syntaxMode;
    private boolean conditionSyntaxMode;
    /**
     * True from a left click inside the box until the left button is released; mouseDragged
     * extends the selection only while it is set.
     */
    private boolean selecting;
    /**
     * Start time for the caret blink, reset on each focus gain so the caret shows at once.
     */
    private long focusedTime = Util.getMillis();
    /**
     * When null, the origin is treated as 0,0 and the plain GuiGraphics scissor is used.
     */
    private ScaledGuiTransform guiTransform;
    /**
     * Clip rectangle in transform-local coordinates; null means no clipping beyond the widget's
     * own bounds.
     */
    private ScaledGuiTransform.Bounds viewportClip;
    private final StructuredRuleCompletion completion;

    public BridgeMultiLineEditBox(
        Font font,
        int x,
        int y,
        int width,
        int height,
        Component placeholder,
        Component message
    ) {
        // Both dimensions are raised to at least 12 pixels, the same floor that setWidth and
        // setHeight apply.
        super(font, x, y, Math.max(12, width), Math.max(12, height), placeholder, message);
        editorFont = font;
        hint = Objects.requireNonNull(placeholder);
        hintLines = wrapHint(font, hint, getWidth());
        editor = new BridgeTextField(font, contentWidth());
        attachListeners();
        // The adapter reads the live editor field on every call, so it keeps working after
        // setWidth replaces the field.
        completion = new StructuredRuleCompletion(new StructuredRuleCompletion.Editor() {
            @Override
            public String value() {
                return getValue();
            }

            @Override
            public int cursor() {
                return editor.cursor();
            }

            @Override
            public int maximumLength() {
                return characterLimit;
            }

            @Override
            public void replace(int from, int to, String text, int caret) {
                // Rejects a replacement that would exceed the limit, e.g. value length 100,
                // replacing 3 chars with 10 gives 107, which is refused if the limit is 105.
                if (getValue().length() - (to - from) + text.length() > characterLimit) return;
                // Anchor at from and cursor at to selects the replaced range, so insertText
                // overwrites it; the caret is then placed where completion asked.
                restoreEditingState(new EditingState(to, from));
                editor.insertText(text);
                restoreEditingState(new EditingState(caret, caret));
            }

            @Override
            public boolean available() {
                // Completion is offered only in syntax mode, while input is accepted, with no
                // selection and with the box at least partly inside the viewport clip.
                return syntaxMode && canConsumeInput() && !editor.hasSelection() && overlapsViewport();
            }
        });
    }

    public BridgeMultiLineEditBox(
        Font font,
        int x,
        int y,
        int width,
        int height,
        Component message
    ) {
        this(font, x, y, width, height, Component.empty(), message);
    }

    public void setGuiTransform(ScaledGuiTransform transform) {
        guiTransform = transform;
    }

    public void setViewportClip(int left, int top, int right, int bottom) {
        viewportClip = new ScaledGuiTransform.Bounds(left, top, right, bottom);
    }

    public void clearViewportClip() {
        viewportClip = null;
    }

    public void setHint(Component hint) {
        this.hint = Objects.requireNonNull(hint);
        hintLines = wrapHint(editorFont, hint, getWidth());
    }

    public void setSyntaxMode(boolean syntaxMode) {
        this.syntaxMode = syntaxMode;
    }

    public void setConditionSyntaxMode(boolean enabled) {
        conditionSyntaxMode = enabled;
        // Turning condition mode on also turns syntax mode on; turning it off leaves syntax mode
        // as it was.
        if (enabled) setSyntaxMode(true);
        completion.setCondition(enabled);
    }

    public boolean syntaxCompletionKeyPressed(int key, int scan, int modifiers) {
        // Short-circuits so completion never sees keys outside syntax mode.
        return syntaxMode && completion.keyPressed(key, scan, modifiers);
    }

    public void setCompletionChannelNames(Supplier<List<String>> names) {
        completion.setChannelNames(names);
    }

    public void dismissSyntaxCompletion() {
        completion.dismiss();
    }

    public void scrollEditor(double delta) {
        // Lets the owning screen scroll the box, since mouseScrolled here never consumes the
        // wheel.
        setScrollAmount(scrollAmount() + delta);
    }

    public boolean isSyntaxMode() {
        return syntaxMode;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setMaxLength(int maximumLength) {
        setCharacterLimit(maximumLength);
    }

    public void setCharacterLimit(int maximumLength) {
        // Rejected before any state changes; zero is allowed and blocks every insertion through
        // the completion adapter.
        if (maximumLength < 0) throw new IllegalArgumentException("Character limit cannot be negative");
        characterLimit = maximumLength;
        // The null check covers calls made before the constructor assigns the field.
        if (editor != null) editor.setCharacterLimit(maximumLength);
    }

    public void setResponder(Consumer<String> responder) {
        setValueListener(responder);
    }

    public void setValueListener(Consumer<String> responder) {
        this.responder = Objects.requireNonNull(responder);
        // Stored as well as applied so a field rebuilt by setWidth gets the same listener.
        if (editor != null) editor.setValueListener(responder);
    }

    public void setValue(String value) {
        Objects.requireNonNull(value);
        // An identical value is skipped so the cursor, selection and scroll stay as they are.
        if (editor.value().equals(value)) return;
        editor.setValue(value);
        // Re-applying the current scroll lets setScrollAmount bring it back within range after the
        // content changes.
        setScrollAmount(scrollAmount());
    }

    public String getValue() {
        // Returns an empty string while the field is still unassigned during construction.
        return editor == null ? "" : editor.value();
    }

    public String value() {
        return getValue();
    }

    public void insertText(String text) {
        if (editable) editor.insertText(text);
    }

    public void moveCursorToEnd() {
        // Turning selecting off first makes the move drop any selection instead of extending it.
        editor.setSelecting(false);
        editor.seekCursor(Whence.END, 0);
    }

    public EditingState editingState() {
        // The anchor is the selection end opposite the cursor; equal values mean nothing is
        // selected.
        return new EditingState(editor.cursor(), editor.selectionAnchor());
    }

    public void restoreEditingState(EditingState state) {
        editor.setSelecting(false);
        // The anchor is placed first with selecting off, then selecting is turned on and the
        // cursor is moved, which selects the span between them; both are clamped to the value
        // length.
        editor.seekCursor(Whence.ABSOLUTE, Math.clamp(state.anchor(), 0, getValue().length()));
        editor.setSelecting(true);
        editor.seekCursor(Whence.ABSOLUTE, Math.clamp(state.cursor(), 0, getValue().length()));
        editor.setSelecting(false);
    }

    /**
     * Character indices into the value: cursor is where the caret sits and anchor is the fixed end
     * of the selection.
     */
    public record EditingState(int cursor, int anchor) {}

    @Override
    public void setWidth(int width) {
        // The comparison uses the clamped width so a request below 12 that maps to the current
        // width is a no-op.
        if (getWidth() == Math.max(12, width)) return;
        super.setWidth(Math.max(12, width));
        if (editor == null) return;
        hintLines = wrapHint(editorFont, hint, getWidth());
        String value = editor.value();
        int cursor = editor.cursor();
        int selectionAnchor = editor.selectionAnchor();
        // The wrap width is passed only when the field is built, so a new field is created and the
        // value, limit and selection are copied into it.
        BridgeTextField replacement = new BridgeTextField(editorFont, contentWidth());
        replacement.setCharacterLimit(characterLimit);
        replacement.setValue(value);
        // Seeking to the anchor, then seeking to the cursor with selecting on, rebuilds the same
        // selection in the new field.
        replacement.seekCursor(Whence.ABSOLUTE, selectionAnchor);
        replacement.setSelecting(true);
        replacement.seekCursor(Whence.ABSOLUTE, cursor);
        replacement.setSelecting(false);
        editor = replacement;
        // Listeners are re-attached because the old field still holds them and is now discarded.
        attachListeners();
        setScrollAmount(scrollAmount());
        scrollToCursor();
    }

    @Override
    public void setHeight(int height) {
        if (getHeight() == Math.max(12, height)) return;
        super.setHeight(Math.max(12, height));
        if (editor != null) {
            setScrollAmount(scrollAmount());
            scrollToCursor();
        }
    }

    private int contentWidth() {
        // Never below 1, so a box narrower than its padding still gets a valid wrap width.
        return Math.max(1, getWidth() - totalInnerPadding());
    }

    static List<FormattedCharSequence> wrapHint(Font font, Component hint, int width) {
        // Wraps 6 pixels narrower than the box, with a floor of 1; a 12 pixel box wraps the hint
        // at 6.
        return font.split(hint, Math.max(1, width - 6));
    }

    protected int innerPadding() {
        return INNER_PADDING;
    }

    protected int getMaxScrollAmount() {
        // Content height minus visible height, floored at 0; e.g. 20 lines is 180 pixels, so a
        // visible height of 60 allows 120 pixels of scroll.
        return Math.max(0, getInnerHeight() - (getHeight() - totalInnerPadding()));
    }

    private boolean insideViewport(double mouseX, double mouseY) {
        if (viewportClip == null) return true;
        // The clip is held in transform-local coordinates, so the origin is added to compare it
        // with screen-space mouse positions.
        int originX = guiTransform == null ? 0 : guiTransform.originX();
        int originY = guiTransform == null ? 0 : guiTransform.originY();
        return mouseX >= originX + viewportClip.left()
            && mouseX < originX + viewportClip.right()
            && mouseY >= originY + viewportClip.top()
            && mouseY < originY + viewportClip.bottom();
    }

    private boolean overlapsViewport() {
        if (viewportClip == null) return true;
        int originY = guiTransform == null ? 0 : guiTransform.originY();
        // Only the vertical span is tested, so a box scrolled out above or below the clip counts
        // as off-screen.
        return getY() + getHeight() > originY + viewportClip.top()
            && getY() < originY + viewportClip.bottom();
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Clicks and hover only register where the box and the viewport clip both contain the
        // pointer.
        return super.isMouseOver(mouseX, mouseY) && insideViewport(mouseX, mouseY);
    }

    private void attachListeners() {
        editor.setCharacterLimit(characterLimit);
        editor.setValueListener(responder);
        // Every cursor move scrolls the view so the caret line stays visible.
        editor.setCursorListener(this::scrollToCursor);
    }

    private void scrollToCursor() {
        int line = editor.getLineAtCursor();
        // A negative line index means there is no caret line, so the scroll is left unchanged.
        if (line < 0) return;
        double top = line * (double) LINE_HEIGHT;
        double bottom = top + LINE_HEIGHT;
        double visibleHeight = Math.max(1, getHeight() - totalInnerPadding());
        double scroll = scrollAmount();
        if (top < scroll) setScrollAmount(top);
        else if (bottom > scroll + visibleHeight) setScrollAmount(bottom - visibleHeight);
        else setScrollAmount(scroll);
    }

    public void renderWidget(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float partialTick
    ) {
        if (!visible) return;
        isHovered = isMouseOver(mouseX, mouseY);
        int originX = guiTransform == null ? 0 : guiTransform.originX();
        int originY = guiTransform == null ? 0 : guiTransform.originY();
        // The widget rectangle is inset by 1 pixel and moved into transform-local coordinates so
        // it can be intersected with the clip.
        int left = getX() + 1 - originX;
        int top = getY() + 1 - originY;
        int right = getX() + getWidth() - 1 - originX;
        int bottom = getY() + getHeight() - 1 - originY;
        if (viewportClip != null) {
            left = Math.max(left, viewportClip.left());
            top = Math.max(top, viewportClip.top());
            right = Math.min(right, viewportClip.right());
            bottom = Math.min(bottom, viewportClip.bottom());
        }
        // An empty intersection means the box is entirely clipped, so nothing is drawn and no
        // scissor is pushed.
        if (right <= left || bottom <= top) return;
        if (guiTransform == null) {
            graphics.enableScissor(left, top, right, bottom);
        } else {
            guiTransform.enableScissor(graphics, left, top, right, bottom);
        }
        // Nested finally blocks always pop the pose and disable the scissor, even if drawing
        // throws.
        try {
            graphics.pose().pushPose();
            try {
                // Translating by the scroll lets contents draw at unscrolled positions; the field
                // culls lines using the same offset.
                graphics.pose().translate(0.0, -scrollAmount(), 0.0);
                renderContents(graphics, mouseX, mouseY, partialTick);
            } finally {
                graphics.pose().popPose();
            }
            renderDecorations(graphics);
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Empty override, so no background is drawn.
     */
    protected void renderBackground(GuiGraphics graphics) {}

    protected void renderContents(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float partialTick
    ) {
        // The placeholder appears only when the box is empty and unfocused; focusing an empty box
        // shows the caret instead.
        if (editor.value().isEmpty() && !isFocused()) {
            int y = getY() + innerPadding();
            // Shows no more hint lines than fit; e.g. 30 pixels of visible height fits 3 lines
            // even if the hint wraps to 5.
            int lines = Math.min(hintLines.size(), (getHeight() - totalInnerPadding()) / LINE_HEIGHT);
            for (int index = 0; index < lines; index++) {
                graphics.drawString(editorFont, hintLines.get(index), getX() + innerPadding(), y, PLACEHOLDER_COLOR, false);
                y += LINE_HEIGHT;
            }
            return;
        }
        // The caret toggles every 300 ms from focus time: 250 ms in gives 0 and is shown, 450 ms
        // gives 1 and is hidden. A read-only box never shows it.
        boolean cursorVisible = editable && isFocused() && (Util.getMillis() - focusedTime) / 300L % 2L == 0L;
        editor.render(
            graphics,
            getX() + innerPadding(),
            getY() + innerPadding(),
            getY() + scrollAmount(),
            getY() + getHeight() + scrollAmount(),
            cursorVisible,
            syntaxMode,
            conditionSyntaxMode,
            syntaxMode ? completion.ghostText() : ""
        );
    }

    /**
     * Empty hook, run inside the scissor after the scroll translation is popped.
     */
    protected void renderDecorations(GuiGraphics graphics) {}

    public int preferredInnerHeight() {
        // An empty box reports the hint's height, at least one line; a hint wrapping to 3 lines
        // gives 27.
        return editor != null && editor.value().isEmpty()
            ? Math.max(1, hintLines.size()) * LINE_HEIGHT
            : getInnerHeight();
    }

    public int getInnerHeight() {
        // Returns one line's height while the field is still unassigned.
        return editor == null ? LINE_HEIGHT : editor.getLineCount() * LINE_HEIGHT;
    }

    protected boolean scrollbarVisible() {
        return getInnerHeight() > getHeight() - totalInnerPadding();
    }

    public int scrollbarWidth() {
        // Zero width, so no space is set aside for a scrollbar.
        return 0;
    }

    public boolean mouseClicked(
        double mouseX,
        double mouseY,
        int button
    ) {
        // Only the left button starts a selection, and only where isMouseOver also passes the
        // viewport clip.
        if (visible && active && button == 0 && isMouseOver(mouseX, mouseY)) {
            if (!isFocused()) setFocused(true);
            selecting = true;
            // Holding Shift keeps the current anchor, so the click extends the selection rather
            // than just moving the caret.
            editor.setSelecting(Screen.hasShiftDown());
            seekCursor(mouseX, mouseY);
            return true;
        }
        return false;
    }

    private void seekCursor(double mouseX, double mouseY) {
        // Converts the pointer to content coordinates, adding the scroll so lower lines map
        // correctly.
        double contentX = mouseX - getX() - innerPadding();
        double contentY = mouseY - getY() - innerPadding() + scrollAmount();
        String ghost = syntaxMode ? completion.ghostText() : "";
        // Account for the completion ghost text drawn after the caret on its line
        contentX = StructuredRuleCompletion.pointerX(
            contentX,
            (int) Math.floor(contentY / LINE_HEIGHT),
            editor.getLineAtCursor(),
            editor.cursorPixelX(),
            editorFont.width(ghost)
        );
        editor.seekCursorToPoint(contentX, contentY);
        // Any pointer-driven cursor move closes completion.
        completion.dismiss();
    }

    @Override
    public boolean mouseDragged(
        double mouseX,
        double mouseY,
        int button,
        double dragX,
        double dragY
    ) {
        if (visible && active && isFocused() && selecting && button == 0 && insideViewport(mouseX, mouseY)) {
            // Dragging above or below the box scrolls one line per drag event, so the selection
            // can reach text beyond the view.
            if (mouseY < getY()) setScrollAmount(scrollAmount() - LINE_HEIGHT);
            else if (mouseY >= getY() + getHeight()) setScrollAmount(scrollAmount() + LINE_HEIGHT);
            editor.setSelecting(true);
            seekCursor(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Other buttons are left alone; the return tells the caller whether a drag selection just
        // ended.
        if (button != 0) return false;
        boolean wasSelecting = selecting;
        selecting = false;
        editor.setSelecting(false);
        return wasSelecting;
    }

    public boolean mouseScrolled(
        double mouseX,
        double mouseY,
        double scrollX,
        double scrollY
    ) {
        // Never consumes the wheel; scrollEditor is the only scroll entry point here.
        return false;
    }

    public boolean canConsumeInput() {
        // All four conditions must hold before text may change; completion availability also
        // depends on this.
        return visible && active && editable && isFocused();
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !active || !isFocused()) return false;
        // Clipboard shortcuts are handled before completion and read-only checks, so select-all
        // and copy still work in a read-only box.
        if (AFNTextInput.hasClipboardModifier(modifiers)) {
            switch (keyCode) {
                case GLFW.GLFW_KEY_A -> {
                    // Cursor at the end and anchor at 0 selects the whole value.
                    restoreEditingState(new EditingState(getValue().length(), 0));
                    return true;
                }
                case GLFW.GLFW_KEY_C -> {
                    AFNTextInput.copy(editor.getSelectedText(), getValue());
                    return true;
                }
                case GLFW.GLFW_KEY_X -> {
                    AFNTextInput.copy(editor.getSelectedText(), "");
                    // Text is deleted only when editable and something is selected; the copy step
                    // runs either way.
                    if (editable && editor.hasSelection()) editor.insertText("");
                    return true;
                }
                case GLFW.GLFW_KEY_V -> {
                    if (editable) {
                        String clipboard = AFNTextInput.clipboard();
                        // Outside syntax mode the pasted text passes through InputSymbols.toAscii,
                        // as typed characters do.
                        editor.insertText(syntaxMode ? clipboard : InputSymbols.toAscii(clipboard));
                    }
                    return true;
                }
                default -> {}
            }
        }
        if (syntaxCompletionKeyPressed(keyCode, scanCode, modifiers)) return true;
        // A read-only box copies on cut without deleting and swallows keys that would change text,
        // so they never reach the field.
        if (!editable) {
            if (Screen.isCut(keyCode)) {
                Minecraft.getInstance().keyboardHandler.setClipboard(editor.getSelectedText());
                return true;
            }
            if (
                Screen.isPaste(keyCode)
                    || keyCode == GLFW.GLFW_KEY_ENTER
                    || keyCode == GLFW.GLFW_KEY_KP_ENTER
                    || keyCode == GLFW.GLFW_KEY_BACKSPACE
                    || keyCode == GLFW.GLFW_KEY_DELETE
            ) return true;
        }
        // In syntax mode Enter inserts the text from StructuredRuleSuggestions.newlineIndent for
        // the current cursor instead of the field's own newline.
        if (syntaxMode && editable && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            editor.insertText(StructuredRuleSuggestions.newlineIndent(getValue(), editor.cursor()));
            return true;
        }
        return editor.keyPressed(keyCode);
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if (
            !visible
                || !active
                || !editable
                || !isFocused()
                || !StringUtil.isAllowedChatCharacter(codePoint)
        ) return false;
        // Typed characters pass through InputSymbols.toAscii in every mode, unlike pastes in
        // syntax mode.
        editor.insertText(InputSymbols.toAscii(Character.toString(codePoint)));
        return true;
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        // Gaining focus restarts the blink timer so the caret is visible at once.
        if (focused) focusedTime = Util.getMillis();
        else {
            // The null checks cover calls before the constructor assigns the field and the
            // completion helper.
            if (editor != null) editor.setSelecting(false);
            if (completion != null) completion.dismiss();
        }
    }

    boolean isPointerSelecting() {
        // True only while a left-button drag that began inside the box is still active and the box
        // can take input.
        return selecting && isFocused() && visible && active;
    }

    /**
     * Replaces the vanilla text field so cursor moves and deletions never split a surrogate pair,
     * and draws lines with cached syntax styles and completion ghost text.
     */
    private static final class BridgeTextField extends MultilineTextField {
        private final Font font;
        private String highlightedValue;
        private boolean highlightedCondition;
        private int[] syntaxColors = new int[0];
        private Style[] syntaxStyles = new Style[0];

        private BridgeTextField(Font font, int width) {
            super(font, width);
            this.font = font;
        }

        @Override
        public void seekCursor(Whence whence, int position) {
            // Relative moves count code points from the cursor, so one step right passes a whole
            // surrogate pair.
            if (whence == Whence.RELATIVE) {
                super.seekCursor(
                    Whence.ABSOLUTE,
                    Util.offsetByCodepoints(value(), cursor(), position)
                );
                return;
            }
            // The END offset is added as a long so a large position cannot overflow before
            // clamping.
            int target = Math.clamp(
                whence == Whence.END ? (long) (value().length() + position) : position,
                0,
                value().length()
            );
            // Never leave the cursor between the halves of a surrogate pair
            if (
                target > 0 && target < value().length()
                    && Character.isHighSurrogate(value().charAt(target - 1))
                    && Character.isLowSurrogate(value().charAt(target))
            ) target--;
            // For "a" followed by a two-char emoji, target 2 lies between the halves and is moved
            // back to 1.
            super.seekCursor(Whence.ABSOLUTE, target);
        }

        @Override
        public void deleteText(int length) {
            if (!hasSelection()) {
                // With a selection the whole selection is deleted and the length is passed through
                // unchanged.
                int target = Math.clamp(cursor() + length, 0, value().length());
                if (
                    target > 0 && target < value().length()
                        && Character.isHighSurrogate(value().charAt(target - 1))
                        && Character.isLowSurrogate(value().charAt(target))
                ) target += length < 0 ? -1 : 1;
                // For "a" plus a two-char emoji with the cursor at 3, deleting -1 reaches 2 and
                // widens to 1, giving length -2 so the whole emoji is removed.
                length = target - cursor();
            }
            super.deleteText(length);
        }

        private int selectionAnchor() {
            MultilineTextField.StringView selected = getSelected();
            // Returns whichever selection end the cursor is not on.
            return cursor() == selected.beginIndex()
                ? selected.endIndex()
                : selected.beginIndex();
        }

        private int cursorPixelX() {
            int lineIndex = 0;
            for (MultilineTextField.StringView line : iterateLines()) {
                // Measures the text from the start of the caret's line to the cursor; if no line
                // matches, 0 is returned.
                if (lineIndex++ == getLineAtCursor()) return font.width(
                    value().substring(line.beginIndex(), cursor())
                );
            }
            return 0;
        }

        private void render(
            GuiGraphics graphics,
            int x,
            int top,
            double visibleTop,
            double visibleBottom,
            boolean cursorVisible,
            boolean syntaxHighlight,
            boolean conditionHighlight,
            String ghost
        ) {
            String value = value();
            if (
                syntaxHighlight
                    && (highlightedValue != value || highlightedCondition != conditionHighlight)
            ) {
                // The value is compared by reference, so colours are recomputed whenever value()
                // returns a different String object or condition mode changes.
                highlightedValue = value;
                highlightedCondition = conditionHighlight;
                syntaxColors = conditionHighlight
                    ? BridgeOutputSyntaxHighlighter.colorizeCondition(value)
                    : BridgeOutputSyntaxHighlighter.colorize(value);
                syntaxStyles = new Style[syntaxColors.length];
                // The palette reuses one Style per colour; the mask keeps only the low 24 bits of
                // each colour.
                Map<Integer, Style> palette = new HashMap<>();
                for (int i = 0; i < syntaxColors.length; i++) {
                    syntaxStyles[i] = palette.computeIfAbsent(
                        syntaxColors[i],
                        color -> Style.EMPTY.withColor(color & 0xFFFFFF)
                    );
                }
            }
            MultilineTextField.StringView selected = getSelected();
            int cursor = cursor();
            int cursorLine = getLineAtCursor();
            int index = 0;
            int y = top;
            for (MultilineTextField.StringView line : iterateLines()) {
                // Lines outside the scrolled visible band are skipped, but the index and y still
                // advance.
                if (y + LINE_HEIGHT >= visibleTop && y < visibleBottom) {
                    if (
                        hasSelection()
                            && selected.endIndex() > line.beginIndex()
                            && selected.beginIndex() <= line.endIndex()
                    ) {
                        int start = Math.max(line.beginIndex(), selected.beginIndex());
                        int end = Math.min(line.endIndex(), selected.endIndex());
                        int left = x + font.width(value.substring(line.beginIndex(), start));
                        int right = x + font.width(value.substring(line.beginIndex(), end));
                        // The fill is at least 1 pixel wide, so a selection covering only a line
                        // break still shows.
                        graphics.fill(left, y - 1, Math.max(left + 1, right), y + LINE_HEIGHT, SELECTION_COLOR);
                    }
                    // On the caret line the ghost text is drawn at the caret and the rest of the
                    // line is shifted right by its width.
                    if (!ghost.isEmpty() && index == cursorLine) {
                        int caretX = x + font.width(value.substring(line.beginIndex(), cursor));
                        drawSyntaxRange(graphics, value, line.beginIndex(), cursor, x, y, syntaxHighlight);
                        graphics.drawString(font, ghost, caretX, y, -8946824, false);
                        drawSyntaxRange(graphics, value, cursor, line.endIndex(), caretX + font.width(ghost), y, syntaxHighlight);
                    } else if (syntaxHighlight) {
                        drawSyntaxLine(graphics, value, line, x, y);
                    } else {
                        graphics.drawString(font, value.substring(line.beginIndex(), line.endIndex()), x, y, TEXT_COLOR, false);
                    }
                    if (cursorVisible && index == cursorLine) {
                        // The caret is drawn at the text position before the ghost, not after it.
                        int cursorX = x + font.width(value.substring(line.beginIndex(), cursor));
                        graphics.fill(cursorX, y - 1, cursorX + 1, y + LINE_HEIGHT, TEXT_COLOR);
                    }
                }
                index++;
                y += LINE_HEIGHT;
            }
        }

        private void drawSyntaxLine(
            GuiGraphics graphics,
            String value,
            MultilineTextField.StringView line,
            int x,
            int y
        ) {
            drawSyntaxRange(graphics, value, line.beginIndex(), line.endIndex(), x, y, true);
        }

        private void drawSyntaxRange(
            GuiGraphics graphics,
            String value,
            int start,
            int end,
            int x,
            int y,
            boolean syntaxHighlight
        ) {
            if (start == end) return;
            if (!syntaxHighlight) {
                graphics.drawString(font, value.substring(start, end), x, y, TEXT_COLOR, false);
                return;
            }
            FormattedCharSequence sequence = sink -> {
                for (int index = start; index < end; ) {
                    int codePoint = value.codePointAt(index);
                    // Styles are indexed by position in the whole value; characters beyond the
                    // colour array fall back to an empty style.
                    Style style = index < syntaxStyles.length
                        ? syntaxStyles[index]
                        : Style.EMPTY;
                    // The sink gets offsets relative to the start of the range, and drawing stops
                    // early if it returns false.
                    if (!sink.accept(index - start, style, codePoint)) return false;
                    index += Character.charCount(codePoint);
                }
                return true;
            };
            graphics.drawString(font, sequence, x, y, TEXT_COLOR, false);
        }
    }
}
