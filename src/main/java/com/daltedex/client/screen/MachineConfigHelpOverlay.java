/*
 * Lays out, draws and handles input for a modal, scrollable help dialog built from rows the caller
 * has already wrapped. Every public entry point rebuilds the same Layout from the screen size,
 * line count and scroll offset, so a click or key press acts on exactly what render drew. The
 * class keeps no state. The caller stores the scroll offset, passes it in, and reads back the new
 * offset or a close request from each input method. Callers wrap text to textWidth before building
 * Line rows, and can use clampScroll to keep a stored offset in range after a resize.
 */
package com.daltedex.client.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Pure modal help dialog used by machine configuration screens. */
public final class MachineConfigHelpOverlay {
    private static final int PREFERRED_WIDTH = 424;
    private static final int PREFERRED_HEIGHT = 310;
    private static final int SCREEN_MARGIN = 8;
    private static final int CONTENT_INSET = 14;
    private static final int SCROLL_GUTTER = 10;
    private static final int SCROLL_WIDTH = 4;
    private static final int TITLE_Y = 10;
    private static final int BODY_Y = 30;
    private static final int LINE_HEIGHT = 11;
    private static final int WHEEL_STEP = 3;
    private static final int BUTTON_WIDTH = 88;
    private static final int BUTTON_HEIGHT = 18;
    private static final int BOTTOM_INSET = 10;
    private static final int FOOTER_GAP = 7;
    /**
     * This is the height of everything except the body rows: body offset 30, gap 7, button 18 and
     * bottom inset 10, which makes 65 pixels.
     */
    private static final int FIXED_HEIGHT = BODY_Y + FOOTER_GAP + BUTTON_HEIGHT + BOTTOM_INSET;
    private static final int BODY_COLOR = 0xFFE7D6C1;
    static final int HEADING_COLOR = 0xFFFFD98A;
    static final int SYNTAX_COLOR = 0xFFF0C978;

    public static final String CLOSE_KEY = "gui.create_afn.machine_config_help.close";

    private MachineConfigHelpOverlay() {}

    /**
     * One already wrapped help row. A null text value renders as a blank spacer but still
     * participates in scrolling. X is relative to the wrapped text column, allowing continuation rows
     * to align beneath their option marker.
     */
    public record Line(FormattedCharSequence text, int x, int color) {
        public static Line blank() {
            return new Line(null, 0, BODY_COLOR);
        }
    }

    /** A modal interaction result: whether the dialog should close, and the resulting scroll offset. */
    public record Result(boolean close, int scroll) {}

    /** Width available to each already wrapped line inside the fixed dialog geometry. */
    public static int textWidth(int screenWidth) {
        // This repeats the width math in layout so that wrapped rows match the body rectangle
        // exactly. The two must be changed together.
        int marginX = screenMarginX(screenWidth);
        int dialogWidth = Math.min(PREFERRED_WIDTH, Math.max(1, screenWidth - marginX * 2));
        return Math.max(1, dialogWidth - CONTENT_INSET * 2 - SCROLL_GUTTER);
    }

    public static int lineHeight() {
        return LINE_HEIGHT;
    }

    /**
     * Limits the offset to between 0 and the line count minus the visible rows for this screen, so
     * an offset stored before a resize or text change stays valid.
     */
    public static int clampScroll(int screenWidth, int screenHeight, int lineCount, int scroll) {
        Layout layout = layout(screenWidth, screenHeight, lineCount, scroll);
        return Math.max(0, Math.min(layout.maximumScroll(), scroll));
    }

    public static void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight,
                              Component title, List<Line> lines, int scroll, int mouseX, int mouseY) {
        Layout layout = layout(screenWidth, screenHeight, lines.size(), scroll);
        graphics.fill(0, 0, screenWidth, screenHeight, 0xA8000000);
        fill(graphics, layout.dialog(), 0xFF211A17);
        insetFill(graphics, layout.dialog(), 1, 0xFF967254);
        insetFill(graphics, layout.dialog(), 2, 0xFF332824);
        // These fills are one-pixel rules above the body and above the close button, inset to the
        // content margins.
        graphics.fill(layout.dialog().x() + CONTENT_INSET, layout.body().y() - 6,
                layout.dialog().right() - CONTENT_INSET, layout.body().y() - 5, 0xFF745846);
        graphics.fill(layout.dialog().x() + CONTENT_INSET, layout.close().y() - 4,
                layout.dialog().right() - CONTENT_INSET, layout.close().y() - 3, 0xFF745846);
        drawCentered(graphics, font, title, layout.dialog().x() + layout.dialog().width() / 2,
                layout.dialog().y() + TITLE_Y, layout.dialog().width() - CONTENT_INSET * 2, 0xFFE7D6C1);

        // The scissor clips any row that is wider than the body column. The finally block turns
        // clipping off even if drawing throws.
        graphics.enableScissor(layout.body().x(), layout.body().y(), layout.body().right(), layout.body().bottom());
        try {
            // The clamped scroll plus visibleLineCount never exceeds lines.size(), because
            // maximumScroll is the size minus the visible count. So get stays in range.
            for (int index = 0; index < layout.visibleLineCount(); index++) {
                Line line = lines.get(layout.scroll() + index);
                if (line.text() != null) {
                    graphics.drawString(font, line.text(), layout.body().x() + line.x(),
                            layout.body().y() + index * LINE_HEIGHT, line.color(), false);
                }
            }
        } finally {
            graphics.disableScissor();
        }
        renderScrollbar(graphics, layout);

        fill(graphics, layout.close(), 0xFF211A17);
        // The button's inner fill lightens while the pointer is over it.
        insetFill(graphics, layout.close(), 1,
                layout.close().contains(mouseX, mouseY) ? 0xFFDBC9AA : 0xFFC1AF91);
        drawCentered(graphics, font, Component.translatable(CLOSE_KEY),
                layout.close().x() + layout.close().width() / 2,
                layout.close().y() + (layout.close().height() - font.lineHeight) / 2,
                layout.close().width() - 6, 0xFF3B2D23);
    }

    /** Dispatches a mouse click against the same layout used by render. */
    public static Result mouseClicked(Font font, int screenWidth, int screenHeight, int lineCount,
                                      int scroll, double mouseX, double mouseY, int button) {
        Layout layout = layout(screenWidth, screenHeight, lineCount, scroll);
        // The close button is checked before the scrollbar, and only button 0 acts.
        if (button == 0 && layout.close().contains(mouseX, mouseY)) {
            return new Result(true, layout.scroll());
        }
        if (button == 0 && layout.maximumScroll() > 0 && layout.scrollbar().contains(mouseX, mouseY)) {
            // Jumps straight to the clicked fraction of the track. With a 187-pixel track and a
            // maximum scroll of 23, a click 93 pixels down gives 93/186 = 0.5, and 11.5 rounds to
            // 12. Clicking the last pixel row gives the maximum.
            double fraction = (mouseY - layout.scrollbar().y()) / Math.max(1, layout.scrollbar().height() - 1);
            return new Result(false, clamp((int) Math.round(fraction * layout.maximumScroll()), 0, layout.maximumScroll()));
        }
        // Any other click keeps the dialog open and returns the offset clamped to the current
        // layout.
        return new Result(false, layout.scroll());
    }

    public static int mouseScrolled(int screenWidth, int screenHeight, int lineCount, int scroll, double scrollY) {
        Layout layout = layout(screenWidth, screenHeight, lineCount, scroll);
        if (scrollY == 0.0 || layout.maximumScroll() <= 0) {
            return layout.scroll();
        }
        // Only the sign of scrollY matters. A positive value moves three lines toward the top and
        // a negative one moves three lines toward the bottom, whatever the size.
        int direction = scrollY > 0.0 ? -WHEEL_STEP : WHEEL_STEP;
        return clamp(layout.scroll() + direction, 0, layout.maximumScroll());
    }

    /**
     * Returns -1 when Escape or Enter requests closure; otherwise the scroll offset after applying
     * navigation keys.
     */
    public static int keyPressed(int keyCode, int screenWidth, int screenHeight, int lineCount, int scroll) {
        Layout layout = layout(screenWidth, screenHeight, lineCount, scroll);
        // -1 can't be confused with an offset, because every other return is a clamped value of
        // zero or more.
        if (keyCode == 256 || keyCode == 257 || keyCode == 335) {
            return -1;
        }
        int maximum = layout.maximumScroll();
        return switch (keyCode) {
            // These cases move by one row or by five, or jump to the first or last offset.
            // Unlisted keys return the current offset, clamped.
            case 264 -> clamp(layout.scroll() + 1, 0, maximum);
            case 265 -> clamp(layout.scroll() - 1, 0, maximum);
            case 266 -> clamp(layout.scroll() - 5, 0, maximum);
            case 267 -> clamp(layout.scroll() + 5, 0, maximum);
            case 268 -> 0;
            case 269 -> maximum;
            default -> layout.scroll();
        };
    }

    private static int screenMarginX(int screenWidth) {
        // Narrows the side margin on small screens. At width 116 the margin is 3, and at 110 or
        // less it is 0, so the dialog can fill the width.
        return Math.min(SCREEN_MARGIN, Math.max(0, (screenWidth - 110) / 2));
    }

    /**
     * Worked example for a 480x270 screen and 40 lines. Margins are 8, dialog width is 424, body
     * width is 424-28-10 = 386, and available height is 254. That gives (254-65)/11 = 17 rows, a
     * maximum scroll of 23 and a dialog height of 65+187 = 252, placed at (28, 9) with the body at
     * (42, 39).
     */
    private static Layout layout(int screenWidth, int screenHeight, int lineCount, int scroll) {
        int marginX = screenMarginX(screenWidth);
        int marginY = Math.min(SCREEN_MARGIN, Math.max(0, (screenHeight - 100) / 2));
        int dialogWidth = Math.min(PREFERRED_WIDTH, Math.max(1, screenWidth - marginX * 2));
        int textWidth = Math.max(1, dialogWidth - CONTENT_INSET * 2 - SCROLL_GUTTER);
        int availableHeight = Math.min(PREFERRED_HEIGHT, Math.max(1, screenHeight - marginY * 2));
        // At least one row is kept, even when the fixed parts already exceed the available height.
        int maximumLines = Math.max(1, (availableHeight - FIXED_HEIGHT) / LINE_HEIGHT);
        int visibleLineCount = Math.min(Math.max(0, lineCount), maximumLines);
        int maximumScroll = Math.max(0, lineCount - visibleLineCount);
        int clampedScroll = clamp(scroll, 0, maximumScroll);
        // The dialog shrinks to fit short help text instead of keeping the preferred height.
        int dialogHeight = Math.min(availableHeight, FIXED_HEIGHT + visibleLineCount * LINE_HEIGHT);
        int dialogX = Math.max(0, (screenWidth - dialogWidth) / 2);
        int dialogY = Math.max(0, (screenHeight - dialogHeight) / 2);
        Rect dialog = new Rect(dialogX, dialogY, dialogWidth, dialogHeight);
        Rect body = new Rect(dialogX + CONTENT_INSET, dialogY + BODY_Y, textWidth,
                visibleLineCount * LINE_HEIGHT);
        // The 4-pixel track is centred in the 10-pixel gutter right of the body, with 3 pixels on
        // each side.
        Rect scrollbar = new Rect(body.right() + (SCROLL_GUTTER - SCROLL_WIDTH) / 2, body.y(),
                SCROLL_WIDTH, body.height());
        int buttonWidth = Math.max(1, Math.min(BUTTON_WIDTH, dialogWidth - CONTENT_INSET * 2));
        // The button is placed from the dialog's bottom edge, so it moves up when the dialog
        // shrinks.
        Rect close = new Rect(dialogX + (dialogWidth - buttonWidth) / 2, dialog.bottom() - BOTTOM_INSET - BUTTON_HEIGHT,
                buttonWidth, BUTTON_HEIGHT);
        return new Layout(dialog, body, scrollbar, close, clampedScroll, visibleLineCount, maximumScroll, lineCount);
    }

    private static void renderScrollbar(GuiGraphics graphics, Layout layout) {
        // No track or thumb is drawn when every line fits. This also keeps maximumScroll, and
        // through it lineCount, above zero for the divisions below.
        if (layout.maximumScroll() <= 0) {
            return;
        }
        Rect track = layout.scrollbar();
        fill(graphics, track, 0xFF211A17);
        // Thumb length follows the visible share but is at least 9 pixels. For example, 187 * 17 /
        // 40 = 79, and at scroll 10 of 23 the thumb sits (187-79)*10/23 ≈ 47 pixels down.
        int thumbHeight = Math.min(track.height(),
                Math.max(9, track.height() * layout.visibleLineCount() / layout.lineCount()));
        int offset = (int) Math.round((double) (track.height() - thumbHeight) * layout.scroll()
                / layout.maximumScroll());
        fill(graphics, new Rect(track.x(), track.y() + offset, track.width(), thumbHeight), 0xFFB4956C);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static void fill(GuiGraphics graphics, Rect rectangle, int color) {
        graphics.fill(rectangle.x(), rectangle.y(), rectangle.right(), rectangle.bottom(), color);
    }

    private static void insetFill(GuiGraphics graphics, Rect rectangle, int inset, int color) {
        graphics.fill(rectangle.x() + inset, rectangle.y() + inset,
                rectangle.right() - inset, rectangle.bottom() - inset, color);
    }

    private static void drawCentered(GuiGraphics graphics, Font font, Component component, int centerX,
                                     int y, int maximumWidth, int color) {
        // Works on the plain string, so the component's styling is dropped. Text wider than the
        // limit is cut before centring.
        String visible = font.plainSubstrByWidth(component.getString(), Math.max(1, maximumWidth));
        graphics.drawString(font, visible, centerX - font.width(visible) / 2, y, color, false);
    }

    private record Layout(Rect dialog, Rect body, Rect scrollbar, Rect close, int scroll,
                          int visibleLineCount, int maximumScroll, int lineCount) {}

    private record Rect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean contains(double pointX, double pointY) {
            // The right and bottom edges are excluded, which matches the pixels that fill covers.
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }
}
