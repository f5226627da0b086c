package com.daltedex.client.screen;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeMapFavorite;
import com.daltedex.bridge.model.SecondaryMode;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.data.BoardData;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu>
        implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
    private static final int DISPLAY_CONTROL_WIDTH = DISPLAY_INPUT_WIDTH - 8;
    private static final int MAP_FAVORITE_EDITOR_WIDTH = MAP_FAVORITE_SHELL_WIDTH - 8;
    private static final int CHART_RANGE_SHELL_WIDTH = (MAP_FAVORITE_SHELL_WIDTH - 3) / 2;
    private static final int CHART_RANGE_SECOND_X = 108 + CHART_RANGE_SHELL_WIDTH + 3;
    private BridgeScreenDraft.Page page = BridgeScreenDraft.Page.CHANNELS;
    private int detailOffset;
    private boolean buildingWidgets;
    private BridgeMultiLineEditBox valueBox;
    private BridgeMultiLineEditBox ruleBox;
    private BridgeMultiLineEditBox activationConditionBox;
    private BridgeMultiLineEditBox outputSignalStrengthBox;
    private final List<EditBox> logisticsEditors = new ArrayList<>();
    private MailboxPeriodSlider timedActivationSlider;
    private final List<MapFavoriteEditors> mapFavoriteEditors = new ArrayList<>();
    private final List<ChartComponentEditors> chartComponentEditors = new ArrayList<>();
    private final Map<String, List<ItemStack>> draftFrequencyBoards = new HashMap<>();
    private String frequencySlotsChannelId = "";

    private record ChannelLayout(int primaryLabelRow, int primaryControlRow, int valueLabelRow, int valueControlRow,
                                 int valueEditorRows, int ruleLabelRow,
                                 int ruleControlRow, int rulePreviewRow, int secondaryModeRow, int secondaryValueRow,
                                 int redstoneHeaderRow, int firstBindingRow,
                                 int timedActivationLabelRow, int timedActivationControlRow,
                                 int activateOnScreenEditRow,
                                 int activationConditionLabelRow, int activationConditionControlRow,
                                 int continuousActivationRow,
                                 int outputSignalStrengthLabelRow, int outputSignalStrengthControlRow, int totalRows) {
        private static final ChannelLayout EMPTY = new ChannelLayout(0, 1, 2, 3, 1, 4, 5, 6, 1, -1, 7, 8, 9, 10, 11,
                12, 13, 14, 15, 16, 17);
    }

    private record MapFavoriteEditors(EditBox name, EditBox coordinates) {}

    private record ChartComponentEditors(EditBox name, EditBox minimum, EditBox maximum) {}

    /**
     * Stores an edited frequency board for the channel whose slots are shown. Slot 0 is primary
     * and 1 is secondary; any other index, a missing channel or a read-only screen is ignored. The
     * untouched slot is taken from the cache, or rebuilt from the channel's stored frequency when
     * nothing is cached.
     */
    private void captureFrequencyBoardDraft(int slotIndex, ItemStack submitted) {
        BridgeScreenDraft.DraftChannel channel = channel(frequencySlotsChannelId);
        if (channel == null || !editable() || slotIndex < 0 || slotIndex > 1) return;

        // Copies are stored so later changes to the submitted or cached stacks do not alter the
        // draft.
        ItemStack updated = submitted == null ? ItemStack.EMPTY : submitted.copy();
        List<ItemStack> previous = draftFrequencyBoards.get(channel.id);
        ItemStack primary = previous == null || previous.isEmpty() ? makeOrdinaryBoard(channel.primaryFrequency) :
                                                                            previous.get(0).copy();
        ItemStack secondary = previous == null || previous.size() < 2 ? makeOrdinaryBoard(channel.secondaryFrequency) :
                                                                              previous.get(1).copy();
        if (slotIndex == 0) primary = updated;
        else secondary = updated;
        List<ItemStack> next = List.of(primary, secondary);
        // Changed covers the board stacks themselves, so swapping in a board with the same
        // frequency but other components or count still marks the draft dirty.
        boolean changed = previous == null || previous.size() < 2 ||
                !sameBoardStack(previous.get(0), primary) || !sameBoardStack(previous.get(1), secondary);
        draftFrequencyBoards.put(channel.id, next);

        String primaryFrequency = boardFrequency(primary);
        String secondaryFrequency = boardFrequency(secondary);
        SecondaryMode secondaryMode = channel.secondaryMode;
        // In AUTH mode the secondary frequency and mode are kept unless the secondary slot itself
        // was edited; otherwise the mode is derived from the board, so a blank frequency gives
        // NONE unless the board carries a hidden configuration, which still counts as MANUAL.
        if (secondaryMode != SecondaryMode.AUTH || slotIndex == 1) {
            secondaryMode = secondaryFrequency.isBlank() && !BoardData.from(secondary).hiddenConfiguration() ?
                    SecondaryMode.NONE : SecondaryMode.MANUAL;
        }
        if (!channel.primaryFrequency.equals(primaryFrequency) ||
                !channel.secondaryFrequency.equals(secondaryFrequency) ||
                channel.secondaryMode != secondaryMode) {
            channel.primaryFrequency = primaryFrequency;
            channel.secondaryFrequency = secondaryFrequency;
            channel.secondaryMode = secondaryMode;
            changed = true;
        }

        ((BridgeMenu) menu).showFrequencyBoards(primary, secondary);
        if (changed) markDirty();
    }

    public void frequencyBoardEditorSaved(int menuSlot, ItemStack submitted) {
        // Menu slots 36 and 37 hold the primary and secondary frequency boards.
        if (menuSlot == 36) {
            captureFrequencyBoardDraft(0, submitted);
        } else if (menuSlot == 37) {
            captureFrequencyBoardDraft(1, submitted);
        }
    }

    /**
     * Rebuilds both boards from the cache, or from the stored frequencies when none are cached,
     * and writes the frequencies and secondary mode read from them back into the channel.
     */
    private void captureVisibleFrequencyBoards() {
        BridgeScreenDraft.DraftChannel channel = channel(frequencySlotsChannelId);
        if (channel == null || !editable()) return;
        List<ItemStack> cached = draftFrequencyBoards.get(channel.id);
        ItemStack primary = cached == null || cached.size() <= 0 ? makeOrdinaryBoard(channel.primaryFrequency) :
                cached.get(0).copy();
        ItemStack secondary = cached == null || cached.size() <= 1 ? makeOrdinaryBoard(channel.secondaryFrequency) :
                cached.get(1).copy();
        String primaryFrequency = boardFrequency(primary);
        String secondaryFrequency = channel.secondaryFrequency;
        SecondaryMode secondaryMode = channel.secondaryMode;
        // Unlike captureFrequencyBoardDraft, an AUTH channel here keeps its stored secondary
        // frequency and mode even when the cached secondary board differs.
        if (channel.secondaryMode != SecondaryMode.AUTH) {
            secondaryFrequency = boardFrequency(secondary);
            secondaryMode = secondaryFrequency.isBlank() && !BoardData.from(secondary).hiddenConfiguration() ?
                    SecondaryMode.NONE : SecondaryMode.MANUAL;
        }
        List<ItemStack> previousBoards = draftFrequencyBoards.get(channel.id);
        // previousBoards is the cache read above, before this method stores anything, so a missing
        // entry always marks the draft dirty. A cached list is indexed at 0 and 1 without a size
        // check, so every list stored in draftFrequencyBoards must hold exactly two stacks.
        boolean changed = !channel.primaryFrequency.equals(primaryFrequency) ||
                !channel.secondaryFrequency.equals(secondaryFrequency) ||
                channel.secondaryMode != secondaryMode ||
                previousBoards == null || !sameBoardStack(previousBoards.get(0), primary) ||
                !sameBoardStack(previousBoards.get(1), secondary);
        channel.primaryFrequency = primaryFrequency;
        channel.secondaryFrequency = secondaryFrequency;
        channel.secondaryMode = secondaryMode;
        draftFrequencyBoards.put(channel.id, List.of(primary, secondary));
        if (changed) markDirty();
    }

    /**
     * Two stacks match only when count, item and data components are all equal.
     */
    private static boolean sameBoardStack(ItemStack first, ItemStack second) {
        return first.getCount() == second.getCount() && ItemStack.isSameItemSameComponents(first, second);
    }

    private void refreshChannelEditorLineCounts(BridgeScreenDraft.DraftChannel channel) {
        if (page == BridgeScreenDraft.Page.CHANNELS) {
            channel.valueEditorLines = wrappedEditorLines(channel.valueInput, valueHintKey(channel));
            channel.ruleEditorLines = wrappedEditorLines(channel.ruleDraft, "gui.create_afn.bridge.rule.hint");
            channel.activationConditionEditorLines = wrappedEditorLines(channel.activationCondition,
                    "gui.create_afn.bridge.activation_condition.hint");
            channel.outputSignalStrengthEditorLines = wrappedEditorLines(channel.outputSignalStrength,
                    "gui.create_afn.bridge.output_signal_strength.hint");
        } else if (page == BridgeScreenDraft.Page.DISPLAY) {
            channel.presetEditorLines = wrappedEditorLines(channel.presetInput, presetHintKey(channel));
        }
    }

    private static String valueHintKey(BridgeScreenDraft.DraftChannel channel) {
        return channel.legacyValueReadOnly ?
                "gui.create_afn.bridge.channel.value_legacy_read_only" :
                "gui.create_afn.bridge.channel.value_unified_hint";
    }

    /**
     * Counts wrapped lines for the current text, or for the hint when the text is empty, so an
     * empty editor is tall enough to show its whole hint. Text wraps at inputWidth() - 12 but
     * never narrower than 16 pixels; the result is at least 1.
     */
    private int wrappedEditorLines(String value, String hintKey) {
        if (value != null && !value.isEmpty()) {
            return Math.max(1, font.split(Component.literal(value), Math.max(16, inputWidth() - 12)).size());
        }
        return Math.max(1, BridgeMultiLineEditBox.wrapHint(font,
                Component.translatable(hintKey), inputWidth()).size());
    }

    /**
     * Nine pixels per line plus 6 of padding, with a 15 pixel minimum; for example 1 line gives 15
     * and 3 lines give 33.
     */
    private static int expandedEditorHeight(int lineCount) {
        return Math.max(15, Math.max(1, lineCount) * 9 + 6);
    }

    private int channelValueEditorHeight(BridgeScreenDraft.DraftChannel channel) {
        return expandedEditorHeight(channel == null ? 1 : channel.valueEditorLines);
    }

    private int ruleEditorHeight(BridgeScreenDraft.DraftChannel channel) {
        return expandedEditorHeight(channel == null ? 1 : channel.ruleEditorLines);
    }

    private int activationConditionEditorHeight(BridgeScreenDraft.DraftChannel channel) {
        return expandedEditorHeight(channel == null ? 1 : channel.activationConditionEditorLines);
    }

    private int outputSignalStrengthEditorHeight(BridgeScreenDraft.DraftChannel channel) {
        return expandedEditorHeight(channel == null ? 1 : channel.outputSignalStrengthEditorLines);
    }

    private int presetsEditorHeight(BridgeScreenDraft.DraftChannel channel) {
        return expandedEditorHeight(channel == null ? 1 : channel.presetEditorLines);
    }

    private static int editorRows(int height) {
        // Converts an editor height into 17-pixel layout rows, counting 2 extra pixels; for
        // example a 33 pixel editor takes ceil(35 / 17) = 3 rows.
        return Math.max(1, Mth.ceil((height + 2.0F) / 17.0F));
    }

    /**
     * Line counts are refreshed before clamping the scroll offset and building the layout, because
     * taller editors change the row positions and the largest allowed offset.
     */
    private void updateChannelEditorGeometry(BridgeScreenDraft.DraftChannel channel) {
        refreshChannelEditorLineCounts(channel);
        detailOffset = Mth.clamp(detailOffset, 0, maximumDetailOffset());
        ChannelLayout layout = channelLayout(channel);
        if (valueBox != null) {
            valueBox.setY(topPos + detailRowY(layout.valueControlRow()) + 2);
            valueBox.setHeight(channelValueEditorHeight(channel));
        }
        if (ruleBox != null) {
            ruleBox.setY(topPos + detailRowY(layout.ruleControlRow()) + 2);
            ruleBox.setHeight(ruleEditorHeight(channel));
        }
        if (activationConditionBox != null) {
            activationConditionBox.setY(topPos + detailRowY(layout.activationConditionControlRow()) + 2);
            activationConditionBox.setHeight(activationConditionEditorHeight(channel));
        }
        if (outputSignalStrengthBox != null) {
            outputSignalStrengthBox.setY(topPos + detailRowY(layout.outputSignalStrengthControlRow()) + 2);
            outputSignalStrengthBox.setHeight(outputSignalStrengthEditorHeight(channel));
        }
        if (timedActivationSlider != null) {
            timedActivationSlider.setY(topPos + detailRowY(layout.timedActivationControlRow()) + 2);
            timedActivationSlider.visible = detailRowVisible(layout.timedActivationControlRow());
        }
        ((BridgeMenu) menu).setFrequencySlotsVisible(
                page == BridgeScreenDraft.Page.CHANNELS && detailRowVisible(layout.primaryControlRow()),
                detailRowY(layout.primaryControlRow()));
    }

    private static String boardFrequency(ItemStack stack) {
        // Empty stacks and non-board items read as a blank frequency, which the callers treat as
        // no frequency.
        return stack.isEmpty() || !AFNItems.isBoard(stack) ? "" : BoardData.from(stack).frequency();
    }

    /**
     * Each favorite takes two rows, a name and then coordinates. A record is added for every
     * favorite even when its rows are scrolled out, with null editors, so list positions keep
     * matching favorite indexes.
     */
    private void initMapFavoriteEditors(BridgeScreenDraft.DraftChannel selected) {
        DisplayLayout layout = displayLayout(selected);
        if (layout.firstFavoriteRow() < 0) return;
        for (int index = 0; index < selected.mapFavorites.size(); index++) {
            BridgeScreenDraft.DraftMapFavorite favorite = selected.mapFavorites.get(index);
            int nameRow = layout.firstFavoriteRow() + index * 2;
            int coordinatesRow = nameRow + 1;

            EditBox favoriteName = null;
            if (detailRowVisible(nameRow)) {
                favoriteName = textBox(112, detailRowY(nameRow) + 3,
                        MAP_FAVORITE_EDITOR_WIDTH, favorite.name, 16,
                        Component.translatable("gui.create_afn.bridge.map.favorite_name"));
                favoriteName.setHint(Component.translatable("gui.create_afn.bridge.map.favorite_name_hint"));
                favoriteName.setResponder(value -> {
                    // Responders also fire while widgets are being filled with draft values; the
                    // buildingWidgets check keeps that from writing back or marking the draft
                    // dirty.
                    if (!buildingWidgets) {
                        favorite.name = value;
                        // A favorite counts as custom-named only when its cleaned name is not
                        // blank.
                        favorite.customName = !BridgeMapFavorite.cleanName(value).isBlank();
                        markDirty();
                    }
                });
            }

            EditBox coordinates = null;
            if (detailRowVisible(coordinatesRow)) {
                coordinates = textBox(112, detailRowY(coordinatesRow) + 3,
                        MAP_FAVORITE_EDITOR_WIDTH, favorite.coordinates, 4096,
                        Component.translatable("gui.create_afn.bridge.map.favorite_coordinates"));
                coordinates.setFilter(BridgeScreen::potentialRealArray);
                coordinates.setHint(Component.translatable("gui.create_afn.bridge.map.favorite_coordinates_hint"));
                coordinates.setResponder(value -> {
                    if (!buildingWidgets) {
                        favorite.coordinates = value;
                        markDirty();
                    }
                });
            }
            mapFavoriteEditors.add(new MapFavoriteEditors(favoriteName, coordinates));
        }
    }

    /**
     * Like the map favorites, one record is added per component with null editors for hidden rows,
     * keeping indexes aligned. Minimum and maximum editors exist only for real-valued chart
     * appearances.
     */
    private void initChartComponentEditors(BridgeScreenDraft.DraftChannel selected) {
        DisplayLayout layout = displayLayout(selected);
        if (layout.firstChartRow() < 0) return;
        int rangeEditorWidth = CHART_RANGE_SHELL_WIDTH - 8;
        for (int index = 0; index < selected.chartComponents.size(); index++) {
            BridgeScreenDraft.DraftChartComponent component = selected.chartComponents.get(index);
            int nameRow = layout.firstChartRow() + index * componentRowStride(selected);
            int rangeRow = nameRow + 1;

            EditBox componentName = null;
            if (detailRowVisible(nameRow)) {
                componentName = textBox(112, detailRowY(nameRow) + 3,
                        MAP_FAVORITE_EDITOR_WIDTH, component.name, 16,
                        Component.translatable("gui.create_afn.bridge.chart.component_name"));
                componentName.setHint(Component.translatable("gui.create_afn.bridge.chart.component_name_hint"));
                componentName.setResponder(value -> {
                    if (!buildingWidgets) {
                        component.name = value;
                        markDirty();
                    }
                });
            }

            EditBox componentMinimum = null;
            EditBox componentMaximum = null;
            if (isRealChart(selected.appearance) && detailRowVisible(rangeRow)) {
                componentMinimum = numericBox(112, detailRowY(rangeRow) + 3,
                        rangeEditorWidth, component.minimum, value -> component.minimum = value);
                componentMinimum.setHint(Component.translatable("gui.create_afn.bridge.display.minimum_hint"));
                componentMaximum = numericBox(CHART_RANGE_SECOND_X + 4, detailRowY(rangeRow) + 3,
                        rangeEditorWidth, component.maximum, value -> component.maximum = value);
                componentMaximum.setHint(Component.translatable("gui.create_afn.bridge.display.maximum_hint"));
            }
            chartComponentEditors.add(new ChartComponentEditors(componentName, componentMinimum, componentMaximum));
        }
    }

    /**
     * One row for the add-group button, plus per group one name row and either one statement row
     * for a legacy group or two rows per item: item with count, then address.
     */
    private static int logisticsEditorRows(BridgeScreenDraft.DraftChannel channel) {
        int rows = 1;
        for (BridgeScreenDraft.DraftLogisticsGroup group : channel.logisticsGroups()) {
            rows += 1 + (group.legacyStatement == null ? group.items.size() * 2 : 1);
        }
        return rows;
    }

    /**
     * Walks rows in the same order as logisticsEditorRows and renderLogisticsGroups; all three
     * must change together or editors and backgrounds will not line up.
     */
    private void initLogisticsEditors(BridgeScreenDraft.DraftChannel channel, DisplayLayout layout) {
        int row = layout.presetsControlRow();
        for (BridgeScreenDraft.DraftLogisticsGroup group : channel.logisticsGroups()) {
            if (detailRowVisible(row)) {
                EditBox name = logisticsBox(row, 108, inputWidth() - 36, group.name, 48,
                        "gui.create_afn.bridge.logistics.group_name", value -> group.name = value);
                name.setHint(Component.translatable("gui.create_afn.bridge.logistics.group_name"));
                // Legacy groups are stored as a single statement, so their name is shown but
                // cannot be edited.
                if (group.legacyStatement != null) name.setEditable(false);
            }
            row++;
            if (group.legacyStatement != null) {
                if (detailRowVisible(row)) {
                    logisticsBox(row, 108, inputWidth(), group.legacyStatement,
                            ChannelTextLimits.maximumCodePoints(),
                            "gui.create_afn.bridge.logistics.statement", value -> group.legacyStatement = value);
                }
                row++;
                continue;
            }
            for (BridgeScreenDraft.DraftLogisticsItem item : group.items) {
                if (detailRowVisible(row)) {
                    int countWidth = 42;
                    logisticsBox(row, 108, inputWidth() - countWidth - 3, item.item, 256,
                            "gui.create_afn.bridge.logistics.item", value -> item.item = value);
                    EditBox count = logisticsBox(row, 108 + inputWidth() - countWidth, countWidth,
                            item.count, 7, "gui.create_afn.bridge.logistics.count", value -> item.count = value);
                    // The count accepts only up to seven digits, or empty while typing.
                    count.setFilter(value -> value.isEmpty() || value.matches("[0-9]{1,7}"));
                }
                row++;
                if (detailRowVisible(row)) {
                    logisticsBox(row, 108, inputWidth() - 18, item.address, 128,
                            "gui.create_afn.bridge.logistics.address", value -> item.address = value);
                }
                row++;
            }
        }
    }

    private EditBox logisticsBox(int row, int shellX, int shellWidth, String value, int maxLength,
                                 String label, Consumer<String> setter) {
        EditBox box = textBox(shellX + 4, detailRowY(row) + 3, shellWidth - 8, value, maxLength,
                Component.translatable(label));
        box.setHint(Component.translatable(label));
        box.setResponder(text -> {
            // Edits are ignored on a read-only screen; every accepted edit writes the groups back
            // into the channel before marking the draft dirty.
            if (!buildingWidgets && editable()) {
                setter.accept(text);
                selected().storeLogisticsGroups();
                markDirty();
            }
        });
        logisticsEditors.add(box);
        return box;
    }

    private void renderLogisticsGroups(GuiGraphics graphics, BridgeScreenDraft.DraftChannel channel,
                                       DisplayLayout layout) {
        int row = layout.presetsControlRow();
        for (BridgeScreenDraft.DraftLogisticsGroup group : channel.logisticsGroups()) {
            if (detailRowVisible(row)) {
                int y = detailRowY(row);
                drawInputBackgroundAt(graphics, 108, y, inputWidth() - 36);
                // Only non-legacy groups get the add-item button, placed just left of the remove
                // button.
                if (group.legacyStatement == null) {
                    drawSegmentButton(graphics, logisticsActionX() - 17, y + 1, 14,
                            Component.literal("+"), false, 0xF0DFBF);
                }
                drawSegmentButton(graphics, logisticsActionX(), y + 1, 14, Component.literal("\u00d7"),
                        false, 0xF0DFBF);
            }
            row++;
            if (group.legacyStatement != null) {
                if (detailRowVisible(row)) {
                    drawInputBackgroundAt(graphics, 108, detailRowY(row), inputWidth());
                }
                row++;
                continue;
            }
            for (BridgeScreenDraft.DraftLogisticsItem item : group.items) {
                if (detailRowVisible(row)) {
                    int y = detailRowY(row);
                    drawInputBackgroundAt(graphics, 108, y, inputWidth() - 45);
                    drawInputBackgroundAt(graphics, 108 + inputWidth() - 42, y, 42);
                }
                row++;
                if (detailRowVisible(row)) {
                    int y = detailRowY(row);
                    drawInputBackgroundAt(graphics, 108, y, inputWidth() - 18);
                    drawSegmentButton(graphics, logisticsActionX(), y + 1, 14, Component.literal("\u00d7"),
                            false, 0xF0DFBF);
                }
                row++;
            }
        }
        // After the loop, row points at the row just below the last group, where the add-group
        // button goes.
        if (detailRowVisible(row)) {
            drawSegmentButton(graphics, 112, detailRowY(row), DISPLAY_CONTROL_WIDTH,
                    Component.translatable("gui.create_afn.bridge.logistics.add_group"), false);
        }
    }

    private int logisticsActionX() {
        return 108 + inputWidth() - 14;
    }
}
