package com.daltedex.client.screen;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeDisplayPresets;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu>
        implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
    private static final int SPLIT_SECOND_X = 108 + SPLIT_INPUT_WIDTH + 3;
    private static final int SPLIT_SECOND_WIDTH = DISPLAY_INPUT_WIDTH - SPLIT_INPUT_WIDTH - 3;
    private static final int SPLIT_EDITOR_WIDTH = SPLIT_INPUT_WIDTH - 8;
    private final List<BridgeScreenDraft.DraftChannel> channels = new ArrayList<>();
    private BridgeSnapshotPayload snapshot;
    private BridgeScreenDraft.Page page = BridgeScreenDraft.Page.CHANNELS;
    private int detailOffset;
    private boolean buildingWidgets;
    private ScaledGuiTransform screenTransform = new ScaledGuiTransform(0, 0, 1.0F);
    private EditBox nameBox;
    private EditBox primaryFrequencyBox;
    private BridgeMultiLineEditBox valueBox;
    private BridgeMultiLineEditBox ruleBox;
    private BridgeMultiLineEditBox activationConditionBox;
    private BridgeMultiLineEditBox outputSignalStrengthBox;
    private BridgeMultiLineEditBox presetsBox;
    private EditBox dialogueAvatarBox;
    private EditBox dialogueNameBox;
    private final List<EditBox> logisticsEditors = new ArrayList<>();
    private EditBox secondaryFrequencyBox;
    private MailboxPeriodSlider timedActivationSlider;
    private boolean draggingTimedActivation;
    private EditBox minimumBox;
    private EditBox maximumBox;
    private EditBox computerIdBox;
    private final List<MapFavoriteEditors> mapFavoriteEditors = new ArrayList<>();
    private final List<ChartComponentEditors> chartComponentEditors = new ArrayList<>();
    private final List<FrequencyAutoComplete> frequencyCompletions = new ArrayList<>();
    private final Map<UUID, String> screenLayoutNames = new HashMap<>();
    private UUID selectedScreenLayoutId;
    private final Map<String, List<ItemStack>> draftFrequencyBoards = new HashMap<>();
    private String frequencySlotsChannelId = "";
    private String ruleEditorChannelId = "";
    private boolean focusRuleEditorAfterRebuild;
    private boolean ruleEditorWasFocused;
    private boolean rulePreviewDirty;
    private int rulePreviewCooldown;

    private record ChannelLayout(int primaryLabelRow, int primaryControlRow,
            int valueLabelRow, int valueControlRow,
            int valueEditorRows, int ruleLabelRow, int ruleControlRow,
            int rulePreviewRow, int secondaryModeRow, int secondaryValueRow,
            int redstoneHeaderRow, int firstBindingRow,
            int timedActivationLabelRow, int timedActivationControlRow,
            int activateOnScreenEditRow,
            int activationConditionLabelRow,
            int activationConditionControlRow,
            int continuousActivationRow,
            int outputSignalStrengthLabelRow,
            int outputSignalStrengthControlRow,
            int totalRows) {
        private static final ChannelLayout EMPTY = new ChannelLayout(
                0, 1, 2, 3, 1, 4, 5, 6, 1, -1, 7, 8, 9, 10, 11, 12, 13,
                14, 15, 16, 17);
    }

    private void initPageWidgets() {
        closeAppearanceDropdown();
        // The computer id is read from the old box before every editor reference is cleared below,
        // so text typed on the computer page survives a rebuild.
        String previousComputerId = computerIdBox == null ? "" : computerIdBox.getValue();
        // Responders test this flag and ignore the setValue calls made while widgets are rebuilt,
        // so building editors from the draft never marks it dirty or writes the draft back into
        // itself.
        buildingWidgets = true;
        // The offset is clamped before any row position is computed, because a shorter channel or
        // a different page may now allow less scrolling than the previous one.
        detailOffset = Mth.clamp(detailOffset, 0, maximumDetailOffset());
        nameBox = null;
        primaryFrequencyBox = null;
        valueBox = null;
        ruleBox = null;
        activationConditionBox = null;
        outputSignalStrengthBox = null;
        presetsBox = null;
        dialogueAvatarBox = null;
        dialogueNameBox = null;
        logisticsEditors.clear();
        secondaryFrequencyBox = null;
        timedActivationSlider = null;
        draggingTimedActivation = false;
        minimumBox = null;
        maximumBox = null;
        computerIdBox = null;
        mapFavoriteEditors.clear();
        chartComponentEditors.clear();
        frequencyCompletions.clear();
        BridgeScreenDraft.DraftChannel selected = selected();
        screenLayoutNames.clear();
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            // Channel ids that are not valid UUIDs are skipped here, so such channels get no entry
            // in the layout name map instead of aborting the rebuild.
            try { screenLayoutNames.put(UUID.fromString(channel.id), channel.name); }
            catch (IllegalArgumentException ignored) {}
        }
        // This may be null when no channel is selected or its id does not parse, and the name
        // responder then only updates the draft.
        selectedScreenLayoutId = parseChannelId(selected);
        ((BridgeMenu) menu).setEditorSlotsActive(page == BridgeScreenDraft.Page.CHANNELS);
        // The slots follow the primary frequency row, so they are shown only on the channels page,
        // with a selection, while that row is scrolled into view.
        ChannelLayout channelRows = channelLayout(selected);
        ((BridgeMenu) menu).setFrequencySlotsVisible(page == BridgeScreenDraft.Page.CHANNELS && selected != null
                && detailRowVisible(channelRows.primaryControlRow()), detailRowY(channelRows.primaryControlRow()));
        // This runs before the early returns below, so the board slots are emptied or refreshed
        // even on the computer page and when nothing is selected.
        refreshDraftFrequencyBoards(selected);
        // The computer page needs no selected channel, so it returns before the null check;
        // without permission to manage the computer it has no editors at all.
        if (page == BridgeScreenDraft.Page.COMPUTER) {
            if (snapshot.canManageComputer()) {
                computerIdBox = textBox(25, 124, 394, previousComputerId, 10,
                        Component.translatable("gui.create_afn.bridge.computer.id"));
                // The filter rejects keystrokes as they are typed; the box is also capped at 10
                // characters.
                computerIdBox.setFilter(BridgeScreen::potentialComputerId);
                computerIdBox.setHint(Component.translatable("gui.create_afn.bridge.computer.id_hint"));
            }
            buildingWidgets = false; return;
        }
        // With no channel selected only the page-independent state above is reset, and every
        // editor reference stays null.
        if (selected == null) { buildingWidgets = false; return; }
        if (page == BridgeScreenDraft.Page.CHANNELS || page == BridgeScreenDraft.Page.DISPLAY) {
            // Line counts are refreshed first because the editor heights and layout rows used
            // below are derived from them.
            refreshChannelEditorLineCounts(selected);
        }
        int editorWidth = editorWidth();
        nameBox = textBox(112, 56, editorWidth, selected.name, 16,
                Component.translatable("gui.create_afn.bridge.channel.name"));
        nameBox.setHint(Component.translatable("gui.create_afn.bridge.channel.name_hint"));
        nameBox.setResponder(value -> {
            if (!buildingWidgets) {
                // The responder writes into the captured channel object, so it keeps editing the
                // channel that was selected when the box was built.
                selected.name = value;
                if (selectedScreenLayoutId != null) screenLayoutNames.put(selectedScreenLayoutId, value);
                markDirty();
            }
        });
        if (page == BridgeScreenDraft.Page.CHANNELS) {
            ChannelLayout layout = channelLayout(selected);
            valueBox = new BridgeMultiLineEditBox(font, leftPos + 104 + 4,
                    topPos + detailRowY(layout.valueControlRow()) + 2, inputWidth(),
                    channelValueEditorHeight(selected), Component.empty(),
                    Component.translatable("gui.create_afn.bridge.channel.value"));
            valueBox.setGuiTransform(screenTransform);
            valueBox.setViewportClip(104, detailViewY(), detailScrollX(),
                    detailViewY() + detailVisibleRows() * 17);
            // The limit is the larger of 4096 and the channel text limit, plus 2, computed in long
            // and capped at Integer.MAX_VALUE so the addition cannot overflow; a limit of 10000
            // gives 10002.
            valueBox.setMaxLength((int) Math.min(Integer.MAX_VALUE,
                    Math.max(4096L, ChannelTextLimits.maximumUtf16Length()) + 2L));
            valueBox.setValue(selected.valueInput);
            // Legacy read-only values are shown but can't be edited, and the responder checks the
            // same flag again before writing.
            valueBox.setEditable(editable() && !selected.legacyValueReadOnly);
            valueBox.setHint(Component.translatable(valueHintKey(selected)));
            valueBox.setResponder(value -> {
                if (!buildingWidgets && !selected.legacyValueReadOnly) {
                    selected.valueInput = value;
                    markValueDirty(selected);
                    updateChannelEditorGeometry(selected);
                }
            });
            addRenderableWidget(valueBox);
            ruleBox = new BridgeMultiLineEditBox(font, leftPos + 104 + 4,
                    topPos + detailRowY(layout.ruleControlRow()) + 2, inputWidth(),
                    ruleEditorHeight(selected), Component.empty(),
                    Component.translatable("gui.create_afn.bridge.rule.editor"));
            ruleBox.setGuiTransform(screenTransform);
            ruleBox.setViewportClip(104, detailViewY(), detailScrollX(),
                    detailViewY() + detailVisibleRows() * 17);
            ruleBox.setSyntaxMode(true);
            ruleBox.setCompletionChannelNames(this::completionChannelNames);
            ruleBox.setMaxLength(1024);
            ruleBox.setValue(selected.ruleDraft);
            ruleBox.setEditable(editable());
            ruleBox.setHint(Component.translatable("gui.create_afn.bridge.rule.hint"));
            ruleBox.setResponder(value -> {
                if (!buildingWidgets && editable()) {
                    selected.ruleDraft = value;
                    // The rule counts as dirty only while it differs from the stored output rule
                    // source, so typing it back to the original clears the flag.
                    selected.ruleDraftDirty = !value.equals(selected.outputRuleSource);
                    ruleEditorChannelId = selected.id;
                    // These fields let a later rebuild return focus to this editor, and they
                    // restart the preview delay at zero so the preview is refreshed soon after the
                    // edit.
                    ruleEditorWasFocused = true;
                    rulePreviewDirty = true;
                    rulePreviewCooldown = 0;
                    updateChannelEditorGeometry(selected);
                }
            });
            addRenderableWidget(ruleBox);
            activationConditionBox = new BridgeMultiLineEditBox(font,
                    leftPos + 104 + 4,
                    topPos + detailRowY(layout.activationConditionControlRow()) + 2,
                    inputWidth(), activationConditionEditorHeight(selected),
                    Component.empty(), Component.translatable(
                            "gui.create_afn.bridge.activation_condition"));
            activationConditionBox.setGuiTransform(screenTransform);
            activationConditionBox.setViewportClip(104, detailViewY(),
                    detailScrollX(), detailViewY() + detailVisibleRows() * 17);
            activationConditionBox.setConditionSyntaxMode(true);
            activationConditionBox.setCompletionChannelNames(
                    this::completionChannelNames);
            activationConditionBox.setMaxLength(1024);
            activationConditionBox.setValue(selected.activationCondition);
            activationConditionBox.setEditable(editable());
            activationConditionBox.setHint(Component.translatable(
                    "gui.create_afn.bridge.activation_condition.hint"));
            activationConditionBox.setResponder(value -> {
                if (!buildingWidgets && editable()) {
                    selected.activationCondition = value;
                    // The condition is validated on each keystroke so its error state tracks the
                    // text without waiting for a save.
                    selected.validateActivationCondition();
                    markDirty();
                    updateChannelEditorGeometry(selected);
                }
            });
            addRenderableWidget(activationConditionBox);
            outputSignalStrengthBox = new BridgeMultiLineEditBox(font,
                    leftPos + 104 + 4,
                    topPos + detailRowY(
                            layout.outputSignalStrengthControlRow()) + 2,
                    inputWidth(), outputSignalStrengthEditorHeight(selected),
                    Component.empty(), Component.translatable(
                            "gui.create_afn.bridge.output_signal_strength"));
            outputSignalStrengthBox.setGuiTransform(screenTransform);
            outputSignalStrengthBox.setViewportClip(104, detailViewY(),
                    detailScrollX(), detailViewY() + detailVisibleRows() * 17);
            outputSignalStrengthBox.setConditionSyntaxMode(true);
            outputSignalStrengthBox.setCompletionChannelNames(
                    this::completionChannelNames);
            outputSignalStrengthBox.setMaxLength(1024);
            outputSignalStrengthBox.setValue(selected.outputSignalStrength);
            outputSignalStrengthBox.setEditable(editable());
            outputSignalStrengthBox.setHint(Component.translatable(
                    "gui.create_afn.bridge.output_signal_strength.hint"));
            outputSignalStrengthBox.setResponder(value -> {
                if (!buildingWidgets && editable()) {
                    selected.outputSignalStrength = value;
                    selected.validateOutputSignalStrength();
                    markDirty();
                    updateChannelEditorGeometry(selected);
                }
            });
            addRenderableWidget(outputSignalStrengthBox);
            // Zero or less means the timer is disabled, but the slider still needs a position of
            // at least one second; the enabled flag carries the off state.
            int timerSeconds = BridgeScreenDraft.parseTimedActivation(selected.timedActivationInput);
            timedActivationSlider = addWidget(new MailboxPeriodSlider(leftPos + 112,
                    topPos + detailRowY(layout.timedActivationControlRow()) + 2,
                    redstoneAddX() - 112 - 6, 13, Math.max(1, timerSeconds), seconds -> {
                if (!buildingWidgets && editable()) {
                    selected.timedActivationInput = Integer.toString(seconds);
                    markDirty();
                }
            }));
            timedActivationSlider.active = editable();
            // The slider is added as a plain widget, so its visibility has to follow the row's
            // scroll position by hand.
            timedActivationSlider.visible = detailRowVisible(layout.timedActivationControlRow());
            timedActivationSlider.setTimerEnabled(timerSeconds > 0);
            timedActivationSlider.setMessage(Component.translatable(
                    "gui.create_afn.bridge.timed_activation"));
        } else if (page == BridgeScreenDraft.Page.DISPLAY) {
            DisplayLayout layout = displayLayout(selected);
            // A negative row means the current appearance has no such control; rows scrolled out
            // of view get no box until the next rebuild.
            if (layout.dialogueAvatarControlRow() >= 0
                    && detailRowVisible(layout.dialogueAvatarControlRow())) {
                dialogueAvatarBox = literalTextBox(112,
                        detailRowY(layout.dialogueAvatarControlRow()) + 3, 226,
                        selected.dialogueSendAvatar, 160,
                        Component.translatable("gui.create_afn.bridge.dialogue.send_avatar"));
                // Each identity field is validated with the other one passed as empty, so each is
                // checked on its own.
                dialogueAvatarBox.setFilter(value -> validDialogueIdentity(value, ""));
                dialogueAvatarBox.setResponder(value -> {
                    if (!buildingWidgets && editable()) {
                        selected.dialogueSendAvatar = value;
                        markDirty();
                    }
                });
            }
            if (layout.dialogueNameControlRow() >= 0
                    && detailRowVisible(layout.dialogueNameControlRow())) {
                dialogueNameBox = literalTextBox(112,
                        detailRowY(layout.dialogueNameControlRow()) + 3, 226,
                        selected.dialogueSendName, 64,
                        Component.translatable("gui.create_afn.bridge.dialogue.send_name"));
                dialogueNameBox.setFilter(value -> validDialogueIdentity("", value));
                dialogueNameBox.setResponder(value -> {
                    if (!buildingWidgets && editable()) {
                        selected.dialogueSendName = value;
                        markDirty();
                    }
                });
            }
            // Logistics appearances use their own editors instead of the free-text presets box.
            if (isLogisticsInteraction(selected.appearance)) {
                initLogisticsEditors(selected, layout);
            } else if (layout.presetsControlRow() >= 0) {
                presetsBox = new BridgeMultiLineEditBox(font, leftPos + 104 + 4,
                        topPos + detailRowY(layout.presetsControlRow()) + 2,
                        inputWidth(), presetsEditorHeight(selected),
                        Component.empty(),
                        Component.translatable(presetLabelKey(selected)));
                presetsBox.setGuiTransform(screenTransform);
                presetsBox.setViewportClip(104, detailViewY(),
                        detailScrollX(), detailViewY() + detailVisibleRows() * 17);
                // The text limit is twice the preset budget of the appearance.
                presetsBox.setMaxLength(BridgeDisplayPresets.budget(selected.appearance) * 2);
                presetsBox.setValue(selected.presetInput);
                presetsBox.setEditable(editable());
                presetsBox.setHint(Component.translatable(presetHintKey(selected)));
                presetsBox.setResponder(value -> {
                    if (!buildingWidgets && editable()) {
                        selected.presetInput = value;
                        // Clearing the groups makes them be derived again from the edited text,
                        // instead of keeping groups that no longer match it.
                        selected.logisticsGroups = null;
                        selected.presetEditorLines = wrappedEditorLines(value,
                                presetHintKey(selected));
                        // The preset text can wrap to a different number of lines, so the scroll
                        // limit, the box height and its row are recomputed while typing, without a
                        // full rebuild.
                        detailOffset = Mth.clamp(detailOffset, 0, maximumDetailOffset());
                        presetsBox.setHeight(presetsEditorHeight(selected));
                        presetsBox.setY(topPos + detailRowY(
                                displayLayout(selected).presetsControlRow()) + 2);
                        markDirty();
                    }
                });
                addRenderableWidget(presetsBox);
            }
            if (layout.rangeControlRow() >= 0
                    && detailRowVisible(layout.rangeControlRow())) {
                minimumBox = numericBox(112, detailRowY(layout.rangeControlRow()) + 3,
                        SPLIT_EDITOR_WIDTH, selected.minimum, value -> selected.minimum = value);
                minimumBox.setHint(Component.translatable("gui.create_afn.bridge.display.minimum_hint"));
                maximumBox = numericBox(SPLIT_SECOND_X + 4,
                        detailRowY(layout.rangeControlRow()) + 3,
                        SPLIT_SECOND_WIDTH - 8, selected.maximum,
                        value -> selected.maximum = value);
                maximumBox.setHint(Component.translatable("gui.create_afn.bridge.display.maximum_hint"));
            }
        }
        // These editors are built after the page-specific ones, so map favourites take priority
        // over chart component names when an appearance has both.
        if (page == BridgeScreenDraft.Page.DISPLAY && isMapInteraction(selected.appearance)) {
            initMapFavoriteEditors(selected);
        } else if (page == BridgeScreenDraft.Page.DISPLAY && hasComponentNames(selected.appearance)) {
            initChartComponentEditors(selected);
        }
        // The flag is cleared before focus is restored, because moving the cursor may fire
        // responders, which must then act normally.
        buildingWidgets = false;
        /* Give focus back to the rule editor when a rebuild was requested while
         * it was being edited. */
        if (focusRuleEditorAfterRebuild && ruleBox != null
                && selected.id.equals(ruleEditorChannelId)) {
            focusRuleEditorAfterRebuild = false;
            setFocused(ruleBox);
            ruleBox.setFocused(true);
            ruleBox.moveCursorToEnd();
            ruleEditorWasFocused = true;
        }
    }

    private void addFrequencyCompletion(EditBox box, int rowY) {
        frequencyCompletions.add(new FrequencyAutoComplete(box, editable())
                .belowAtLeast(topPos + rowY + 17));
        // Frequency history is requested only when the screen is editable, because read-only boxes
        // can't accept a suggestion.
        if (editable()) FrequencyAutoComplete.requestHistoryIfNeeded();
    }

    private void refreshDraftFrequencyBoards(BridgeScreenDraft.DraftChannel channel) {
        if (channel == null) {
            frequencySlotsChannelId = "";
            ((BridgeMenu) menu).showFrequencyBoards(ItemStack.EMPTY, ItemStack.EMPTY);
            return;
        }
        /* Board drafts are built once per channel id and then reused. */
        List<ItemStack> references = draftFrequencyBoards.computeIfAbsent(channel.id,
                ignored -> List.of(makeOrdinaryBoard(channel.primaryFrequency),
                        makeOrdinaryBoard(channel.secondaryFrequency)));
        ((BridgeMenu) menu).showFrequencyBoards(references.get(0), references.get(1));
        frequencySlotsChannelId = channel.id;
    }

    private ItemStack makeOrdinaryBoard(String frequency) {
        // Blank or invalid frequencies produce an empty slot instead of a board with invalid
        // settings.
        if (frequency == null || frequency.isBlank()) return ItemStack.EMPTY;
        BoardSettings.Validation validation = BoardSettings.validate(frequency, false, List.of());
        if (!validation.valid()) return ItemStack.EMPTY;
        ItemStack board = new ItemStack(AFNItems.FREQUENCY_BOARD.get());
        return BoardData.empty().withSettings(validation.settings()).applyTo(board);
    }

    private void captureFrequencyBoardDraft(int slotIndex) {
        captureFrequencyBoardDraft(slotIndex, ((BridgeMenu) menu).frequencyBoard(slotIndex));
    }

}
