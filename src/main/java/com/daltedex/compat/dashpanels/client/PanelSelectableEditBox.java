/*
 * Replaces the frame widget's single-line box with a multi-line syntax editor, keeping the frame's
 * value in step with it. Edits in the inner editor reach the frame through a responder, and the
 * setters forward to both sides. Input events go to the inner editor, which is drawn inside a
 * border and followed by an optional preview. PanelSyntaxOverlays tracks each instance from
 * construction until onRemove, so shortcut, completion and click events reach it before the screen
 * does.
 */
package com.daltedex.compat.dashpanels.client;

import com.daltedex.client.screen.BridgeMultiLineEditBox;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.module.config.gui.widgets.EditBoxFrameWidget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class PanelSelectableEditBox<T, R extends ModuleConfigValue<T, R>> extends EditBoxFrameWidget<T, R> {
    /** Height of the framed multi-line editor. */
    static final int EDITOR_HEIGHT = 38;

    private BridgeMultiLineEditBox multiline;
    private PanelConfigPreview preview;

    public PanelSelectableEditBox(R configValue, Function<T, String> sanitizer, Predicate<String> validator,
                                  Font font, int width, int ignored, Component title) {
        // The height argument is ignored; the widget reserves 81 pixels, which is the 38-pixel
        // editor plus 43 more.
        super(configValue, sanitizer, validator, font, width, EDITOR_HEIGHT + 43, title);
        // Two pixels smaller each way than the frame, leaving room for the one-pixel border drawn
        // in renderWidget.
        multiline = new BridgeMultiLineEditBox(font, 0, 0, width - 2, EDITOR_HEIGHT - 2, title);
        multiline.setSyntaxMode(true);
        multiline.setMaxLength(4096);
        multiline.setValue(super.getValue());
        // Calls the superclass setter directly, so typing updates the frame value without
        // re-entering the override below.
        multiline.setResponder(super::setValue);
        PanelSyntaxOverlays.register(this);
    }

    void attachPreview(PanelConfigPreview preview, boolean conditionMode) {
        this.preview = preview;
        multiline.setConditionSyntaxMode(conditionMode);
    }

    public void setCompletionChannelNames(Supplier<List<String>> names) {
        multiline.setCompletionChannelNames(names);
    }

    /**
     * multiline is null while the superclass constructor runs, so these overrides fall back to
     * plain frame behaviour until it is assigned.
     */
    @Override public String getValue() { return multiline == null ? super.getValue() : multiline.getValue(); }
    @Override public void setValue(String value) {
        // The equality checks keep each side from being reset to text it already holds.
        if (!super.getValue().equals(value)) super.setValue(value);
        if (multiline != null && !multiline.getValue().equals(value)) multiline.setValue(value);
    }
    @Override public void setMaxLength(int maxLength) {
        super.setMaxLength(maxLength);
        if (multiline != null) multiline.setMaxLength(maxLength);
    }
    @Override public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (multiline != null) multiline.setFocused(focused);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        multiline.setPosition(getX() + 1, getY() + 1);
        multiline.visible = visible;
        multiline.active = active;
        // The outer fill is the border and the inner fill is the background; with width 200 the
        // inner area is 198 by 36, matching the editor.
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + EDITOR_HEIGHT, 0xFF777568);
        graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + EDITOR_HEIGHT - 1, 0xFF20231F);
        multiline.renderWidget(graphics, mouseX, mouseY, partialTick);
        if (preview != null) preview.renderWidget(graphics, mouseX, mouseY, partialTick);
        PanelSyntaxOverlays.rendered(this);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        return multiline.keyPressed(key, scan, modifiers);
    }

    @Override public boolean charTyped(char character, int modifiers) {
        return multiline.charTyped(character, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click inside the editor focuses it; other clicks are left to the screen.
        if (active && visible && button == 0 && multiline.isMouseOver(mouseX, mouseY)) {
            setFocused(true);
            return multiline.mouseClicked(mouseX, mouseY, button);
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return multiline.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return multiline.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (isFocused() && multiline.isMouseOver(mouseX, mouseY)) {
            // One notch up (scrollY 1) passes -9 to scrollEditor; an unfocused editor ignores the
            // wheel.
            multiline.scrollEditor(-scrollY * 9);
            return true;
        }
        return false;
    }

    /**
     * Lets PanelSyntaxOverlays offer keys to the completion popup before the screen sees them.
     */
    boolean completionKey(int key, int scan, int modifiers) {
        return multiline.syntaxCompletionKeyPressed(key, scan, modifiers);
    }

    @Override
    public void onRemove() {
        super.onRemove();
        // Closes any open completion and drops the overlay registration.
        multiline.dismissSyntaxCompletion();
        PanelSyntaxOverlays.unregister(this);
    }
}
