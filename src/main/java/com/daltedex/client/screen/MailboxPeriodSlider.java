/*
 * Horizontal widget that picks the mailbox send period in whole seconds on a logarithmic scale,
 * giving more travel to short periods. A track fraction f maps to round(exp(ln(600)·f)), clamped
 * to 1..600, and valueFraction is the inverse used to place the thumb. A click starts a drag, drag
 * events update the value, and releasing the left button ends the drag. Each accepted change
 * switches the timer on and is reported to the listener. The track is drawn gray while the widget
 * is inactive or the timer is off.
 */
package com.daltedex.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Compact logarithmic slider for the mailbox send period.
 *
 * <p>Every slider position maps to a discrete integer in one to six hundred seconds.</p>
 */
final class MailboxPeriodSlider extends AbstractWidget {
    private static final int TRACK_HEIGHT = 4;
    private static final int THUMB_HEIGHT = 8;
    /**
     * Natural log of the upper bound: fraction 0 gives 1 second, 1 gives 600, and 0.5 gives
     * sqrt(600) ≈ 24.49, so 24 seconds.
     */
    private static final double LOG_MAX = Math.log(600.0D);

    @FunctionalInterface
    interface OnPeriodChange {
        void onPeriodChange(int seconds);
    }

    private final OnPeriodChange listener;
    /**
     * Always within 1..600, because every assignment goes through clamp or pixelToSeconds.
     */
    private int seconds;
    private boolean timerEnabled;
    /**
     * Set by a click and cleared only by a left-button release; updateFromMouse does nothing while
     * it is false.
     */
    private boolean dragging;

    MailboxPeriodSlider(int x, int y, int width, int height, int seconds, OnPeriodChange listener) {
        super(x, y, width, height,
                Component.translatable("gui.create_afn.mailbox.timed_send"));
        this.listener = listener;
        // setSeconds clamps without notifying the listener, e.g. 0 becomes 1 and 900 becomes 600.
        setSeconds(seconds);
    }

    void setSeconds(int seconds) {
        this.seconds = clamp(seconds);
    }

    void setTimerEnabled(boolean timerEnabled) {
        this.timerEnabled = timerEnabled;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (!active) return;
        dragging = true;
        updateFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        updateFromMouse(mouseX);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Left-button drags are handled here while a drag is active, even if the pointer leaves
        // the widget; anything else goes to the base class.
        if (button == 0 && dragging && active) {
            updateFromMouse(mouseX);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The base release handling runs first, then the release is claimed whenever it ends a
        // drag.
        boolean handled = super.mouseReleased(mouseX, mouseY, button);
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return handled;
    }

    private void updateFromMouse(double mouseX) {
        if (!active || !dragging) return;
        int next = pixelToSeconds(mouseX);
        // An unchanged value is ignored only when the timer is already on. If the timer is off,
        // even the same value switches it on and notifies the listener.
        if (next == seconds && timerEnabled) return;
        seconds = next;
        timerEnabled = true;
        if (listener != null) listener.onPeriodChange(seconds);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int centerY = getY() + getHeight() / 2;
        int trackTop = centerY - (TRACK_HEIGHT / 2);
        // Gray tint for the disabled look. It applies to both the track and the thumb, which are
        // drawn before the reset.
        if (!active || !timerEnabled) g.setColor(0.65F, 0.65F, 0.65F, 1F);
        BridgeGuiSprites.sliderTrack(g, getX(), trackTop, getWidth());
        BridgeGuiSprites.sliderThumb(g, BridgeGuiSpriteLayout.thumbLeft(
                        getX(), getWidth(), valueFraction(seconds)),
                getY() + (getHeight() - THUMB_HEIGHT) / 2, dragging);
        // Resets the shader color so GUI drawing after this widget is not tinted.
        g.setColor(1F, 1F, 1F, 1F);
    }

    private int pixelToSeconds(double mouseX) {
        double fraction = BridgeGuiSpriteLayout.sliderFraction(
                mouseX, getX(), getWidth());
        // e.g. fraction 0.75 gives exp(6.397·0.75) ≈ 121.3, which rounds to 121.
        return clamp((int) Math.round(Math.exp(LOG_MAX * fraction)));
    }

    private static double valueFraction(int seconds) {
        // Inverse of pixelToSeconds, e.g. 60 seconds gives ln 60 / ln 600 ≈ 4.094 / 6.397 ≈ 0.64;
        // 1 second gives 0, the left end.
        return Math.log(clamp(seconds)) / LOG_MAX;
    }

    private static int clamp(int seconds) {
        return Math.clamp(seconds, 1, 600);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Narration reads the widget message, the translated timed-send label, as a button.
        defaultButtonNarrationText(output);
    }
}
