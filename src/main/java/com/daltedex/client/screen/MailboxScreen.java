/*
 * Lets a player view and edit one mailbox block's settings on the client. It takes a server
 * snapshot and copies its settings into draft fields. Text editors, sliders, toggles and a
 * multi-select source dropdown, all drawn in a scaled panel, edit those drafts. Mode changes are
 * sent at once, and everything else is sent when the player confirms. A changed rule goes out
 * first as its own request, and the main configuration payload waits until a matching rule reply
 * commits; it is dropped on a timeout or a session change. Layout is recomputed on every frame and
 * scroll, and mouse positions are mapped from screen space to unscaled panel space before any hit
 * test.
 */
package com.daltedex.client.screen;

import com.daltedex.AFNDiagnosticsConfig;
import com.daltedex.DalteDex;
import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.block.MailboxKind;
import com.daltedex.block.MailboxMode;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.bridge.model.UnifiedChannelValueInput;
import com.daltedex.client.gui.GuiSprite;
import com.daltedex.client.gui.GuiSprites;
import com.daltedex.client.gui.GuiTexture;
import com.daltedex.mailbox.SignalActivationSettings;
import com.daltedex.mailbox.display.MailboxReadingModes;
import com.daltedex.network.mailbox.MailboxActionPayload;
import com.daltedex.network.mailbox.MailboxModePayload;
import com.daltedex.network.mailbox.MailboxRangePayload;
import com.daltedex.network.mailbox.MailboxRulePayload;
import com.daltedex.network.mailbox.MailboxRuleResultPayload;
import com.daltedex.network.mailbox.MailboxSnapshotPayload;
import com.daltedex.network.mailbox.MailboxSourceSelection;
import com.daltedex.remote.AFNRemoteConfig;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredRulesConfig;
import com.daltedex.structured.StructuredValueCodec;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Implements the long-signal overlay host, so the shared confirmation overlay can read and change
 * the infinite-range confirmation flags kept on this screen.
 */
public final class MailboxScreen extends Screen implements LongSignalConfirmationOverlay.Host {
    private static final GuiTexture BACKGROUND = GuiTexture.COLOR_PICKER;
    private static final int PANEL_WIDTH = 223;
    private static final int PANEL_HEIGHT = 208;
    private static final int BODY_TOP = 20;
    /**
     * Bottom of the scrolling body in panel pixels (208 - 28 = 180); the body band runs from
     * BODY_TOP 20 to here, and the status line is drawn below it.
     */
    private static final int BODY_BOTTOM = PANEL_HEIGHT - 28;
    private static final int FIELD_X = 24;
    private static final int FIELD_WIDTH = 176;
    /**
     * The header row spans panel y 23 to 38 and holds the mode icon, the long-signal icon, the
     * automation toggle, and the cancel and confirm buttons.
     */
    private static final int ROW_TOP = BODY_TOP + 3;
    private static final int ROW_BOTTOM = ROW_TOP + 15;
    private static final int TEXT = 0xFFF2E5D2;
    private static final int MUTED = 0xFFBCA994;
    /**
     * Counted up in tick() only while a rule request is outstanding; at the usual 20 client ticks
     * per second this is about five seconds.
     */
    private static final int RULE_RESPONSE_TIMEOUT_TICKS = 100;

    /**
     * Last server state for this block. acceptSnapshot replaces it, and withRuleState rebuilds it
     * after a committed rule; the draft fields start as copies of its values.
     */
    private MailboxSnapshotPayload snapshot;
    private MailboxMode draftMode;
    private MailboxBlockEntity.AutomationMode draftAutomation;
    /**
     * Together with draftSourceId, this mirrors the first element of draftReadings;
     * syncPrimarySource keeps them in step.
     */
    private int draftSourceMode;
    /**
     * Insertion order matters here: the first element becomes the primary source. Once this set is
     * non-empty, toggleSourceOption never empties it.
     */
    private final LinkedHashSet<MailboxSourceSelection> draftReadings =
            new LinkedHashSet<>();
    /**
     * Holds one entry per reading mode of each source in the snapshot, so a source with three
     * modes gives three options.
     */
    private List<SourceOption> sourceOptions = List.of();
    private boolean sourceDropdownOpen;
    /**
     * Index of the first dropdown row shown. Row 0 is the select-all/clear row, and row i (i >= 1)
     * is sourceOptions[i - 1].
     */
    private int sourceDropdownOffset;
    /**
     * Row highlighted for the keyboard, in the range 0 to sourceOptions.size(), using the same row
     * numbering as the offset.
     */
    private int sourceDropdownSelection;
    private static final int SOURCE_ROW_HEIGHT = 14;
    private boolean draftInfiniteRange;
    private boolean activateOnChange;
    private boolean continuousActivation;
    private String draftSourceId;
    private String draftContent;
    private String ruleDraft = "";
    private String conditionDraft = "";
    private String strengthDraft = "";
    /**
     * A value of 0 means the timed send is off; any positive value is the interval sent to the
     * server.
     */
    private int draftTimedIntervalSeconds;
    /**
     * Remembers the slider's last value, which is at least 1, so switching the timer back on
     * restores it instead of 0.
     */
    private int timedSliderSeconds = 1;
    private int draftMinimumRange;
    private int draftMaximumRange;
    private BridgeMultiLineEditBox contentBox;
    private BridgeMultiLineEditBox ruleBox;
    private BridgeMultiLineEditBox conditionBox;
    private BridgeMultiLineEditBox strengthBox;
    private EditBox minimumRangeBox;
    private EditBox maximumRangeBox;
    private MailboxPeriodSlider timedSlider;
    private MailboxRangeSlider rangeSlider;
    /**
     * Never above 1. The panel only shrinks to fit small windows and is never enlarged.
     */
    private float uiScale = 1.0F;
    private int originX;
    private int originY;
    /**
     * Vertical scroll of the body in panel pixels, kept between 0 and contentHeight - BODY_BOTTOM.
     */
    private int scroll;
    private int contentHeight;
    private int valueY;
    /**
     * These y fields are unscrolled panel coordinates. updateLayout fills them, and drawing and
     * hit tests subtract or add scroll.
     */
    private int ruleY;
    private int changeY;
    private int conditionY;
    private int strengthY;
    private int timerY;
    private int continuousActivationY;
    /**
     * init runs again whenever the window is resized, so this flag limits the automatic focus on
     * the content editor to the first init.
     */
    private boolean initialContentFocusPending = true;
    private boolean infiniteRangeConfirmation;
    private boolean rememberInfiniteRangeConfirmation;
    /**
     * Records whether the rule editor was focused at the previous tick, so tick() can notice when
     * it gains focus and request a fresh preview.
     */
    private boolean ruleEditing;
    /**
     * Set by every rule edit. It is cleared when the draft matches the snapshot's rule or when the
     * server commits it, and submit refuses to send the configuration while it stays set with no
     * request outstanding.
     */
    private boolean ruleDraftDirty;
    private boolean localRuleSyntaxValid;
    private StructuredDiagnostic localRuleDiagnostic = StructuredDiagnostic.NONE;
    private String localRulePreview = "";
    private String localRuleDetail = "";
    private String lastRuleErrorKey = "";
    private List<FormattedCharSequence> localRulePreviewLines = List.of();
    /**
     * Cache for previewLines. A width of -1 forces the first call to split the text.
     */
    private List<FormattedCharSequence> cachedLocalRulePreviewLines = List.of();
    private String cachedLocalRulePreviewText = "";
    private int cachedLocalRulePreviewWidth = -1;
    private int localRulePreviewHeight;
    /**
     * These three fields remember the last activation expression that was compiled: its text,
     * whether it was a condition, and the rules-config revision. Long.MIN_VALUE makes the first
     * check miss.
     */
    private String validatedActivationSource;
    private boolean validatedActivationCondition;
    private long activationValidationRevision = Long.MIN_VALUE;
    private List<FormattedCharSequence> activationErrorLines = List.of();
    /**
     * Number of ticks left before tickRulePreview may compile again. Rule edits reset it to 0.
     */
    private int rulePreviewCooldown;
    private boolean rulePreviewDirty;

    /**
     * State of the one outstanding rule request. A reply is accepted only if its position, session
     * token and request revision all match these fields.
     */
    private boolean pendingRule;
    private long nextRuleRequestRevision;
    private long pendingRuleRequestRevision;
    private long pendingRuleSessionToken;
    private int pendingRuleResponseTicks;
    /**
     * A configuration that submit built while a rule request was pending. acceptRuleResult sends
     * it after a committed reply, and clearPendingRule discards it. While it is set, clicks and
     * keys are swallowed.
     */
    private MailboxActionPayload deferredConfiguration;

    /**
     * Copies each snapshot setting into its draft. refreshSourceOptions must run before
     * ensureSelectedSource, because the latter prunes draftReadings against the options and reads
     * draftAutomation, draftSourceId and draftSourceMode.
     */
    public MailboxScreen(MailboxSnapshotPayload snapshot) {
        super(Component.translatable("screen.create_afn." + screenKey(snapshot.kind())));
        this.snapshot = snapshot;
        this.draftMode = snapshot.mode();
        this.draftAutomation = snapshot.automation();
        this.draftInfiniteRange = snapshot.infiniteRange();
        this.draftSourceId = snapshot.selectedSourceId();
        this.draftSourceMode = snapshot.sourceMode();
        this.draftReadings.addAll(snapshot.selectedReadings());
        refreshSourceOptions();
        this.draftContent = snapshot.content();
        this.ruleDraft = snapshot.ruleSource();
        activateOnChange = snapshot.activation().activateOnChange();
        continuousActivation = snapshot.activation().continuousActivation();
        conditionDraft = snapshot.activation().condition();
        strengthDraft = snapshot.activation().strength();
        draftTimedIntervalSeconds = snapshot.timedIntervalSeconds();
        // A stored interval of 0 (timer off) still gives the slider a valid starting value of 1.
        timedSliderSeconds = Math.max(1, draftTimedIntervalSeconds);
        draftMinimumRange = snapshot.minimumRange();
        draftMaximumRange = snapshot.maximumRange();
        ensureSelectedSource();
    }

    /**
     * Maps the block kind to the suffix of the title's translation key. The switch covers all
     * three kinds and has no default.
     */
    private static String screenKey(MailboxKind kind) {
        return switch (kind) {
            case STANDARD -> "mailbox";
            case DIRECTIONAL -> "directional_mailbox";
            case MODULATING -> "modulating_mailbox";
        };
    }

    /**
     * Matches by block position only, so a snapshot from a new session for the same block is still
     * accepted.
     */
    public boolean isFor(MailboxSnapshotPayload update) {
        return snapshot.pos().equals(update.pos());
    }

    public void acceptSnapshot(MailboxSnapshotPayload update) {
        if (!isFor(update)) return;

        // A reply from an older session, or the loss of write access, makes the outstanding rule
        // request meaningless. Clearing it also discards any deferred configuration.
        if (pendingRule && (
                pendingRuleSessionToken != update.sessionToken() || !update.canWrite())) {
            clearPendingRule();
        }
        // This is compared against the old snapshot before it is replaced. Content the player has
        // not edited then follows the server's new value, while edited content is kept.
        boolean contentUntouched = draftContent.equals(snapshot.content());
        snapshot = update;
        refreshSourceOptions();
        ensureSelectedSource();
        // The upper bound is size rather than size - 1, because row 0 is the select-all row.
        sourceDropdownSelection = Math.clamp(sourceDropdownSelection, 0, sourceOptions.size());
        if (sourceOptions.isEmpty()) closeSourceDropdown();
        if (contentUntouched && !draftContent.equals(update.content())) {
            draftContent = update.content();
            if (contentBox != null) contentBox.setValue(draftContent);
            rulePreviewDirty = true;
        }
        // Losing the remote credential closes an open infinite-range confirmation, since
        // confirmInfiniteRange would refuse anyway.
        if (!snapshot.remoteCredentialReady()) infiniteRangeConfirmation = false;
        // Callable before init; updateLayout returns early while the widgets are still null.
        updateLayout();
    }

    @Override
    protected void init() {
        // Example: in a 200x300 window, (200 - 8) / 223 ≈ 0.86 and (300 - 8) / 208 > 1, so the
        // scale is 0.86. The 4-pixel margins on each side come from the subtracted 8.
        uiScale = Math.min(1.0F, Math.min((width - 8.0F) / PANEL_WIDTH,
                (height - 8.0F) / PANEL_HEIGHT));
        // Centres the scaled panel. Widgets are first created at originY, and updateLayout then
        // moves them to their real rows.
        originX = Math.round((width - PANEL_WIDTH * uiScale) / 2.0F);
        originY = Math.round((height - PANEL_HEIGHT * uiScale) / 2.0F);
        contentBox = editor(draftContent, false, false, "gui.create_afn.mailbox.content_hint", value -> {
            draftContent = value;
            rulePreviewDirty = true;
        });
        // Resetting the cooldown lets the next tick recompile the preview right after a keystroke.
        ruleBox = editor(ruleDraft, true, false, "gui.create_afn.bridge.rule.hint", value -> {
            ruleDraft = value;
            ruleDraftDirty = true;
            rulePreviewDirty = true;
            rulePreviewCooldown = 0;
        });
        conditionBox = editor(conditionDraft, true, true, "gui.create_afn.mailbox.condition.hint",
                value -> conditionDraft = value);
        strengthBox = editor(strengthDraft, true, false, "gui.create_afn.mailbox.strength.hint",
                value -> strengthDraft = value);
        // The editor() call above passed false for condition mode; this switches the strength
        // editor to the condition syntax after construction.
        strengthBox.setConditionSyntaxMode(true);
        // Slider changes update both the remembered slider value and the live interval, so moving
        // the slider also turns the timer on.
        timedSlider = addRenderableWidget(new MailboxPeriodSlider(originX + FIELD_X, originY,
                150, 13, timedSliderSeconds, seconds -> {
                    timedSliderSeconds = seconds;
                    draftTimedIntervalSeconds = seconds;
                }));
        minimumRangeBox = rangeEditor(draftMinimumRange, true);
        maximumRangeBox = rangeEditor(draftMaximumRange, false);
        // Sits between the two number boxes, which are at panel x 26 and 171, and keeps both the
        // drafts and the box texts in step with its handles.
        rangeSlider = addRenderableWidget(new MailboxRangeSlider(originX + FIELD_X + 31, originY,
                106, 13, draftMinimumRange, draftMaximumRange, (slider, min, max, finished) -> {
            draftMinimumRange = min;
            draftMaximumRange = max;
            minimumRangeBox.setValue(Integer.toString(min));
            maximumRangeBox.setValue(Integer.toString(max));
        }));
        updateLayout();
        if (initialContentFocusPending) {
            initialContentFocusPending = false;
            // Focus goes to the content editor only if it is visible (not INPUT automation) and
            // the player can write.
            if (contentBox.visible && snapshot.canWrite()) setInitialFocus(contentBox);
        }
    }

    /**
     * Every multi-line editor shares this setup. The length limit is at least 4096, the transform
     * maps the editor into the scaled panel, and the clip keeps the text inside the body band.
     */
    private BridgeMultiLineEditBox editor(String value, boolean syntax, boolean condition,
                                          String hint, Consumer<String> changed) {
        var box = new BridgeMultiLineEditBox(font, originX + FIELD_X + 2, originY,
                FIELD_WIDTH - 4, 18, Component.translatable(hint), Component.empty());
        box.setSyntaxMode(syntax);
        box.setConditionSyntaxMode(condition);
        box.setMaxLength(Math.max(4096,
                ChannelTextLimits.maximumUtf16Length()));
        box.setValue(value);
        box.setResponder(changed);
        box.setEditable(snapshot.canWrite());
        box.setGuiTransform(new ScaledGuiTransform(originX, originY, uiScale));
        box.setViewportClip(FIELD_X, BODY_TOP, FIELD_WIDTH + 23, BODY_BOTTOM);
        return addRenderableWidget(box);
    }

    /**
     * Checks the editors in a fixed order: rule first, then condition, then strength. It returns
     * null when none of them has focus.
     */
    private BridgeMultiLineEditBox focusedSyntaxEditor() {
        if (ruleBox != null && ruleBox.isFocused()) return ruleBox;
        if (conditionBox != null && conditionBox.isFocused()) return conditionBox;
        if (strengthBox != null && strengthBox.isFocused()) return strengthBox;
        return null;
    }

    /**
     * Only the focused condition or strength editor is compiled. Results are memoized on the text,
     * the editor kind and the rules-config revision, so this can run every frame. When neither
     * editor is focused, the old lines stay, but activationErrorHeight hides them.
     */
    private void updateActivationError() {
        BridgeMultiLineEditBox box = conditionBox.isFocused() ? conditionBox
                : strengthBox.isFocused() ? strengthBox : null;
        if (box == null) return;
        String source = box.getValue();
        boolean condition = box == conditionBox;
        long revision = StructuredRulesConfig.configurationRevision();
        if (Objects.equals(source, validatedActivationSource)
                && condition == validatedActivationCondition
                && revision == activationValidationRevision) return;
        validatedActivationSource = source;
        validatedActivationCondition = condition;
        activationValidationRevision = revision;
        activationErrorLines = List.of();
        // Blank text leaves the error list empty, so an empty condition or strength never shows an
        // error.
        if (source.isBlank()) return;
        var limits = StructuredRulesConfig.snapshotLimits();
        var result = condition
                ? StructuredRuleCompiler.compileSingleCondition(source, limits)
                : StructuredRuleCompiler.compileSingleSignalStrength(source, limits);
        if (!result.valid()) {
            activationErrorLines = font.split(
                    StructuredRuleFeedback.message(source, result.diagnostic(), result.detail()), 170);
        }
    }

    /**
     * Reserves space only under the focused editor. For example, 2 error lines with a 9-pixel line
     * height give 2 * 9 + 6 = 24 pixels.
     */
    private int activationErrorHeight(BridgeMultiLineEditBox box) {
        return box.isFocused() && !activationErrorLines.isEmpty()
                ? activationErrorLines.size() * font.lineHeight + 6 : 0;
    }

    private void renderActivationError(GuiGraphics graphics, BridgeMultiLineEditBox box) {
        int errorHeight = activationErrorHeight(box);
        if (errorHeight == 0) return;
        // The box's y is in screen space offset by originY, so subtracting originY gives the panel
        // coordinate used by the translated pose. The error panel starts 1 pixel below the box.
        int y = box.getY() - originY + box.getHeight() + 1;
        graphics.fill(FIELD_X, y, FIELD_X + FIELD_WIDTH, y + errorHeight, 0x806E5B51);
        graphics.fill(FIELD_X + 1, y + 1, FIELD_X + FIELD_WIDTH - 1, y + errorHeight - 1,
                0xE62A2421);
        for (int index = 0; index < activationErrorLines.size(); index++) {
            graphics.drawString(font, activationErrorLines.get(index), FIELD_X + 3,
                    y + 3 + index * font.lineHeight, 0xFFF29A92, false);
        }
    }

    /**
     * Builds a 3-digit number box for one end of the range. The filter rejects anything but up to
     * three digits. The responder ignores an empty box and clamps the value into 0..256, so typing
     * 999 sets the draft to 256.
     */
    private EditBox rangeEditor(int value, boolean minimum) {
        var box = new SelectableEditBox(font, originX + (minimum ? FIELD_X + 2 : FIELD_X + 147),
                originY, 23, 10, Component.empty());
        box.setBordered(false);
        box.setMaxLength(3);
        box.setFilter(text -> text.matches("[0-9]{0,3}"));
        box.setValue(Integer.toString(value));
        box.setTextColor(TEXT);
        box.setResponder(text -> {
            if (text.isEmpty()) return;
            int parsed = Math.clamp(Integer.parseInt(text), 0, 256);
            if (minimum) {
                draftMinimumRange = parsed;
            } else {
                draftMaximumRange = parsed;
            }
        });
        return addRenderableWidget(box);
    }

    private int boxHeight(BridgeMultiLineEditBox box) {
        // Editors are at least 18 pixels tall. For example, a preferred inner height of 20 gives
        // 28.
        return Math.max(18, box.preferredInnerHeight() + 8);
    }

    /**
     * In INPUT automation the value row shows a single-line source picker instead of the content
     * editor.
     */
    private int valueHeight() {
        return draftAutomation == MailboxBlockEntity.AutomationMode.INPUT ? 18 : boxHeight(contentBox);
    }

    /**
     * Lays out the body top to bottom in unscrolled panel coordinates. Example with 18-pixel boxes
     * and no error or preview panels: ruleY = 60 + 18 + 26 = 104, afterRule = 104 + 18 + 11 = 133,
     * changeY = 166 with the timer row, conditionY = 193, strengthY = 232, and contentHeight =
     * 255, so scroll is capped at 75.
     */
    private void updateLayout() {
        if (contentBox == null) return;
        updateActivationError();
        valueY = 60;
        int valueHeight = valueHeight();
        ruleY = valueY + valueHeight + 26;
        int ruleHeight = boxHeight(ruleBox);
        // The rule preview takes up space only while the rule editor is focused, so the rows below
        // move down when it gains focus.
        localRulePreviewLines = ruleBox.isFocused() ? previewLines() : List.of();
        localRulePreviewHeight = localRulePreviewLines.isEmpty()
                ? 0 : Math.max(14, localRulePreviewLines.size() * font.lineHeight + 6);
        int afterRule = ruleY + ruleHeight + (localRulePreviewHeight > 0
                ? 1 + localRulePreviewHeight + 2 : 11);
        timerY = afterRule;
        // The row under the rule is reserved for the range controls (MODULATING) or the timed send
        // (STANDARD with a sending mode); otherwise it collapses to nothing.
        boolean timerVisible = snapshot.kind() == MailboxKind.MODULATING
                || snapshot.kind() == MailboxKind.STANDARD && draftMode.canSend();
        changeY = afterRule + (timerVisible ? 33 : 0);
        conditionY = changeY + 27;
        int conditionBottom = conditionY + boxHeight(conditionBox) + activationErrorHeight(conditionBox);
        continuousActivationY = conditionBottom + 8;
        strengthY = conditionBottom + 21 + (snapshot.kind().configurableMode() ? 17 : 0);
        contentHeight = strengthY + boxHeight(strengthBox) + 5 + activationErrorHeight(strengthBox);
        // Content can shrink, for example when an editor loses focus and its preview disappears,
        // so the scroll is clamped again on each layout.
        scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight - BODY_BOTTOM));
        place(contentBox, valueY, valueHeight);
        place(ruleBox, ruleY, ruleHeight);
        place(conditionBox, conditionY, boxHeight(conditionBox));
        place(strengthBox, strengthY, boxHeight(strengthBox));
        // The &= keeps the visibility that place computed but always hides the content editor in
        // INPUT automation, where the source picker takes its row.
        contentBox.visible &= draftAutomation != MailboxBlockEntity.AutomationMode.INPUT;
        timedSlider.setX(originX + FIELD_X);
        timedSlider.setY(originY + timerY + 11 - scroll);
        timedSlider.setTimerEnabled(draftTimedIntervalSeconds > 0);
        // The sliders are shown only when the whole 13-pixel height lies inside the body band, so
        // a partly scrolled-out slider disappears instead of being cut off.
        timedSlider.visible = snapshot.kind() == MailboxKind.STANDARD && draftMode.canSend()
                && timedSlider.getY() >= originY + BODY_TOP
                && timedSlider.getY() + 13 <= originY + BODY_BOTTOM;
        timedSlider.active = snapshot.canWrite();
        boolean range = snapshot.kind() == MailboxKind.MODULATING;
        rangeSlider.setY(originY + timerY + 11 - scroll);
        rangeSlider.visible = range && rangeSlider.getY() >= originY + BODY_TOP
                && rangeSlider.getY() + 13 <= originY + BODY_BOTTOM;
        rangeSlider.active = snapshot.canWrite();
        // The number boxes sit 3 pixels lower than the range slider's top, at timerY + 14.
        minimumRangeBox.setY(originY + timerY + 14 - scroll);
        maximumRangeBox.setY(originY + timerY + 14 - scroll);
        minimumRangeBox.visible = maximumRangeBox.visible = rangeSlider.visible;
        minimumRangeBox.setEditable(snapshot.canWrite());
        maximumRangeBox.setEditable(snapshot.canWrite());
    }

    /**
     * Positions an editor in screen space at originY + y - scroll. It stays visible while any part
     * of it overlaps the body band, and its active and editable state follows write access.
     */
    private void place(BridgeMultiLineEditBox box, int y, int height) {
        box.setY(originY + y - scroll);
        box.setHeight(height);
        box.visible = y - scroll + height > BODY_TOP && y - scroll < BODY_BOTTOM;
        box.active = snapshot.canWrite();
        box.setEditable(snapshot.canWrite());
    }

    /**
     * Left empty because render draws its own transparent backdrop first. The panel texture covers
     * the rest.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        // Layout is refreshed every frame, so editor growth while typing moves the rows below at
        // once.
        updateLayout();
        // vx and vy are the mouse position in unscaled panel pixels and are used for every hit
        // test in this frame.
        int vx = logicalX(mouseX);
        int vy = logicalY(mouseY);
        g.pose().pushPose();
        g.pose().translate(originX, originY, 0.0F);
        g.pose().scale(uiScale, uiScale, 1.0F);
        BACKGROUND.blit(g, 0, 0, 0.0F, 0.0F, PANEL_WIDTH, PANEL_HEIGHT);
        g.drawString(font, title, (PANEL_WIDTH - font.width(title)) / 2, 4, 0xFF4A2D31, false);
        GuiSprite mode = switch (draftMode) {
            case TRANSCEIVE -> GuiSprites.TRANSCEIVE;
            case TRANSMIT -> GuiSprites.SEND;
            case RECEIVE -> GuiSprites.RECEIVE;
        };
        mode.draw(g, FIELD_X, ROW_TOP);
        if (snapshot.kind().supportsLongSignal()) {
            (draftInfiniteRange ? GuiSprites.LONG_SIGNAL : GuiSprites.LONG_SIGNAL_OFF)
                    .blit(g, 43, ROW_TOP, 0.0F, 0.0F, 14, 13);
        }
        // Maps the automation mode to the toggle sprite's state index: none 0, input 1, output 2.
        int automationState = switch (draftAutomation) {
            case NONE -> 0;
            case INPUT -> 1;
            case OUTPUT -> 2;
        };
        BridgeGuiSprites.toggleState(g, 65, ROW_TOP + 5, automationState);
        drawWriteStateLabel(g, vx, vy);

        // Clip the scrolling body below the header row.
        ScaledGuiTransform transform = new ScaledGuiTransform(originX, originY, uiScale);
        // Clipping starts at ROW_BOTTOM rather than BODY_TOP, so scrolled content never covers the
        // header row.
        transform.enableScissor(g, FIELD_X - 6,
                ROW_BOTTOM, FIELD_X + FIELD_WIDTH + 5, BODY_BOTTOM);
        label(g, "gui.create_afn.mailbox.content", valueY - 13);
        field(g, valueY, valueHeight());
        // In INPUT mode the value row shows the source label and a down arrow built from five
        // rows. The rows are 9, 7, 5, 3 and 1 pixels wide (2 * half + 1).
        if (draftAutomation == MailboxBlockEntity.AutomationMode.INPUT) {
            g.drawString(font, font.plainSubstrByWidth(sourceLabel().getString(), FIELD_WIDTH - 23),
                    FIELD_X + 4, valueY + 5 - scroll, MUTED, false);
            int arrowX = FIELD_X + FIELD_WIDTH - 10;
            for (int line = 0; line < 5; line++) {
                int half = 4 - line;
                g.fill(arrowX - half, valueY + 6 + line - scroll,
                        arrowX + half + 1, valueY + 7 + line - scroll, TEXT);
            }
        }
        label(g, "gui.create_afn.bridge.rule.editor", ruleY - 13);
        // The help icon sits 4 pixels after the end of the translated label, so its x depends on
        // the language; mouseClicked recomputes the same value.
        int help = FIELD_X + font.width(Component.translatable("gui.create_afn.bridge.rule.editor")) + 4;
        StructuredRuleHelpButton.renderIcon(g, font, help, ruleY - 16 - scroll,
                hit(vx, vy, help, ruleY - 16 - scroll, 12, 12));
        field(g, ruleY, boxHeight(ruleBox));
        if (ruleBox.isFocused() && !localRulePreviewLines.isEmpty()) {
            int previewY = ruleBox.getY() - originY + ruleBox.getHeight() + 1;
            g.fill(FIELD_X, previewY, FIELD_X + FIELD_WIDTH,
                    previewY + localRulePreviewHeight, 0x806E5B51);
            g.fill(FIELD_X + 1, previewY + 1, FIELD_X + FIELD_WIDTH - 1,
                    previewY + localRulePreviewHeight - 1, 0xE62A2421);
            for (int index = 0; index < localRulePreviewLines.size(); index++) {
                // ABSENT_SOURCE is drawn in the muted colour like a normal preview. Other non-NONE
                // diagnostics are drawn in red.
                boolean error = localRuleDiagnostic != StructuredDiagnostic.NONE
                        && localRuleDiagnostic != StructuredDiagnostic.ABSENT_SOURCE;
                g.drawString(font, localRulePreviewLines.get(index), FIELD_X + 3,
                        previewY + 3 + index * font.lineHeight,
                        error ? 0xFFF29A92 : MUTED, false);
            }
        }
        if (snapshot.kind() == MailboxKind.STANDARD && draftMode.canSend()) {
            label(g, "gui.create_afn.mailbox.timed_send", timerY - 1);
            String period = (draftTimedIntervalSeconds == 0
                    ? Component.translatable("gui.create_afn.stock.period.disabled")
                    : Component.translatable("gui.create_afn.stock.period.seconds",
                            draftTimedIntervalSeconds)).getString();
            // The period text is right-aligned to end at FIELD_X + 150, the slider's right edge.
            g.drawString(font, period, FIELD_X + 150
                    - font.width(period), timerY - 1 - scroll, TEXT, false);
            BridgeGuiSprites.toggle(g, FIELD_X + 152, timerY + 14 - scroll,
                    draftTimedIntervalSeconds > 0);
        } else if (snapshot.kind() == MailboxKind.MODULATING) {
            label(g, "gui.create_afn.mailbox.minimum_range", timerY - 1);
        }
        toggle(g, FIELD_X, changeY, activateOnChange, "gui.create_afn.mailbox.activate_on_change");
        label(g, "gui.create_afn.mailbox.condition", conditionY - 13);
        int conditionHelp = FIELD_X
                + font.width(Component.translatable("gui.create_afn.mailbox.condition")) + 4;
        StructuredRuleHelpButton.renderIcon(g, font, conditionHelp, conditionY - 16 - scroll,
                hit(vx, vy, conditionHelp, conditionY - 16 - scroll, 12, 12));
        field(g, conditionY, boxHeight(conditionBox));
        renderActivationError(g, conditionBox);
        if (snapshot.kind().configurableMode()) {
            int y = continuousActivationY - scroll;
            BridgeGuiSprites.checkbox(g, FIELD_X, y, continuousActivation, false);
            g.drawString(font, Component.translatable("gui.create_afn.continuous_activation"),
                    FIELD_X + 17, y, TEXT, false);
        }
        label(g, "gui.create_afn.mailbox.strength", strengthY - 13);
        field(g, strengthY, boxHeight(strengthBox));
        renderActivationError(g, strengthBox);
        // Widgets are placed at originX/originY plus panel offsets. Undoing the origin inside the
        // scaled pose maps such a widget to origin + offset * scale, which matches where the panel
        // draws it. The mouse is passed in that same widget space.
        g.pose().pushPose();
        g.pose().translate(-originX, -originY, 0.0F);
        super.render(g, originX + vx, originY + vy, partialTick);
        g.pose().popPose();
        // Scissoring ends before the header buttons and the status line, which lie outside the
        // body band.
        g.disableScissor();
        GuiSprites.CANCEL.blit(g, 166, ROW_TOP, 0.0F, 0.0F, 14, 13);
        GuiSprites.CONFIRM.blit(g, 185, ROW_TOP, 0.0F, 0.0F, 14, 13);
        String status = bottomStatus();
        // The status is muted while a rule is saving and red for any error, and it is cut to the
        // field width.
        if (!status.isEmpty()) g.drawString(font, font.plainSubstrByWidth(status, FIELD_WIDTH),
                FIELD_X - 2, BODY_BOTTOM + 15, pendingRule ? MUTED : 0xFFFF6B6B, false);
        // The dropdown is drawn last, still inside the scaled pose, so it uses the logical mouse
        // position.
        if (sourceDropdownOpen) renderSourceDropdown(g, vx, vy);
        g.pose().popPose();
        int helpLogicalX = FIELD_X + font.width(Component.translatable("gui.create_afn.bridge.rule.editor")) + 4;
        // Tooltips are drawn after the pose is popped, so they use raw screen coordinates. They
        // are suppressed while the confirmation or the dropdown is open.
        if (!infiniteRangeConfirmation && !sourceDropdownOpen && vy >= BODY_TOP && vy < BODY_BOTTOM) {
            if (hit(vx, vy, helpLogicalX, ruleY - 16 - scroll, 12, 12)) {
                g.renderTooltip(font, font.split(Component.translatable("gui.create_afn.bridge.rule.help.open"), 210), mouseX, mouseY);
            } else if (snapshot.kind().supportsLongSignal() && hit(vx, vy, 43, ROW_TOP, 14, 13)) {
                g.renderComponentTooltip(font, LongSignalTooltip.lines(snapshot), mouseX, mouseY);
            } else if (hit(vx, vy, 24, ROW_TOP, 14, 13)) {
                g.renderTooltip(font, Component.translatable("gui.create_afn.mailbox.mode."
                        + draftMode.name().toLowerCase(Locale.ROOT)), mouseX, mouseY);
            }
        }
    }

    /**
     * Picks one status message in priority order: saving in progress, then the last rule or
     * activation error, then the server's write result. For example, "rejected: too_long (limit
     * 5)" drops the detail in parentheses and maps "too_long" to the write_reason.too_long key.
     * Any other write result shows nothing.
     */
    private String bottomStatus() {
        if (pendingRule) return Component.translatable("gui.create_afn.bridge.rule.saving").getString();
        if (!lastRuleErrorKey.isEmpty()) {
            return Component.translatable(lastRuleErrorKey).getString();
        }
        if (!snapshot.canWrite()) return "";
        String result = snapshot.writeResultLabel();
        if (result.isEmpty()) return "";
        if (result.equals("waiting_blank_command")) {
            return Component.translatable("gui.create_afn.device.write_error_blank").getString();
        }
        if (!result.startsWith("rejected: ")) return "";
        String reason = result.substring("rejected: ".length());
        int detailStart = reason.indexOf(" (");
        if (detailStart >= 0) reason = reason.substring(0, detailStart);
        reason = reason.strip();
        return Component.translatable("gui.create_afn.device.write_error",
                Component.translatable("gui.create_afn.device.write_reason." + reason)).getString();
    }

    /**
     * Draws a 5-pixel-wide scrollbar of any height. It has a 2-pixel top cap, middle rows that
     * cycle through 16 texture rows starting at v = 2, and a 2-pixel bottom cap taken from v = 18.
     */
    static void drawScroll(GuiGraphics g, int x, int y, int height) {
        GuiSprites.SCROLLBAR.blit(g, x, y, 0.0F, 0.0F, 5, 2);
        for (int i = 2; i < height - 2; i++) {
            GuiSprites.SCROLLBAR.blit(g, x, y + i, 0.0F, 2 + (i - 2) % 16,
                    5, 1);
        }
        GuiSprites.SCROLLBAR.blit(g, x, y + height - 2, 0.0F, 18.0F, 5, 2);
    }

    private void label(GuiGraphics g, String key, int y) {
        g.drawString(font, Component.translatable(key), FIELD_X, y - scroll, TEXT, false);
    }

    private void toggle(GuiGraphics g, int x, int y, boolean enabled, String key) {
        BridgeGuiSprites.toggle(g, x, y - scroll, enabled);
        g.drawString(font, Component.translatable(key), x + 17, y - scroll, TEXT, false);
    }

    /**
     * Builds a framed box from the INPUT sprite. The top and bottom edges and the interior are
     * stretched from single texel rows, and the side edges are tiled in runs of at most 13 rows.
     * For height 30 the runs start at offsets 1, 14 and 27, with 13, 13 and 2 rows.
     */
    static void inputFrame(GuiGraphics g, int x, int y, int width, int height) {
        GuiSprites.INPUT.blit(g, x, y, width, 1, 2.0F, 0.0F, 99, 1);
        GuiSprites.INPUT.blit(g, x + 1, y + 1, width - 2, height - 2, 3.0F, 2.0F, 1, 1);
        for (int offset = 1; offset < height - 1; offset += 13) {
            int rows = Math.min(13, height - 1 - offset);
            GuiSprites.INPUT.blit(g, x, y + offset, 0.0F, 2.0F, 1, rows);
            GuiSprites.INPUT.blit(g, x + width - 1, y + offset, 102.0F, 2.0F, 1, rows);
        }
        GuiSprites.INPUT.blit(g, x, y + height - 1, 2.0F, 17.0F, 1, 1);
        GuiSprites.INPUT.blit(g, x + 1, y + height - 1, width - 2, 1, 3.0F, 17.0F, 1, 1);
        GuiSprites.INPUT.blit(g, x + width - 1, y + height - 1, 100.0F, 17.0F, 1, 1);
    }

    private void field(GuiGraphics g, int y, int height) {
        inputFrame(g, FIELD_X, y - scroll, FIELD_WIDTH, height);
    }

    /**
     * Modal states come first. An open dropdown takes every click, then the long-signal overlay,
     * then a deferred configuration that is waiting for a rule reply. After that come header hits,
     * and finally body hits.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (sourceDropdownOpen) {
            handleSourceDropdownClick(logicalX(mouseX), logicalY(mouseY), button);
            return true;
        }
        if (LongSignalConfirmationOverlay.mouseClicked(this, font, width, height, mouseX, mouseY, button)) {
            return true;
        }
        if (deferredConfiguration != null) return true;
        int vx = logicalX(mouseX);
        int vy = logicalY(mouseY);
        // The automation label is a help link only while automation is not NONE. It is tested
        // before the wider automation toggle region (x 65 to 165), so clicking the label opens
        // help instead of cycling.
        int stateLabelWidth = font.width(Component.translatable(writeStateKey()));
        if (button == 0 && draftAutomation != MailboxBlockEntity.AutomationMode.NONE
                && vy >= ROW_TOP && vy < ROW_BOTTOM
                && vx >= 82 && vx < 82 + stateLabelWidth + 2) {
            openWriteHelp();
            return true;
        }
        if (button == 0 && hit(vx, vy, 166, ROW_TOP, 14, 13)) {
            onClose();
            return true;
        }
        if (button == 0 && hit(vx, vy, 185, ROW_TOP, 14, 13)) {
            submit();
            return true;
        }
        if (button == 0 && snapshot.canWrite()) {
            if (hit(vx, vy, 24, ROW_TOP, 14, 13) && snapshot.kind().configurableMode()) {
                cycleMode();
                return true;
            }
            if (hit(vx, vy, 43, ROW_TOP, 14, 13) && snapshot.kind().supportsLongSignal()) {
                toggleInfiniteRange();
                return true;
            }
            if (hit(vx, vy, 65, ROW_TOP, 100, 15)) {
                cycleAutomation();
                return true;
            }
        }
        // Body hit tests add the scroll back (cy), so they can compare against the unscrolled
        // layout fields.
        if (vy >= BODY_TOP && vy < BODY_BOTTOM) {
            int cy = vy + scroll;
            int ruleHelp = FIELD_X + font.width(Component.translatable("gui.create_afn.bridge.rule.editor")) + 4;
            if (button == 0 && hit(vx, cy, ruleHelp, ruleY - 16, 12, 12)) {
                AFNHelpScreen.openSyntax(this, "syntax.single");
                return true;
            }
            int conditionHelp = FIELD_X
                    + font.width(Component.translatable("gui.create_afn.mailbox.condition")) + 4;
            if (button == 0 && hit(vx, cy, conditionHelp, conditionY - 16, 12, 12)) {
                AFNHelpScreen.openSyntax(this, "syntax.condition");
                return true;
            }
            if (snapshot.canWrite() && button == 0) {
                if (hit(vx, cy, FIELD_X, valueY, FIELD_WIDTH, valueHeight())
                        && draftAutomation == MailboxBlockEntity.AutomationMode.INPUT) {
                    openSourceDropdown();
                    return true;
                }
                // Clicking the timer toggle switches between 0 (off) and the remembered slider
                // value.
                if (snapshot.kind() == MailboxKind.STANDARD && draftMode.canSend()
                        && hit(vx, cy, FIELD_X + 152, timerY + 13, 13, 9)) {
                    draftTimedIntervalSeconds = draftTimedIntervalSeconds > 0 ? 0
                            : timedSliderSeconds;
                    updateLayout();
                    return true;
                }
                if (hit(vx, cy, FIELD_X, changeY - 2, FIELD_WIDTH, 13)) {
                    activateOnChange = !activateOnChange;
                    return true;
                }
                if (snapshot.kind().configurableMode()
                        && hit(vx, cy, FIELD_X, continuousActivationY - 2, FIELD_WIDTH, 13)) {
                    continuousActivation = !continuousActivation;
                    return true;
                }
            }
            // Any click not handled above goes to the widgets, with the mouse mapped into widget
            // space.
            return super.mouseClicked(editorX(mouseX), editorY(mouseY), button);
        }
        // A click outside both the header hits and the body clears focus and is reported as not
        // handled.
        setFocused(null);
        return false;
    }

    /**
     * Unlike the other drafts, a mode change is sent to the server at once, with the current
     * session token.
     */
    private void cycleMode() {
        draftMode = draftMode.next();
        updateLayout();
        PacketDistributor.sendToServer(new MailboxModePayload(snapshot.pos(), snapshot.sessionToken(),
                draftMode));
    }

    /**
     * The dropdown is closed first, because it applies only to INPUT. ensureSelectedSource then
     * fills in a default reading when the cycle reaches INPUT.
     */
    private void cycleAutomation() {
        closeSourceDropdown();
        draftAutomation = switch (draftAutomation) {
            case NONE -> MailboxBlockEntity.AutomationMode.INPUT;
            case INPUT -> MailboxBlockEntity.AutomationMode.OUTPUT;
            case OUTPUT -> MailboxBlockEntity.AutomationMode.NONE;
        };
        ensureSelectedSource();
        updateLayout();
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (sourceDropdownOpen || infiniteRangeConfirmation) return true;
        // Drag deltas are divided by the scale as well, so a drag moves editor selections by panel
        // pixels.
        return super.mouseDragged(editorX(mouseX), editorY(mouseY), button,
                dragX / uiScale, dragY / uiScale);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (sourceDropdownOpen) return true;
        return super.mouseReleased(editorX(mouseX), editorY(mouseY), button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (sourceDropdownOpen) {
            var geometry = sourceDropdownGeometry();
            // Each wheel notch moves the list one row; scrolling up lowers the offset. The offset
            // is clamped so the last page stays full: size + 1 - visibleRows.
            sourceDropdownOffset = Math.clamp(
                    sourceDropdownOffset - (int) Math.signum(scrollY), 0,
                    sourceOptions.size() + 1 - geometry.visibleRows());
            return true;
        }
        if (infiniteRangeConfirmation) return true;
        int vx = logicalX(mouseX);
        int vy = logicalY(mouseY);
        if (hit(vx, vy, FIELD_X - 6, BODY_TOP,
                FIELD_WIDTH + 19, BODY_BOTTOM - BODY_TOP)) {
            // The body scrolls 19 panel pixels per wheel notch. For example, scrollY = 1 lowers
            // the scroll by 19, down to no less than 0.
            scroll = Math.clamp(scroll - (int) Math.round(scrollY * 19.0),
                    0, Math.max(0, contentHeight - BODY_BOTTOM));
            updateLayout();
            return true;
        }
        return false;
    }

    /**
     * Converts to whole panel pixels, rounding down. For example, with originX 50 and scale 0.5,
     * screen x 61 gives 22.
     */
    private int logicalX(double screenX) {
        return (int) Math.floor((screenX - originX) / uiScale);
    }

    private int logicalY(double screenY) {
        return (int) Math.floor((screenY - originY) / uiScale);
    }

    /**
     * Unlike logicalX, this keeps the fraction and adds originX back, matching the coordinate
     * space the widgets are placed in.
     */
    private double editorX(double screenX) {
        return originX + (screenX - originX) / uiScale;
    }

    private double editorY(double screenY) {
        return originY + (screenY - originY) / uiScale;
    }

    /**
     * The rectangle is half-open: its right and bottom edges fall outside.
     */
    private static boolean hit(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Validates the activation settings locally and sends any rule change first. A rule change
     * that could not be sent stops here. Otherwise the range and the configuration are built; the
     * configuration is held back while the rule reply is outstanding.
     */
    private void submit() {
        if (deferredConfiguration != null) return;
        if (!snapshot.canWrite()) { onClose(); return; }
        SignalActivationSettings activation;
        try {
            activation = new SignalActivationSettings(activateOnChange, conditionDraft,
                    strengthDraft, continuousActivation);
        } catch (IllegalArgumentException exception) {
            lastRuleErrorKey = "gui.create_afn.mailbox.activation.invalid";
            return;
        }
        if (!activation.validSyntax(StructuredRulesConfig.snapshotLimits())) {
            lastRuleErrorKey = "gui.create_afn.mailbox.activation.invalid";
            return;
        }
        sendRuleDraft();
        // sendRuleDraft clears the dirty flag when the rule is unchanged, so only a failed or
        // impossible send reaches this return.
        if (ruleDraftDirty && !pendingRule) return;
        if (snapshot.kind() == MailboxKind.MODULATING) {
            // The range goes out at once, even when the main configuration is deferred. The two
            // values are ordered first, so min 200 and max 10 are sent as 10 and 200.
            PacketDistributor.sendToServer(new MailboxRangePayload(snapshot.pos(), snapshot.sessionToken(),
                    Math.min(draftMinimumRange, draftMaximumRange),
                    Math.max(draftMinimumRange, draftMaximumRange)));
        }
        MailboxActionPayload configuration = new MailboxActionPayload(snapshot.pos(), snapshot.sessionToken(),
                draftMode, draftAutomation, draftInfiniteRange, draftSourceId, draftContent,
                draftTimedIntervalSeconds, activation,
                draftAutomation == MailboxBlockEntity.AutomationMode.INPUT ? draftSourceMode : 0,
                draftAutomation == MailboxBlockEntity.AutomationMode.INPUT
                        ? List.copyOf(draftReadings) : List.of());
        // Focus is cleared while the configuration waits, and keys and clicks are swallowed until
        // acceptRuleResult or a timeout resolves the request.
        if (pendingRule) {
            deferredConfiguration = configuration;
            setFocused(null);
            return;
        }
        submitConfiguration(configuration);
    }

    @Override
    public void tick() {
        // The counter only advances while a request is outstanding. On the 100th tick the request
        // and any deferred configuration are dropped, and a timeout message is shown.
        if (pendingRule && ++pendingRuleResponseTicks >= RULE_RESPONSE_TIMEOUT_TICKS) {
            if (AFNDiagnosticsConfig.enabled()) {
                DalteDex.LOGGER.info(
                        "[AFN Mailbox] client timed out rule pos={} request={} ticks={}",
                        snapshot.pos(), pendingRuleRequestRevision, pendingRuleResponseTicks);
            }
            clearPendingRule();
            lastRuleErrorKey = "gui.create_afn.mailbox.rule_timeout";
        }
        boolean focused = ruleBox != null && ruleBox.isFocused();
        // Gaining focus on the rule editor marks the preview dirty, so it is recomputed with
        // current content and config.
        if (focused && !ruleEditing) rulePreviewDirty = true;
        ruleEditing = focused;
        tickRulePreview();
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        closeSourceDropdown();
        deferredConfiguration = null;
        if (ruleDraftDirty && !pendingRule) sendRuleDraft();
        super.onClose();
    }

    /**
     * The order matters: the dropdown and the overlay take keys first, and syntax completion in a
     * focused editor runs before Escape, so completion keys are not taken as closing the screen.
     */
    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        if (sourceDropdownOpen) {
            handleSourceDropdownKey(key);
            return true;
        }
        if (LongSignalConfirmationOverlay.keyPressed(this, key)) {
            return true;
        }
        if (deferredConfiguration != null) return true;
        var syntaxEditor = focusedSyntaxEditor();
        if (syntaxEditor != null
                && syntaxEditor.syntaxCompletionKeyPressed(key, scancode, modifiers)) {
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        // Ctrl+Enter confirms from anywhere, including inside a multi-line editor.
        if (key == GLFW.GLFW_KEY_ENTER && hasControlDown()) {
            submit();
            return true;
        }
        return super.keyPressed(key, scancode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typing is blocked while the dropdown or confirmation is open or a configuration is
        // waiting.
        if (sourceDropdownOpen || infiniteRangeConfirmation || deferredConfiguration != null) return true;
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Turning the long signal off is immediate. Turning it on needs a ready remote credential, and
     * then either the stored skip setting or the confirmation overlay.
     */
    private void toggleInfiniteRange() {
        if (!snapshot.canWrite()) return;
        if (draftInfiniteRange) { draftInfiniteRange = false; return; }

        if (!snapshot.remoteCredentialReady()) return;
        if (AFNRemoteConfig.skipInfiniteRangeConfirmation()) {
            draftInfiniteRange = true;
            return;
        }
        infiniteRangeConfirmation = true;
        rememberInfiniteRangeConfirmation = false;
        setFocused(null);
    }

    /**
     * Write access and the credential are checked again, because a snapshot may have changed them
     * while the overlay was open. The overlay closes in every case.
     */
    private void confirmInfiniteRange() {
        if (snapshot.canWrite() && snapshot.remoteCredentialReady()) {
            draftInfiniteRange = true;
            if (rememberInfiniteRangeConfirmation) {
                // Ticking "remember" stores the skip setting, so later toggles turn the signal on
                // without asking.
                AFNRemoteConfig.setSkipInfiniteRangeConfirmation(true);
            }
        }
        infiniteRangeConfirmation = false;
        rememberInfiniteRangeConfirmation = false;
    }

    @Override
    public boolean longSignalConfirmationOpen() { return infiniteRangeConfirmation; }

    @Override
    public Component longSignalConfirmationTitle() {
        return Component.translatable("gui.create_afn.mailbox.infinite_range.confirm.title");
    }

    @Override
    public Component longSignalConfirmationBody() {
        return Component.translatable("gui.create_afn.mailbox.infinite_range.confirm.body");
    }

    @Override
    public boolean rememberLongSignalConfirmation() { return rememberInfiniteRangeConfirmation; }

    @Override
    public void setRememberLongSignalConfirmation(boolean remember) {
        rememberInfiniteRangeConfirmation = remember;
    }

    @Override
    public void confirmLongSignal() { confirmInfiniteRange(); }

    @Override
    public void cancelLongSignalConfirmation() {
        infiniteRangeConfirmation = false;
        rememberInfiniteRangeConfirmation = false;
    }

    /**
     * Applies only to INPUT automation. After pruning, an empty selection falls back to the
     * snapshot's single source and mode if that is still offered, and otherwise to the first
     * option. With no options at all it stays empty and the primary source becomes "" with mode 0.
     */
    private void ensureSelectedSource() {
        if (draftAutomation != MailboxBlockEntity.AutomationMode.INPUT) return;
        // Drop selections that are no longer offered as sources
        draftReadings.removeIf(selection -> sourceOptions.stream()
                .noneMatch(option -> option.selection().equals(selection)));
        if (draftReadings.isEmpty()) {
            var legacy = new MailboxSourceSelection(draftSourceId, draftSourceMode);
            if (sourceOptions.stream().anyMatch(option -> option.selection().equals(legacy))) {
                draftReadings.add(legacy);
            } else if (!sourceOptions.isEmpty()) {
                draftReadings.add(sourceOptions.getFirst().selection());
            }
        }
        syncPrimarySource();
    }

    /**
     * More than one reading shows a count. Otherwise it shows the name of the first option found
     * in the selection, or the none text.
     */
    private Component sourceLabel() {
        if (draftReadings.size() > 1) {
            return Component.translatable("gui.create_afn.mailbox.sources.selected",
                    draftReadings.size());
        }
        for (SourceOption option : sourceOptions) {
            if (draftReadings.contains(option.selection())) {
                return Component.translatable("gui.create_afn.mailbox.source", option.name());
            }
        }
        return Component.translatable("gui.create_afn.mailbox.source.none");
    }

    /**
     * Expands each snapshot source into one option per reading mode. A source with a single mode
     * keeps its plain name; the others get the name, a middle dot, and the translated mode label.
     */
    private void refreshSourceOptions() {
        var options = new ArrayList<SourceOption>();
        for (var source : snapshot.sources()) {
            int modeCount = MailboxReadingModes.count(source.id());
            for (int mode = 0; mode < modeCount; mode++) {
                String name = modeCount == 1 ? source.name()
                        : source.name() + " \u00b7 "
                        + Component.translatable(MailboxReadingModes.labelKey(source.id(), mode)).getString();
                options.add(new SourceOption(new MailboxSourceSelection(source.id(), mode), name));
            }
        }
        sourceOptions = List.copyOf(options);
    }

    /**
     * The first reading in insertion order becomes the primary source id and mode carried in the
     * configuration payload.
     */
    private void syncPrimarySource() {
        var primary = draftReadings.isEmpty() ? null : draftReadings.iterator().next();
        draftSourceId = primary == null ? "" : primary.id();
        draftSourceMode = primary == null ? 0 : primary.mode();
    }

    /**
     * Does nothing without options or write access. The highlight starts on the first selected
     * option (its index + 1) or on the select-all row, and the offset is then moved to show it.
     */
    private void openSourceDropdown() {
        if (sourceOptions.isEmpty() || !snapshot.canWrite()) return;
        setFocused(null);
        sourceDropdownOpen = true;
        // Row 0 is the synthetic select-all / clear-all toggle
        sourceDropdownSelection = 0;
        for (int index = 0; index < sourceOptions.size(); index++) {
            if (draftReadings.contains(sourceOptions.get(index).selection())) {
                sourceDropdownSelection = index + 1; break;
            }
        }
        sourceDropdownOffset = 0;
        revealSourceDropdownSelection();
    }

    private void closeSourceDropdown() {
        sourceDropdownOpen = false;
        sourceDropdownOffset = 0;
        sourceDropdownSelection = 0;
    }

    /**
     * Computes the dropdown's placement in panel pixels, within 2 pixels of the window edges. It
     * opens downward if all rows fit below or there is at least as much room below as above.
     * Example: 5 options give 6 rows needing 86 pixels; with 50 below and 100 above it opens
     * upward and shows (100 - 2) / 14 = 7, capped to 6 rows.
     */
    private SourceDropdownGeometry sourceDropdownGeometry() {
        int rowCount = sourceOptions.size() + 1;
        int minY = logicalY(2.0);
        int maxY = logicalY(height - 2.0);
        int valueScreenY = valueY - scroll;
        int valueHeight = valueHeight();
        int spaceBelow = Math.max(0, maxY - valueScreenY - valueHeight);
        int spaceAbove = Math.max(0, valueScreenY - minY);
        boolean openDownward = spaceBelow >= (rowCount * SOURCE_ROW_HEIGHT) + 2
                || spaceBelow >= spaceAbove;
        int available = openDownward ? spaceBelow : spaceAbove;
        int visibleRows = Math.min(rowCount,
                Math.max(1, (available - 2) / SOURCE_ROW_HEIGHT));
        int menuHeight = visibleRows * SOURCE_ROW_HEIGHT + 2;
        int y = openDownward ? valueScreenY + valueHeight : valueScreenY - menuHeight;
        // The menu is clamped to stay on screen. If the window is too short, the top edge wins.
        y = Math.clamp(y, minY, Math.max(minY, maxY - menuHeight));
        int offset = Math.clamp(sourceDropdownOffset, 0, rowCount - visibleRows);
        return new SourceDropdownGeometry(FIELD_X, y, FIELD_WIDTH, visibleRows, offset);
    }

    /**
     * Draws the dropdown at z 200, above the widgets. Row 0's checkbox shows whether every option
     * is selected, and its text offers clear or select all accordingly. The highlight marks both
     * the hovered row and the keyboard row.
     */
    private void renderSourceDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
        // Close the dropdown once it no longer applies
        if (sourceOptions.isEmpty() || !snapshot.canWrite()
                || draftAutomation != MailboxBlockEntity.AutomationMode.INPUT) {
            closeSourceDropdown();
            return;
        }
        var geometry = sourceDropdownGeometry();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 200.0F);
        inputFrame(graphics, geometry.x(), geometry.y(), geometry.width(), geometry.height());
        int hovered = geometry.indexAt(mouseX, mouseY);
        boolean all = allSourcesSelected();
        for (int visibleRow = 0; visibleRow < geometry.visibleRows(); visibleRow++) {
            int row = geometry.offset() + visibleRow;
            int rowY = geometry.y() + 1 + visibleRow * SOURCE_ROW_HEIGHT;
            boolean active = row == hovered || row == sourceDropdownSelection;
            if (active) graphics.fill(geometry.x() + 1, rowY,
                    geometry.x() + geometry.width() - 1, rowY + SOURCE_ROW_HEIGHT, 0x24F0DFBF);
            boolean selected = row == 0 ? all
                    : draftReadings.contains(sourceOptions.get(row - 1).selection());
            BridgeGuiSprites.checkbox(graphics, geometry.x() + 4, rowY + 2, selected, row == hovered);
            String name = row == 0
                    ? Component.translatable(all ? "gui.create_afn.mailbox.sources.clear"
                    : "gui.create_afn.mailbox.sources.all").getString()
                    : sourceOptions.get(row - 1).name();
            graphics.drawString(font, font.plainSubstrByWidth(name, geometry.width() - 24),
                    geometry.x() + 17, rowY + 3, TEXT, false);
        }
        // A thumb appears only when rows are hidden. Example: 11 rows with 6 visible give a height
        // of 86, a track of 82 and a thumb of max(5, 82 * 6 / 11) = 44, which moves over 38 pixels
        // across offsets 0 to 5.
        if (geometry.visibleRows() < sourceOptions.size() + 1) {
            int trackHeight = geometry.height() - 4;
            int thumbHeight = Math.max(5, trackHeight * geometry.visibleRows()
                    / (sourceOptions.size() + 1));
            int thumbY = geometry.y() + 2 + geometry.offset()
                    * (trackHeight - thumbHeight) / (sourceOptions.size() + 1 - geometry.visibleRows());
            graphics.fill(geometry.x() + geometry.width() - 3, thumbY,
                    geometry.x() + geometry.width() - 2, thumbY + thumbHeight, MUTED);
        }
        graphics.pose().popPose();
    }

    /**
     * An empty option list counts as not all selected, so row 0 never claims a full selection of
     * nothing.
     */
    private boolean allSourcesSelected() {
        return !sourceOptions.isEmpty()
                && sourceOptions.stream().allMatch(option -> draftReadings.contains(option.selection()));
    }

    /**
     * A left click on a row toggles it and keeps the dropdown open; any other click, including one
     * outside the rows, closes it.
     */
    private void handleSourceDropdownClick(double mouseX, double mouseY, int button) {
        var geometry = sourceDropdownGeometry();
        int row = geometry.indexAt(mouseX, mouseY);
        if (button == 0 && row >= 0) {
            sourceDropdownSelection = row;
            toggleSourceOption(row);
        } else {
            closeSourceDropdown();
        }
    }

    /**
     * Row 0 either selects every option in list order, which makes the first option primary, or
     * keeps only the current primary. A single row toggles, but the last remaining reading cannot
     * be removed, so the selection never becomes empty.
     */
    private void toggleSourceOption(int row) {
        if (row == 0) {
            if (allSourcesSelected()) {
                var keep = draftReadings.iterator().next();
                draftReadings.clear();
                draftReadings.add(keep);
            } else {
                draftReadings.clear();
                for (var option : sourceOptions) draftReadings.add(option.selection());
            }
        } else if (row <= sourceOptions.size()) {
            var selection = sourceOptions.get(row - 1).selection();
            if (!draftReadings.contains(selection)) {
                draftReadings.add(selection);
            } else if (draftReadings.size() > 1) {
                draftReadings.remove(selection);
            }
        }
        syncPrimarySource();
    }

    /**
     * Escape closes, Enter, keypad Enter and Space toggle the highlighted row, and the arrow, Home
     * and End keys move the highlight within 0 to size and scroll it into view.
     */
    private void handleSourceDropdownKey(int key) {
        if (key == GLFW.GLFW_KEY_ESCAPE) closeSourceDropdown();
        else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER
                || key == GLFW.GLFW_KEY_SPACE) toggleSourceOption(sourceDropdownSelection);
        else if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN
                || key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
            sourceDropdownSelection = key == GLFW.GLFW_KEY_HOME ? 0
                    : key == GLFW.GLFW_KEY_END ? sourceOptions.size()
                    : Math.clamp(sourceDropdownSelection + (key == GLFW.GLFW_KEY_UP ? -1 : 1),
                            0, sourceOptions.size());
            revealSourceDropdownSelection();
        }
    }

    /**
     * Moves the offset just enough to show the highlighted row. For example, with 6 visible rows,
     * offset 0 and selection 8, the offset becomes 8 - 6 + 1 = 3.
     */
    private void revealSourceDropdownSelection() {
        var geometry = sourceDropdownGeometry();
        sourceDropdownOffset = Math.clamp(sourceDropdownSelection < geometry.offset()
                ? sourceDropdownSelection
                : Math.max(geometry.offset(), sourceDropdownSelection - geometry.visibleRows() + 1),
                0, sourceOptions.size() + 1 - geometry.visibleRows());
    }

    private record SourceOption(MailboxSourceSelection selection, String name) {}

    private record SourceDropdownGeometry(int x, int y, int width, int visibleRows, int offset) {
        int height() { return visibleRows * SOURCE_ROW_HEIGHT + 2; }

        /**
         * Hits exclude the 1-pixel border and return -1 outside it. For example, with y = 40,
         * mouseY 56 gives (56 - 40 - 1) / 14 = 1, so the row is offset + 1.
         */
        int indexAt(double mouseX, double mouseY) {
            if (!hit(mouseX, mouseY, x + 1, y + 1, width - 2, height() - 2)) return -1;
            return offset + (int) ((mouseY - y - 1.0) / SOURCE_ROW_HEIGHT);
        }
    }

    /**
     * Accepts only the reply to the current request; a reply from another block, session or
     * revision is ignored. The deferred configuration is read before clearPendingRule clears it.
     * It is sent only if the server committed the rule; otherwise it is dropped and the rule stays
     * dirty.
     */
    public void acceptRuleResult(MailboxRuleResultPayload result) {
        if (result == null || !pendingRule || !snapshot.pos().equals(result.pos())
                || pendingRuleSessionToken != result.sessionToken()
                || pendingRuleRequestRevision != result.requestRevision()) return;
        if (AFNDiagnosticsConfig.enabled()) {
            DalteDex.LOGGER.info(
                    "[AFN Mailbox] client accepted rule reply pos={} request={} ticks={} committed={} error={}",
                    result.pos(), result.requestRevision(), pendingRuleResponseTicks,
                    result.committed(), result.errorKey());
        }
        var configuration = deferredConfiguration;
        // Keeps the preview that was computed locally when the server accepts the same non-blank
        // rule without a diagnostic but returns an empty preview.
        boolean preserveLocalPreview = result.source().equals(ruleDraft)
                && !result.source().isBlank() && localRuleSyntaxValid
                && localRuleDiagnostic == StructuredDiagnostic.NONE
                && result.diagnostic() == StructuredDiagnostic.NONE
                && result.preview().isEmpty();
        clearPendingRule();
        // The reply's error key is shown even for a committed rule and replaces any earlier
        // message.
        lastRuleErrorKey = result.errorKey();
        if (result.committed()) {
            snapshot = withRuleState(snapshot, result);
            ruleDraft = result.source();
            localRuleDiagnostic = result.diagnostic();
            localRuleSyntaxValid = !ruleDraft.isBlank()
                    && localRuleDiagnostic == StructuredDiagnostic.NONE;
            if (!preserveLocalPreview) localRulePreview = result.preview();
            ruleDraftDirty = false;
            if (configuration != null) submitConfiguration(configuration);
        }
    }

    /**
     * Rebuilds the snapshot with the server's rule source, diagnostic and preview and keeps every
     * other field. The arguments follow the record's constructor order.
     */
    private static MailboxSnapshotPayload withRuleState(MailboxSnapshotPayload current,
                                                        MailboxRuleResultPayload result) {
        return new MailboxSnapshotPayload(current.pos(), current.sessionToken(), current.kind(),
                current.mode(), current.automation(), current.content(), current.selectedSourceId(),
                current.sources(), current.infiniteRange(), current.remoteCredentialReady(),
                current.canWrite(), current.minimumRange(), current.maximumRange(),
                current.timedIntervalSeconds(), result.source(), result.diagnostic(), result.preview(),
                current.activationStrength(), current.activation(), current.writeTargetLabel(),
                current.writeResultLabel(), current.sourceMode(), current.selectedReadings());
    }

    /**
     * Returns without sending if the player cannot write, nothing changed, or a request is already
     * out. A draft equal to the snapshot's rule just clears the dirty flag. The pending fields are
     * set before sending, so a failed send can reset them.
     */
    private void sendRuleDraft() {
        if (!snapshot.canWrite() || !ruleDraftDirty || pendingRule) return;
        if (ruleDraft.equals(snapshot.ruleSource())) {
            ruleDraftDirty = false;
            return;
        }
        try {
            long requestRevision = nextRuleRequestRevision();
            pendingRule = true;
            pendingRuleRequestRevision = requestRevision;
            pendingRuleSessionToken = snapshot.sessionToken();
            pendingRuleResponseTicks = 0;
            lastRuleErrorKey = "";
            PacketDistributor.sendToServer(new MailboxRulePayload(snapshot.pos(),
                    snapshot.sessionToken(), requestRevision, ruleDraft));
            if (AFNDiagnosticsConfig.enabled()) {
                DalteDex.LOGGER.info(
                        "[AFN Mailbox] client sent rule pos={} request={}",
                        snapshot.pos(), requestRevision);
            }
        } catch (RuntimeException | LinkageError exception) {
            clearPendingRule();
            lastRuleErrorKey = "gui.create_afn.bridge.rule.save_failed";
            if (AFNDiagnosticsConfig.enabled()) {
                DalteDex.LOGGER.info(
                        "[AFN Mailbox] client could not send rule at {}", snapshot.pos(), exception);
            }
        }
    }

    /**
     * Revisions start at 1. After Long.MAX_VALUE they wrap to 1, so 0, the value clearPendingRule
     * stores, is never returned as a revision.
     */
    private long nextRuleRequestRevision() {
        nextRuleRequestRevision = nextRuleRequestRevision == Long.MAX_VALUE
                ? 1L : nextRuleRequestRevision + 1L;
        return nextRuleRequestRevision;
    }

    /**
     * Also discards any deferred configuration, so every path that ends a request drops the
     * payload that was waiting on it.
     */
    private void clearPendingRule() {
        pendingRule = false;
        pendingRuleRequestRevision = 0L;
        pendingRuleSessionToken = 0L;
        pendingRuleResponseTicks = 0;
        deferredConfiguration = null;
    }

    /**
     * Runs only while the rule editor is focused and the preview is dirty, and is throttled to one
     * compile every previewIntervalTicks (at least 1). A blank rule clears the preview with no
     * diagnostic. Otherwise the rule is compiled, then evaluated against the draft content, or an
     * absent value if the content is blank, and the snapshot's activation strength.
     */
    private void tickRulePreview() {
        if (!ruleEditing || !rulePreviewDirty) return;
        if (rulePreviewCooldown > 0) { rulePreviewCooldown--; return; }
        rulePreviewDirty = false;
        rulePreviewCooldown = Math.max(1, StructuredRulesConfig.previewIntervalTicks());
        if (ruleDraft.isBlank()) {
            localRuleSyntaxValid = false;
            localRuleDiagnostic = StructuredDiagnostic.NONE;
            localRuleDetail = "";
            localRulePreview = "";
            return;
        }
        try {
            var limits = StructuredRulesConfig.snapshotLimits();
            var compiled = StructuredRuleCompiler.compileSingle(ruleDraft, limits);
            localRuleSyntaxValid = compiled.valid();
            if (!compiled.valid()) {
                localRuleDiagnostic = compiled.diagnostic();
                localRuleDetail = compiled.detail();
                localRulePreview = "";
                return;
            }
            var input = draftContent.isBlank() ? StructuredResolution.absent()
                    : StructuredValueCodec.viewText(draftContent, limits);
            var result = compiled.evaluateInformation(StructuredRootProvider.single(
                    () -> input, snapshot::activationStrength));
            localRuleDiagnostic = result.diagnostic();
            localRuleDetail = result.detail();
            localRulePreview = result.value()
                    .map(UnifiedChannelValueInput::format)
                    .orElse("");
        } catch (RuntimeException exception) {
            localRuleSyntaxValid = false;
            localRuleDiagnostic = StructuredDiagnostic.INVALID_EXPRESSION;
            localRuleDetail = exception.getMessage() == null ? "" : exception.getMessage();
            localRulePreview = "";
        }
    }

    /**
     * A healthy rule shows an arrow followed by its preview value; otherwise it shows the feedback
     * message. The wrapped lines at width 170 are cached until the text changes.
     */
    private List<FormattedCharSequence> previewLines() {
        String preview = localRuleDiagnostic == StructuredDiagnostic.NONE
                ? "\u2192 " + localRulePreview
                : StructuredRuleFeedback.message(ruleDraft, localRuleDiagnostic, localRuleDetail).getString();
        if (!preview.equals(cachedLocalRulePreviewText)
                || cachedLocalRulePreviewWidth != 170) {
            cachedLocalRulePreviewText = preview;
            cachedLocalRulePreviewWidth = 170;
            cachedLocalRulePreviewLines = font.split(Component.literal(preview), 170);
        }
        return cachedLocalRulePreviewLines;
    }

    /**
     * Sends only while write access holds, the session token still matches the one the payload was
     * built with, and this screen is still open. It then closes the screen.
     */
    private void submitConfiguration(MailboxActionPayload configuration) {
        if (!snapshot.canWrite() || configuration.sessionToken() != snapshot.sessionToken()
                || minecraft == null || minecraft.screen != this) return;
        PacketDistributor.sendToServer(configuration);
        onClose();
    }

    private String writeStateKey() {
        return "gui.create_afn.mailbox.auto_" + switch (draftAutomation) {
            case NONE -> "none"; case INPUT -> "input"; case OUTPUT -> "output";
        };
    }

    /**
     * With automation NONE the label is plain text. Otherwise it is drawn as an underlined link
     * that brightens on hover. The hover area starts one pixel left of the click area that
     * mouseClicked uses.
     */
    private void drawWriteStateLabel(GuiGraphics graphics, int mouseX, int mouseY) {
        var label = Component.translatable(writeStateKey());
        int width = font.width(label);
        if (draftAutomation == MailboxBlockEntity.AutomationMode.NONE) {
            graphics.drawString(font, label, 82, ROW_TOP + 3, TEXT, false);
            return;
        }
        boolean hovered = hit(mouseX, mouseY, 81, ROW_TOP, width + 2, 15);
        int color = hovered ? 0xFFFFE7A6 : 0xFFFFD98A;
        graphics.drawString(font, label, 82, ROW_TOP + 3, color, false);
        int underlineY = ROW_TOP + 3 + font.lineHeight - 1;
        graphics.fill(82, underlineY, 82 + width, underlineY + 1,
                hovered ? color : 0xFFF0C978);
    }

    /**
     * INPUT opens the mailbox-writing help; OUTPUT opens the devices help page.
     */
    private void openWriteHelp() {
        setFocused(null);
        if (draftAutomation == MailboxBlockEntity.AutomationMode.INPUT) {
            AFNHelpScreen.openMailboxWriting(this);
        } else {
            AFNHelpScreen.openDevices(this, null, null);
        }
    }

}
