/*
 * Draws and handles input for a modal confirmation dialog on behalf of a Host screen, which owns
 * the open flag, the text, the remember choice and the confirm and cancel actions. render,
 * mouseClicked and keyPressed each recompute the geometry through layout from the font, body and
 * screen size, so hits match what was drawn when the same values are passed. Every entry point
 * does nothing when the host is null or the dialog is closed. While the dialog is open, both input
 * handlers return true so the screen can stop handling the event. render flushes in stages and
 * raises the pose depth so the dialog covers everything drawn earlier.
 */
package com.daltedex.client.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Modal confirmation dialog for infinite signal range, drawn over its host screen and
 * consuming input while open.
 */
public final class LongSignalConfirmationOverlay {
    /**
     * Only static members are used, so instances are never created.
     */
    private LongSignalConfirmationOverlay() { }

    /** Screen that owns the confirmation state. */
    public interface Host {
        boolean longSignalConfirmationOpen();

        Component longSignalConfirmationTitle();

        Component longSignalConfirmationBody();

        /**
         * Toggled by a click on the check row or by Space.
         */
        boolean rememberLongSignalConfirmation();

        void setRememberLongSignalConfirmation(boolean value);

        void confirmLongSignal();

        void cancelLongSignalConfirmation();
    }

    /** Depth added above the screen layer so the modal draws on top of everything else. */
    static final int MODAL_Z = 9_000;
    /**
     * The dialog width is capped by the screen width minus SCREEN_MARGIN on each side.
     */
    private static final int PREFERRED_WIDTH = 230;
    private static final int SCREEN_MARGIN = 8;
    private static final int CONTENT_INSET = 9;
    private static final int BODY_Y = 24;
    private static final int LINE_HEIGHT = 9;
    /**
     * Vertical space outside the body text; each wrapped body line adds LINE_HEIGHT to it.
     */
    private static final int FIXED_HEIGHT = 75;
    private static final int CHECKBOX_SIZE = 10;
    private static final int BUTTON_HEIGHT = 17;
    private static final int PREFERRED_BUTTON_WIDTH = 78;

    /** Draws the complete modal and no content when it is closed. */
    public static void render(final Host host, final GuiGraphics graphics, final Font font,
            final int screenWidth, final int screenHeight, final int mouseX, final int mouseY) {
        if (host == null || !host.longSignalConfirmationOpen()) return;
        final Layout layout = layout(font, host.longSignalConfirmationBody(), screenWidth, screenHeight);
        // Flush what the screen has drawn so far before raising the depth.
        graphics.flush();
        // The m32 entry of the current pose matrix is its z translation, the depth at which the
        // screen is drawing; a NaN or infinite value falls back to 0.
        final float screenLayerZ = graphics.pose().last().pose().m32();
        final float safeScreenLayerZ = Float.isFinite(screenLayerZ) ? screenLayerZ : 0.0F;
        // Paired with the popPose at the end of render, so the caller's pose is restored.
        graphics.pose().pushPose();
        // Reset the pose, keep the screen layer's depth and lift the modal above it.
        graphics.pose().setIdentity();
        graphics.pose().translate(0.0F, 0.0F, safeScreenLayerZ);
        graphics.pose().translate(0.0F, 0.0F, MODAL_Z);
        // Dim the whole screen behind the dialog.
        graphics.fill(RenderType.guiOverlay(), 0, 0, screenWidth, screenHeight, 0xA0000000);
        // Three nested fills, each inset by 2 pixels, form a two-tone frame around the dark
        // interior.
        fill(graphics, layout.dialog(), 0xFF2C2020);
        graphics.fill(RenderType.guiOverlay(), layout.dialog().x() + 2,
                layout.dialog().y() + 2, layout.dialog().right() - 2, layout.dialog().bottom() - 2,
                0xFF6A4942);
        graphics.fill(RenderType.guiOverlay(), layout.dialog().x() + 4,
                layout.dialog().y() + 4, layout.dialog().right() - 4, layout.dialog().bottom() - 4,
                0xFF3B2B28);
        BridgeGuiSprites.checkboxOverlay(graphics, layout.checkbox().x(), layout.checkbox().y(),
                host.rememberLongSignalConfirmation(), false);
        // Hover is tested against the same rectangles that mouseClicked uses.
        drawButtonFace(graphics, layout.cancel(), layout.cancel().contains(mouseX, mouseY));
        drawButtonFace(graphics, layout.accept(), layout.accept().contains(mouseX, mouseY));
        graphics.flush();
        // Text is drawn after the rectangles have been flushed so it stays on top of them.
        drawCentered(graphics, font, host.longSignalConfirmationTitle(),
                layout.dialog().x() + layout.dialog().width() / 2, layout.dialog().y() + 9,
                layout.dialog().width() - CONTENT_INSET * 2, 0xFFF1DDC3);
        // Only the lines that layout kept are drawn, each LINE_HEIGHT below the previous one.
        for (int index = 0; index < layout.bodyLines().size(); index++) {
            graphics.drawString(font, layout.bodyLines().get(index),
                    layout.dialog().x() + CONTENT_INSET, layout.dialog().y() + BODY_Y + index * LINE_HEIGHT,
                    0xFFE7D6C1, false);
        }
        final String remember = Component.translatable(
                "gui.create_afn.bridge.infinite_range.confirm.do_not_show_again").getString();
        // The label is cut to the check row width minus the box and a 6-pixel gap, at least 1.
        final String rememberVisible = font.plainSubstrByWidth(remember,
                Math.max(1, layout.checkRow().width() - CHECKBOX_SIZE - 6));
        graphics.drawString(font, rememberVisible, layout.checkbox().right() + 5,
                layout.checkbox().y() + 1, 0xFFE7D6C1, false);
        drawCentered(graphics, font, Component.translatable("gui.create_afn.bridge.infinite_range.confirm.cancel"),
                layout.cancel().x() + layout.cancel().width() / 2, layout.cancel().y() + 5,
                layout.cancel().width() - 6, 0xFFF1DDC3);
        drawCentered(graphics, font, Component.translatable("gui.create_afn.bridge.infinite_range.confirm.accept"),
                layout.accept().x() + layout.accept().width() / 2, layout.accept().y() + 5,
                layout.accept().width() - 6, 0xFFF1DDC3);
        // Draws the buffered modal content before the pose stack is restored.
        graphics.flush();
        graphics.pose().popPose();
    }

    /** A modal swallows non-primary clicks; only left clicks activate its three controls. */
    public static boolean mouseClicked(final Host host, final Font font, final int screenWidth,
            final int screenHeight, final double mouseX, final double mouseY, final int button) {
        if (host == null || !host.longSignalConfirmationOpen()) return false;
        // Other buttons are consumed without acting.
        if (button != 0) return true;
        final Layout layout = layout(font, host.longSignalConfirmationBody(), screenWidth, screenHeight);
        // The check row spans the full content width, so clicking the label also toggles; a click
        // outside all three controls is still consumed.
        if (layout.checkRow().contains(mouseX, mouseY)) {
            host.setRememberLongSignalConfirmation(!host.rememberLongSignalConfirmation());
        } else if (layout.cancel().contains(mouseX, mouseY)) {
            host.cancelLongSignalConfirmation();
        } else if (layout.accept().contains(mouseX, mouseY)) {
            host.confirmLongSignal();
        }
        return true;
    }

    /** Handles Esc, Enter, keypad Enter and Space; all keyboard input is consumed while open. */
    public static boolean keyPressed(final Host host, final int keyCode) {
        if (host == null || !host.longSignalConfirmationOpen()) return false;
        // GLFW key codes: 256 is Escape, 257 is Enter, 335 is keypad Enter and 32 is Space.
        if (keyCode == 256) host.cancelLongSignalConfirmation();
        else if (keyCode == 257 || keyCode == 335) host.confirmLongSignal();
        else if (keyCode == 32) host.setRememberLongSignalConfirmation(!host.rememberLongSignalConfirmation());
        return true;
    }

    /** Computes the dialog geometry in GUI pixels, clamped to fit the screen. */
    static Layout layout(final Font font, final Component body, final int screenWidth,
            final int screenHeight) {
        final int availableWidth = Math.max(1, screenWidth - SCREEN_MARGIN * 2);
        // A screen 200 wide gives 184 available and a 184-wide dialog, while a 400-wide screen
        // gives 230.
        final int dialogWidth = Math.min(PREFERRED_WIDTH, availableWidth);
        final int availableHeight = Math.max(1, screenHeight - SCREEN_MARGIN * 2);
        final int textWidth = Math.max(1, dialogWidth - CONTENT_INSET * 2);
        final List<FormattedCharSequence> wrapped = font.split(body, textWidth);
        // A screen 200 high leaves 184, so (184 − 75) / 9 = 12 lines; at least one line is allowed
        // even on a tiny screen.
        final int maximumLines = Math.max(1, (availableHeight - FIXED_HEIGHT) / LINE_HEIGHT);
        final List<FormattedCharSequence> lines = wrapped.subList(0, Math.min(maximumLines, wrapped.size()));
        // An empty body still reserves one line, so the height is 75 + 9 × lines.
        final int lineCount = Math.max(1, lines.size());
        final int dialogHeight = FIXED_HEIGHT + lineCount * LINE_HEIGHT;
        final int dialogX = (screenWidth - dialogWidth) / 2;
        // The top is clamped to 0; the horizontal centring is not clamped.
        final int dialogY = Math.max(0, (screenHeight - dialogHeight) / 2);
        final Rect dialog = new Rect(dialogX, dialogY, dialogWidth, dialogHeight);
        final int buttonY = dialog.bottom() - 24;
        // The buttons sit 24 pixels above the bottom, and the check row sits 19 pixels above the
        // buttons.
        final int checkY = buttonY - CHECKBOX_SIZE - 9;
        // A 230-wide dialog gives (230 − 37) / 2 = 96, capped to 78; a 184-wide dialog gives 73.
        final int buttonWidth = Math.min(PREFERRED_BUTTON_WIDTH, Math.max(1, (dialogWidth - 37) / 2));
        final Rect checkRow = new Rect(dialogX + CONTENT_INSET, checkY, Math.max(1, dialogWidth - CONTENT_INSET * 2), CHECKBOX_SIZE);
        final Rect checkbox = new Rect(checkRow.x(), checkRow.y(), CHECKBOX_SIZE, CHECKBOX_SIZE);
        final Rect cancel = new Rect(dialogX + CONTENT_INSET + 5, buttonY, buttonWidth, BUTTON_HEIGHT);
        final Rect accept = new Rect(dialogX + dialogWidth - CONTENT_INSET - 5 - buttonWidth,
                buttonY, buttonWidth, BUTTON_HEIGHT);
        // subList is a view, so the lines are copied into an immutable list.
        return new Layout(dialog, checkRow, checkbox, cancel, accept, List.copyOf(lines));
    }

    private static void fill(final GuiGraphics graphics, final Rect rectangle, final int color) {
        graphics.fill(RenderType.guiOverlay(), rectangle.x(), rectangle.y(), rectangle.right(), rectangle.bottom(), color);
    }

    /** Draws a dark outline around a face that brightens while hovered. */
    private static void drawButtonFace(final GuiGraphics graphics, final Rect button,
            final boolean hovered) {
        // A one-pixel dark outline, then the face inset by one pixel.
        fill(graphics, button, 0xFF211818);
        graphics.fill(RenderType.guiOverlay(), button.x() + 1, button.y() + 1,
                button.right() - 1, button.bottom() - 1, hovered ? 0xFF8B6152 : 0xFF6A4942);
    }

    private static void drawCentered(final GuiGraphics graphics, final Font font,
            final Component component, final int centerX, final int y, final int maximumWidth,
            final int color) {
        final String visible = font.plainSubstrByWidth(component.getString(), Math.max(1, maximumWidth));
        // The text is centred on its measured width after trimming, so it stays within
        // maximumWidth.
        graphics.drawString(font, visible, centerX - font.width(visible) / 2, y, color, false);
    }

    record Rect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        boolean contains(final double pointX, final double pointY) {
            // Half-open, like Box.contains.
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }

    record Layout(Rect dialog, Rect checkRow, Rect checkbox, Rect cancel,
            Rect accept, List<FormattedCharSequence> bodyLines) { }
}
