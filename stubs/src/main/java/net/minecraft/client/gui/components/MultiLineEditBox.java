// Stand-in for Minecraft's multi-line text box: a scrolling widget over a MultilineTextField.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractScrollWidget {
    private final Font font;
    private final Component placeholder;
    private final MultilineTextField textField;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
        this.textField = new MultilineTextField(font, width - totalInnerPadding());
        this.textField.setCursorListener(this::scrollToCursor);
    }

    public void setCharacterLimit(int limit) {
        textField.setCharacterLimit(limit);
    }

    public void setValueListener(Consumer<String> listener) {
        textField.setValueListener(listener);
    }

    public void setValue(String value) {
        textField.setValue(value);
    }

    public String getValue() {
        return textField.value();
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("gui.narrate.editBox", getMessage(), getValue()));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (withinContentAreaPoint(mouseX, mouseY) && button == 0) {
            textField.setSelecting(net.minecraft.client.gui.screens.Screen.hasShiftDown());
            seekCursorScreen(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (super.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        if (withinContentAreaPoint(mouseX, mouseY) && button == 0) {
            textField.setSelecting(true);
            seekCursorScreen(mouseX, mouseY);
            textField.setSelecting(net.minecraft.client.gui.screens.Screen.hasShiftDown());
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return textField.keyPressed(keyCode);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (visible && isFocused() && codePoint != 167 && codePoint >= ' ' && codePoint != 127) {
            textField.insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    /**
     * Draws nothing in this stub, and renderDecorations below is empty too, unlike Minecraft's
     * MultiLineEditBox, which draws the wrapped lines, cursor, selection and placeholder in
     * renderContents and the character count in renderDecorations; the placeholder kept here is
     * therefore never shown.
     */
    @Override
    protected void renderContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void renderDecorations(GuiGraphics graphics) {
    }

    @Override
    public int getInnerHeight() {
        return 9 * textField.getLineCount();
    }

    @Override
    protected boolean scrollbarVisible() {
        return textField.getLineCount() > getDisplayableLineCount();
    }

    @Override
    protected double scrollRate() {
        return 4.5;
    }

    private int getDisplayableLineCount() {
        return (height - totalInnerPadding()) / 9;
    }

    private void scrollToCursor() {
        double amount = scrollAmount();
        MultilineTextField.StringView first = textField.getLineView((int) (amount / 9.0));
        if (textField.cursor() <= first.beginIndex()) {
            amount = textField.getLineAtCursor() * 9;
        } else {
            MultilineTextField.StringView last = textField.getLineView((int) ((amount + height) / 9.0) - 1);
            if (textField.cursor() > last.endIndex()) {
                amount = textField.getLineAtCursor() * 9 - height + 9 + totalInnerPadding();
            }
        }
        setScrollAmount(amount);
    }

    private void seekCursorScreen(double mouseX, double mouseY) {
        double x = mouseX - getX() - innerPadding();
        double y = mouseY - getY() - innerPadding() + scrollAmount();
        textField.seekCursorToPoint(x, y);
    }
}
