/*
 * A modal colour picker that a host screen draws on top of itself, passing in its render, mouse,
 * key and character events. Each render recomputes the layout and creates the hex edit box on
 * first use. Until that first frame, clicks are swallowed and keys reach no field. The colour
 * lives twice, as rgb and as hue, saturation and value. Dragging, typing hex and Reset each update
 * both forms, and writeHex with the updatingHex guard keeps the text field in step without feeding
 * back. Cancel or Escape closes without a callback, while a valid confirm closes and reports the
 * colour once. Every handler converts screen coordinates into unscaled panel coordinates through
 * Layout.
 */
package com.daltedex.client.screen;

import com.daltedex.bridge.model.BridgeDisplayColors;
import com.daltedex.client.gui.GuiControls;
import com.daltedex.client.gui.GuiSprite;
import com.daltedex.client.gui.GuiSprites;
import com.daltedex.client.gui.GuiTexture;
import com.mojang.math.Axis;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class BridgeColorPickerOverlay {

    /**
     * Added to the host's current depth so the overlay, its dimming and its text sit above
     * whatever the host has already drawn.
     */
    private static final int MODAL_Z = 9_000;
    private static final int TEXT = 0xFFF1DDC3;
    private static final GuiTexture ATLAS = GuiTexture.COLOR_PICKER;
    static final int ATLAS_SIZE = 512;
    /**
     * Panel size in unscaled GUI units; layout() shrinks the whole panel by a scale factor when
     * the screen is smaller than this plus a 16 pixel margin.
     */
    static final int PANEL_WIDTH = 223;
    static final int PANEL_HEIGHT = 208;
    static final int INPUT_U = 9;
    static final int INPUT_V = 226;
    static final int INPUT_WIDTH = 103;
    static final int INPUT_HEIGHT = 18;
    static final int BUTTON_V = 253;
    static final int BUTTON_PRESSED_V = 267;
    static final int CONFIRM_U = 9;
    static final int CANCEL_U = 25;
    static final int RESET_U = 41;
    private static final int BUTTON_TEXT = 0xFF4A2D31;

    private final Consumer<Integer> accept;
    private final int originalRgb;
    private final int defaultRgb;
    /**
     * Set by Reset and cleared by any drag or valid hex edit; while set, confirm reports -1
     * instead of rgb.
     */
    private boolean defaultSelected;
    private int rgb;
    /**
     * Drags write these as fractions from 0 to 1, and hsvToRgb turns the three back into rgb.
     */
    private double hue;
    private double saturation;
    private double value;
    /**
     * Once true, render draws nothing and every handler returns false so events fall through to
     * the host; nothing sets it back.
     */
    private boolean closed;
    /**
     * True only while writeHex changes the field, so readHex ignores the responder call caused by
     * that change.
     */
    private boolean updatingHex;
    /**
     * False while the field holds anything but exactly six digits; this blocks confirm, shows the
     * red underline and tints the hover label.
     */
    private boolean validHex = true;
    private Drag drag = Drag.NONE;
    /**
     * Null until the first render, which is why the input handlers check it.
     */
    private Layout layout;
    private EditBox hex;

    /**
     * Uses the starting colour as the default too, so Reset returns to where the picker began.
     */
    public BridgeColorPickerOverlay(int rgb, Consumer<Integer> accept) {
        this(rgb, rgb, accept);
    }

    /**
     * A negative result from requireRgbOrInherited is refused for either colour, so the picker
     * always starts from two concrete RGB values.
     */
    public BridgeColorPickerOverlay(int rgb, int defaultRgb, Consumer<Integer> accept) {
        if (BridgeDisplayColors.requireRgbOrInherited(rgb) < 0) {
            throw new IllegalArgumentException("Colour picker requires a resolved RGB colour");
        }
        if (BridgeDisplayColors.requireRgbOrInherited(defaultRgb) < 0) {
            throw new IllegalArgumentException("Colour picker requires a resolved default colour");
        }
        this.accept = Objects.requireNonNull(accept, "Colour picker callback");
        this.rgb = rgb;
        this.originalRgb = rgb;
        this.defaultRgb = defaultRgb;
        updateHsv(rgb);
    }

    public void render(GuiGraphics graphics, Font font, int width, int height, int mouseX, int mouseY) {
        if (closed) {
            return;
        }
        // Recomputed every frame so a resize takes effect at once and the input handlers hit-test
        // against the last drawn layout.
        layout = layout(width, height);
        updateEditor(font);
        // Draws the geometry the host has already queued before the pose is replaced below.
        graphics.flush();
        // m32 is the z translation of the current pose matrix; a non-finite value falls back to 0
        // so the modal depth stays usable.
        float layerZ = graphics.pose().last().pose().m32();
        if (!Float.isFinite(layerZ)) {
            layerZ = 0.0F;
        }
        graphics.pose().pushPose();
        // Drops any x/y transform the host had applied, so the overlay works in raw screen
        // coordinates at its own depth.
        graphics.pose().setIdentity();
        graphics.pose().translate(0.0F, 0.0F, layerZ + MODAL_Z);
        try {
            graphics.fill(RenderType.guiOverlay(), 0, 0, width, height, 0xA0000000);
            // Scales about the dialog's top-left corner, so every Rect keeps unscaled sizes
            // anchored at that corner; Layout.logicalX/Y invert this (scale 0.5, dialog x 10:
            // screen x 60 becomes 10 + 50 / 0.5 = 110).
            graphics.pose().translate(layout.dialog().x(), layout.dialog().y(), 0.0F);
            graphics.pose().scale(layout.scale(), layout.scale(), 1.0F);
            graphics.pose().translate(-layout.dialog().x(), -layout.dialog().y(), 0.0F);
            double logicalMouseX = layout.logicalX(mouseX);
            double logicalMouseY = layout.logicalY(mouseY);
            ATLAS.blit(graphics, layout.dialog().x(), layout.dialog().y(), 0.0F, 0.0F, PANEL_WIDTH, PANEL_HEIGHT);
            drawSaturationValue(graphics, layout.plane());
            drawHue(graphics, layout.hue());
            // Uses 1 - value because full value is drawn at the top of the plane.
            drawMarker(graphics, layout.plane(), saturation, 1.0D - value);
            // Uses height - 1 so hue 1 would land on the last row; for example hue 0.5 and height
            // 102 give an offset of round(50.5) = 51.
            int hueY = layout.hue().y() + (int) Math.round(hue * (layout.hue().height() - 1));
            // A dark bar reaching 2 pixels past each side, with the 1 pixel white line drawn over
            // its middle row below.
            graphics.fill(
                    RenderType.guiOverlay(),
                    layout.hue().x() - 2,
                    hueY - 1,
                    layout.hue().right() + 2,
                    hueY + 2,
                    0xFF17100D
            );
            graphics.fill(
                    RenderType.guiOverlay(),
                    layout.hue().x() - 1,
                    hueY,
                    layout.hue().right() + 1,
                    hueY + 1,
                    0xFFFFFFFF
            );

            GuiSprites.INPUT.blit(graphics, layout.hex().x(), layout.hex().y(), 0.0F, 0.0F, INPUT_WIDTH, INPUT_HEIGHT);
            if (!validHex) {
                graphics.fill(
                        RenderType.guiOverlay(),
                        layout.hex().x() + 3,
                        layout.hex().bottom() - 4,
                        layout.hex().right() - 3,
                        layout.hex().bottom() - 3,
                        0xFFC95143
                );
            }

            // The dark fill becomes a 1 pixel frame around two halves, original colour on the left
            // and current colour on the right; with width 33 the split falls 16 pixels in.
            fill(graphics, layout.preview(), 0xFF17100D);
            int split = layout.preview().x() + layout.preview().width() / 2;
            graphics.fill(
                    RenderType.guiOverlay(),
                    layout.preview().x() + 1,
                    layout.preview().y() + 1,
                    split,
                    layout.preview().bottom() - 1,
                    BridgeDisplayColors.argb(originalRgb)
            );
            graphics.fill(
                    RenderType.guiOverlay(),
                    split,
                    layout.preview().y() + 1,
                    layout.preview().right() - 1,
                    layout.preview().bottom() - 1,
                    BridgeDisplayColors.argb(rgb)
            );

            drawIconButton(graphics, layout.cancel(), GuiSprites.CANCEL, GuiSprites.CANCEL_PRESSED,
                    layout.cancel().contains(logicalMouseX, logicalMouseY));
            // The pressed sprite is shown on hover only while the hex is valid, because confirm is
            // a no-op otherwise.
            drawIconButton(graphics, layout.confirm(), GuiSprites.CONFIRM, GuiSprites.CONFIRM_PRESSED,
                    validHex && layout.confirm().contains(logicalMouseX, logicalMouseY));
            drawResetButton(graphics, layout.reset(), layout.reset().contains(logicalMouseX, logicalMouseY));
            // Draws the queued sprites and fills before the text, so the text lands on top of
            // them.
            graphics.flush();

            centered(graphics, font, Component.translatable("gui.create_afn.bridge.color_picker.title"),
                    layout.dialog().x() + layout.dialog().width() / 2,
                    layout.dialog().y() + 4,
                    layout.dialog().width() - 24, BUTTON_TEXT);
            graphics.drawString(font, "HEX", layout.hex().x() - 25, layout.hex().y() + 5, TEXT, false);
            // Given logical mouse coordinates because the pose is scaled around the dialog.
            hex.render(graphics, (int) logicalMouseX, (int) logicalMouseY, 0.0F);

            centered(graphics, font, Component.translatable("gui.create_afn.bridge.color_picker.reset"),
                    layout.reset().x() + layout.reset().width() / 2,
                    layout.reset().y() + 2,
                    layout.reset().width() - 6, BUTTON_TEXT);
            // Cancel is tested before confirm, matching the click order; the label is centred
            // between the two buttons, 12 pixels above them.
            Component hovered = layout.cancel().contains(logicalMouseX, logicalMouseY)
                    ? Component.translatable("gui.cancel")
                    : layout.confirm().contains(logicalMouseX, logicalMouseY)
                    ? Component.translatable("gui.done")
                    : null;
            if (hovered != null) {
                centered(graphics, font, hovered,
                        (layout.cancel().x() + layout.confirm().right()) / 2,
                        layout.cancel().y() - 12, 65, validHex ? TEXT : 0xFFD88374);
            }
            graphics.flush();
        } finally {
            // Popped in finally so a failure while drawing still leaves the host's pose stack
            // balanced.
            graphics.pose().popPose();
        }
    }

    /**
     * Consumes every click while open, including clicks outside the panel, other buttons and
     * clicks before the first render. Left clicks are tested against the buttons first, then the
     * plane and the hue strip, and otherwise focus the hex field only when the click lands inside
     * it.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (closed) {
            return false;
        }
        if (layout == null || button != 0) {
            return true;
        }
        mouseX = layout.logicalX(mouseX);
        mouseY = layout.logicalY(mouseY);
        // Clears any drag left over from a press whose release never arrived.
        drag = Drag.NONE;
        if (layout.cancel().contains(mouseX, mouseY)) {
            closed = true;
        } else if (layout.confirm().contains(mouseX, mouseY)) {
            confirm();
        } else if (layout.reset().contains(mouseX, mouseY)) {
            restoreDefaults();
        } else if (layout.plane().contains(mouseX, mouseY)) {
            // Drops keyboard focus so keys pressed while dragging do not edit the field.
            if (hex != null) {
                hex.setFocused(false);
            }
            drag = Drag.PLANE;
            updateDrag(mouseX, mouseY);
        } else if (layout.hue().contains(mouseX, mouseY)) {
            if (hex != null) {
                hex.setFocused(false);
            }
            drag = Drag.HUE;
            updateDrag(mouseX, mouseY);
        } else if (hex != null) {
            hex.setFocused(layout.hex().contains(mouseX, mouseY));
            hex.mouseClicked(mouseX, mouseY, button);
        }
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (closed) {
            return false;
        }
        // Only left-button drags count; they go to the active plane or hue drag, or else to a
        // focused hex field with its deltas divided by the scale to match logical units.
        if (button == 0 && layout != null) {
            mouseX = layout.logicalX(mouseX);
            mouseY = layout.logicalY(mouseY);
            if (drag != Drag.NONE) {
                updateDrag(mouseX, mouseY);
            } else if (hex != null && hex.isFocused()) {
                hex.mouseDragged(mouseX, mouseY, button, dragX / layout.scale(), dragY / layout.scale());
            }
        }
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (closed) {
            return false;
        }
        // A release of any button ends the drag.
        drag = Drag.NONE;
        if (hex != null && layout != null) {
            hex.mouseReleased(layout.logicalX(mouseX), layout.logicalY(mouseY), button);
        }
        return true;
    }

    /**
     * Escape closes without a callback, Enter confirms (and stays open while the hex is invalid),
     * Tab toggles the field's focus, and other keys reach the field only while it is focused; all
     * of them are consumed while open.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (closed) {
            return false;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            closed = true;
        } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            confirm();
        } else if (keyCode == GLFW.GLFW_KEY_TAB && hex != null) {
            hex.setFocused(!hex.isFocused());
        } else if (hex != null && hex.isFocused()) {
            hex.keyPressed(keyCode, scanCode, modifiers);
        }
        return true;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if (closed) {
            return false;
        }
        if (hex != null && hex.isFocused()) {
            hex.charTyped(codePoint, modifiers);
        }
        return true;
    }

    public boolean closed() {
        return closed;
    }

    /**
     * Sets closed before calling the callback, so the callback sees closed() as true; invalid hex
     * leaves the overlay open.
     */
    private void confirm() {
        if (!validHex) {
            return;
        }
        closed = true;
        // -1 hands the choice back as "use the default colour"
        accept.accept(defaultSelected ? -1 : rgb);
    }

    /**
     * Loads the default colour into every form and marks it, so a confirm straight after reports
     * -1. writeHex also clears any invalid-hex state left from typing.
     */
    void restoreDefaults() {
        if (closed) {
            return;
        }
        defaultSelected = true;
        rgb = defaultRgb;
        updateHsv(rgb);
        writeHex();
    }

    /**
     * On first use, builds a borderless field limited to seven characters ('#' plus six digits)
     * with a filter that rejects non-hex text. writeHex runs before setResponder, so the initial
     * text never reaches readHex. Every frame the field is placed 5 pixels inside the hex rect,
     * with its width kept at least 1.
     */
    private void updateEditor(Font font) {
        if (hex == null) {
            hex = new SelectableEditBox(font, 0, 0, 1, 10, Component.literal("HEX"));
            hex.setBordered(false);
            hex.setTextColor(TEXT);
            hex.setMaxLength(7);
            hex.setFilter(BridgeColorPickerOverlay::validPartialHex);
            writeHex();
            hex.setResponder(this::readHex);
        }
        hex.setX(layout.hex().x() + 5);
        hex.setY(layout.hex().y() + 5);
        hex.setWidth(Math.max(1, layout.hex().width() - 10));
    }

    /**
     * Strips one optional '#'. Shorter text only flags the field invalid and leaves rgb, so the
     * preview keeps the last good colour. Six digits, which the filter keeps to hex characters,
     * parse in base 16, so "#1A2B3C" becomes 0x1A2B3C and clears the default flag.
     */
    private void readHex(String text) {
        if (updatingHex) {
            return;
        }
        String digits = text.startsWith("#") ? text.substring(1) : text;
        validHex = digits.length() == 6;
        if (!validHex) {
            return;
        }
        defaultSelected = false;
        rgb = Integer.parseInt(digits, 16);
        updateHsv(rgb);
    }

    /**
     * Formats with Locale.ROOT as '#' plus six upper-case digits, so 0x00FF08 becomes "#00FF08".
     * The text is always complete, which is why validHex is set back to true.
     */
    private void writeHex() {
        if (hex == null) {
            return;
        }
        updatingHex = true;
        try {
            hex.setValue(String.format(Locale.ROOT, "#%06X", rgb));
            validHex = true;
        } finally {
            updatingHex = false;
        }
    }

    private void updateHsv(int colour) {
        var hsv = BridgeDisplayColors.rgbToHsv(colour);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
    }

    /**
     * On the plane, x sets saturation and y sets value, inverted so the top is brightest. On the
     * strip, hue is held just below 1.0. The colour is then rebuilt from all three components and
     * written to the field.
     */
    private void updateDrag(double mouseX, double mouseY) {
        defaultSelected = false;
        if (drag == Drag.PLANE) {
            saturation = fraction(mouseX, layout.plane().x(), layout.plane().width());
            value = 1.0D - fraction(mouseY, layout.plane().y(), layout.plane().height());
        } else if (drag == Drag.HUE) {
            hue = Math.min(Math.nextDown(1.0D), fraction(mouseY, layout.hue().y(), layout.hue().height()));
        }
        rgb = BridgeDisplayColors.hsvToRgb(hue, saturation, value);
        writeHex();
    }

    /**
     * fillGradient runs top to bottom, so the first gradient is rotated -90 degrees about the
     * plane's bottom-left corner to run left to right, from white to the pure hue. Its local width
     * and height are swapped for that reason. A vertical gradient from transparent to black is
     * then laid over it.
     */
    private void drawSaturationValue(GuiGraphics graphics, Rect plane) {
        int fullHue = BridgeDisplayColors.argb(BridgeDisplayColors.hsvToRgb(hue, 1.0D, 1.0D));
        graphics.pose().pushPose();
        graphics.pose().translate(plane.x(), plane.bottom(), 0.0F);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(-90.0F));
        graphics.fillGradient(RenderType.guiOverlay(), 0, 0,
                plane.height(), plane.width(), 0xFFFFFFFF, fullHue, 0);
        graphics.pose().popPose();
        graphics.fillGradient(RenderType.guiOverlay(), plane.x(), plane.y(),
                plane.right(), plane.bottom(), 0x00000000, 0xFF000000, 0);
    }

    /**
     * Six gradients, each between the hues at segment / 6 and (segment + 1) / 6. Integer division
     * spreads any remainder, and a height of 102 gives even 17 pixel bands.
     */
    private static void drawHue(GuiGraphics graphics, Rect hue) {
        for (int segment = 0; segment < 6; segment++) {
            int top = hue.y() + hue.height() * segment / 6;
            int bottom = hue.y() + hue.height() * (segment + 1) / 6;
            graphics.fillGradient(RenderType.guiOverlay(), hue.x(), top, hue.right(), bottom,
                    BridgeDisplayColors.argb(BridgeDisplayColors.hsvToRgb(segment / 6.0D, 1.0D, 1.0D)),
                    BridgeDisplayColors.argb(BridgeDisplayColors.hsvToRgb((segment + 1) / 6.0D, 1.0D, 1.0D)), 0);
        }
    }

    /**
     * Fractions scale by size - 1 so 1.0 hits the last pixel. The marker is a 7x7 black square
     * with a 5x5 white ring drawn over it, leaving a 3x3 black centre.
     */
    private static void drawMarker(GuiGraphics graphics, Rect area, double x, double y) {
        int centerX = area.x() + (int) Math.round(x * (area.width() - 1));
        int centerY = area.y() + (int) Math.round(y * (area.height() - 1));
        graphics.fill(RenderType.guiOverlay(), centerX - 3, centerY - 3, centerX + 4, centerY + 4, 0xFF000000);
        graphics.fill(RenderType.guiOverlay(), centerX - 2, centerY - 2, centerX + 3, centerY - 1, 0xFFFFFFFF);
        graphics.fill(RenderType.guiOverlay(), centerX - 2, centerY + 2, centerX + 3, centerY + 3, 0xFFFFFFFF);
        graphics.fill(RenderType.guiOverlay(), centerX - 2, centerY - 1, centerX - 1, centerY + 2, 0xFFFFFFFF);
        graphics.fill(RenderType.guiOverlay(), centerX + 2, centerY - 1, centerX + 3, centerY + 2, 0xFFFFFFFF);
    }

    private static void drawIconButton(GuiGraphics graphics, Rect rect, GuiSprite normal, GuiSprite pressed,
            boolean hovered) {
        (hovered ? pressed : normal).draw(graphics, rect.x(), rect.y());
    }

    private static void drawResetButton(GuiGraphics graphics, Rect rect, boolean hovered) {
        GuiControls.textButton(graphics, rect.x(), rect.y(), rect.width(), rect.height(), 3, hovered);
    }

    private static void fill(GuiGraphics graphics, Rect rect, int colour) {
        graphics.fill(RenderType.guiOverlay(), rect.x(), rect.y(), rect.right(), rect.bottom(), colour);
    }

    /**
     * Trims the text to maxWidth (at least 1) before measuring, so a long translation is cut off
     * rather than overflowing.
     */
    private static void centered(GuiGraphics graphics, Font font, Component text,
            int centerX, int y, int maxWidth, int colour) {
        String visible = font.plainSubstrByWidth(text.getString(), Math.max(1, maxWidth));
        graphics.drawString(font, visible, centerX - font.width(visible) / 2, y, colour, false);
    }

    /**
     * Edit-box filter that accepts any prefix of a valid value: empty text, "#", or up to six hex
     * digits after an optional leading '#'. A '#' anywhere else fails the digit check, so "##1"
     * and "#12G" are rejected.
     */
    static boolean validPartialHex(String value) {
        int start = value.startsWith("#") ? 1 : 0;
        if (value.length() - start > 6) {
            return false;
        }
        for (int index = start; index < value.length(); index++) {
            if (Character.digit(value.charAt(index), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Divides by size - 1 so the last pixel maps to exactly 1 (origin 25, size 102, coordinate 126
     * gives 101 / 101). The result is clamped to 0..1, and max(1, ...) avoids division by zero for
     * sizes of 1 or less.
     */
    private static double fraction(double coordinate, int origin, int size) {
        return Math.max(0.0D, Math.min(1.0D, (coordinate - origin) / Math.max(1, size - 1)));
    }

    /**
     * Scale is the smaller ratio of the available space (16 pixels less than the screen) to the
     * panel size, capped at 1. The scaled panel is centred, and every Rect is an unscaled offset
     * from its corner. For 200x300 the scale is 184 / 223, about 0.825, and x is floor(16 / 2) =
     * 8.
     */
    static Layout layout(int width, int height) {
        float scale = Math.min(1.0F, Math.min(
                Math.max(1, width - 16) / (float) PANEL_WIDTH,
                Math.max(1, height - 16) / (float) PANEL_HEIGHT));
        int x = Math.max(0, (int) Math.floor((width - PANEL_WIDTH * (double) scale) / 2.0D));
        int y = Math.max(0, (int) Math.floor((height - PANEL_HEIGHT * (double) scale) / 2.0D));
        Rect dialog = new Rect(x, y, PANEL_WIDTH, PANEL_HEIGHT);
        Rect plane = new Rect(x + 23, y + 25, 155, 102);
        Rect hue = new Rect(x + 188, y + 25, 11, 102);
        Rect hex = new Rect(x + 56, y + 135, INPUT_WIDTH, INPUT_HEIGHT);
        Rect preview = new Rect(x + 166, y + 135, 33, 18);
        Rect reset = new Rect(x + 23, y + 170, 63, 13);
        Rect cancel = new Rect(x + 169, y + 170, 14, 13);
        Rect confirm = new Rect(x + 186, y + 170, 14, 13);
        return new Layout(dialog, plane, hue, hex, preview, reset, cancel, confirm, scale);
    }

    /**
     * Which control the current left-button press is editing; NONE sends drags to the focused hex
     * field instead.
     */
    private enum Drag {
        NONE,
        PLANE,
        HUE
    }

    record Layout(Rect dialog, Rect plane, Rect hue, Rect hex,
                  Rect preview, Rect reset, Rect cancel, Rect confirm,
                  float scale) {

        /**
         * Inverse of the scaling about the dialog corner that render applies.
         */
        double logicalX(double screenX) {
            return dialog.x() + (screenX - dialog.x()) / scale;
        }

        double logicalY(double screenY) {
            return dialog.y() + (screenY - dialog.y()) / scale;
        }

        /**
         * Passes the rect's edges, as offsets from the dialog corner, to a ScaledGuiTransform
         * built from the same origin and scale that render uses.
         */
        ScaledGuiTransform.Bounds screenBounds(Rect rect) {
            return new ScaledGuiTransform(dialog.x(), dialog.y(), scale)
                    .screenBounds(
                            rect.x() - dialog.x(), rect.y() - dialog.y(),
                            rect.right() - dialog.x(), rect.bottom() - dialog.y()
                    );
        }
    }

    record Rect(int x, int y, int width, int height) {

        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Half-open, so the right and bottom edges belong to no rect.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }
}
