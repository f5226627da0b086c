/*
 * Texture coordinates for a 64 pixel control atlas, plus pure helpers that place a slider thumb
 * and turn a mouse x back into a slider fraction.
 */
package com.daltedex.client.screen;

final class BridgeGuiSpriteLayout {

    static final int ATLAS_SIZE = 64;
    static final int BUTTON_U = 1;
    static final int BUTTON_V = 3;
    static final int BUTTON_PRESSED_V = 17;
    static final int BUTTON_STATE_STRIDE = 16;
    static final int BUTTON_WIDTH = 14;
    static final int BUTTON_HEIGHT = 13;

    static final int TRACK_U = 1;
    static final int TRACK_V = 37;
    static final int TRACK_WIDTH = 59;
    static final int TRACK_HEIGHT = 4;
    static final int TRACK_CAP_WIDTH = 2;
    static final int THUMB_U = 1;
    static final int THUMB_PRESSED_U = 8;
    static final int THUMB_V = 42;
    static final int THUMB_WIDTH = 6;
    static final int THUMB_HEIGHT = 8;

    static final int SWITCH_U = 2;
    static final int SWITCH_V = 53;
    static final int SWITCH_STATE_STRIDE = 16;
    static final int SWITCH_WIDTH = 13;
    static final int SWITCH_HEIGHT = 7;

    private BridgeGuiSpriteLayout() {
    }

    /**
     * Clamps state to 0..2 and steps 16 pixels per state, so state 1 gives u 18.
     */
    static int switchU(int state) {
        return SWITCH_U + Math.clamp(state, 0, 2) * SWITCH_STATE_STRIDE;
    }

    /**
     * The thumb travels width - 6 pixels; x 10, width 59 and fraction 0.5 give 10 + round(26.5) =
     * 37.
     */
    static int thumbLeft(int x, int width, double fraction) {
        return x + (int) Math.round(Math.max(0, width - THUMB_WIDTH) * Math.clamp(fraction, 0.0D, 1.0D));
    }

    static int thumbCenter(int x, int width, double fraction) {
        return thumbLeft(x, width, fraction) + THUMB_WIDTH / 2;
    }

    /**
     * Centred on the thumb, so a mouse at x + 3 gives 0; the fraction is clamped, and max(1, ...)
     * guards narrow sliders.
     */
    static double sliderFraction(double mouseX, int x, int width) {
        return Math.clamp(
                (mouseX - x - THUMB_WIDTH / 2.0D) / Math.max(1, width - THUMB_WIDTH), 0.0D, 1.0D);
    }
}
