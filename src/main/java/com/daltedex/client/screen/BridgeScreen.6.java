package com.daltedex.client.screen;

import com.daltedex.AFNItems;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.UnifiedChannelValueInput;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.daltedex.remote.AFNRemoteConfig;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu>
        implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
    /**
     * All-zero UUID, treated the same as a missing owner when checking auth boards.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    /**
     * Left edge of the 14-pixel action button column in detail rows, shared by map favorite and
     * chart component rows.
     */
    private static final int MAP_FAVORITE_ACTION_X = 108 + BridgeScreen.DISPLAY_INPUT_WIDTH - 14;

    private final List<BridgeScreenDraft.DraftChannel> channels = new ArrayList<>();
    private final List<String> displayOrder = new ArrayList<>();
    private BridgeSnapshotPayload snapshot;
    private String selectedId = "";
    private int listOffset;
    private int detailOffset;
    private boolean computerRead;
    private boolean computerActivate;
    private boolean computerConfigure;
    private Component localStatus = Component.empty();
    private boolean localStatusWarning;
    private String pendingInfiniteRangeChannelId = "";
    private boolean pendingSkipInfiniteRangeConfirmation;
    private final BridgeScreenLayoutEditor screenLayoutEditor = new BridgeScreenLayoutEditor();
    private boolean screenLayoutDirty;
    private final Map<String, List<ItemStack>> draftFrequencyBoards = new HashMap<>();
    private final Map<String, LongSignalCredential> longSignalCredentials = new HashMap<>();

    private record LongSignalCredential(List<ItemStack> boards, boolean ready) {
    }

    private void removeSelected() {
        if (!editable()) {
            return;
        }
        clearPendingKind();
        // A negative index means nothing is selected, or the selected id is no longer in the list.
        int index = selectedIndex();
        if (index < 0) {
            return;
        }
        BridgeScreenDraft.DraftChannel removedChannel = channels.remove(index);
        String removed = removedChannel.id;
        displayOrder.remove(removed);
        draftFrequencyBoards.remove(removed);
        longSignalCredentials.remove(removed);
        // The removed channel's id is checked as a layout UUID; the layout is marked dirty only if
        // the editor actually held that channel.
        UUID removedLayoutId = parseChannelId(removedChannel);
        if (removedLayoutId != null && screenLayoutEditor.removeChannel(removedLayoutId)) {
            screenLayoutDirty = true;
        }
        // Selection moves to the channel that took the removed one's place, or to the new last
        // channel when the last one was removed.
        if (channels.isEmpty()) {
            selectedId = "";
        } else {
            selectedId = channels.get(Math.min(index, channels.size() - 1)).id;
        }
        // The list may now be shorter, so the scroll offset is pulled back into range; the detail
        // view is for a different channel and starts at the top.
        listOffset = Mth.clamp(listOffset, 0, maximumListOffset());
        detailOffset = 0;
        markDirty();
        rebuildWidgets();
    }

    private void clearPendingKind() {
    }

    private void toggleReceiveEnabled() {
        BridgeScreenDraft.DraftChannel selected = selected();
        if (!editable() || selected == null) {
            return;
        }
        selected.receiveEnabled = !selected.receiveEnabled;
        markDirty();
    }

    private boolean credentialReadyForInfiniteRange(BridgeScreenDraft.DraftChannel channel) {
        if (channel == null) {
            return false;
        }
        List<ItemStack> boards = draftFrequencyBoards.get(channel.id);
        // Infinite range needs exactly two boards for the channel; any other count is never ready.
        if (boards == null || boards.size() != 2) {
            return false;
        }
        LongSignalCredential cached = longSignalCredentials.get(channel.id);
        // The cache entry is valid only for the exact same list instance; replacing the boards
        // list for a channel with a new list forces a fresh check even if its contents are equal.
        if (cached != null && cached.boards() == boards) {
            return cached.ready();
        }
        boolean ready = channelBoardsReadyForInfiniteRange(boards);
        longSignalCredentials.put(channel.id, new LongSignalCredential(boards, ready));
        return ready;
    }

    /**
     * At least one auth board must pass, and any visible auth board with no owner, a nil owner, a
     * blank frequency or invalid settings fails the whole pair. A board with hidden configuration
     * counts as authenticated without those checks, and non-auth boards are ignored.
     */
    private static boolean channelBoardsReadyForInfiniteRange(List<ItemStack> boards) {
        boolean authenticated = false;
        for (ItemStack board : boards) {
            if (!AFNItems.isAuthBoard(board)) {
                continue;
            }
            BoardData data = BoardData.from(board);
            if (data.hiddenConfiguration()) {
                authenticated = true;
                continue;
            }
            if (data.owner().isEmpty() || data.owner().get().equals(NIL_UUID)
                    || data.frequency().isBlank()
                    || !BoardSettings.validate(data.settings()).valid()) {
                return false;
            }
            authenticated = true;
        }
        return authenticated;
    }

    private void toggleInfiniteRange() {
        BridgeScreenDraft.DraftChannel selected = selected();
        if (!editable() || selected == null) {
            return;
        }
        // Turning infinite range off needs no credential or confirmation.
        if (selected.infiniteRange) {
            selected.infiniteRange = false;
            markDirty();
            return;
        }
        if (!credentialReadyForInfiniteRange(selected)) {
            localStatus = Component.translatable("gui.create_afn.bridge.infinite_range.auth_required");
            localStatusWarning = true;
            return;
        }
        if (AFNRemoteConfig.skipInfiniteRangeConfirmation()) {
            selected.infiniteRange = true;
            markDirty();
            return;
        }
        // A non-empty pending id is what opens the confirmation overlay; focus is cleared so no
        // widget keeps input while it shows.
        pendingInfiniteRangeChannelId = selected.id;
        pendingSkipInfiniteRangeConfirmation = false;
        setFocused(null);
    }

    private boolean infiniteRangeConfirmationOpen() {
        return !pendingInfiniteRangeChannelId.isEmpty();
    }

    @Override
    public boolean longSignalConfirmationOpen() {
        return infiniteRangeConfirmationOpen();
    }

    @Override
    public Component longSignalConfirmationTitle() {
        return Component.translatable("gui.create_afn.bridge.infinite_range.confirm.title");
    }

    @Override
    public Component longSignalConfirmationBody() {
        BridgeScreenDraft.DraftChannel pendingChannel = channel(pendingInfiniteRangeChannelId);
        return Component.translatable(
                "gui.create_afn.bridge.infinite_range.confirm.body",
                pendingChannel == null ? "" : pendingChannel.name);
    }

    @Override
    public boolean rememberLongSignalConfirmation() {
        return pendingSkipInfiniteRangeConfirmation;
    }

    @Override
    public void setRememberLongSignalConfirmation(boolean remember) {
        pendingSkipInfiniteRangeConfirmation = remember;
    }

    @Override
    public void confirmLongSignal() {
        confirmInfiniteRange();
    }

    @Override
    public void cancelLongSignalConfirmation() {
        cancelInfiniteRangeConfirmation();
    }

    private void cancelInfiniteRangeConfirmation() {
        pendingInfiniteRangeChannelId = "";
        pendingSkipInfiniteRangeConfirmation = false;
    }

    /**
     * Pending state is read and cleared first so the overlay closes on every path, including the
     * early returns below. The editability and credential checks are repeated because the draft
     * may have changed while the overlay was open.
     */
    private void confirmInfiniteRange() {
        String channelId = pendingInfiniteRangeChannelId;
        boolean remember = pendingSkipInfiniteRangeConfirmation;
        cancelInfiniteRangeConfirmation();
        BridgeScreenDraft.DraftChannel channel = channel(channelId);
        if (!editable() || channel == null || channel.infiniteRange) {
            return;
        }
        if (!credentialReadyForInfiniteRange(channel)) {
            localStatus = Component.translatable("gui.create_afn.bridge.infinite_range.auth_required");
            localStatusWarning = true;
            return;
        }
        channel.infiniteRange = true;
        markDirty();
        // The skip preference is saved only after the range was actually enabled.
        if (remember) {
            AFNRemoteConfig.setSkipInfiniteRangeConfirmation(true);
        }
    }

    private void addMapFavorite() {
        BridgeScreenDraft.DraftChannel selected = selected();
        // Map favorites are capped at 16 per channel.
        if (!editable() || selected == null
                || !isMapInteraction(selected.appearance)
                || selected.mapFavorites.size() >= 16) {
            return;
        }
        BridgeMapPoint point = selected.mapTarget().orElse(null);
        if (point == null) {
            localStatus = Component.translatable("gui.create_afn.bridge.map.favorite_coordinates_invalid");
            localStatusWarning = true;
            return;
        }
        // A point already in the favorites is not duplicated; the existing entry is scrolled into
        // view instead, and the draft is not marked dirty.
        for (int index = 0; index < selected.mapFavorites.size(); index++) {
            if (selected.mapFavorites.get(index).point().filter(point::equals).isPresent()) {
                revealMapFavorite(selected, index);
                rebuildWidgets();
                return;
            }
        }
        selected.mapFavorites.add(BridgeScreenDraft.DraftMapFavorite.automatic(point, selected.mapFavorites.size()));
        revealMapFavorite(selected, selected.mapFavorites.size() - 1);
        markDirty();
        rebuildWidgets();
    }

    private void removeMapFavorite(int index) {
        BridgeScreenDraft.DraftChannel selected = selected();
        if (!editable() || selected == null || index < 0 || index >= selected.mapFavorites.size()) {
            return;
        }
        selected.mapFavorites.remove(index);
        detailOffset = Mth.clamp(detailOffset, 0, maximumDetailOffset());
        markDirty();
        rebuildWidgets();
    }

    private void addChartComponent() {
        BridgeScreenDraft.DraftChannel selected = selected();
        // Chart components are capped at 8 per channel. A "switch" appearance starts new
        // components at a 0..1 range, others copy the channel minimum and maximum.
        if (!editable() || selected == null
                || !hasComponentNames(selected.appearance)
                || selected.chartComponents.size() >= 8) {
            return;
        }
        selected.chartComponents.add(new BridgeScreenDraft.DraftChartComponent(
                "",
                "switch".equals(selected.appearance) ? 0.0D : selected.minimum,
                "switch".equals(selected.appearance) ? 1.0D : selected.maximum));
        revealChartComponent(selected, selected.chartComponents.size() - 1);
        markDirty();
        rebuildWidgets();
    }

    private void removeChartComponent(int index) {
        BridgeScreenDraft.DraftChannel selected = selected();
        if (!editable() || selected == null || index < 0 || index >= selected.chartComponents.size()) {
            return;
        }
        selected.chartComponents.remove(index);
        detailOffset = Mth.clamp(detailOffset, 0, maximumDetailOffset());
        markDirty();
        rebuildWidgets();
    }

    /**
     * Scrolls the detail view the least amount needed to show every row of the component. Example
     * with stride 2, first chart row 10, index 3 and 5 visible rows at offset 0: rows 16..17 give
     * offset 17 - 5 + 1 = 13.
     */
    private void revealChartComponent(BridgeScreenDraft.DraftChannel selected, int index) {
        DisplayLayout layout = displayLayout(selected);
        if (layout.firstChartRow() < 0 || index < 0) {
            return;
        }
        int firstRow = layout.firstChartRow() + index * componentRowStride(selected);
        int lastRow = firstRow + componentRowStride(selected) - 1;
        if (firstRow < detailOffset) {
            detailOffset = firstRow;
        } else if (lastRow >= detailOffset + detailVisibleRows()) {
            detailOffset = lastRow - detailVisibleRows() + 1;
        }
        detailOffset = Mth.clamp(detailOffset, 0, maximumDetailOffset());
    }

    /**
     * Same scrolling rule as for chart components; each favorite takes two rows, a name row and a
     * coordinates row.
     */
    private void revealMapFavorite(BridgeScreenDraft.DraftChannel selected, int index) {
        DisplayLayout layout = displayLayout(selected);
        if (layout.firstFavoriteRow() < 0 || index < 0) {
            return;
        }
        int firstRow = layout.firstFavoriteRow() + index * 2;
        int lastRow = firstRow + 1;
        if (firstRow < detailOffset) {
            detailOffset = firstRow;
        } else if (lastRow >= detailOffset + detailVisibleRows()) {
            detailOffset = lastRow - detailVisibleRows() + 1;
        }
        detailOffset = Mth.clamp(detailOffset, 0, maximumDetailOffset());
    }

    private void useMapFavorite(int index) {
        BridgeScreenDraft.DraftChannel selected = selected();
        // Read-only legacy values can't receive favorite coordinates.
        if (!editable() || selected == null || selected.legacyValueReadOnly
                || index < 0 || index >= selected.mapFavorites.size()) {
            return;
        }
        BridgeMapPoint point = selected.mapFavorites.get(index).point().orElse(null);
        if (point == null) {
            localStatus = Component.translatable("gui.create_afn.bridge.map.favorite_coordinates_invalid");
            localStatusWarning = true;
            return;
        }
        // Keeps any extra components of the current real value and replaces only the first three
        // with the point, padding with zeros. Input that does not parse is treated as empty rather
        // than rejected.
        List<Double> components = new ArrayList<>();
        try {
            UnifiedChannelValueInput.Parsed parsed = UnifiedChannelValueInput.parse(selected.valueInput);
            if (parsed.present() && parsed.value() instanceof InformationValue.RealValue real) {
                components.addAll(real.values());
            }
        } catch (IllegalArgumentException ignored) {
        }
        while (components.size() < 3) {
            components.add(0.0D);
        }
        components.set(0, point.x());
        components.set(1, point.y());
        components.set(2, point.z());
        selected.valueInput = new InformationValue.RealValue(components).asDisplayText();
        markValueDirty(selected);
        rebuildWidgets();
    }

    private void addRedstoneBinding() {
        BridgeScreenDraft.DraftChannel selected = selected();
        if (!editable() || selected == null) {
            return;
        }
        // Every side and strength combination is already taken
        if (selected.redstoneBindings.size() >= 112) {
            localStatus = Component.translatable("gui.create_afn.bridge.redstone.all_occupied");
            localStatusWarning = true;
            return;
        }
        BridgeScreenDraft.DraftRedstoneBinding candidate = new BridgeScreenDraft.DraftRedstoneBinding("all", 0);
        if (selected.redstoneBindings.contains(candidate)) {
            showRedstoneOccupied();
            return;
        }
        selected.redstoneBindings.add(candidate);
        markDirty();
        ChannelLayout layout = channelLayout(selected);
        // Scrolls so the newly appended binding row is the last visible detail row, clamped to the
        // valid scroll range.
        detailOffset = Mth.clamp(layout.firstBindingRow() + selected.redstoneBindings.size()
                - detailVisibleRows(), 0, maximumDetailOffset());
        rebuildWidgets();
    }

    private void removeRedstoneBinding(int index) {
        BridgeScreenDraft.DraftChannel selected = selected();
        if (!editable() || selected == null || index < 0 || index >= selected.redstoneBindings.size()) {
            return;
        }
        selected.redstoneBindings.remove(index);
        detailOffset = Mth.clamp(detailOffset, 0, maximumDetailOffset());
        markDirty();
        rebuildWidgets();
    }

    /**
     * Within a favorite, the button on the name row removes it and the button on the coordinates
     * row applies it. Returns false when the click hit no button so other handlers can take it.
     */
    private boolean handleMapFavoriteActionClick(
            BridgeScreenDraft.DraftChannel selected,
            DisplayLayout layout,
            int x,
            int y) {
        if (layout.firstFavoriteRow() < 0 || x < MAP_FAVORITE_ACTION_X
                || x >= MAP_FAVORITE_ACTION_X + 14) {
            return false;
        }
        for (int index = 0; index < selected.mapFavorites.size(); index++) {
            int nameRow = layout.firstFavoriteRow() + index * 2;
            int coordinatesRow = nameRow + 1;
            if (detailRowVisible(nameRow)
                    && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(nameRow) + 1, 14, 14)) {
                removeMapFavorite(index);
                return true;
            }
            if (detailRowVisible(coordinatesRow)
                    && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(coordinatesRow) + 1, 14, 14)) {
                useMapFavorite(index);
                return true;
            }
        }
        return false;
    }

    private boolean handleChartComponentActionClick(
            BridgeScreenDraft.DraftChannel selected,
            DisplayLayout layout,
            int x,
            int y) {
        if (layout.firstChartRow() < 0 || x < MAP_FAVORITE_ACTION_X
                || x >= MAP_FAVORITE_ACTION_X + 14) {
            return false;
        }
        for (int index = 0; index < selected.chartComponents.size(); index++) {
            int nameRow = layout.firstChartRow() + index * componentRowStride(selected);
            if (detailRowVisible(nameRow)
                    && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(nameRow) + 1, 14, 14)) {
                removeChartComponent(index);
                return true;
            }
        }
        return false;
    }

    private void cycleRedstoneSide(int index, int direction) {
        BridgeScreenDraft.DraftChannel selected = selected();
        if (!editable() || selected == null || index < 0 || index >= selected.redstoneBindings.size()) {
            return;
        }
        BridgeScreenDraft.DraftRedstoneBinding binding = selected.redstoneBindings.get(index);
        // A side not in REDSTONE_SIDES gives index -1, so stepping forward lands on the first side
        // and stepping back on the second-to-last.
        int current = Arrays.asList(BridgeScreenDraft.REDSTONE_SIDES).indexOf(binding.side());
        BridgeScreenDraft.DraftRedstoneBinding replacement = new BridgeScreenDraft.DraftRedstoneBinding(
                BridgeScreenDraft.REDSTONE_SIDES[Math.floorMod(
                        current + direction, BridgeScreenDraft.REDSTONE_SIDES.length)],
                binding.strength());
        // Any change that would collide with an existing side-and-strength pair is refused with a
        // warning, so bindings stay unique.
        if (selected.redstoneBindings.contains(replacement)) {
            showRedstoneOccupied();
            return;
        }
        selected.redstoneBindings.set(index, replacement);
        markDirty();
    }

    private void changeRedstoneStrength(int index, int delta) {
        BridgeScreenDraft.DraftChannel selected = selected();
        if (!editable() || selected == null || index < 0 || index >= selected.redstoneBindings.size()) {
            return;
        }
        BridgeScreenDraft.DraftRedstoneBinding binding = selected.redstoneBindings.get(index);
        // Strength wraps within 0..15, so 15 + 1 becomes 0 and 0 - 1 becomes 15; a result equal to
        // the current strength is a no-op and leaves the draft clean.
        int strength = Math.floorMod(binding.strength() + delta, 16);
        if (strength == binding.strength()) {
            return;
        }
        BridgeScreenDraft.DraftRedstoneBinding replacement = new BridgeScreenDraft.DraftRedstoneBinding(
                binding.side(), strength);
        if (selected.redstoneBindings.contains(replacement)) {
            showRedstoneOccupied();
            return;
        }
        selected.redstoneBindings.set(index, replacement);
        markDirty();
    }

    private void showRedstoneOccupied() {
        localStatus = Component.translatable("gui.create_afn.bridge.redstone.duplicate");
        localStatusWarning = true;
    }

    /**
     * The side control and the strength control are each split into halves: the left half steps
     * back and the right half steps forward. The button at redstoneAddX on a binding row removes
     * it.
     */
    private void handleBindingRowClick(int index, int relativeX) {
        if (relativeX >= 108 && relativeX < 108 + bindingDirectionWidth() / 2) {
            cycleRedstoneSide(index, -1);
        } else if (relativeX >= 108 + bindingDirectionWidth() / 2
                && relativeX < 108 + bindingDirectionWidth()) {
            cycleRedstoneSide(index, 1);
        } else if (relativeX >= bindingStrengthX()
                && relativeX < bindingStrengthX() + bindingStrengthWidth() / 2) {
            changeRedstoneStrength(index, -1);
        } else if (relativeX >= bindingStrengthX() + bindingStrengthWidth() / 2
                && relativeX < bindingStrengthX() + bindingStrengthWidth()) {
            changeRedstoneStrength(index, 1);
        } else if (relativeX >= redstoneAddX() && relativeX < redstoneAddX() + 15) {
            removeRedstoneBinding(index);
        }
    }

    private void changeBooleanStrength(int delta) {
        BridgeScreenDraft.DraftChannel selected = selected();
        if (!editable() || selected == null) {
            return;
        }
        // Keeps the strength in 1..15 with wraparound: shifting to 0-based, taking floorMod 15 and
        // adding 1 back, so 15 + 1 gives 1 and 1 - 1 gives 15.
        selected.booleanStrength = 1 + Math.floorMod(selected.booleanStrength - 1 + delta, 15);
        markDirty();
    }

    private static boolean showsBooleanInputStrength(BridgeScreenDraft.DraftChannel channel) {
        return channel != null
                && channel.activation.enabled
                && channel.activation.signalKind == BridgeSnapshotPayload.SignalKind.BOOLEAN;
    }

    /**
     * The activation type control narrows from 108 to 77 when the boolean strength control is
     * shown next to it.
     */
    private static int synaxisActivationTypeWidth(BridgeScreenDraft.DraftChannel channel) {
        return showsBooleanInputStrength(channel) ? 77 : 108;
    }

    private void toggleComputerPermission(int index) {
        if (!canManageComputer()) {
            return;
        }
        // Indices 0..2 map to read, activate and configure; any other index changes nothing and
        // does not mark the draft dirty.
        switch (index) {
            case 0 -> computerRead = !computerRead;
            case 1 -> computerActivate = !computerActivate;
            case 2 -> computerConfigure = !computerConfigure;
            default -> {
                return;
            }
        }
        markDirty();
    }

    private boolean canManageComputer() {
        return editable() && snapshot.canManageComputer();
    }

    private record ChannelLayout(
            int primaryLabelRow,
            int primaryControlRow,
            int valueLabelRow,
            int valueControlRow,
            int valueEditorRows,
            int ruleLabelRow,
            int ruleControlRow,
            int rulePreviewRow,
            int secondaryModeRow,
            int secondaryValueRow,
            int redstoneHeaderRow,
            int firstBindingRow,
            int timedActivationLabelRow,
            int timedActivationControlRow,
            int activateOnScreenEditRow,
            int activationConditionLabelRow,
            int activationConditionControlRow,
            int continuousActivationRow,
            int outputSignalStrengthLabelRow,
            int outputSignalStrengthControlRow,
            int totalRows) {
        /**
         * Rows for a channel with no specific appearance; -1 marks the secondary value row as
         * absent, and 17 is the total row count.
         */
        private static final ChannelLayout EMPTY = new ChannelLayout(
                0, 1, 2, 3, 1, 4, 5, 6, 1, -1, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17);
    }
}
