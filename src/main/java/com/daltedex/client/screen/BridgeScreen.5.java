package com.daltedex.client.screen;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeDialogueSender;
import com.daltedex.bridge.model.UnifiedChannelValueInput;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.network.bridge.BridgeRulePayload;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredProjection;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredRulesConfig;
import com.daltedex.structured.StructuredValue;
import com.daltedex.structured.StructuredValueCodec;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.DoubleConsumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu>
        implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
    private final List<BridgeScreenDraft.DraftChannel> channels = new ArrayList<>();
    private final List<String> displayOrder = new ArrayList<>();
    private BridgeSnapshotPayload snapshot;
    private BridgeScreenDraft.Page page = BridgeScreenDraft.Page.CHANNELS;
    private String selectedId = "";
    private int listOffset;
    private int detailOffset;
    private boolean buildingWidgets;
    private boolean dirty;
    private boolean awaitingResponse;
    private Component localStatus = Component.empty();
    private boolean localStatusWarning;
    private BridgeMultiLineEditBox ruleBox;
    private boolean screenLayoutDirty;
    private String ruleEditorChannelId = "";
    private boolean focusRuleEditorAfterRebuild;
    private boolean ruleEditorWasFocused;
    private boolean rulePreviewDirty;
    private int rulePreviewCooldown;
    private String pendingRuleChannelId = "";
    private long nextRuleRequestRevision;
    private long pendingRuleRequestRevision;
    private long pendingRuleSessionToken;
    private int pendingRuleResponseTicks;

    private enum RuleDotState { NONE, VALID, INVALID }

    private record ChannelLayout(int primaryLabelRow, int primaryControlRow, int valueLabelRow,
            int valueControlRow, int valueEditorRows, int ruleLabelRow, int ruleControlRow,
            int rulePreviewRow, int secondaryModeRow, int secondaryValueRow, int redstoneHeaderRow,
            int firstBindingRow, int timedActivationLabelRow, int timedActivationControlRow,
            int activateOnScreenEditRow, int activationConditionLabelRow,
            int activationConditionControlRow, int continuousActivationRow,
            int outputSignalStrengthLabelRow, int outputSignalStrengthControlRow, int totalRows) {
        private static final ChannelLayout EMPTY = new ChannelLayout(0, 1, 2, 3, 1, 4, 5, 6, 1, -1, 7, 8, 9,
                10, 11, 12, 13, 14, 15, 16, 17);
    }

    /**
     * Walks the detail rows in the same order the logistics section is laid out. Each group has
     * one header row, then either one row for a legacy statement or two rows per item. If the row
     * counting here drifts from the layout, clicks land on the wrong group or item.
     */
    private boolean handleLogisticsGroupClick(BridgeScreenDraft.DraftChannel channel, DisplayLayout layout,
            int x, int y) {
        if (channel == null || !isLogisticsInteraction(channel.appearance) || !editable()) {
            return false;
        }
        int row = layout.presetsControlRow();
        List<BridgeScreenDraft.DraftLogisticsGroup> groups = channel.logisticsGroups();
        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            BridgeScreenDraft.DraftLogisticsGroup group = groups.get(groupIndex);
            if (detailRowVisible(row)) {
                int top = detailRowY(row) + 1;
                // The remove button sits at logisticsActionX(). Removing the group returns at
                // once, so the loop never goes on with a shifted index.
                if (inside(x, y, logisticsActionX(), top, 14, 13)) {
                    groups.remove(groupIndex);
                    logisticsStructureChanged(channel);
                    return true;
                }
                // Legacy groups have no add-item button; the one 17 pixels to the left exists only
                // for item-based groups.
                if (group.legacyStatement == null && inside(x, y, logisticsActionX() - 17, top, 14, 13)) {
                    // Each group is capped at 9 items. A click at the cap is still consumed, so it
                    // does not fall through to other controls.
                    if (group.items.size() < 9) {
                        group.items.add(new BridgeScreenDraft.DraftLogisticsItem("", "1", ""));
                        logisticsStructureChanged(channel);
                    }
                    return true;
                }
            }
            // Advances past the header row whether or not it was visible, so hidden rows still
            // keep the count in step.
            row++;
            if (group.legacyStatement != null) {
                row++;
            } else {
                for (int itemIndex = 0; itemIndex < group.items.size(); itemIndex++) {
                    // The item's own row holds the remove button; the second increment below skips
                    // the item's extra row.
                    row++;
                    if (detailRowVisible(row) && inside(x, y, logisticsActionX(), detailRowY(row) + 1, 14, 13)) {
                        group.items.remove(itemIndex);
                        logisticsStructureChanged(channel);
                        return true;
                    }
                    row++;
                }
            }
        }
        // After the last group, the row reached is the "add group" control.
        if (detailRowVisible(row) && displayControlRowHit(x, y, row)) {
            // The group count is capped at 32. New groups are named by their 1-based position,
            // e.g. the third group becomes "<label> 3", and start with one item whose count is
            // "1".
            if (groups.size() < 32) {
                String name = Component.translatable("gui.create_afn.bridge.logistics.group_name").getString()
                        + " " + (groups.size() + 1);
                groups.add(new BridgeScreenDraft.DraftLogisticsGroup(name, new ArrayList<>(List.of(
                        new BridgeScreenDraft.DraftLogisticsItem("", "1", ""))), null));
                logisticsStructureChanged(channel);
            }
            return true;
        }
        return false;
    }

    /**
     * Writes the edited groups back into the channel before rebuilding, because the rebuilt
     * widgets read from the stored form.
     */
    private void logisticsStructureChanged(BridgeScreenDraft.DraftChannel channel) {
        channel.storeLogisticsGroups();
        markDirty();
        rebuildWidgets();
    }

    private EditBox textBox(int relativeX, int relativeY, int width, String value, int maximumLength, Component narration) {
        EditBox box = new PunctuationEditBox(font, leftPos + relativeX, topPos + relativeY, width, 14, narration);
        configureBox(box, value, maximumLength);
        addRenderableWidget(box);
        return box;
    }

    private EditBox literalTextBox(int relativeX, int relativeY, int width, String value, int maximumLength,
            Component narration) {
        EditBox box = new SelectableEditBox(font, leftPos + relativeX, topPos + relativeY, width, 14, narration);
        configureBox(box, value, maximumLength);
        addRenderableWidget(box);
        return box;
    }

    /**
     * A dialogue identity counts as valid exactly when the BridgeDialogueSender constructor
     * accepts it without an IllegalArgumentException.
     */
    private static boolean validDialogueIdentity(String avatar, String name) {
        try {
            new BridgeDialogueSender(avatar, name);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private EditBox frequencyBox(int relativeX, int relativeY, int width, String value) {
        EditBox box = new FrequencyEditBox(font, leftPos + relativeX, topPos + relativeY, width, 14,
                Component.translatable("gui.create_afn.frequency.primary"));
        configureBox(box, value, 128);
        addRenderableWidget(box);
        return box;
    }

    /**
     * The filter admits partial numbers while typing. The responder ignores blank, "-" and "." and
     * drops non-finite results, so the channel only sees real finite values.
     */
    private EditBox numericBox(int relativeX, int relativeY, int width, double value, DoubleConsumer responder) {
        EditBox box = textBox(relativeX, relativeY, width, formatNumber(value), 32,
                Component.translatable("gui.create_afn.bridge.type.real"));
        box.setFilter(BridgeScreen::potentialNumber);
        box.setResponder(text -> {
            // Skipped while widgets are being built, so the initial setValue does not mark the
            // screen dirty.
            if (buildingWidgets || text.isBlank() || text.equals("-") || text.equals(".")) {
                return;
            }
            try {
                double parsed = Double.parseDouble(text);
                if (Double.isFinite(parsed)) {
                    responder.accept(parsed);
                    markDirty();
                }
            } catch (NumberFormatException ignored) {
            }
        });
        return box;
    }

    private void configureBox(EditBox box, String value, int maximumLength) {
        box.setBordered(false);
        box.setTextShadow(false);
        box.setMaxLength(maximumLength);
        box.setTextColor(0xF0DFBF);
        box.setTextColorUneditable(0xA39A8F);
        box.setEditable(editable());
        box.setValue(value == null ? "" : value);
    }

    /**
     * Controls become read-only while a response is awaited, so the draft cannot change under a
     * pending save.
     */
    private boolean editable() {
        return snapshot.canWrite() && !awaitingResponse;
    }

    private List<String> completionChannelNames() {
        // Completion offers at most 64 names, the same cap addChannel enforces.
        return channels.stream().limit(64L).map(channel -> channel.name).toList();
    }

    /**
     * Any edit clears the status line, so a stale saved or failed message does not outlive the
     * change.
     */
    private void markDirty() {
        dirty = true;
        localStatus = Component.empty();
        localStatusWarning = false;
    }

    private void markScreenLayoutDirty() {
        screenLayoutDirty = true;
        markDirty();
    }

    private void markValueDirty(BridgeScreenDraft.DraftChannel channel) {
        channel.valueDirty = true;
        markDirty();
    }

    private boolean isRuleEditing() {
        return !ruleEditorChannelId.isEmpty();
    }

    private boolean isRuleEditing(BridgeScreenDraft.DraftChannel channel) {
        return channel != null && channel.id.equals(ruleEditorChannelId);
    }

    private void beginRuleEditing(BridgeScreenDraft.DraftChannel channel) {
        if (channel == null || isRuleEditing(channel)) {
            return;
        }
        ruleEditorChannelId = channel.id;
        ruleEditorWasFocused = true;
        rulePreviewDirty = true;
        rulePreviewCooldown = 0;
        updateChannelEditorGeometry(channel);
    }

    /**
     * Returns true only when a rule packet was actually sent. The box text is copied into the
     * draft before the editor state is cleared, because ruleBox is replaced on rebuild.
     */
    private boolean finishRuleEditing(boolean submit, boolean rebuild) {
        BridgeScreenDraft.DraftChannel channel = channel(ruleEditorChannelId);
        // The edited channel no longer exists; only the editor state is reset, and nothing is
        // sent.
        if (channel == null) {
            ruleEditorChannelId = "";
            ruleEditorWasFocused = false;
            focusRuleEditorAfterRebuild = false;
            if (rebuild) {
                rebuildWidgets();
            }
            return false;
        }
        if (ruleBox != null) {
            channel.ruleDraft = ruleBox.getValue();
        }
        ruleEditorChannelId = "";
        ruleEditorWasFocused = false;
        focusRuleEditorAfterRebuild = false;
        rulePreviewDirty = false;
        rulePreviewCooldown = 0;
        boolean sent = false;
        // Without write access the draft reverts to the saved rule, so no unsaved text is left
        // behind.
        if (!snapshot.canWrite()) {
            channel.ruleDraft = channel.outputRuleSource;
            channel.ruleDraftDirty = false;
        } else if (submit && channel.ruleDraftDirty) {
            // An unchanged draft needs no round trip; only the dirty flag is cleared.
            if (channel.ruleDraft.equals(channel.outputRuleSource)) {
                channel.ruleDraftDirty = false;
            } else if (pendingRuleChannelId.isEmpty()) {
                sent = submitRule(channel);
            }
        }
        if (rebuild) {
            rebuildWidgets();
        }
        return sent;
    }

    /**
     * The pending fields are set before sending, so a response can be matched by channel, request
     * revision and session token. If building or sending throws, the pending state is cleared and
     * a warning is shown.
     */
    private boolean submitRule(BridgeScreenDraft.DraftChannel channel) {
        try {
            UUID channelId = UUID.fromString(channel.id);
            long requestRevision = nextRuleRequestRevision();
            pendingRuleChannelId = channel.id;
            pendingRuleRequestRevision = requestRevision;
            pendingRuleSessionToken = snapshot.sessionToken();
            pendingRuleResponseTicks = 0;
            localStatus = Component.translatable("gui.create_afn.bridge.rule.saving");
            localStatusWarning = false;
            PacketDistributor.sendToServer(new BridgeRulePayload(snapshot.pos(), snapshot.sessionToken(),
                    channelId, channel.outputRuleRevision, requestRevision, channel.ruleDraft));
            return true;
        } catch (RuntimeException | LinkageError exception) {
            clearPendingRule();
            localStatus = Component.translatable("gui.create_afn.bridge.rule.save_failed");
            localStatusWarning = true;
            return false;
        }
    }

    /**
     * Wraps from Long.MAX_VALUE back to 1, never 0, because clearPendingRule uses 0 to mean
     * nothing is pending.
     */
    private long nextRuleRequestRevision() {
        nextRuleRequestRevision = nextRuleRequestRevision == Long.MAX_VALUE ? 1L
                : nextRuleRequestRevision + 1L;
        return nextRuleRequestRevision;
    }

    private void clearPendingRule() {
        pendingRuleChannelId = "";
        pendingRuleRequestRevision = 0L;
        pendingRuleSessionToken = 0L;
        pendingRuleResponseTicks = 0;
    }

    /**
     * The preview is re-evaluated at most once per cooldown. The cooldown is at least 1 tick, even
     * if the configured interval is 0 or negative.
     */
    private void tickRulePreview() {
        BridgeScreenDraft.DraftChannel channel = channel(ruleEditorChannelId);
        if (channel == null) {
            return;
        }
        if (rulePreviewDirty) {
            if (rulePreviewCooldown > 0) {
                rulePreviewCooldown--;
                return;
            }
            evaluateRulePreview(channel);
            updateChannelEditorGeometry(channel);
            rulePreviewDirty = false;
            rulePreviewCooldown = Math.max(1, StructuredRulesConfig.previewIntervalTicks());
        }
    }

    /**
     * A blank rule is not an error; it shows no diagnostic and no preview. Any runtime failure
     * during compile or evaluation is reported as INVALID_EXPRESSION rather than escaping the
     * tick.
     */
    private void evaluateRulePreview(BridgeScreenDraft.DraftChannel target) {
        String source = target.ruleDraft == null ? "" : target.ruleDraft;
        if (source.isBlank()) {
            target.localRuleSyntaxValid = false;
            target.localRuleDiagnostic = StructuredDiagnostic.NONE;
            target.localRuleDetail = "";
            target.localRulePreview = "";
            return;
        }
        try {
            StructuredLimits limits = StructuredRulesConfig.snapshotLimits();
            CompiledRule compiled = StructuredRuleCompiler.compileNamed(source, limits);
            target.localRuleSyntaxValid = compiled.valid();
            if (!compiled.valid()) {
                target.localRuleDiagnostic = compiled.diagnostic();
                target.localRuleDetail = compiled.detail();
                target.localRulePreview = "";
                return;
            }
            Map<String, StructuredResolution> previewViews = new HashMap<>();
            // Each named value is resolved once per evaluation and cached in previewViews. The
            // target channel exposes its raw value, not its own saved rule output, so a rule that
            // reads its own channel sees the input it transforms.
            StructuredRootProvider roots = StructuredRootProvider.named(name -> previewViews.computeIfAbsent(
                    name, ignored -> {
                        BridgeScreenDraft.DraftChannel sourceChannel = channelByExactName(name);
                        return sourceChannel == null ? StructuredResolution.missing()
                                : sourceChannel == target
                                        ? rawStructuredView(sourceChannel, limits)
                                        : structuredView(sourceChannel, limits);
                    }),
                    name -> {
                        BridgeScreenDraft.DraftChannel sourceChannel = channelByExactName(name);
                        return sourceChannel == null ? StructuredResolution.missing()
                                : StructuredResolution.value(new StructuredValue.NumberValue(
                                        BigDecimal.valueOf(sourceChannel.strength)));
                    });
            StructuredProjection.InformationResult projected = compiled.evaluateInformation(roots);
            target.localRuleDiagnostic = projected.diagnostic();
            target.localRuleDetail = projected.detail();
            target.localRulePreview = projected.value()
                    .map(UnifiedChannelValueInput::format)
                    .orElse("");
        } catch (RuntimeException exception) {
            target.localRuleSyntaxValid = false;
            target.localRuleDiagnostic = StructuredDiagnostic.INVALID_EXPRESSION;
            target.localRuleDetail = exception.getMessage() == null
                    ? "local preview failed" : exception.getMessage();
            target.localRulePreview = "";
        }
    }

    /**
     * Names are compared exactly. If names repeat, the first channel in list order wins.
     */
    private BridgeScreenDraft.DraftChannel channelByExactName(String name) {
        if (name == null) {
            return null;
        }
        for (BridgeScreenDraft.DraftChannel candidate : channels) {
            if (candidate.name.equals(name)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A channel with a saved rule is seen through that rule's output. A saved diagnostic becomes
     * an error, an empty preview counts as absent, and a preview that fails to parse is reported
     * as INVALID_JSON. A channel without a rule is seen through its raw value.
     */
    private StructuredResolution structuredView(BridgeScreenDraft.DraftChannel source,
            StructuredLimits limits) {
        if (!source.outputRuleSource.isBlank()) {
            if (source.outputRuleDiagnostic != StructuredDiagnostic.NONE) {
                return StructuredResolution.error(source.outputRuleDiagnostic,
                        source.outputRuleDetail);
            }
            if (source.outputRulePreview.isEmpty()) {
                return StructuredResolution.absent();
            }
            try {
                UnifiedChannelValueInput.Parsed parsed = UnifiedChannelValueInput.parse(source.outputRulePreview);
                return parsed.present()
                        ? StructuredValueCodec.viewInformation(parsed.value(), limits)
                        : StructuredResolution.absent();
            } catch (IllegalArgumentException ignored) {
                return StructuredResolution.error(
                        StructuredDiagnostic.INVALID_JSON,
                        "saved derived preview is not a channel value");
            }
        }
        return rawStructuredView(source, limits);
    }

    private StructuredResolution rawStructuredView(
            BridgeScreenDraft.DraftChannel source, StructuredLimits limits) {
        try {
            UnifiedChannelValueInput.Parsed parsed = source.parsedValue();
            return parsed.present()
                    ? StructuredValueCodec.viewInformation(parsed.value(), limits)
                    : StructuredResolution.absent();
        } catch (IllegalArgumentException ignored) {
            return StructuredResolution.error(
                    StructuredDiagnostic.INVALID_JSON,
                    "channel value cannot be previewed");
        }
    }

    /**
     * While editing, the dot follows the local compile: both the syntax flag and the diagnostic
     * must be clean. Otherwise only the saved diagnostic matters.
     */
    private RuleDotState ruleDotState(BridgeScreenDraft.DraftChannel channel) {
        String source = isRuleEditing(channel) ? channel.ruleDraft : channel.outputRuleSource;
        if (source == null || source.isBlank()) {
            return RuleDotState.NONE;
        }
        StructuredDiagnostic diagnostic = isRuleEditing(channel)
                ? channel.localRuleDiagnostic : channel.outputRuleDiagnostic;
        boolean syntacticallyValid = !isRuleEditing(channel) || channel.localRuleSyntaxValid;
        return syntacticallyValid && diagnostic == StructuredDiagnostic.NONE
                ? RuleDotState.VALID : RuleDotState.INVALID;
    }

    private boolean structuredRuleHelpAvailable(BridgeScreenDraft.DraftChannel channel) {
        return page == BridgeScreenDraft.Page.CHANNELS && channel != null;
    }

    /**
     * The icon is placed 4 pixels after the label, which is drawn at 0.82 scale. It is clamped so
     * the 12-pixel icon stays inside the input column.
     */
    private int structuredRuleHelpX() {
        String label = Component.translatable("gui.create_afn.bridge.rule.editor").getString();
        return Math.min(106 + Math.round(font.width(label) * 0.82F) + 4,
                108 + inputWidth() - 12);
    }

    private boolean structuredRuleHelpHit(int x, int y) {
        BridgeScreenDraft.DraftChannel channel = selected();
        if (!structuredRuleHelpAvailable(channel)) {
            return false;
        }
        ChannelLayout layout = channelLayout(channel);
        return detailRowVisible(layout.ruleLabelRow()) && inside(x, y, structuredRuleHelpX(),
                structuredRuleHelpY(layout), 12, 12);
    }

    private int structuredRuleHelpY(ChannelLayout layout) {
        return detailRowY(layout.ruleLabelRow()) + 4;
    }

    private void drawStructuredRuleHelp(GuiGraphics graphics, ChannelLayout layout, int mouseX, int mouseY) {
        int x = leftPos + structuredRuleHelpX();
        int y = topPos + structuredRuleHelpY(layout);
        boolean hovered = structuredRuleHelpHit(mouseX - leftPos, mouseY - topPos);
        StructuredRuleHelpButton.renderIcon(graphics, font, x, y, hovered);
    }

    private void openStructuredRuleHelp() {
        if (structuredRuleHelpAvailable(selected())) {
            AFNHelpScreen.openSyntax(this, "syntax.formats");
        }
    }

    private int activationConditionHelpX() {
        String label = Component.translatable("gui.create_afn.bridge.activation_condition").getString();
        return Math.min(106 + Math.round(font.width(label) * 0.82F) + 4,
                108 + inputWidth() - 12);
    }

    private boolean activationConditionHelpHit(int x, int y) {
        if (page != BridgeScreenDraft.Page.CHANNELS || selected() == null) {
            return false;
        }
        ChannelLayout layout = channelLayout(selected());
        return detailRowVisible(layout.activationConditionLabelRow()) && inside(x, y,
                activationConditionHelpX(), detailRowY(layout.activationConditionLabelRow()) + 4, 12, 12);
    }

    /**
     * Refused when read-only, awaiting a response, or at 64 channels. The default name is the
     * first unused "channel_N", e.g. "channel_3" if 1 and 2 already exist.
     */
    private void addChannel() {
        if (!editable() || channels.size() >= 64) {
            return;
        }
        clearPendingKind();
        int suffix = 1;
        String defaultName;
        do {
            defaultName = "channel_" + suffix++;
        } while (hasChannelName(defaultName));
        BridgeScreenDraft.DraftChannel added =
                BridgeScreenDraft.DraftChannel.empty(UUID.randomUUID().toString(), defaultName);
        channels.add(added);
        displayOrder.add(added.id);
        selectedId = added.id;
        detailOffset = 0;
        // Scrolls to the end of the list, where the new channel was appended, so it is visible and
        // selected.
        listOffset = maximumListOffset();
        markDirty();
        rebuildWidgets();
    }
}
