/*
 * Runs the client-side configuration panel for the mod's device blocks, built from a
 * DeviceSnapshotPayload sent by the server and refreshed by later snapshots for the same position
 * and kind. Kinds with a configurable transmitter get a frequency field whose text is kept in
 * draftFrequency and sent as a board save. Card readers also get a mode toggle, a long-signal
 * switch and a pulse-length slider, each sent as its own DeviceActionPayload. Close and Save fire
 * on mouse release, and only if the pointer is still over the button that was pressed. While the
 * long-signal confirmation overlay is open, it takes over keys and clicks, and drag, scroll,
 * release and typing events are swallowed.
 */
package com.daltedex.client.screen;

import com.daltedex.DalteDex;
import com.daltedex.block.DeviceKind;
import com.daltedex.data.BoardSettings;
import com.daltedex.network.BoardEditPayload;
import com.daltedex.network.BoardTarget;
import com.daltedex.network.device.DeviceActionPayload;
import com.daltedex.network.device.DeviceSnapshotPayload;
import com.daltedex.remote.AFNRemoteConfig;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/** Configuration screen for auth card readers, invoice machines, ticket validators and identity pillars. */
public final class DeviceScreen extends Screen implements LongSignalConfirmationOverlay.Host {
    /**
     * Panel art and the close/save pressed sprites both come from this sheet, sampled as a 512x512
     * texture.
     */
    private static final ResourceLocation BACKGROUND = DalteDex.id("textures/gui/auth_devices.png");
    /**
     * Second sheet, used only for the long-signal on/off icon.
     */
    private static final ResourceLocation TERMINAL_CONTROLS = DalteDex.id("textures/gui/portable_map_terminal.png");
    private static final int TEXTURE_SIZE = 512;
    private static final int PANEL_WIDTH = 223;
    private static final int PANEL_HEIGHT = 119;
    private static final int CONTENT_TEXT = 0xE8DCCB;
    private static final int MUTED_TEXT = 0xA9A29A;
    private static final int WARNING_TEXT = 0xFF9B6A;
    private static final int INPUT_TEXT = 0xF2E7D0;
    private static final int FOOTER_TEXT_LEFT = 16;
    private static final int FOOTER_TEXT_RIGHT = 207;
    private static final int CLOSE_BUTTON_X = 28;
    private static final int SAVE_BUTTON_X = 175;
    private static final int BUTTON_Y = 85;
    private static final int BUTTON_WIDTH = 14;
    private static final int BUTTON_HEIGHT = 13;
    /**
     * Row on the background sheet holding the pressed button sprites; the column is passed in per
     * button as pressedU.
     */
    private static final int PRESSED_BUTTON_V = 123;
    private static final int READER_MODE_X = 28;
    private static final int READER_MODE_Y = 20;
    private static final int READER_MODE_WIDTH = 110;
    private static final int READER_MODE_HEIGHT = 14;
    private static final int READER_LONG_X = 145;
    private static final int READER_LONG_Y = 20;
    /**
     * The icon is drawn this far right of the "long signal" label, and the 57-wide hit area spans
     * both the label and the 14-wide icon.
     */
    private static final int READER_LONG_ICON_OFFSET = 42;
    private static final int READER_LONG_HIT_WIDTH = 57;
    private static final int READER_LONG_WIDTH = 14;
    private static final int READER_LONG_HEIGHT = 13;
    private static final int READER_SLIDER_X = 28;
    private static final int READER_SLIDER_Y = 39;
    private static final int READER_SLIDER_WIDTH = 166;
    private static final int READER_SLIDER_HEIGHT = 14;
    /**
     * Column on TERMINAL_CONTROLS for the long-signal icon; the ON and OFF rows below pick which
     * state is shown.
     */
    private static final int LONG_SIGNAL_U = 61;
    private static final int LONG_SIGNAL_ON_V = 288;
    private static final int LONG_SIGNAL_OFF_V = 302;

    /**
     * Latest server state, replaced only by acceptSnapshot; canWrite() and sessionToken() are read
     * from it on every action.
     */
    private DeviceSnapshotPayload snapshot;
    /**
     * Unsaved frequency text, kept outside the EditBox so rebuildWidgets can recreate the box
     * without losing what was typed.
     */
    private String draftFrequency;
    private EditBox frequencyBox;
    private FrequencyAutoComplete frequencyCompletion;
    /**
     * Local copies of the reader settings, changed optimistically by the controls and sent right
     * away or after a delay; a new snapshot overwrites them.
     */
    private boolean readerActivationMode;
    private boolean readerRemoteLongSignal;
    private int readerPulseSeconds;
    /**
     * True between a left press on the slider and its release; readerPulseBeforeDrag holds the
     * value at press time so an unchanged drag sends nothing.
     */
    private boolean draggingReaderSlider;
    private int readerPulseBeforeDrag;
    /**
     * Ticks left before a scrolled pulse value is sent; zero means nothing is pending.
     */
    private int pulseScrollCommitDelay;
    /**
     * Open state of the long-signal overlay, and whether its "remember" box is ticked.
     */
    private boolean longSignalConfirmation;
    private boolean rememberLongSignalConfirmation;
    /**
     * Footer message; when empty on a read-only device, the footer shows the read-only warning
     * instead.
     */
    private Component status = Component.empty();
    /**
     * Button held down since the last left press, so the action can be checked against the pointer
     * on release.
     */
    private PressedButton pressedButton = PressedButton.NONE;

    public DeviceScreen(final DeviceSnapshotPayload snapshot) {
        // The title is the translated device name, which renderLabels centres at the top of the
        // panel.
        super(deviceName(snapshot.kind()));
        this.snapshot = snapshot;
        resetDraft(snapshot.senderSettings());
        this.readerActivationMode = snapshot.readerActivationMode();
        this.readerRemoteLongSignal = snapshot.readerRemoteLongSignal();
        this.readerPulseSeconds = snapshot.readerPulseSeconds();
    }

    /**
     * Matches on both position and kind, so a snapshot for another block, or for a different
     * device at the same spot, is ignored.
     */
    public boolean isFor(final DeviceSnapshotPayload update) {
        return snapshot.pos().equals(update.pos()) && snapshot.kind() == update.kind();
    }

    public void acceptSnapshot(final DeviceSnapshotPayload update) {
        if (!isFor(update)) {
            return;
        }
        snapshot = update;
        // Any unsaved frequency edit is dropped in favour of the server value, and rebuildWidgets
        // then calls init so the recreated box shows it.
        resetDraft(update.senderSettings());
        this.readerActivationMode = update.readerActivationMode();
        this.readerRemoteLongSignal = update.readerRemoteLongSignal();
        this.readerPulseSeconds = update.readerPulseSeconds();
        status = Component.translatable("gui.create_afn.device.refreshed");
        rebuildWidgets();
    }

    private void resetDraft(final BoardSettings settings) {
        draftFrequency = settings.frequency();
    }

    @Override
    protected void init() {
        // Runs on first open and on every rebuildWidgets; a button held across a rebuild is
        // cleared here.
        final int x = left();
        final int y = top();
        pressedButton = PressedButton.NONE;
        // Invoice machines and kinds without a configurable transmitter get no widgets, so
        // frequencyBox and frequencyCompletion are never built for them.
        if (snapshot.kind().isInvoiceMachine()) {
            return;
        }
        if (!snapshot.kind().hasConfigurableTransmitter()) {
            return;
        }
        // Frequency history is only requested when the field can be edited.
        if (snapshot.canWrite()) {
            FrequencyAutoComplete.requestHistoryIfNeeded();
        }
        frequencyBox = new FrequencyEditBox(
                font, x + 32, y + 67, 156, 14, Component.translatable("gui.create_afn.device.sender_frequency"));
        configureBox(frequencyBox, draftFrequency, snapshot.canWrite());
        frequencyBox.setHint(Component.translatable("gui.create_afn.frequency.hint_short"));
        // Keeps draftFrequency in step with every edit, so saveSender and later rebuilds read the
        // typed value.
        frequencyBox.setResponder(value -> draftFrequency = value);
        addRenderableWidget(frequencyBox);
        // The suggestion list is told to sit at least two pixels below the panel's bottom edge so
        // it does not cover the panel's own controls.
        frequencyCompletion = new FrequencyAutoComplete(frequencyBox, snapshot.canWrite())
                .belowAtLeast(y + PANEL_HEIGHT + 2);
    }

    private void saveSender() {
        if (!snapshot.canWrite()) {
            return;
        }
        // Only the frequency is validated here. A card reader's mode is sent together with it, so
        // a save also carries the current local toggle state.
        final BoardSettings.Validation validation = BoardSettings.validate(draftFrequency, false, List.of());
        // On failure nothing is sent and the footer shows the invalid-frequency message; on
        // success the normalised settings from the validation are sent, not the raw draft text.
        if (!validation.valid()) {
            status = Component.translatable("message.create_afn.invalid_frequency");
            return;
        }
        // Status stays "working" until acceptSnapshot swaps in the "refreshed" message.
        status = Component.translatable("gui.create_afn.device.working");
        PacketDistributor.sendToServer(BoardEditPayload.save(
                BoardTarget.block(snapshot.pos(), true), validation.settings()));
        if (snapshot.kind() == DeviceKind.AUTH_CARD_READER) {
            PacketDistributor.sendToServer(DeviceActionPayload.setReaderMode(
                    snapshot.pos(), snapshot.sessionToken(), readerActivationMode));
        }
    }

    private void configureBox(final EditBox box, final String value, final boolean editable) {
        box.setBordered(false);
        // Text beyond 128 characters is refused by the box; read-only boxes show their text in the
        // muted colour.
        box.setMaxLength(128);
        box.setTextColor(INPUT_TEXT);
        box.setTextColorUneditable(MUTED_TEXT);
        box.setValue(value);
        box.setEditable(editable);
    }

    /**
     * Left empty because render paints the dimmed backdrop itself before the panel, so the default
     * background call inside super.render cannot paint over the panel.
     */
    @Override
    public void renderBackground(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
    }

    @Override
    public void render(
            final GuiGraphics graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick) {
        // Draw order is backdrop, panel, labels, widgets, buttons, reader controls, then the
        // suggestion popup and tooltip, so the last two sit above everything else.
        renderTransparentBackground(graphics);
        final int x = left();
        final int y = top();
        graphics.setColor(1F, 1F, 1F, 1F);
        graphics.blit(BACKGROUND, x, y, 0, 0, PANEL_WIDTH, PANEL_HEIGHT, TEXTURE_SIZE, TEXTURE_SIZE);
        renderLabels(graphics, x, y);
        super.render(graphics, mouseX, mouseY, partialTick);
        // The pressed-sprite column equals the button's x, since the pressed art sits at the same
        // horizontal spot on the sheet as the button.
        renderButton(graphics, mouseX, mouseY, x, y, CLOSE_BUTTON_X, CLOSE_BUTTON_X, PressedButton.CLOSE);
        renderButton(graphics, mouseX, mouseY, x, y, SAVE_BUTTON_X, SAVE_BUTTON_X, PressedButton.SAVE);
        if (snapshot.kind() == DeviceKind.AUTH_CARD_READER) {
            renderReaderControls(graphics, mouseX, mouseY, x, y);
        }
        if (frequencyCompletion != null) {
            frequencyCompletion.render(graphics, font, width, height);
        }
        renderButtonTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        // The overlay gets first refusal, then the suggestion list (for keys it handles), and only
        // then the focused widget.
        if (LongSignalConfirmationOverlay.keyPressed(this, keyCode)) {
            return true;
        }
        if (frequencyCompletion != null && frequencyCompletion.keyPressed(keyCode)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // Order matters: the overlay and the suggestion popup sit on top, so they must claim a
        // click before the panel controls beneath them.
        if (LongSignalConfirmationOverlay.mouseClicked(this, font, width, height, mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0 && frequencyCompletion != null
                && frequencyCompletion.mouseClicked(mouseX, mouseY, font, width, height)) {
            return true;
        }
        // Close and Save only record the press here; the action runs in mouseReleased.
        if (button == 0 && inside(mouseX, mouseY, CLOSE_BUTTON_X, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            pressedButton = PressedButton.CLOSE;
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, SAVE_BUTTON_X, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            pressedButton = PressedButton.SAVE;
            return true;
        }
        // Reader controls react only for writable card readers; on read-only ones the click falls
        // through to the default handling.
        if (button == 0 && snapshot.kind() == DeviceKind.AUTH_CARD_READER && snapshot.canWrite()) {
            // The slider is hidden in activation mode, so its area only counts in pulse mode.
            if (!readerActivationMode
                    && inside(mouseX, mouseY, READER_SLIDER_X, READER_SLIDER_Y, READER_SLIDER_WIDTH, READER_SLIDER_HEIGHT)) {
                draggingReaderSlider = true;
                readerPulseBeforeDrag = readerPulseSeconds;
                // The first click already moves the thumb, but the value is sent on release, not
                // per movement.
                setPulseSecondsFromMouse(mouseX, false);
                return true;
            }
            if (inside(mouseX, mouseY, READER_MODE_X, READER_MODE_Y, READER_MODE_WIDTH, READER_MODE_HEIGHT)) {
                // The mode toggle is sent at once rather than waiting for Save.
                readerActivationMode = !readerActivationMode;
                submitReaderMode();
                return true;
            }
            if (inside(mouseX, mouseY, READER_LONG_X, READER_LONG_Y, READER_LONG_HIT_WIDTH, READER_LONG_HEIGHT)) {
                requestReaderLongSignal();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(
            final double mouseX,
            final double mouseY,
            final int button,
            final double dragX,
            final double dragY) {
        // Drags, scrolls, releases and typing are swallowed while the overlay is open.
        if (longSignalConfirmation) {
            return true;
        }
        if (button == 0
                && draggingReaderSlider
                && snapshot.kind() == DeviceKind.AUTH_CARD_READER
                && snapshot.canWrite()
                && !readerActivationMode) {
            setPulseSecondsFromMouse(mouseX, false);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(
            final double mouseX,
            final double mouseY,
            final double scrollX,
            final double scrollY) {
        if (longSignalConfirmation) {
            return true;
        }
        if (snapshot.kind() == DeviceKind.AUTH_CARD_READER && snapshot.canWrite() && !readerActivationMode
                && inside(mouseX, mouseY, READER_SLIDER_X, READER_SLIDER_Y, READER_SLIDER_WIDTH, READER_SLIDER_HEIGHT)) {
            // Each scroll notch moves one second, up for positive scrollY, clamped to 1..10; for
            // example 10 scrolled up stays 10 and sets no delay.
            int next = readerPulseSeconds + (scrollY > 0.0D ? 1 : -1);
            next = Math.max(1, Math.min(10, next));
            if (next != readerPulseSeconds) {
                readerPulseSeconds = next;
                // Sent from tick() once scrolling pauses for a few ticks.
                pulseScrollCommitDelay = 4;
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseReleased(final double mouseX, final double mouseY, final int button) {
        if (longSignalConfirmation) {
            return true;
        }
        // Ending a drag sends the pulse only if it differs from the value at press time; for
        // example 3 dragged to 7 and back to 3 sends nothing.
        if (button == 0 && draggingReaderSlider) {
            draggingReaderSlider = false;
            if (readerPulseBeforeDrag != readerPulseSeconds) {
                submitReaderPulseSeconds();
            }
            return true;
        }
        if (button == 0 && pressedButton != PressedButton.NONE) {
            final PressedButton released = pressedButton;
            pressedButton = PressedButton.NONE;
            // Dragging off a button before letting go cancels it, since the action needs the
            // pointer still inside that button.
            if (released == PressedButton.CLOSE
                    && inside(mouseX, mouseY, CLOSE_BUTTON_X, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT)) {
                onClose();
            } else if (released == PressedButton.SAVE
                    && inside(mouseX, mouseY, SAVE_BUTTON_X, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT)) {
                saveSender();
            }
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyReleased(final int keyCode, final int scanCode, final int modifiers) {
        return longSignalConfirmation || super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(final char codePoint, final int modifiers) {
        return longSignalConfirmation || super.charTyped(codePoint, modifiers);
    }

    @Override
    public void tick() {
        super.tick();
        // Each new scroll resets the delay to 4, so only the value left after four quiet ticks is
        // sent; for example three quick notches from 2 send a single value of 5.
        if (pulseScrollCommitDelay > 0 && --pulseScrollCommitDelay == 0) {
            submitReaderPulseSeconds();
        }
    }

    @Override
    public void onClose() {
        // Flushes a pending drag or scroll value before closing, so closing right after a change
        // does not lose it.
        if (snapshot.kind() == DeviceKind.AUTH_CARD_READER && snapshot.canWrite()) {
            if (draggingReaderSlider) {
                draggingReaderSlider = false;
                if (readerPulseBeforeDrag != readerPulseSeconds) {
                    submitReaderPulseSeconds();
                }
            } else if (pulseScrollCommitDelay > 0) {
                pulseScrollCommitDelay = 0;
                submitReaderPulseSeconds();
            }
        }
        super.onClose();
    }

    private void renderButtonTooltip(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        // Only one tooltip is shown, picked in this order; the slider tooltip needs pulse mode, as
        // the slider is hidden otherwise.
        if (snapshot.kind() == DeviceKind.AUTH_CARD_READER
                && inside(mouseX, mouseY, READER_MODE_X, READER_MODE_Y, READER_MODE_WIDTH, READER_MODE_HEIGHT)) {
            graphics.renderTooltip(font, Component.translatable(readerActivationMode
                    ? "gui.create_afn.device.activation_mode"
                    : "gui.create_afn.device.pulse_mode"), mouseX, mouseY);
        } else if (snapshot.kind() == DeviceKind.AUTH_CARD_READER
                && inside(mouseX, mouseY, READER_LONG_X, READER_LONG_Y, READER_LONG_HIT_WIDTH, READER_LONG_HEIGHT)) {
            graphics.renderComponentTooltip(font, LongSignalTooltip.lines(snapshot), mouseX, mouseY);
        } else if (snapshot.kind() == DeviceKind.AUTH_CARD_READER && !readerActivationMode
                && inside(mouseX, mouseY, READER_SLIDER_X, READER_SLIDER_Y, READER_SLIDER_WIDTH, READER_SLIDER_HEIGHT)) {
            graphics.renderTooltip(font, Component.translatable(
                    "gui.create_afn.device.pulse_duration", readerPulseSeconds), mouseX, mouseY);
        } else if (inside(mouseX, mouseY, CLOSE_BUTTON_X, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            graphics.renderTooltip(font, Component.translatable("gui.create_afn.close"), mouseX, mouseY);
        } else if (inside(mouseX, mouseY, SAVE_BUTTON_X, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            graphics.renderTooltip(font, Component.translatable("gui.create_afn.save"), mouseX, mouseY);
        }
    }

    private void renderButton(
            final GuiGraphics graphics,
            final int mouseX,
            final int mouseY,
            final int x,
            final int y,
            final int relativeX,
            final int pressedU,
            final PressedButton target) {
        // Pressed art is drawn only while the pointer is still over the held button; hover alone
        // gets a faint white overlay.
        final boolean hovered = inside(mouseX, mouseY, relativeX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
        if (pressedButton == target && hovered) {
            graphics.blit(
                    BACKGROUND,
                    x + relativeX,
                    y + BUTTON_Y,
                    pressedU,
                    PRESSED_BUTTON_V,
                    BUTTON_WIDTH,
                    BUTTON_HEIGHT,
                    TEXTURE_SIZE,
                    TEXTURE_SIZE);
        } else if (hovered) {
            graphics.fill(
                    x + relativeX,
                    y + BUTTON_Y,
                    x + relativeX + BUTTON_WIDTH,
                    y + BUTTON_Y + BUTTON_HEIGHT,
                    0x22FFFFFF);
        }
    }

    /**
     * Hit test against a rectangle given relative to the panel's top-left, inclusive on the left
     * and top edges and exclusive on the right and bottom; for example x 28 and width 14 cover
     * panel columns 28 to 41.
     */
    private boolean inside(
            final double mouseX,
            final double mouseY,
            final int relativeX,
            final int relativeY,
            final int width,
            final int height) {
        final int x = left();
        final int y = top();
        return mouseX >= x + relativeX && mouseX < x + relativeX + width
                && mouseY >= y + relativeY && mouseY < y + relativeY + height;
    }

    private void renderLabels(final GuiGraphics graphics, final int x, final int y) {
        final FormattedCharSequence heading = title.getVisualOrderText();
        final int headingCenter = x + PANEL_WIDTH / 2;
        graphics.drawString(
                font, heading, headingCenter - font.width(heading) / 2, y + 4, 0x505050, false);
        // Every kind except the card reader shows its owner line, falling back to the translated
        // "unknown player" text when the name is empty.
        if (snapshot.kind() != DeviceKind.AUTH_CARD_READER) {
            final String owner = snapshot.ownerName().isEmpty()
                    ? Component.translatable("gui.create_afn.unknown_player").getString()
                    : snapshot.ownerName();
            drawCenteredLine(graphics, Component.translatable(
                    "gui.create_afn.device.credential_owner", owner), x, y + 40, MUTED_TEXT);
        }

        // Non-invoice kinds get a label above the frequency field; readers use the
        // secondary-frequency wording in the brighter colour.
        if (!snapshot.kind().isInvoiceMachine()) {
            final boolean reader = snapshot.kind() == DeviceKind.AUTH_CARD_READER;
            graphics.drawString(font, Component.translatable(reader
                            ? "gui.create_afn.device.secondary_frequency"
                            : "gui.create_afn.device.sender_frequency"),
                    x + 30, y + 54, reader ? CONTENT_TEXT : MUTED_TEXT, false);
        }

        Component footer = status;
        int footerColor = MUTED_TEXT;
        // A status message always wins over the read-only warning, which shows only when status is
        // empty.
        if (footer.getString().isEmpty() && !snapshot.canWrite()) {
            footer = Component.translatable("gui.create_afn.device.read_only");
            footerColor = WARNING_TEXT;
        }
        if (!footer.getString().isEmpty()) {
            drawCenteredFooter(graphics, footer, x, y + 106, footerColor);
        }
    }

    private void renderReaderControls(final GuiGraphics graphics, final int mouseX, final int mouseY,
            final int x, final int y) {
        drawReaderMode(graphics, x + READER_MODE_X, y + READER_MODE_Y, Component.translatable(readerActivationMode
                ? "gui.create_afn.device.activation_mode"
                : "gui.create_afn.device.pulse_mode"), readerActivationMode,
                inside(mouseX, mouseY, READER_MODE_X, READER_MODE_Y, READER_MODE_WIDTH, READER_MODE_HEIGHT));
        drawReaderLongSignal(graphics, x + READER_LONG_X, y + READER_LONG_Y);
        // In activation mode the slider is not drawn, matching the click, scroll and tooltip
        // checks that also skip it then.
        if (!readerActivationMode) {
            drawReaderSlider(graphics, x + READER_SLIDER_X, y + READER_SLIDER_Y);
        }
    }

    /**
     * Every submit method returns without sending when the snapshot is read-only, so the guards in
     * the callers are not the only check.
     */
    private void submitReaderMode() {
        if (!snapshot.canWrite()) {
            return;
        }
        status = Component.translatable("gui.create_afn.device.working");
        PacketDistributor.sendToServer(DeviceActionPayload.setReaderMode(
                snapshot.pos(), snapshot.sessionToken(), readerActivationMode));
    }

    private void submitReaderLongSignal() {
        if (!snapshot.canWrite()) {
            return;
        }
        PacketDistributor.sendToServer(DeviceActionPayload.setReaderLongSignal(
                snapshot.pos(), snapshot.sessionToken(), readerRemoteLongSignal));
    }

    private void submitReaderPulseSeconds() {
        if (!snapshot.canWrite()) {
            return;
        }
        PacketDistributor.sendToServer(DeviceActionPayload.setReaderPulseSeconds(
                snapshot.pos(), snapshot.sessionToken(), readerPulseSeconds));
    }

    private void setPulseSecondsFromMouse(final double mouseX, final boolean submit) {
        // Maps the pointer onto the 141-pixel track that starts 22 pixels into the slider,
        // matching where drawReaderSlider draws it.
        final double fraction = BridgeGuiSpriteLayout.sliderFraction(
                mouseX, left() + READER_SLIDER_X + 22, 141);
        // The clamped fraction is scaled to 0..9, rounded and shifted to 1..10 seconds; for
        // example a fraction of 0.5 gives round(4.5) = 5, so 6 seconds.
        final int next = 1 + (int) Math.round(Math.max(0.0D, Math.min(1.0D, fraction)) * 9.0D);
        if (next == readerPulseSeconds) {
            return;
        }
        readerPulseSeconds = next;
        if (submit) {
            submitReaderPulseSeconds();
        }
    }

    private void drawReaderSlider(final GuiGraphics graphics, final int x, final int y) {
        // The value text sits in the 22 pixels left of the track.
        graphics.drawString(font, readerPulseSeconds + "s", x, y + 3, CONTENT_TEXT, false);
        final int trackX = x + 22;
        final int trackWidth = 141;
        if (!snapshot.canWrite()) {
            // Read-only devices draw the track and thumb greyed, and the colour is set back to
            // white afterwards so later drawing is not tinted.
            graphics.setColor(0.65F, 0.65F, 0.65F, 1.0F);
        }
        final int centerY = y + 7;
        BridgeGuiSprites.sliderTrack(graphics, trackX, centerY - 2, trackWidth);
        BridgeGuiSprites.sliderThumb(graphics, BridgeGuiSpriteLayout.thumbLeft(
                trackX, trackWidth, (readerPulseSeconds - 1) / 9.0D),
                centerY - 4, draggingReaderSlider);
        graphics.setColor(1F, 1F, 1F, 1F);
    }

    private void drawReaderMode(final GuiGraphics graphics, final int x, final int y, final Component label,
            final boolean selected, final boolean hovered) {
        // Hover brightens the label only when the device can be written.
        final int color = snapshot.canWrite() ? (hovered ? 0xFFFFE7CA : CONTENT_TEXT) : MUTED_TEXT;
        // The label is cut to 92 pixels so it fits the 110-pixel hit area beside the 18-pixel
        // toggle offset.
        final String visible = font.plainSubstrByWidth(label.getString(), 92);
        if (!snapshot.canWrite()) {
            graphics.setColor(0.65F, 0.65F, 0.65F, 1F);
        }
        BridgeGuiSprites.toggle(graphics, x, y + 3, selected);
        // The tint is reset before the text so only the toggle sprite is greyed; the muted text
        // colour handles the label.
        graphics.setColor(1F, 1F, 1F, 1F);
        graphics.drawString(font, visible, x + 18, y + 3, color, false);
    }

    private void drawReaderLongSignal(final GuiGraphics graphics, final int x, final int y) {
        graphics.drawString(font, Component.translatable(
                "gui.create_afn.device.long_signal"), x, y + 3, snapshot.canWrite() ? CONTENT_TEXT : MUTED_TEXT, false);
        if (!snapshot.canWrite()) {
            graphics.setColor(0.58F, 0.58F, 0.58F, 1F);
        }
        graphics.blit(TERMINAL_CONTROLS, x + READER_LONG_ICON_OFFSET, y, LONG_SIGNAL_U,
                readerRemoteLongSignal ? LONG_SIGNAL_ON_V : LONG_SIGNAL_OFF_V,
                READER_LONG_WIDTH, READER_LONG_HEIGHT, TEXTURE_SIZE, TEXTURE_SIZE);
        graphics.setColor(1F, 1F, 1F, 1F);
    }

    /**
     * Turning the long signal off is sent at once; turning it on asks first unless the saved
     * config says to skip the prompt.
     */
    private void requestReaderLongSignal() {
        if (!snapshot.canWrite()) {
            return;
        }
        if (readerRemoteLongSignal) {
            readerRemoteLongSignal = false;
            submitReaderLongSignal();
        } else if (AFNRemoteConfig.skipInfiniteRangeConfirmation()) {
            readerRemoteLongSignal = true;
            submitReaderLongSignal();
        } else {
            longSignalConfirmation = true;
            rememberLongSignalConfirmation = false;
            // Clearing focus keeps typed keys from going to the frequency box behind the overlay.
            setFocused(null);
        }
    }

    @Override
    public boolean longSignalConfirmationOpen() {
        return longSignalConfirmation;
    }

    @Override
    public Component longSignalConfirmationTitle() {
        return Component.translatable("gui.create_afn.device.long_signal.confirm.title");
    }

    @Override
    public Component longSignalConfirmationBody() {
        return Component.translatable("gui.create_afn.device.long_signal.confirm.body");
    }

    @Override
    public boolean rememberLongSignalConfirmation() {
        return rememberLongSignalConfirmation;
    }

    @Override
    public void setRememberLongSignalConfirmation(final boolean remember) {
        rememberLongSignalConfirmation = remember;
    }

    /**
     * A ticked remember box saves the skip flag, so later enables skip the prompt; the overlay
     * state is then cleared and the enable is sent.
     */
    @Override
    public void confirmLongSignal() {
        if (rememberLongSignalConfirmation) {
            AFNRemoteConfig.setSkipInfiniteRangeConfirmation(true);
        }
        longSignalConfirmation = false;
        rememberLongSignalConfirmation = false;
        readerRemoteLongSignal = true;
        submitReaderLongSignal();
    }

    /**
     * Cancelling leaves readerRemoteLongSignal unchanged, so nothing is sent.
     */
    @Override
    public void cancelLongSignalConfirmation() {
        longSignalConfirmation = false;
        rememberLongSignalConfirmation = false;
    }

    private void drawCenteredFooter(
            final GuiGraphics graphics,
            final Component message,
            final int x,
            final int y,
            final int color) {
        // Text is cut to the 191 pixels between the footer margins and centred on x + 111, the
        // middle of that span.
        final int availableWidth = FOOTER_TEXT_RIGHT - FOOTER_TEXT_LEFT;
        final String visible = font.plainSubstrByWidth(message.getString(), availableWidth);
        final int center = x + FOOTER_TEXT_LEFT + availableWidth / 2;
        graphics.drawString(
                font, visible, center - font.width(visible) / 2, y, color, false);
    }

    private void drawCenteredLine(
            final GuiGraphics graphics,
            final Component message,
            final int x,
            final int y,
            final int color) {
        // Same centring as the footer, but cut to a fixed 186 pixels and centred on the panel's
        // midpoint.
        final String visible = font.plainSubstrByWidth(message.getString(), 186);
        graphics.drawString(font, visible, x + PANEL_WIDTH / 2 - font.width(visible) / 2, y, color, false);
    }

    private int left() {
        // Centres the panel on the screen with integer division; for example a 427-wide screen
        // gives (427 - 223) / 2 = 102.
        return (width - PANEL_WIDTH) / 2;
    }

    private int top() {
        return (height - PANEL_HEIGHT) / 2;
    }

    private static Component deviceName(final DeviceKind kind) {
        // Builds the block translation key from the kind; for example AUTH_CARD_READER gives
        // "block.create_afn.auth_card_reader".
        return Component.translatable("block.create_afn." + switch (kind) {
            case INVOICE_MACHINE -> "invoice_machine";
            case TICKET_VALIDATOR -> "ticket_validator";
            case AUTH_CARD_READER -> "auth_card_reader";
            case IDENTITY_PILLAR -> "identity_pillar";
        });
    }

    /**
     * NONE means no button is held; CLOSE and SAVE mark which button's action runs if the release
     * lands on it.
     */
    private enum PressedButton {
        NONE,
        CLOSE,
        SAVE
    }
}
