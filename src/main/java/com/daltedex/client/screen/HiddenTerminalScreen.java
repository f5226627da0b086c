/*
 * Client screen that edits a hidden terminal's settings: two frequency item slots, an output
 * syntax editor with a live preview, an output signal strength editor with inline compile errors,
 * a long signal toggle guarded by a confirmation overlay, and an automatic output checkbox. The
 * whole panel is drawn scaled by uiScale around its top-left corner, so every incoming pointer
 * position is first mapped back to panel units by logicalX/logicalY. Edits mark the screen dirty
 * and start a short tick countdown in containerTick, after which save sends a
 * HiddenTerminalConfigPayload; closing sends one more payload with the close flag set.
 * updateLayout recomputes editor heights and positions on every tick, edit and frame, and shares
 * the clamped scroll with the menu. While the long signal confirmation is open, input, saving,
 * previews and editing are all suspended.
 */
package com.daltedex.client.screen;

import com.daltedex.client.AFNTextInput;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.gui.GuiControls;
import com.daltedex.client.gui.GuiSprites;
import com.daltedex.client.gui.GuiTexture;
import com.daltedex.machineconfig.MachineConfigFieldHost;
import com.daltedex.machineconfig.MachineConfigService;
import com.daltedex.menu.HiddenTerminalMenu;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.network.hidden.HiddenTerminalConfigPayload;
import com.daltedex.remote.AFNRemoteConfig;
import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredProjection;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredRulesConfig;
import com.daltedex.structured.StructuredValueCodec;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Matrix4f;

/**
 * Acts as the board pointer host and the confirmation overlay's host, so outside code reads
 * pointer mapping and confirmation state through this screen.
 */
public final class HiddenTerminalScreen extends AbstractContainerScreen<HiddenTerminalMenu>
        implements ContainerBoardPointerHost, LongSignalConfirmationOverlay.Host {
    private static final GuiTexture TEXTURE = GuiTexture.HIDDEN_TERMINAL;
    private static final int TEXT_COLOR = 0xFFE8D6C2;
    private static final int CONTENT_LEFT = 24;
    private static final int CONTENT_RIGHT = 200;
    private static final int FREQUENCY_LABEL_Y = 18;
    private static final int SYNTAX_LABEL_Y = 51;
    private static final int SYNTAX_INPUT_Y = 63;
    private static final int PREVIEW_MIN_HEIGHT = 14;
    /**
     * Rows 18 to 190 form the clipped, scrollable viewport; content slots and the editors are cut
     * to this band.
     */
    private static final int SCROLL_VIEW_TOP = 18;
    private static final int PLAYER_GRID_BOTTOM = 190;
    private static final int PLAYER_INVENTORY_BOTTOM = 240;
    /**
     * Overflow is measured from this row: any content that reaches below it becomes scroll range.
     */
    private static final int PLAYER_GRID_BACKGROUND_TOP = 130;
    /**
     * The scroll region is 6 units wider than the content on each side, from x 18 to x 206.
     */
    private static final int SCROLL_LEFT = CONTENT_LEFT - 6;
    private static final int SCROLL_RIGHT = CONTENT_RIGHT + 6;
    private static final int AUTOMATIC_OUTPUT_LABEL_Y = 24;
    private static final int AUTOMATIC_OUTPUT_LABEL_OFFSET = 16;
    /**
     * Added to the current layer depth so late tooltips draw above slots raised by 200 and other
     * screen content.
     */
    private static final float TOOLTIP_Z = 9000.0F;
    private BridgeMultiLineEditBox syntaxBox;
    private BridgeMultiLineEditBox outputStrengthBox;
    private PortableTerminalToggle longSignalButton;
    private PortableTerminalToggle automaticOutputButton;
    private StructuredRuleHelpButton helpButton;
    private boolean longSignal;
    private boolean automaticOutput;
    private boolean confirmingLongSignal;
    private boolean rememberConfirmation;
    /**
     * Set only while syncToggle presses the toggle itself, so requestLongSignal can tell that
     * press apart from a user click.
     */
    private boolean syncingToggle;
    /**
     * Ticks left before an automatic save; zero means no save is pending.
     */
    private int pendingTicks;
    private boolean initialized;
    private boolean dirty;
    private String draftSyntax = "";
    private String draftOutputStrength = "";
    /**
     * The preview is recompiled only when this flag is set and the cooldown has run out.
     */
    private boolean previewDirty = true;
    private int previewCooldown;
    /**
     * Long.MIN_VALUE makes the first check see a change unless the configuration revision is
     * itself Long.MIN_VALUE.
     */
    private long previewConfigRevision = Long.MIN_VALUE;
    private String outputPreview = "";
    private List<FormattedCharSequence> outputPreviewLines = List.of();
    private StructuredDiagnostic previewDiagnostic = StructuredDiagnostic.NONE;
    private String previewDetail = "";
    /**
     * Starts null, so the first validation never matches the cache.
     */
    private String validatedStrengthSource;
    private long strengthValidationRevision = Long.MIN_VALUE;
    private List<FormattedCharSequence> strengthErrorLines = List.of();
    /**
     * Snapshots of the two frequency stacks, compared each tick to notice when the slots change.
     */
    private ItemStack observedFirst = ItemStack.EMPTY;
    private ItemStack observedSecond = ItemStack.EMPTY;
    /**
     * Panel scale, at most 1; the panel shrinks to fit small windows but never grows.
     */
    private float uiScale = 1.0F;
    private int syntaxHeight = 18;
    private int previewY = 83;
    private int previewHeight = PREVIEW_MIN_HEIGHT;
    /**
     * Placeholder positions until the first updateLayout recomputes them from the editors' real
     * heights.
     */
    private int strengthLabelY = previewY + PREVIEW_MIN_HEIGHT + 2;
    private int strengthInputY = strengthLabelY + 10;
    private int strengthHeight = 18;
    /**
     * How far the content extends below the grid background top, in panel units; this is also the
     * largest allowed scroll.
     */
    private int contentOverflow;
    private int scroll;
    /**
     * The editor that took the last left press; drag and release go straight to it until release.
     */
    private BridgeMultiLineEditBox draggingEditor;
    /**
     * Mouse button of a slot click in progress, or -1; while it is set, the layout is frozen so
     * slots don't move under the held button.
     */
    private int slotClickButton = -1;

    public HiddenTerminalScreen(HiddenTerminalMenu menu, Inventory inventory, Component title) {
        // The panel is 224 by 240 units before scaling.
        super(menu, inventory, title); imageWidth = 224; imageHeight = 240;
        longSignal = menu.context().longSignal(); automaticOutput = menu.context().automaticOutput();
        // Draft text lives in fields updated by the responders, so when init runs again (for
        // example on resize) the new editors get the current text back.
        draftSyntax = menu.context().outputSyntax();
        draftOutputStrength = menu.context().outputSignalStrength();
    }

    /**
     * Picks the scale from the window with a 4-unit margin on each side, then centres the scaled
     * panel. For example, a 400 by 200 window gives min(1, 392/224, 192/240) = 0.8, and leftPos =
     * round((400 - 179.2) / 2) = 110.
     */
    @Override protected void init() {
        // Cleared first, because a leftover value would make updateLayout return at once.
        slotClickButton = -1; super.init(); uiScale = Math.min(1.0F, Math.min(
                (width - 8.0F) / imageWidth, (height - 8.0F) / imageHeight));
        // A window smaller than the margin gives zero or a negative ratio; scale 1 is then used
        // instead.
        if (!Float.isFinite(uiScale) || uiScale <= 0.0F) uiScale = 1.0F;
        leftPos = Math.round((width - imageWidth * uiScale) / 2.0F);
        topPos = Math.round((height - imageHeight * uiScale) / 2.0F);
        syntaxBox = editor(draftSyntax, text("output_syntax.hint"));
        // The responders are set after setValue, so filling in the starting text does not count as
        // an edit.
        syntaxBox.setResponder(value -> { draftSyntax = value; previewDirty = true; scheduleSave(); updateLayout(); });
        outputStrengthBox = editor(draftOutputStrength, text("output_signal_strength.hint"));
        // Only the strength editor is switched into condition syntax mode.
        outputStrengthBox.setConditionSyntaxMode(true);
        outputStrengthBox.setResponder(value -> { draftOutputStrength = value; scheduleSave(); updateLayout(); });
        // The toggle's callback goes through requestLongSignal, which may reject turning it on and
        // open the confirmation instead.
        longSignalButton = addRenderableWidget(PortableTerminalToggle.wireless(
                leftPos + CONTENT_RIGHT - 14, topPos + 22, 14,
                text("long_signal"), longSignal, (button, selected) -> {
                    requestLongSignal(selected); scheduleSave();
                }));
        Component automaticOutputLabel = text("automatic_output");
        // Places the checkbox so its label, drawn 16 units to the right of it, ends 4 units before
        // the long signal toggle: x + 16 + labelWidth = toggleX - 4.
        int automaticOutputX = longSignalButton.getX()
                - 4
                - font.width(automaticOutputLabel) - AUTOMATIC_OUTPUT_LABEL_OFFSET;
        automaticOutputButton = addRenderableWidget(PortableTerminalToggle.checkbox(
                automaticOutputX, topPos + AUTOMATIC_OUTPUT_LABEL_Y - 4, 14,
                automaticOutputLabel, automaticOutput, (button, selected) -> {
                    automaticOutput = selected;
                    scheduleSave();
                }));
        helpButton = addRenderableWidget(StructuredRuleHelpButton.create(
                ignored -> AFNHelpScreen.openSyntax(this, "syntax.single"),
                leftPos + Math.min(188,
                        CONTENT_LEFT + font.width(text("output_syntax")) + 4),
                topPos + SYNTAX_LABEL_Y - 2));
        // Snapshot taken now so that only later slot changes trigger a save.
        observedFirst = menu.firstFrequency();
        observedSecond = menu.secondFrequency();
        // Set after every widget exists; until then, scheduleSave ignores calls.
        initialized = true; previewDirty = true; updateLayout();
        tickRulePreview(); updateControls();
    }

    /**
     * Both editors start at the syntax input position with height 18; updateLayout moves and
     * resizes them afterwards.
     */
    private BridgeMultiLineEditBox editor(String value, Component hint) {
        BridgeMultiLineEditBox box = new BridgeMultiLineEditBox(font,
                leftPos + CONTENT_LEFT + 2, topPos + SYNTAX_INPUT_Y, 172, 18, hint, Component.empty());
        box.setSyntaxMode(true); box.setMaxLength(1024); box.setValue(value);
        // Gives the editor the same scale mapping as the panel, and clips it to the scroll
        // viewport in panel coordinates.
        box.setGuiTransform(new ScaledGuiTransform(leftPos, topPos, uiScale));
        box.setViewportClip(SCROLL_VIEW_TOP, SCROLL_VIEW_TOP, SCROLL_RIGHT,
                PLAYER_GRID_BOTTOM);
        return addRenderableWidget(box);
    }

    /**
     * Returns the focused editor, the syntax box taking precedence, or null when neither has
     * focus.
     */
    private BridgeMultiLineEditBox focusedSyntaxEditor() {
        if (syntaxBox != null && syntaxBox.isFocused()) return syntaxBox;
        if (outputStrengthBox != null && outputStrengthBox.isFocused()) return outputStrengthBox;
        return null;
    }

    /**
     * Validation runs only while the strength editor is focused and no confirmation is open, and
     * is skipped when neither the text nor the configuration revision has changed since the last
     * run. Blank text leaves the error list empty; invalid text gets its diagnostic message
     * wrapped to 170 units.
     */
    private void updateStrengthError() {
        if (!outputStrengthBox.isFocused() || confirmingLongSignal) return;
        String source = outputStrengthBox.getValue();
        long revision = StructuredRulesConfig.configurationRevision();
        if (source.equals(validatedStrengthSource)
                && revision == strengthValidationRevision) return;
        validatedStrengthSource = source;
        strengthValidationRevision = revision;
        strengthErrorLines = List.of();
        if (source.isBlank()) return;
        CompiledRule rule = StructuredRuleCompiler.compileSingleSignalStrength(source,
                StructuredRulesConfig.snapshotLimits());
        if (!rule.valid()) strengthErrorLines = font.split(StructuredRuleFeedback.message(
                source, rule.diagnostic(), rule.detail()), 170);
    }

    /**
     * Height of the error box: zero when hidden or empty, otherwise lines times line height plus 6
     * of padding, so two 9-unit lines give 24.
     */
    private int strengthErrorHeight() {
        return !outputStrengthBox.isFocused() || confirmingLongSignal
                || strengthErrorLines.isEmpty() ? 0
                : strengthErrorLines.size() * font.lineHeight + 6;
    }

    private static Component text(String suffix) {
        return Component.translatable("gui.create_afn.hidden_terminal." + suffix);
    }

    /**
     * Editing needs permission from the menu and no open confirmation; the help button stays
     * usable in every case.
     */
    private void updateControls() {
        boolean editable = minecraft != null && menu.canModify(minecraft.player)
                && !confirmingLongSignal;
        if (longSignalButton != null) longSignalButton.active = editable;
        if (automaticOutputButton != null) automaticOutputButton.active = editable;
        if (syntaxBox != null) syntaxBox.setEditable(editable);
        if (outputStrengthBox != null) outputStrengthBox.setEditable(editable);
        if (helpButton != null) helpButton.active = true;
    }

    /**
     * Lays out the content from the top down and clamps the scroll. For example, with a syntax
     * inner height of 20 the box is 28 tall, so previewY = 63 + 28 + 1 = 92; a shown 14-unit
     * preview puts the strength label at 108 and its input at 118, and an 18-unit input with no
     * error ends at 136, which gives an overflow of 6.
     */
    private void updateLayout() {
        // Skipped during a slot click, and before init has created both editors.
        if (slotClickButton >= 0 || syntaxBox == null || outputStrengthBox == null) return;
        updateStrengthError();
        syntaxHeight = Math.max(18, syntaxBox.preferredInnerHeight() + 8);
        strengthHeight = Math.max(18, outputStrengthBox.preferredInnerHeight() + 8);
        // The preview takes up space only while the syntax box is focused; otherwise the strength
        // label follows with a 2-unit gap.
        boolean showPreview = syntaxBox.isFocused() && !confirmingLongSignal;
        previewY = SYNTAX_INPUT_Y + syntaxHeight + 1;
        strengthLabelY = previewY + (showPreview ? previewHeight + 2 : 2);
        strengthInputY = strengthLabelY + 10;
        int strengthBottom = strengthInputY + strengthHeight
                + (strengthErrorHeight() == 0 ? 0 : strengthErrorHeight() + 1);
        contentOverflow = Math.max(0, strengthBottom - PLAYER_GRID_BACKGROUND_TOP);
        // Clamped here because content can shrink after an edit, for example when the preview is
        // hidden on focus loss.
        scroll = Math.clamp(scroll, 0, contentOverflow);
        syntaxBox.setY(topPos + SYNTAX_INPUT_Y - scroll);
        syntaxBox.setHeight(syntaxHeight);
        outputStrengthBox.setY(topPos + strengthInputY - scroll);
        outputStrengthBox.setHeight(strengthHeight);
        if (helpButton != null) {
            int helpY = topPos + SYNTAX_LABEL_Y - 2 - scroll;
            helpButton.setY(helpY);
            // Shown only when the whole 12-unit button lies inside the 172-unit viewport (rows 18
            // to 190).
            helpButton.visible = helpY >= topPos + SCROLL_VIEW_TOP
                    && helpY + 12 <= topPos + SCROLL_VIEW_TOP + 172;
        }
        // Passes the scroll, the distance still scrollable below, and the viewport rows, so the
        // menu can place its slots to match.
        menu.setClientScroll(scroll, contentOverflow - scroll,
                SCROLL_VIEW_TOP, PLAYER_GRID_BOTTOM);
    }

    /**
     * Turning the signal on from off, without the stored skip setting, opens the confirmation: the
     * toggle is pushed back to off, focus is dropped, and nothing is saved until the user
     * confirms. Turning it off, or a press made by syncToggle, takes the short path.
     */
    private void requestLongSignal(boolean selected) {
        if (syncingToggle) return;
        if (selected && !longSignal && !AFNRemoteConfig.skipInfiniteRangeConfirmation()) {
            confirmingLongSignal = true; rememberConfirmation = false;
            syncToggle(false); setFocused(null); return;
        }
        longSignal = selected; scheduleSave();
    }

    /**
     * Acts as a debounce: each edit raises the countdown back to at least 6 ticks, so an edit with
     * 2 ticks left restarts it at 6 and the save fires 6 ticks after the last edit. Edits made
     * before init, without permission, or during confirmation are ignored.
     */
    private void scheduleSave() {
        if (!initialized || minecraft == null || !menu.canModify(minecraft.player)
                || confirmingLongSignal) return;
        dirty = true; pendingTicks = Math.max(pendingTicks, 6);
    }

    /**
     * Presses the toggle only when its state differs, with the guard flag set so requestLongSignal
     * ignores that press.
     */
    private void syncToggle(boolean selected) {
        if (longSignalButton == null || longSignalButton.selected() == selected) return;
        syncingToggle = true; longSignalButton.onPress(); syncingToggle = false;
    }

    /**
     * A normal save needs pending changes; a closing save is sent even when nothing changed. The
     * payload carries the menu's position, face, session and revision with the current toggles and
     * editor text, and "" for an editor that does not exist.
     */
    private void save(boolean close) {
        if (minecraft == null || !menu.canModify(minecraft.player)
                || confirmingLongSignal) return;
        if (!close && !dirty) return;
        HiddenTerminalMenu.Context context = menu.context();
        PacketDistributor.sendToServer(new HiddenTerminalConfigPayload(context.pos(),
                context.face(), context.sessionId(), context.revision(), longSignal,
                syntaxBox == null ? "" : syntaxBox.getValue(), close,
                outputStrengthBox == null ? "" : outputStrengthBox.getValue(),
                automaticOutput));
        dirty = false; pendingTicks = 0; updateControls();
    }

    @Override protected void containerTick() {
        super.containerTick(); ItemStack first = menu.firstFrequency();
        ItemStack second = menu.secondFrequency();
        // Any change to either frequency stack counts as an edit.
        if (!ItemStack.matches(observedFirst, first)
                || !ItemStack.matches(observedSecond, second)) {
            // Stores copies so the snapshot is never the same object as the stacks the menu
            // returns.
            observedFirst = first.copy(); observedSecond = second.copy();
            scheduleSave();
        }
        updateLayout();
        // The countdown pauses while the confirmation is open and saves on the tick it reaches
        // zero.
        if (!confirmingLongSignal && pendingTicks > 0 && --pendingTicks == 0) save(false);
        tickRulePreview(); updateControls();
    }

    /**
     * Recomputes the preview for the focused syntax editor at most once per previewIntervalTicks
     * (never less than 1), and again whenever the configuration revision changes. Blank syntax
     * shows the input value as it is; disabled rules leave the preview empty; a rule that fails to
     * compile shows its diagnostic; a valid rule is run against the menu's preview value with the
     * activation strength. Any runtime exception is reported as an invalid expression.
     */
    private void tickRulePreview() {
        if (syntaxBox == null || !syntaxBox.isFocused() || confirmingLongSignal) return;
        long revision = StructuredRulesConfig.configurationRevision();
        if (previewConfigRevision != revision) {
            previewConfigRevision = revision; previewDirty = true;
        }
        // The cooldown only counts down on ticks when the syntax box is focused.
        if (previewCooldown > 0) previewCooldown--;
        if (!previewDirty || previewCooldown > 0) return;
        previewDirty = false;
        previewCooldown = Math.max(1, StructuredRulesConfig.previewIntervalTicks());
        // Results are cleared before each run, so every early return leaves an empty, error-free
        // preview unless it sets one.
        previewDiagnostic = StructuredDiagnostic.NONE;
        previewDetail = "";
        outputPreview = "";
        try {
            AFNWirelessValue input = menu.context().previewValue();
            if (draftSyntax.isBlank()) {
                outputPreview = input == null ? "" : AFNWirelessValue.asText(input);
                refreshPreviewLayout();
                return;
            }
            if (!StructuredRulesConfig.enabled()) {
                refreshPreviewLayout();
                return;
            }
            StructuredLimits limits = StructuredRulesConfig.snapshotLimits();
            CompiledRule rule = StructuredRuleCompiler.compileSingleInput(draftSyntax, limits);
            if (!rule.valid()) {
                previewDiagnostic = rule.diagnostic();
                previewDetail = rule.detail();
                refreshPreviewLayout();
                return;
            }
            // The input is wrapped lazily under the current limits, and activation strength is
            // passed as a method reference rather than a value read now.
            StructuredProjection.Result result = rule.evaluateWireless(
                    StructuredRootProvider.single(StructuredValueCodec.lazyWireless(input, limits),
                            menu.context()::activationStrength));
            previewDiagnostic = result.diagnostic();
            previewDetail = result.detail();
            outputPreview = result.value().map(AFNWirelessValue::asText).orElse("");
        } catch (RuntimeException exception) {
            previewDiagnostic = StructuredDiagnostic.INVALID_EXPRESSION;
            previewDetail = exception.getMessage() == null ? "" : exception.getMessage();
        }
        refreshPreviewLayout();
    }

    private void refreshPreviewLayout() {
        rebuildPreviewLines();
        updateLayout();
    }

    /**
     * ABSENT_SOURCE is shown like a missing result, not like an error. The box height follows the
     * wrapped lines with a floor of 14, so three 9-unit lines give 3 * 9 + 6 = 33.
     */
    private void rebuildPreviewLines() {
        Component preview;
        if (previewDiagnostic != StructuredDiagnostic.NONE
                && previewDiagnostic != StructuredDiagnostic.ABSENT_SOURCE) {
            preview = StructuredRuleFeedback.message(draftSyntax, previewDiagnostic, previewDetail);
        } else if (outputPreview.isEmpty()) {
            preview = Component.translatable("gui.create_afn.bridge.rule.preview.absent");
        } else preview = Component.literal("→ " + outputPreview);
        outputPreviewLines = font.split(preview, 170);
        previewHeight = Math.max(PREVIEW_MIN_HEIGHT,
                outputPreviewLines.size() * font.lineHeight + 6);
    }

    /**
     * Left empty because render draws the dimmed backdrop itself, unscaled, before applying the
     * panel scale.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * The translate, scale, translate sequence scales around (leftPos, topPos), mapping a panel
     * point p to leftPos + (p - leftPos) * uiScale; logicalX and logicalY invert this for the
     * mouse. The flush before the scissor keeps the panel drawing outside the clip, and widgets
     * and slots are then cut to rows 18 to 240.
     */
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(graphics);
        double logicalX = logicalX(mouseX);
        double logicalY = logicalY(mouseY);
        updateLayout();
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos, topPos, 0.0F); graphics.pose().scale(uiScale, uiScale, 1.0F);
        graphics.pose().translate(-leftPos, -topPos, 0.0F);
        drawPanel(graphics, (int) Math.round(logicalX), (int) Math.round(logicalY));
        graphics.flush();
        new ScaledGuiTransform(leftPos, topPos, uiScale).enableScissor(graphics,
                SCROLL_LEFT, SCROLL_VIEW_TOP, SCROLL_RIGHT, PLAYER_INVENTORY_BOTTOM);
        super.render(graphics, (int) Math.round(logicalX), (int) Math.round(logicalY), partialTick);
        graphics.disableScissor(); graphics.pose().popPose();
    }

    /**
     * Draws tooltips above everything else at real screen coordinates: the pose is reset to
     * identity, and only the depth of the current layer (the matrix's z translation, m32) is kept,
     * raised by TOOLTIP_Z. The item tooltip is drawn when nothing is carried and the hovered slot
     * is visible; at most one of the long signal and help tooltips is added. The nested finally
     * blocks pop the pose even if a flush throws.
     */
    public void renderLateOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        if (confirmingLongSignal) return;
        double logicalX = logicalX(mouseX); double logicalY = logicalY(mouseY);
        boolean showLongSignal = longSignalButton != null && longSignalButton.isMouseOver(logicalX, logicalY);
        boolean showHelp = helpButton != null && helpButton.isMouseOver(logicalX, logicalY);
        boolean showItem = menu.getCarried().isEmpty() && hoveredSlot != null
                && hoveredSlot.hasItem() && slotTooltipVisible(hoveredSlot, logicalY);
        if (!showItem && !showLongSignal && !showHelp) return;
        graphics.flush();
        Matrix4f pose = graphics.pose().last().pose();
        // A non-finite depth falls back to 0 so the tooltip still gets a usable depth.
        float screenLayerZ = pose.m32();
        if (!Float.isFinite(screenLayerZ)) screenLayerZ = 0.0F;
        graphics.pose().pushPose(); graphics.pose().setIdentity();
        graphics.pose().translate(0.0F, 0.0F, screenLayerZ + TOOLTIP_Z);
        try {
            renderTooltip(graphics, mouseX, mouseY);
            if (showLongSignal) graphics.renderComponentTooltip(font,
                    LongSignalTooltip.lines(menu), mouseX, mouseY);
            else if (showHelp) graphics.renderTooltip(font,
                    text("output_syntax_help"), mouseX, mouseY);
        } finally { try { graphics.flush(); } finally { graphics.pose().popPose(); } }
    }

    /**
     * The panel background is drawn by drawPanel inside render instead.
     */
    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) { }

    @Override protected void renderSlot(GuiGraphics graphics, Slot slot) {
        // Inactive slots are not drawn at all.
        if (!slot.isActive()) return;
        // Slots 27-35 are never clipped and are drawn raised above the scrolled content.
        if (slot.index >= 27 && slot.index < 36) {
            graphics.pose().pushPose(); graphics.pose().translate(0.0F, 0.0F, 200.0F);
            try { super.renderSlot(graphics, slot); } finally { graphics.pose().popPose(); }
            return;
        }
        // Every other slot is cut to the scroll viewport, so it disappears as it scrolls past the
        // top or the grid bottom.
        if (!needsContentSlotClip(slot.index)) {
            super.renderSlot(graphics, slot); return;
        }
        new ScaledGuiTransform(leftPos, topPos, uiScale).enableScissor(graphics,
                SCROLL_LEFT, SCROLL_VIEW_TOP, SCROLL_RIGHT, PLAYER_GRID_BOTTOM);
        try { super.renderSlot(graphics, slot); } finally { graphics.disableScissor(); }
    }

    @Override protected void renderSlotHighlight(GuiGraphics graphics, Slot slot,
            int mouseX, int mouseY, float partialTick) {
        // Slots 27 to 35 get an unclipped highlight with no depth raise; all other slots are
        // clipped like their contents.
        if (slot == null || !slot.isHighlightable()) return;
        if (!needsContentSlotClip(slot.index)) {
            super.renderSlotHighlight(graphics, slot, mouseX, mouseY, partialTick); return;
        }
        new ScaledGuiTransform(leftPos, topPos, uiScale).enableScissor(graphics,
                SCROLL_LEFT, SCROLL_VIEW_TOP, SCROLL_RIGHT, PLAYER_GRID_BOTTOM);
        try { super.renderSlotHighlight(graphics, slot, mouseX, mouseY, partialTick); }
        finally { graphics.disableScissor(); }
    }

    /**
     * A slot in the clipped range only counts as hovered when the pointer is also inside viewport
     * rows 18 to 190, so slots that have scrolled out of view can't be clicked. A position that
     * matches no slot falls back to the normal hit test.
     */
    @Override protected boolean isHovering(int x, int y, int slotWidth, int slotHeight,
            double mouseX, double mouseY) {
        if (!super.isHovering(x, y, slotWidth, slotHeight, mouseX, mouseY)) return false;
        int index = slotIndexAt(x, y);
        if (index < 0 || !needsContentSlotClip(index)) return true;
        double localY = mouseY - topPos;
        return localY >= SCROLL_VIEW_TOP && localY < PLAYER_GRID_BOTTOM;
    }

    /**
     * Uses the same viewport rule as isHovering, so tooltips only appear for slots that can be
     * seen.
     */
    private boolean slotTooltipVisible(Slot slot, double logicalY) {
        return !needsContentSlotClip(slot.index)
                || (logicalY - topPos >= SCROLL_VIEW_TOP
                && logicalY - topPos < PLAYER_GRID_BOTTOM);
    }

    /**
     * Slots 0 to 26 and 36 or above scroll with the content; 27 to 35 do not.
     */
    private static boolean needsContentSlotClip(int slotIndex) {
        return slotIndex < 27 || slotIndex >= 36;
    }

    /**
     * Linear scan that returns the index of the first slot at exactly this position, or -1.
     */
    private int slotIndexAt(int x, int y) {
        for (int index = 0; index < menu.slots.size(); index++) {
            Slot slot = menu.slots.get(index);
            if (slot.x == x && slot.y == y) return index;
        }
        return -1;
    }

    private void drawPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F); TEXTURE.blit(graphics, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight);
        // The title is cut to 180 units (the panel width minus 44) and centred.
        String heading = font.plainSubstrByWidth(title.getString(), imageWidth - 44);
        graphics.drawString(font, heading, leftPos + (imageWidth - font.width(heading)) / 2, topPos + 4, 0xFF563B35, false);
        drawAutomaticOutputLabel(graphics, mouseX, mouseY);
        new ScaledGuiTransform(leftPos, topPos, uiScale).enableScissor(graphics,
                SCROLL_LEFT, SCROLL_VIEW_TOP, SCROLL_RIGHT, PLAYER_GRID_BOTTOM);
        drawInventoryPatch(graphics);
        drawInventoryFrames(graphics);
        // Everything drawn after this point is shifted up by the scroll and clipped by the scissor
        // above.
        graphics.pose().pushPose(); graphics.pose().translate(0.0F, -scroll, 0.0F);
        // The frequency label is cut so it ends 4 units before the automatic output checkbox; the
        // width is floored at 0.
        String frequency = font.plainSubstrByWidth(text("frequency").getString(),
                Math.max(0, automaticOutputButton.getX() - leftPos - CONTENT_LEFT
                        - 4));
        graphics.drawString(font, frequency, leftPos + CONTENT_LEFT, topPos + FREQUENCY_LABEL_Y, TEXT_COLOR, false);
        // Frequency slot frames for items at x 25 and x 49.
        drawFrequencySlot(graphics, 25); drawFrequencySlot(graphics, 49);
        graphics.drawString(font, font.plainSubstrByWidth(
                        text("output_syntax").getString(), CONTENT_RIGHT - CONTENT_LEFT - 16),
                leftPos + CONTENT_LEFT, topPos + SYNTAX_LABEL_Y, TEXT_COLOR, false);
        drawInputBackground(graphics, leftPos + CONTENT_LEFT, topPos + SYNTAX_INPUT_Y,
                CONTENT_RIGHT - CONTENT_LEFT, syntaxHeight);
        renderRulePreview(graphics);
        graphics.drawString(font, text("output_signal_strength"), leftPos + CONTENT_LEFT,
                topPos + strengthLabelY, TEXT_COLOR, false);
        drawInputBackground(graphics, leftPos + CONTENT_LEFT, topPos + strengthInputY,
                CONTENT_RIGHT - CONTENT_LEFT, strengthHeight);
        // The error box sits 1 unit below the strength input, matching the extra unit updateLayout
        // adds for it.
        int strengthFeedbackHeight = strengthErrorHeight();
        if (strengthFeedbackHeight > 0) {
            int y = topPos + strengthInputY + strengthHeight + 1;
            graphics.fill(leftPos + CONTENT_LEFT, y, leftPos + CONTENT_RIGHT,
                    y + strengthFeedbackHeight, 0x806E5B51);
            graphics.fill(leftPos + CONTENT_LEFT + 1, y + 1,
                    leftPos + CONTENT_RIGHT - 1, y + strengthFeedbackHeight - 1, 0xE62A2421);
            for (int index = 0; index < strengthErrorLines.size(); index++) {
                graphics.drawString(font, strengthErrorLines.get(index),
                        leftPos + CONTENT_LEFT + 3, y + 3 + index * font.lineHeight, 0xFFF29A92, false);
            }
        }
        graphics.pose().popPose();
        graphics.disableScissor();
    }

    /**
     * Runs only when the menu reports a nonzero inventory offset. It repaints the grid background
     * between rows 130 and 190 in strips of up to 12 rows taken from the texture; Math.min keeps
     * the last strip from going past the grid bottom.
     */
    private void drawInventoryPatch(GuiGraphics graphics) {
        int offset = menu.getClientInventoryOffset();
        if (offset == 0) return;
        int x = leftPos + CONTENT_LEFT - 1;
        for (int y = topPos + PLAYER_GRID_BACKGROUND_TOP;
                y < topPos + PLAYER_GRID_BOTTOM; y += 12) {
            int rows = Math.min(12, topPos + PLAYER_GRID_BOTTOM - y);
            TEXTURE.blit(graphics, x, y, 23.0F, 100.0F, 180, rows);
        }
    }

    /**
     * Draws a 3 by 9 grid of 20-unit slot frames starting at row 130, moved by the menu's offset
     * and clipped by drawPanel's scissor.
     */
    private void drawInventoryFrames(GuiGraphics graphics) {
        int offset = menu.getClientInventoryOffset();
        if (offset == 0) return;
        for (int row = 0; row < 3; row++) {
            int y = topPos + 130 + row * 20 + offset;
            for (int column = 0; column < 9; column++) {
                int slotX = leftPos + CONTENT_LEFT + 1 + column * 20;
                TEXTURE.blit(graphics, slotX - 2, y - 2, 23.0F, 130.0F, 20, 20);
            }
        }
    }

    private void drawFrequencySlot(GuiGraphics graphics, int itemX) {
        // The 18-unit frame starts 1 unit up and to the left of the 16-unit item at row 30.
        GuiSprites.SLOT.blit(graphics, leftPos + itemX - 1, topPos + 30 - 1, 0.0F, 0.0F, 18, 18);
    }

    private void renderRulePreview(GuiGraphics graphics) {
        // Uses the same visibility rule as updateLayout, so the drawn box always matches the space
        // set aside for it.
        if (syntaxBox == null || !syntaxBox.isFocused() || confirmingLongSignal) return;
        boolean error = previewDiagnostic != StructuredDiagnostic.NONE
                && previewDiagnostic != StructuredDiagnostic.ABSENT_SOURCE;
        graphics.fill(leftPos + CONTENT_LEFT, topPos + previewY,
                leftPos + CONTENT_RIGHT, topPos + previewY + previewHeight, 0x806E5B51);
        graphics.fill(leftPos + CONTENT_LEFT + 1, topPos + previewY + 1,
                leftPos + CONTENT_RIGHT - 1, topPos + previewY + previewHeight - 1, 0xE62A2421);
        for (int index = 0; index < outputPreviewLines.size(); index++) {
            graphics.drawString(font, outputPreviewLines.get(index),
                    leftPos + CONTENT_LEFT + 3, topPos + previewY + 3 + index * font.lineHeight,
                    error ? 0xFFF29A92 : TEXT_COLOR, false);
        }
    }

    private static void drawInputBackground(GuiGraphics graphics, int x, int y, int width, int height) {
        GuiControls.input(graphics, x, y, width, height);
    }

    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) { }

    /**
     * Order matters: the confirmation overlay takes the click first, then the automatic output
     * label, then either editor, all in panel units. A left or right press on an active slot
     * records the button, which freezes the layout until release. That is why updateLayout returns
     * early if focus is dropped in the same click, so slots stay where they were pressed.
     */
    @Override public boolean mouseClicked(double x, double y, int button) {
        if (LongSignalConfirmationOverlay.mouseClicked(this, font,
                width, height, x, y, button)) return true;
        double pointerX = logicalX(x); double pointerY = logicalY(y);
        draggingEditor = null;
        if (button == 0 && automaticOutputLabelContains(pointerX, pointerY)) {
            openWriteHelp();
            return true;
        }
        // An editor gets focus and drag ownership only when the pointer is over it and it accepts
        // the click.
        if (button == 0 && syntaxBox != null && syntaxBox.isMouseOver(pointerX, pointerY)
                && syntaxBox.mouseClicked(pointerX, pointerY, button)) {
            setFocused(syntaxBox); draggingEditor = syntaxBox; updateLayout(); return true;
        }
        if (button == 0 && outputStrengthBox != null && outputStrengthBox.isMouseOver(pointerX, pointerY)
                && outputStrengthBox.mouseClicked(pointerX, pointerY, button)) {
            setFocused(outputStrengthBox); draggingEditor = outputStrengthBox; updateLayout(); return true;
        }
        boolean onEditor = (syntaxBox != null && syntaxBox.isMouseOver(pointerX, pointerY))
                || (outputStrengthBox != null && outputStrengthBox.isMouseOver(pointerX, pointerY));
        if (!onEditor && (button == 0 || button == 1)) {
            for (Slot slot : menu.slots) {
                if (slot.isActive() && isHovering(slot.x, slot.y, 16, 16, pointerX, pointerY)) {
                    slotClickButton = button; break;
                }
            }
        }
        // A click outside both editors removes their focus; this also hides the preview and
        // strength errors.
        if (!onEditor && ((syntaxBox != null && syntaxBox.isFocused())
                || (outputStrengthBox != null && outputStrengthBox.isFocused()))) {
            setFocused(null); syntaxBox.setFocused(false); outputStrengthBox.setFocused(false);
            updateLayout();
        }
        return super.mouseClicked(pointerX, pointerY, button);
    }

    /**
     * A left release ends an editor drag and goes only to that editor. For any other release, the
     * finally block clears a matching slot click and lays out again, even if the normal handling
     * throws.
     */
    @Override public boolean mouseReleased(double x, double y, int button) {
        if (confirmingLongSignal) return true;
        BridgeMultiLineEditBox releasedEditor = draggingEditor;
        draggingEditor = null;
        if (releasedEditor != null && button == 0) {
            releasedEditor.mouseReleased(logicalX(x), logicalY(y), button);
            return true;
        }
        try { return super.mouseReleased(logicalX(x), logicalY(y), button); }
        finally {
            if (slotClickButton == button) { slotClickButton = -1; updateLayout(); }
        }
    }

    /**
     * Deltas are divided by the scale as well, so a drag of 8 screen pixels at scale 0.8 moves 10
     * panel units.
     */
    @Override public boolean mouseDragged(double x, double y, int button,
            double dx, double dy) {
        if (confirmingLongSignal) return true;
        if (draggingEditor != null && button == 0) {
            return draggingEditor.mouseDragged(
                    logicalX(x), logicalY(y), button, dx / uiScale, dy / uiScale);
        }
        return super.mouseDragged(logicalX(x), logicalY(y), button, dx / uiScale, dy / uiScale);
    }

    /**
     * Scrolling is blocked during the confirmation or a slot click. Inside the viewport it moves
     * 18 units per notch, with an upward notch lowering the scroll: scroll 10 with dy 1 gives -8,
     * clamped to 0. Outside the viewport, or with nothing to scroll, the event is passed on.
     */
    @Override public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (confirmingLongSignal || slotClickButton >= 0) return true;
        double pointerX = logicalX(x) - leftPos;
        double pointerY = logicalY(y) - topPos;
        if (contentOverflow > 0 && pointerX >= SCROLL_LEFT && pointerX < SCROLL_RIGHT
                && pointerY >= SCROLL_VIEW_TOP && pointerY < PLAYER_GRID_BOTTOM) {
            scroll = Math.clamp(scroll - (int) Math.round(dy * 18.0), 0, contentOverflow);
            updateLayout();
            return true;
        }
        return super.mouseScrolled(logicalX(x), logicalY(y), dx, dy);
    }

    @Override public void mouseMoved(double x, double y) {
        if (!confirmingLongSignal) super.mouseMoved(logicalX(x), logicalY(y));
    }

    /**
     * Priority order: the confirmation overlay, then completion in a focused syntax editor, then
     * shared text input handling, then the default.
     */
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (LongSignalConfirmationOverlay.keyPressed(this, key)) return true;
        BridgeMultiLineEditBox syntaxEditor = focusedSyntaxEditor();
        if (syntaxEditor != null && syntaxEditor.syntaxCompletionKeyPressed(key, scan, modifiers)) return true;
        if (AFNTextInput.consumeKeyPressed(this, key, scan, modifiers)) return true;
        return super.keyPressed(key, scan, modifiers);
    }
    @Override public boolean keyReleased(int key, int scan, int modifiers) {
        // While the confirmation is open, releases and typed characters are consumed without
        // effect.
        return confirmingLongSignal || super.keyReleased(key, scan, modifiers);
    }
    @Override public boolean charTyped(char character, int modifiers) {
        return confirmingLongSignal || super.charTyped(character, modifiers);
    }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * With permission and no open confirmation, this sends the closing save and returns without
     * calling super.onClose, so this method does not close the screen itself in that case.
     */
    @Override public void onClose() {
        if (!confirmingLongSignal && minecraft != null && menu.canModify(minecraft.player)) {
            save(true); return;
        }
        super.onClose();
    }
    /**
     * Board pointer positions use the same scale mapping as this screen's own input.
     */
    @Override public double afnBoardPointerX(double x) { return logicalX(x); }
    @Override public double afnBoardPointerY(double y) { return logicalY(y); }
    @Override public boolean afnBoardShortcutBlocked() { return confirmingLongSignal; }

    /**
     * The checkbox's label is drawn here, 16 units right of the box, underlined and brighter on
     * hover, like a link that opens the write help.
     */
    private void drawAutomaticOutputLabel(GuiGraphics graphics, int mouseX, int mouseY) {
        Component label = automaticOutputButton.getMessage();
        int width = font.width(label); int x = automaticOutputButton.getX() + AUTOMATIC_OUTPUT_LABEL_OFFSET;
        int y = topPos + AUTOMATIC_OUTPUT_LABEL_Y;
        boolean hovered = automaticOutputLabelContains(mouseX, mouseY);
        int color = hovered ? 0xFFFFE7A6 : 0xFFFFD98A;
        graphics.drawString(font, label, x, y, color, false);
        int underlineY = y + font.lineHeight - 1;
        graphics.fill(x, underlineY, x + width, underlineY + 1, hovered ? color : 0xFFF0C978);
    }

    /**
     * Hit box for the label, padded 2 units on each side, 1 above, and 3 below so the underline is
     * included.
     */
    private boolean automaticOutputLabelContains(double pointerX, double pointerY) {
        int x = automaticOutputButton.getX() + AUTOMATIC_OUTPUT_LABEL_OFFSET;
        int y = topPos + AUTOMATIC_OUTPUT_LABEL_Y;
        return pointerX >= x - 2 && pointerX < x + font.width(automaticOutputButton.getMessage()) + 2
                && pointerY >= y - 1 && pointerY < y + font.lineHeight + 3;
    }

    /**
     * Focus is dropped first so neither editor keeps keyboard input behind the help screen.
     */
    private void openWriteHelp() {
        setFocused(null);
        MachineConfigHelpScreen.open(this,
                resolvedWriteTargetLabel(), resolvedWriteAdapter());
    }

    /**
     * Null when there is no client or level; otherwise the field host is looked up at the menu's
     * position.
     */
    private MachineConfigFieldHost resolvedWriteAdapter() {
        Level level = minecraft == null ? null : minecraft.level;
        return level == null ? null : MachineConfigService.fieldHostFor(
                level, menu.context().pos());
    }

    /**
     * Uses the block's name at the menu's position, or the unknown label when there is no level or
     * that position is not loaded.
     */
    private String resolvedWriteTargetLabel() {
        Level level = minecraft == null ? null : minecraft.level;
        if (level == null) return unknownTargetLabel();
        BlockPos hostPos = menu.context().pos();
        if (!level.isLoaded(hostPos)) return unknownTargetLabel();
        return level.getBlockState(hostPos).getBlock().getName().getString();
    }

    private static String unknownTargetLabel() {
        return Component.translatable("gui.create_afn.hidden_terminal.output_help_unknown").getString();
    }

    /**
     * Inverse of the render scaling. For example, with leftPos 110 and scale 0.8, screen x 150
     * maps to 110 + 40 / 0.8 = 160.
     */
    private double logicalX(double x) { return leftPos + (x - leftPos) / uiScale; }
    private double logicalY(double y) { return topPos + (y - topPos) / uiScale; }

    @Override public boolean longSignalConfirmationOpen() { return confirmingLongSignal; }
    @Override public Component longSignalConfirmationTitle() {
        return Component.translatable("gui.create_afn.portable_terminal.infinite.confirm.title");
    }
    @Override public Component longSignalConfirmationBody() {
        return Component.translatable("gui.create_afn.portable_terminal.infinite.confirm.body");
    }
    @Override public boolean rememberLongSignalConfirmation() { return rememberConfirmation; }
    @Override public void setRememberLongSignalConfirmation(boolean remember) { rememberConfirmation = remember; }
    /**
     * The confirmation is cleared before syncToggle and scheduleSave, so the toggle press is
     * ignored by requestLongSignal and the save is accepted. A remembered choice turns on the
     * stored skip setting.
     */
    @Override public void confirmLongSignal() {
        longSignal = true; confirmingLongSignal = false; syncToggle(true);
        if (rememberConfirmation) AFNRemoteConfig.setSkipInfiniteRangeConfirmation(true);
        rememberConfirmation = false; scheduleSave();
    }
    /**
     * Cancelling puts the signal and toggle back to off and schedules no save, since the toggle
     * was already reverted when the confirmation opened.
     */
    @Override public void cancelLongSignalConfirmation() {
        confirmingLongSignal = false; rememberConfirmation = false;
        longSignal = false; syncToggle(false);
    }
}
