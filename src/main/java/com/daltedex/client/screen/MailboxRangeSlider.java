/*
 * Draws and drives a two-thumb slider that selects an integer range from 1 to 256, with a
 * non-linear scale that gives low values more track space than high ones. A click grabs the nearer
 * thumb and moves it to the pointer, and later drags keep moving that same thumb until the left
 * button is released. Each change during a drag reports to the listener as a provisional update,
 * and the release sends one final report if anything changed. `setRange` is the path for
 * programmatic updates and does not notify the listener.
 */
package com.daltedex.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class MailboxRangeSlider extends AbstractWidget {
    static final int MINIMUM_VALUE = 1;
    static final int MAXIMUM_VALUE = 256;

    /**
     * Shapes the value curve shared by `valueFraction` and `pixelToValue`: the fraction is
     * (v-1)(20+255)/(255(20+v-1)). For example, v=21 gives 5500/10200, about 0.54, so roughly the
     * left half of the track covers only 1 to 21.
     */
    private static final double SMOOTHING = 20.0;
    private static final int THUMB_WIDTH = 6;
    private static final int THUMB_HEIGHT = 8;
    private static final int TRACK_HEIGHT = 4;

    private final OnRangeChange listener;
    private int minimum;
    private int maximum;
    /**
     * Holds which thumb the current press grabbed, and NONE between presses; both drag paths and
     * the release handling check it.
     */
    private Thumb dragging = Thumb.NONE;
    /**
     * Set when any provisional update actually moved a value, so a release that changed nothing
     * sends no final report.
     */
    private boolean changedDuringDrag;

    MailboxRangeSlider(int x, int y, int width, int height, int minimum, int maximum, OnRangeChange listener) {
        super(x, y, width, height, Component.empty());
        this.listener = listener;
        setRange(minimum, maximum);
    }

    int minimum() {
        return minimum;
    }

    int maximum() {
        return maximum;
    }

    /**
     * Clamps both ends to 1..256 and swaps them if they are reversed. For example, (300, 10)
     * becomes minimum 10 and maximum 256. The listener is not called.
     */
    void setRange(int minimum, int maximum) {
        int safeMinimum = clamp(minimum);
        int safeMaximum = clamp(maximum);
        this.minimum = Math.min(safeMinimum, safeMaximum);
        this.maximum = Math.max(safeMinimum, safeMaximum);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (!active) {
            return;
        }
        int minimumX = valueX(minimum);
        int maximumX = valueX(maximum);
        double distanceToMinimum = Math.abs(mouseX - minimumX);
        double distanceToMaximum = Math.abs(mouseX - maximumX);
        // When both thumbs sit on the same pixel, the side of the click decides which thumb is
        // grabbed: a click left of it takes the minimum and any other click takes the maximum, so
        // either end can be pulled out. Otherwise the nearer thumb wins, and an exact tie goes to
        // the minimum.
        if (distanceToMinimum == distanceToMaximum && minimumX == maximumX) {
            dragging = mouseX < minimumX ? Thumb.MINIMUM : Thumb.MAXIMUM;
        } else {
            dragging = distanceToMinimum <= distanceToMaximum ? Thumb.MINIMUM : Thumb.MAXIMUM;
        }
        changedDuringDrag = false;
        // Jumps the grabbed thumb straight to the click point, so a plain click with no drag still
        // sets a value.
        updateFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        updateFromMouse(mouseX);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Left-button drags with a grabbed thumb are handled here directly; every other drag falls
        // back to the base widget handling.
        if (button != 0 || dragging == Thumb.NONE || !active) {
            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
        updateFromMouse(mouseX);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean handled = super.mouseReleased(mouseX, mouseY, button);
        // The base release handling runs first, then the drag ends. Clearing the thumb before the
        // final report means the listener sees the slider already out of its dragging state.
        if (button == 0 && dragging != Thumb.NONE) {
            Thumb released = dragging;
            dragging = Thumb.NONE;
            if (changedDuringDrag && listener != null) {
                listener.onRangeChange(this, minimum, maximum, true);
            }
            changedDuringDrag = false;
            return true;
        }
        return handled;
    }

    private void updateFromMouse(double mouseX) {
        if (!active || dragging == Thumb.NONE) {
            return;
        }
        int value = pixelToValue(mouseX);
        int oldMinimum = minimum;
        int oldMaximum = maximum;
        // Moving one thumb past the other pushes the other thumb along, so minimum never exceeds
        // maximum.
        if (dragging == Thumb.MINIMUM) {
            minimum = value;
            if (minimum > maximum) {
                maximum = minimum;
            }
        } else {
            maximum = value;
            if (maximum < minimum) {
                minimum = maximum;
            }
        }
        // Pointer motion inside one value step changes nothing, so no provisional report is sent
        // for it.
        if (oldMinimum == minimum && oldMaximum == maximum) {
            return;
        }
        changedDuringDrag = true;
        if (listener != null) {
            listener.onRangeChange(this, minimum, maximum, false);
        }
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int centerY = getY() + getHeight() / 2;
        int trackTop = centerY - 2;
        int minimumX = valueX(minimum);
        int maximumX = valueX(maximum);
        // Inactive sliders are tinted grey. The colour is reset to white after drawing so the tint
        // does not leak into whatever is drawn next.
        if (!active) {
            graphics.setColor(0.65F, 0.65F, 0.65F, 1.0F);
        }

        BridgeGuiSprites.sliderTrack(graphics, getX(), trackTop, getWidth());
        drawThumb(graphics, minimumX, dragging == Thumb.MINIMUM);
        // The maximum thumb is drawn second, so it covers the minimum thumb when the two overlap.
        drawThumb(graphics, maximumX, dragging == Thumb.MAXIMUM);

        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private void drawThumb(GuiGraphics graphics, int centerX, boolean dragged) {
        BridgeGuiSprites.sliderThumb(
                graphics,
                centerX - THUMB_WIDTH / 2,
                getY() + (getHeight() - THUMB_HEIGHT) / 2,
                dragged);
    }

    private int valueX(int value) {
        return BridgeGuiSpriteLayout.thumbCenter(getX(), getWidth(), valueFraction(value));
    }

    /**
     * Inverts `valueFraction`: v-1 = f*255*20/(20+255-255f). For example, f=0.54 gives 2750/137.5,
     * which is 20, so value 21. At f=1 the result is 255*20/20, so value 256.
     */
    private int pixelToValue(double mouseX) {
        double fraction = BridgeGuiSpriteLayout.sliderFraction(mouseX, getX(), getWidth());
        double maximumMinusOne = MAXIMUM_VALUE - 1.0;
        double denominator = SMOOTHING + maximumMinusOne - fraction * maximumMinusOne;
        // A non-positive denominator takes the top of the range instead of dividing.
        double valueMinusOne = denominator <= 0.0
                ? maximumMinusOne
                : fraction * maximumMinusOne * SMOOTHING / denominator;
        return clamp((int) Math.round(MINIMUM_VALUE + valueMinusOne));
    }

    /**
     * Maps 1 to 0.0 and 256 to 1.0, since 255*275/(255*275) is 1. `valueX` turns this fraction
     * into a pixel position.
     */
    private static double valueFraction(int value) {
        double valueMinusOne = clamp(value) - 1.0;
        double maximumMinusOne = MAXIMUM_VALUE - 1.0;
        return valueMinusOne * (SMOOTHING + maximumMinusOne)
                / (maximumMinusOne * (SMOOTHING + valueMinusOne));
    }

    private static int clamp(int value) {
        return Math.max(MINIMUM_VALUE, Math.min(MAXIMUM_VALUE, value));
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    private enum Thumb {
        NONE,
        MINIMUM,
        MAXIMUM
    }

    @FunctionalInterface
    interface OnRangeChange {
        /**
         * `finalChange` is false for each update during a drag and true only for the single report
         * sent on release.
         */
        void onRangeChange(MailboxRangeSlider source, int minimum, int maximum, boolean finalChange);
    }
}
