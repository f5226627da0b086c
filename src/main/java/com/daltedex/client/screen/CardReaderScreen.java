/*
 * Shows and edits one auth card reader's settings from a DeviceSnapshotPayload, passed in at
 * construction and again through acceptSnapshot. Local fields mirror the snapshot's mode,
 * long-signal flag and pulse length. Mode and long-signal edits update their field, send a
 * DeviceActionPayload with the snapshot's position and session token, and rebuild the widgets,
 * because art, row layout and button labels depend on those fields. While confirming is set, a
 * smaller confirmation dialog with its own art, text and widgets replaces the settings panel.
 * Pulse-duration changes are batched by the inner slider and flushed on close.
 */
package com.daltedex.client.screen;

import com.daltedex.DalteDex;
import com.daltedex.network.device.DeviceActionPayload;
import com.daltedex.network.device.DeviceSnapshotPayload;
import com.daltedex.remote.AFNRemoteConfig;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Settings screen for the Auth Card Reader: mode, pulse duration, long signal and
 * misclick prevention.
 *
 * <p>The background swaps between the two reader art ({@code reader_active} /
 * {@code reader_pulse}) by activation mode. Enabling the long signal asks for
 * confirmation unless the player chose to skip it.
 */
public final class CardReaderScreen extends Screen {
    private static final ResourceLocation PULSE = art("reader_pulse");
    private static final ResourceLocation ACTIVE = art("reader_active");
    private static final ResourceLocation CONFIRM = art("reader_long_signal_confirm");

    /**
     * Text colour for every label on this screen, always drawn without a shadow.
     */
    private static final int INK = 0x404040;
    /**
     * Height of one setting row: the gap between the signal and misclick rows, and the amount the
     * settings art is stretched by.
     */
    private static final int SETTING_ROW_HEIGHT = 24;

    /**
     * Latest server state. Write permission, position, session token and the misclick flag are
     * always read from here rather than from local copies.
     */
    private DeviceSnapshotPayload snapshot;
    private boolean activeMode;
    private boolean longSignal;
    /**
     * True while the long-signal confirmation dialog replaces the settings panel.
     */
    private boolean confirming;
    private int pulseSeconds;
    /**
     * Non-null only while the confirmation dialog exists, so its ticked state can be carried
     * across a rebuild such as a resize.
     */
    private Checkbox remember;
    /**
     * Null in activation mode, which has no duration row; onClose and mouseScrolled check for
     * that.
     */
    private DurationSlider duration;

    public CardReaderScreen(DeviceSnapshotPayload snapshot) {
        super(Component.translatable("block.create_afn.auth_card_reader"));
        update(snapshot);
    }

    /**
     * Matches on device kind and block position only, not the session token, so a snapshot with a
     * new token for the same reader still counts.
     */
    public boolean isFor(DeviceSnapshotPayload update) {
        return snapshot.kind() == update.kind() && snapshot.pos().equals(update.pos());
    }

    /** Adopt a fresh snapshot and rebuild the widgets. */
    public void acceptSnapshot(DeviceSnapshotPayload update) {
        update(update);
        rebuildWidgets();
    }

    private void update(DeviceSnapshotPayload update) {
        this.snapshot = update;
        activeMode = update.readerActivationMode();
        longSignal = update.readerRemoteLongSignal();
        pulseSeconds = update.readerPulseSeconds();
        // A confirmation in progress is dropped once write access is lost or the long signal is
        // already on, since there is nothing left to confirm; acceptSnapshot rebuilds the widgets
        // afterwards.
        if (!update.canWrite() || longSignal) confirming = false;
    }

    private static ResourceLocation art(String name) {
        return DalteDex.id("textures/gui/ticket_devices/" + name + ".png");
    }

    /**
     * The confirmation art is 208 by 102; the settings art is 176 wide in both modes.
     */
    private int panelWidth() {
        return confirming ? 208 : 176;
    }

    /**
     * Pulse-mode art is 24 pixels taller because it holds the extra duration row.
     */
    private int settingsArtHeight() {
        return activeMode ? 77 : 101;
    }

    /** The settings panel is its art stretched by one extra setting row. */
    private int panelHeight() {
        return confirming ? 102 : settingsArtHeight() + SETTING_ROW_HEIGHT;
    }

    /**
     * Y offset of the long-signal row: 49 in activation mode, and 73 in pulse mode because the
     * duration row sits above it. The misclick row is one row lower, at 73 or 97.
     */
    private int signalRow() {
        return activeMode ? 49 : 73;
    }

    private int misclickRow() {
        return signalRow() + SETTING_ROW_HEIGHT;
    }

    /**
     * Centres the panel; its size depends on confirming and the mode, so this must be re-read
     * after either changes.
     */
    private int x() {
        return (width - panelWidth()) / 2;
    }

    private int y() {
        return (height - panelHeight()) / 2;
    }

    @Override
    protected void init() {
        int x = x();
        int y = y();
        // Cleared on every rebuild so a slider from an earlier pulse-mode layout is neither
        // submitted nor scrolled after switching to activation mode.
        duration = null;
        if (confirming) {
            // Carries the old checkbox state into the new widget on a rebuild; dismissConfirmation
            // clears remember, so a later dialog starts unticked.
            boolean selected = remember != null && remember.selected();
            remember = addRenderableWidget(Checkbox.builder(message("remember"), font)
                    .pos(x + 8, y + 51).maxWidth(192).selected(selected).build());
            addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL,
                            b -> dismissConfirmation())
                    .bounds(x + 8, y + 75, 94, 20).build());
            // Stores the skip preference only when ticked, leaves the dialog, then turns the
            // signal on; setLongSignal rebuilds again so the settings layout shows the new label.
            addRenderableWidget(Button.builder(message("enable"), b -> {
                if (remember.selected())
                    AFNRemoteConfig.setSkipInfiniteRangeConfirmation(true);
                dismissConfirmation();
                setLongSignal(true);
            }).bounds(x + 106, y + 75, 94, 20).build());
            return;
        }

        Button mode = addRenderableWidget(Button.builder(
                        message(activeMode ? "activation_mode" : "pulse_mode"),
                        b -> {
                            activeMode = !activeMode;
                            PacketDistributor.sendToServer(DeviceActionPayload.setReaderMode(
                                    snapshot.pos(), snapshot.sessionToken(), activeMode));
                            // The panel texture and row geometry depend on the mode.
                            rebuildWidgets();
                        })
                .bounds(x + 72, y + 21, 96, 20).build());
        // Every setting control stays visible but is disabled when the snapshot grants no write
        // access.
        mode.active = snapshot.canWrite();

        if (!activeMode) {
            duration = addRenderableWidget(new DurationSlider(x + 72, y + 45));
            duration.active = snapshot.canWrite();
        }

        // Turning the signal on goes through the confirmation unless the skip preference is
        // stored; turning it off never asks.
        Button signal = addRenderableWidget(Button.builder(
                        message(longSignal ? "enabled" : "disabled"),
                        b -> {
                            if (!longSignal && !AFNRemoteConfig.skipInfiniteRangeConfirmation()) {
                                confirming = true;
                                rebuildWidgets();
                            } else {
                                setLongSignal(!longSignal);
                            }
                        })
                .bounds(x + 72, y + signalRow(), 96, 20).build());
        signal.active = snapshot.canWrite();

        // Captured at layout time. The click sends the inverse but changes no local state, so the
        // label flips only after a new snapshot is accepted and the widgets are rebuilt.
        boolean preventMisclick = snapshot.readerMisclickPrevention();
        Button misclick = addRenderableWidget(Button.builder(
                        message(preventMisclick ? "enabled" : "disabled"),
                        b -> PacketDistributor.sendToServer(
                                DeviceActionPayload.setReaderMisclickPrevention(
                                        snapshot.pos(), snapshot.sessionToken(), !preventMisclick)))
                .bounds(x + 72, y + misclickRow(), 96, 20)
                .tooltip(Tooltip.create(message("reader_misclick_prevention_tooltip"))).build());
        misclick.active = snapshot.canWrite();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(graphics); // dim the world
        int x = x();
        int y = y();
        if (confirming) {
            int w = panelWidth();
            int h = panelHeight();
            graphics.blit(CONFIRM, x, y, 0, 0, w, h, w, h);
            graphics.drawString(font, message("long_signal.confirm.title"), x + 8, y + 7, INK, false);
            // The body is wrapped to 192 pixels and at most two lines are drawn, 12 pixels apart,
            // above the remember checkbox at y + 51.
            List<FormattedCharSequence> description = font.split(message("reader_confirm_body"), 192);
            for (int line = 0; line < Math.min(2, description.size()); line++) {
                graphics.drawString(font, description.get(line), x + 8, y + 25 + line * 12, INK, false);
            }
        } else {
            drawSettingsPanel(graphics, x, y);
            graphics.drawString(font, title, x + 8, y + 7, INK, false);
            if (!snapshot.canWrite()) {
                MutableComponent readOnly = Component.translatable("gui.create_afn.read_only");
                // Right-aligns the label to x + 168 but never starts it right of x + 149; a
                // 30-pixel label starts at x + 138, a 10-pixel one at x + 149.
                graphics.drawString(font, readOnly,
                        x + Math.min(149, 168 - font.width(readOnly)), y + 7, INK, false);
            }
            graphics.drawString(font, message("reader_mode"), x + 8, y + 27, INK, false);
            if (!activeMode)
                graphics.drawString(font, message("reader_duration"), x + 8, y + 51, INK, false);
            graphics.drawString(font, message("long_signal"), x + 8, y + signalRow() + 6, INK, false);
            graphics.drawString(font, message("reader_misclick_prevention"),
                    x + 8, y + misclickRow() + 6, INK, false);
        }
        // Widgets draw after the panel so they sit on the art; the tooltip follows them so it
        // covers the widgets.
        super.render(graphics, mouseX, mouseY, partialTick);
        // Long-signal details appear while hovering the long-signal button.
        int signalY = y + signalRow();
        // Hit box matches the signal button, 96 by 20 from x + 72; it is skipped while confirming
        // because that button is not built then.
        if (!confirming && mouseX >= x + 72 && mouseX < x + 168
                && mouseY >= signalY && mouseY < signalY + 20) {
            graphics.renderComponentTooltip(font, LongSignalTooltip.lines(snapshot), mouseX, mouseY);
        }
    }

    /**
     * Stretches the art vertically by one setting row while keeping its bottom 4-pixel edge
     * intact.
     */
    private void drawSettingsPanel(GuiGraphics graphics, int x, int y) {
        ResourceLocation texture = activeMode ? ACTIVE : PULSE;
        int w = panelWidth();
        int h = settingsArtHeight();
        int footer = h - 4;
        // Copies the top h - 4 rows unchanged.
        graphics.blit(texture, x, y, 0, 0, w, footer, w, h);
        // Stretches the single texture row just above the edge into 24 pixels, matching
        // SETTING_ROW_HEIGHT.
        graphics.blit(texture, x, y + footer, w, 24, 0, footer - 1, w, 1, w, h);
        // Draws the last 4 rows below the stretch. In activation mode h is 77: rows 0 to 72 land
        // at y to y + 72, row 72 fills y + 73 to y + 96, and the edge ends at y + 100, the 101
        // rows panelHeight reports.
        graphics.blit(texture, x, y + footer + 24, 0, footer, w, h - footer, w, h);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // No-op: render() already dims the world.
    }

    @Override
    public void onClose() {
        // A close request first backs out of the confirmation instead of leaving the screen;
        // otherwise any pending duration is sent before closing.
        if (confirming) dismissConfirmation();
        else {
            if (duration != null) duration.submit();
            super.onClose();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling over the enabled slider moves it exactly one second per event, whatever the
        // scroll amount; every other scroll falls through.
        if (duration != null && duration.active
                && duration.isMouseOver(mouseX, mouseY) && scrollY != 0) {
            duration.step(scrollY > 0 ? 1 : -1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // Leaves the confirmation and forgets the remember checkbox state.
    private void dismissConfirmation() {
        confirming = false;
        remember = null;
        rebuildWidgets();
    }

    private void setLongSignal(boolean enabled) {
        // Set locally before rebuilding so the button label shows the new state at once, without
        // waiting for a snapshot.
        longSignal = enabled;
        PacketDistributor.sendToServer(DeviceActionPayload.setReaderLongSignal(
                snapshot.pos(), snapshot.sessionToken(), enabled));
        rebuildWidgets();
    }

    private static Component message(String key) {
        return Component.translatable("gui.create_afn.device." + key);
    }

    /**
     * Snaps to one-second steps. State changes instantly; the server packet is
     * sent on drag commit or after keyboard or scroll adjustment.
     */
    private final class DurationSlider extends AbstractSliderButton {
        /**
         * True between press and release on the slider; applyValue holds back packets while it is
         * set.
         */
        private boolean dragging;
        /**
         * Value last sent, starting from the value when the slider was built, so an unchanged
         * value is never resent.
         */
        private int sentSeconds = pulseSeconds;

        DurationSlider(int x, int y) {
            // Maps 1 to 10 seconds onto the 0 to 1 slider range; 4 seconds is 3 / 9, about 0.333.
            super(x, y, 96, 20, Component.empty(), (pulseSeconds - 1) / 9.0);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(pulseSeconds + " s"));
        }

        @Override
        protected void applyValue() {
            // Rounds to whole seconds: a value of 0.5 gives round(4.5) = 5, so 6 seconds.
            // pulseSeconds changes live while dragging, but the packet waits for release.
            pulseSeconds = 1 + (int) Math.round(value * 9.0);
            if (!dragging) submit();
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // Set before super.onClick, which moves the slider to the pointer and applies the
            // value, so the initial click sends no packet.
            dragging = true;
            super.onClick(mouseX, mouseY);
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            super.onRelease(mouseX, mouseY);
            dragging = false;
            submit();
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // Key codes 262 and 263 step one second up and down and are consumed here; all other
            // keys use the default slider handling.
            if (active && (keyCode == 263 || keyCode == 262)) {
                step(keyCode == 262 ? 1 : -1);
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        private void step(int direction) {
            // Clamped to 1 to 10 seconds; the slider value and label are then realigned to the
            // whole number and the change is sent at once.
            pulseSeconds = Math.clamp(pulseSeconds + direction, 1, 10);
            value = (pulseSeconds - 1) / 9.0;
            updateMessage();
            submit();
        }

        private void submit() {
            // Skips duplicates, so a release that left the second unchanged sends nothing.
            if (pulseSeconds == sentSeconds) return;
            sentSeconds = pulseSeconds;
            PacketDistributor.sendToServer(DeviceActionPayload.setReaderPulseSeconds(
                    snapshot.pos(), snapshot.sessionToken(), pulseSeconds));
        }
    }
}
