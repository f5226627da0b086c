package com.daltedex.client.screen;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeConfigurationScreen;
import com.daltedex.bridge.model.BridgeDialogueSender;
import com.daltedex.bridge.model.BridgeDisplayColors;
import com.daltedex.bridge.model.BridgeDisplayPresets;
import com.daltedex.bridge.model.BridgeFrequencyBoards;
import com.daltedex.bridge.model.BridgeLogisticsPresets;
import com.daltedex.bridge.model.BridgeMapFavorite;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.bridge.model.BridgeScreenColors;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.SecondaryMode;
import com.daltedex.bridge.model.UnifiedChannelValueInput;
import com.daltedex.client.AFNTextInput;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.gui.GuiControls;
import com.daltedex.client.gui.GuiSprites;
import com.daltedex.client.gui.GuiTexture;
import com.daltedex.client.map.BridgeMapTerrainSource;
import com.daltedex.client.screen.BridgeScreenDraft.DraftChannel;
import com.daltedex.client.screen.BridgeScreenDraft.DraftPort;
import com.daltedex.client.screen.BridgeScreenDraft.DraggedPort;
import com.daltedex.client.screen.BridgeScreenDraft.Page;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.network.FrequencyExpression;
import com.daltedex.network.bridge.BridgeActionPayload;
import com.daltedex.network.bridge.BridgeRulePayload;
import com.daltedex.network.bridge.BridgeRuleResultPayload;
import com.daltedex.network.bridge.BridgeScreenColorsPayload;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.daltedex.remote.AFNRemoteConfig;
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
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Vector2i;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Client editor for a bridge's endpoint channels, display order and computer whitelist.
 *
 * <p>The screen preserves unsaved local edits across routine server snapshots, while importing only
 * newly arriving external data.
 */
public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu>
        implements LongSignalConfirmationOverlay.Host,
        ContainerBoardPointerHost {
    /**
     * Boards shown for one channel's long signal credential, with whether they satisfy it; the
     * infinite range confirmation depends on ready.
     */
    private record LongSignalCredential(List<ItemStack> boards,
                                        boolean ready) {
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

    private record MapFavoriteEditors(
            EditBox name,
            EditBox coordinates) {
    }

    private record ChartComponentEditors(
            EditBox name,
            EditBox minimum,
            EditBox maximum) {
    }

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

        menu.showFrequencyBoards(primary, secondary);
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
        menu.setFrequencySlotsVisible(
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

    /**
     * Ticks to wait for a server reply; at 20 ticks per second this is five seconds.
     */
    private static final int RESPONSE_TIMEOUT_TICKS = 100;
    /**
     * All-zero UUID, treated the same as a missing owner when checking auth boards.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    private static final int TOOLTIP_MAX_WIDTH = 180;
    private static final GuiTexture BACKGROUND = GuiTexture.BRIDGE;
    private static final GuiTexture WIDE_BACKGROUND = GuiTexture.BRIDGE_EDITOR;
    private static final int PANEL_WIDTH = 476;
    private static final int PANEL_HEIGHT = 272;
    private static final int TITLE_COLOR = 0x4A2D31;
    private static final int TEXT_COLOR = 0xF0DFBF;
    private static final int MUTED_COLOR = 0xBDA58D;
    private static final int WARNING_COLOR = 0xFFB084;
    private static final int FOOTER_TEXT_COLOR = 0x403E37;
    private static final int FOOTER_WARNING_COLOR = 0x792F28;
    private static final int INPUT_COLOR = 0xF0DFBF;
    private static final int INPUT_DISABLED_COLOR = 0xA39A8F;
    private static final int DISABLED_LIST_COLOR = 0xC8B8A7;
    private static final int TAB_Y = 16;
    private static final int TAB_HEIGHT = 15;
    private static final int TAB_LEFT = 16;
    private static final int TAB_RIGHT = 459;
    private static final int LIST_X = 20;
    private static final int LIST_WIDTH = 77;
    private static final int LIST_Y = 36;
    private static final int LIST_ROW_HEIGHT = 18;
    private static final int LIST_MOVE_WIDTH = 10;
    private static final int LIST_MOVE_X = 85;
    private static final int VISIBLE_ROWS = 11;
    private static final int LIST_SCROLL_X = 99;
    private static final int LIST_SCROLL_Y = LIST_Y;
    private static final int LIST_SCROLL_HEIGHT = 198;
    private static final int DETAIL_X = 104;
    private static final int DETAIL_WIDTH = 234;
    private static final int DISPLAY_DETAIL_WIDTH = 170;
    /**
     * The divider sits two pixels right of the display detail column.
     */
    private static final int DISPLAY_DIVIDER_X = DETAIL_X + DISPLAY_DETAIL_WIDTH + 2;
    private static final int DETAIL_HEADER_Y = LIST_Y - 1;
    private static final int DETAIL_NAME_Y = 52;
    private static final int CHANNEL_DETAIL_VIEW_Y = 69;
    private static final int CHANNEL_DETAIL_VISIBLE_ROWS = 10;
    private static final int CHANNEL_DETAIL_SCROLL_HEIGHT = 170;
    private static final int DETAIL_VIEW_Y = 69;
    private static final int DETAIL_ROW_HEIGHT = 17;
    private static final int DETAIL_VISIBLE_ROWS = 10;
    private static final int DETAIL_SCROLL_Y = 69;
    private static final int DETAIL_SCROLL_HEIGHT = 170;
    private static final int ADD_X = LIST_X + 1;
    private static final int ADD_Y = 240;
    private static final int SCREEN_PALETTE_SIZE = 16;
    private static final int BRIDGE_EXPORT_X = 38;
    private static final int BRIDGE_IMPORT_X = 55;
    private static final int COMPUTER_CONTENT_X = 21;
    private static final int COMPUTER_CONTENT_WIDTH = 434;
    private static final int COMPUTER_HELP_Y = LIST_Y + 1;
    private static final String COMPUTER_HELP_KEY = "gui.create_afn.bridge.computer.help.open_manual";
    private static final int COMPUTER_READ_Y = 52;
    private static final int COMPUTER_ACTIVATE_Y = 69;
    private static final int COMPUTER_CONFIGURE_Y = 86;
    private static final int COMPUTER_INPUT_Y = 121;
    /**
     * The input background is 32 pixels narrower than the content so the add button fits beside
     * it.
     */
    private static final int COMPUTER_INPUT_BACKGROUND_WIDTH = COMPUTER_CONTENT_WIDTH - 32;
    private static final int COMPUTER_INPUT_X = COMPUTER_CONTENT_X + 4;
    private static final int COMPUTER_INPUT_WIDTH = COMPUTER_INPUT_BACKGROUND_WIDTH - 8;
    private static final int COMPUTER_ADD_X = 430;
    private static final int COMPUTER_LIST_Y = 141;
    private static final int COMPUTER_LIST_WIDTH = 423;
    private static final int COMPUTER_LIST_ROW_HEIGHT = LIST_ROW_HEIGHT;
    private static final int COMPUTER_VISIBLE_ROWS = 5;
    private static final int COMPUTER_DELETE_X = 427;
    private static final int COMPUTER_SCROLL_X = 450;
    private static final int COMPUTER_SCROLL_HEIGHT = 88;
    private static final int SYNAXIS_ACTIVATION_Y = 72;
    private static final int SYNAXIS_RECEIVE_Y = 90;
    private static final int SYNAXIS_PUBLISH_Y = 108;
    private static final int SYNAXIS_TYPE_X = DETAIL_X + 44;
    private static final int SYNAXIS_CHECK_X = DETAIL_X + 155;
    private static final int SYNAXIS_TYPE_WIDTH = 108;
    private static final int SYNAXIS_BOOLEAN_STRENGTH_WIDTH = 28;
    private static final int SYNAXIS_BOOLEAN_TYPE_WIDTH = 77;
    private static final int SYNAXIS_BOOLEAN_STRENGTH_X = 228;
    private static final int SYNAXIS_CHECK_SIZE = 9;
    private static final int CANCEL_X = 422;
    private static final int SAVE_X = 440;
    private static final int BOTTOM_Y = 240;
    private static final int STATUS_X = LIST_X;
    private static final int STATUS_Y = 259;
    private static final int STATUS_WIDTH = PANEL_WIDTH - 2 * STATUS_X;
    private static final int SMALL_BUTTON_WIDTH = 14;
    private static final int SMALL_BUTTON_HEIGHT = 13;
    private static final int INPUT_BACKGROUND_INSET = 4;
    private static final int INPUT_CONTENT_INSET = 4;
    private static final int EDITOR_Y_OFFSET = 3;
    private static final int CHANNEL_EDITOR_Y_OFFSET = 2;
    private static final int VALUE_EDITOR_HEIGHT = 15;
    private static final int CHANNEL_EDITOR_LINE_HEIGHT = 9;
    private static final int NAME_EDITOR_Y_OFFSET = 4;
    private static final int EDITOR_X = DETAIL_X + 8;
    private static final int EDITOR_WIDTH = DETAIL_WIDTH - 8;
    /**
     * Width of a full input in the display detail column, bounded by the divider; split inputs
     * share it with a gap. For example, a width of 163 with gap 3 gives halves of 80 and 80.
     */
    private static final int DISPLAY_INPUT_WIDTH = columnInputWidth(DISPLAY_DETAIL_WIDTH,
            DISPLAY_DIVIDER_X - 3);
    private static final int SPLIT_INPUT_GAP = EDITOR_Y_OFFSET;
    /**
     * Integer division may drop one pixel, so the second half takes the remainder.
     */
    private static final int SPLIT_INPUT_WIDTH = (DISPLAY_INPUT_WIDTH - SPLIT_INPUT_GAP) / 2;
    private static final int SPLIT_SECOND_X = EDITOR_X - INPUT_BACKGROUND_INSET + SPLIT_INPUT_WIDTH + SPLIT_INPUT_GAP;
    private static final int SPLIT_SECOND_WIDTH = DISPLAY_INPUT_WIDTH - SPLIT_INPUT_WIDTH - SPLIT_INPUT_GAP;
    private static final int SPLIT_EDITOR_WIDTH = SPLIT_INPUT_WIDTH - INPUT_CONTENT_INSET * 2;
    private static final int RULE_HELP_SIZE = 12;
    private static final float RULE_PREVIEW_TEXT_SCALE = 0.82F;
    private static final int RULE_PREVIEW_BORDER = 0x806E5B51;
    private static final int RULE_PREVIEW_BACKGROUND = 0xE62A2421;
    private static final float TOOLTIP_Z = 9000.0F;
    private static final int BINDING_LIST_X = DETAIL_X + 4;
    private static final int TIMED_ACTIVATION_SLIDER_HEIGHT = 13;
    private static final int TIMED_ACTIVATION_SLIDER_GAP = 6;
    private static final int BINDING_DELETE_WIDTH = 15;
    private static final int SYNAXIS_LIST_ACTIVATION_X = 71;
    private static final int SYNAXIS_LIST_RECEIVE_X = SYNAXIS_LIST_ACTIVATION_X + 8;
    private static final int SYNAXIS_LIST_PUBLISH_X = SYNAXIS_LIST_RECEIVE_X + 8;
    private static final int SYNAXIS_LIST_TOGGLE_WIDTH = 7;
    private static final int DISPLAY_CONTROL_X = EDITOR_X;
    private static final int DISPLAY_CONTROL_WIDTH = DISPLAY_INPUT_WIDTH - INPUT_CONTENT_INSET * 2;
    private static final int MAP_TOOL_GAP = EDITOR_Y_OFFSET;
    /**
     * The rotate and refresh buttons share the control width, with any odd pixel going to refresh.
     */
    private static final int MAP_ROTATE_WIDTH = (DISPLAY_CONTROL_WIDTH - MAP_TOOL_GAP) / 2;
    private static final int MAP_REFRESH_X = DISPLAY_CONTROL_X + MAP_ROTATE_WIDTH + MAP_TOOL_GAP;
    private static final int MAP_REFRESH_WIDTH = DISPLAY_CONTROL_WIDTH - MAP_ROTATE_WIDTH - MAP_TOOL_GAP;
    private static final int MAP_FAVORITE_SHELL_X = EDITOR_X - INPUT_CONTENT_INSET;
    private static final int MAP_FAVORITE_ACTION_WIDTH = SMALL_BUTTON_WIDTH;
    private static final int MAP_FAVORITE_ACTION_X = MAP_FAVORITE_SHELL_X + DISPLAY_INPUT_WIDTH -
            MAP_FAVORITE_ACTION_WIDTH;
    private static final int MAP_FAVORITE_SHELL_WIDTH = DISPLAY_INPUT_WIDTH - MAP_FAVORITE_ACTION_WIDTH -
            SPLIT_INPUT_GAP;
    private static final int MAP_FAVORITE_EDITOR_X = MAP_FAVORITE_SHELL_X + INPUT_CONTENT_INSET;
    private static final int MAP_FAVORITE_EDITOR_WIDTH = MAP_FAVORITE_SHELL_WIDTH - INPUT_CONTENT_INSET * 2;
    private static final int CHART_RANGE_GAP = SPLIT_INPUT_GAP;
    /**
     * Both chart range fields fit inside the favorite shell width, leaving room for the action
     * button on the right.
     */
    private static final int CHART_RANGE_SHELL_WIDTH = (MAP_FAVORITE_SHELL_WIDTH - CHART_RANGE_GAP) / 2;
    private static final int CHART_RANGE_SECOND_X = MAP_FAVORITE_SHELL_X + CHART_RANGE_SHELL_WIDTH +
            CHART_RANGE_GAP;
    private static final int DISPLAY_VISIBILITY_WIDTH = 16;
    private static final int DISPLAY_VISIBILITY_HEIGHT = 16;
    private static final int BACKPLANE_X = DISPLAY_DIVIDER_X + 8;
    private static final int BACKPLANE_Y = 53;
    private static final int PORT_MARKER_SIZE = 6;
    private final List<BridgeScreenDraft.DraftChannel> channels = new ArrayList<>();
    private final List<String> displayOrder = new ArrayList<>();
    // Client draft whitelist of computer ids.
    private final List<Integer> computerWhitelist = new ArrayList<>();

    private BridgeSnapshotPayload snapshot;
    private BridgeScreenDraft.Page page = BridgeScreenDraft.Page.CHANNELS;
    private String selectedId = "";
    private int listOffset;
    private int detailOffset;
    private int computerListOffset;
    private boolean screenEnabled = true;
    private boolean computerRead;
    private boolean computerActivate;
    private boolean computerConfigure;
    private boolean initializedDraft;
    private boolean buildingWidgets;
    // Local-edit snapshot barrier; routine server snapshots must not overwrite in-progress input.
    private boolean dirty;
    private boolean awaitingResponse;
    private int awaitingResponseTicks;
    private Component localStatus = Component.empty();
    private boolean localStatusWarning;
    private String pendingInfiniteRangeChannelId = "";
    private boolean pendingSkipInfiniteRangeConfirmation;
    private int savePressedTicks;
    // Id of the channel whose appearance dropdown is open; empty when closed.
    private String appearanceDropdownChannelId = "";
    private int appearanceDropdownOffset;
    private int appearanceDropdownSelected;
    private float uiScale = 1.0F;
    private final ClientTooltipPositioner tooltipPositioner = this::positionTooltip;
    private ScaledGuiTransform screenTransform = new ScaledGuiTransform(0, 0, 1.0F);

    // Every optional dependency is probed once.
    private final boolean synaxisAvailable = ModList.get().isLoaded("synaxis");
    private final boolean computerCraftAvailable = ModList.get().isLoaded("computercraft");
    private final List<BridgeScreenDraft.Page> visiblePages;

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

    /**
     * Converts to menu-relative coordinates, then shows at most one tooltip: the first matching
     * branch wins, so the order of checks decides which tooltip appears where hit areas overlap.
     */
    private void renderContextTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = mouseX - leftPos;
        int y = mouseY - topPos;
        Page hoveredTab = tabAt(x, y);
        // An unavailable tab is reported before anything else so its hover never falls through to
        // a control under the same point.
        if (hoveredTab != null && !pageAvailable(hoveredTab)) {
            renderScaledTooltip(graphics, Component.translatable(hoveredTab == Page.SYNAXIS
                    ? "screen.create_afn.bridge.tab.synaxis.unavailable"
                    : "screen.create_afn.bridge.tab.computer.unavailable"), mouseX, mouseY);
            return;
        }
        // Cancel and save sit on the bottom bar of every page and are checked before page-specific
        // controls.
        if (inside(x, y, 422, 240, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.cancel"), mouseX, mouseY);
        } else if (inside(x, y, 440, 240, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.save"), mouseX, mouseY);
        } else if (page != Page.DISPLAY && inside(x, y, 38, 240, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.config.export"), mouseX, mouseY);
        } else if (page != Page.DISPLAY && inside(x, y, 55, 240, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.config.import"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && screenColorListHit(x, y)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.color.list_button.tooltip"), mouseX, mouseY);
        } else if ((page == Page.CHANNELS || page == Page.SYNAXIS) && inside(x, y, 21, 240, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.channel.add"), mouseX, mouseY);
        } else if ((page == Page.CHANNELS || page == Page.DISPLAY || page == Page.SYNAXIS)
                && renderChannelHeaderTooltip(graphics, mouseX, mouseY, x, y)) {
            // the helper already rendered its tooltip; nothing further to show
        } else if (page == Page.SYNAXIS && renderSynaxisPortTooltip(graphics, mouseX, mouseY)) {
        } else if (page == Page.DISPLAY && renderMapFavoriteTooltip(graphics, mouseX, mouseY, x, y)) {
        } else if (page == Page.DISPLAY && renderChartComponentTooltip(graphics, mouseX, mouseY, x, y)) {
        } else if (page == Page.DISPLAY && selected() != null && isLogisticsInteraction(selected().appearance)
                && logisticsEditors.stream().anyMatch(editor -> editor.isMouseOver(mouseX, mouseY))) {
            renderWrappedTooltip(graphics, Component.translatable("gui.create_afn.bridge.logistics.help"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && supportsInteractionMode(selected())
                && detailRowVisible(displayLayout(selected()).showNameRow())
                && inside(x, y, 112, detailRowY(displayLayout(selected()).showNameRow()), DISPLAY_CONTROL_WIDTH, 16)) {
            renderScaledTooltip(graphics, Component.translatable(selected().showName
                    ? "gui.create_afn.bridge.display.show_name.on" : "gui.create_afn.bridge.display.show_name.off"),
                    mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && supportsInteractionMode(selected())
                && detailRowVisible(displayLayout(selected()).showIdleRow())
                && inside(x, y, 112, detailRowY(displayLayout(selected()).showIdleRow()), DISPLAY_CONTROL_WIDTH, 16)) {
            renderScaledTooltip(graphics, Component.translatable(selected().showIdle
                    ? "gui.create_afn.bridge.display.show_idle.on"
                    : "gui.create_afn.bridge.display.show_idle.off"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && supportsInteractionMode(selected())
                && detailRowVisible(displayLayout(selected()).renderOutputRuleRow())
                && inside(x, y, 112, detailRowY(displayLayout(selected()).renderOutputRuleRow()), DISPLAY_CONTROL_WIDTH, 16)) {
            renderScaledTooltip(graphics, Component.translatable(selected().renderOutputRule
                    ? "gui.create_afn.bridge.display.render_output_rule.on"
                    : "gui.create_afn.bridge.display.render_output_rule.off"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && supportsInteractionMode(selected())
                && detailRowVisible(displayLayout(selected()).interactionEnabledRow())
                && inside(x, y, 112, detailRowY(displayLayout(selected()).interactionEnabledRow()), DISPLAY_CONTROL_WIDTH, 16)) {
            renderScaledTooltip(graphics, Component.translatable(selected().interactionEnabled
                    ? "gui.create_afn.bridge.display.interaction_enabled.on"
                    : "gui.create_afn.bridge.display.interaction_enabled.off"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && supportsInteractionMode(selected())
                && detailRowVisible(displayLayout(selected()).changeConfirmationRow())
                && inside(x, y, 112, detailRowY(displayLayout(selected()).changeConfirmationRow()), DISPLAY_CONTROL_WIDTH, 16)) {
            renderScaledTooltip(graphics, Component.translatable(selected().changeConfirmation
                    ? "gui.create_afn.bridge.display.change_confirmation.on"
                    : "gui.create_afn.bridge.display.change_confirmation.off"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && displayLayout(selected()).integerAdjustmentRow() >= 0
                && detailRowVisible(displayLayout(selected()).integerAdjustmentRow())
                && inside(x, y, 112, detailRowY(displayLayout(selected()).integerAdjustmentRow()), DISPLAY_CONTROL_WIDTH, 16)) {
            renderScaledTooltip(graphics, Component.translatable(selected().integerAdjustment
                    ? "gui.create_afn.bridge.display.integer_adjustment.on"
                    : "gui.create_afn.bridge.display.integer_adjustment.off"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && displayLayout(selected()).mapBackgroundRow() >= 0
                && detailRowVisible(displayLayout(selected()).mapBackgroundRow())
                && inside(x, y, 112, detailRowY(displayLayout(selected()).mapBackgroundRow()), DISPLAY_CONTROL_WIDTH, 16)) {
            renderScaledTooltip(graphics, Component.translatable(selected().mapBackgroundHidden
                    ? "gui.create_afn.bridge.display.map_background_hidden.on"
                    : "gui.create_afn.bridge.display.map_background_hidden.off"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && displayLayout(selected()).mapDynamicRotationRow() >= 0
                && detailRowVisible(displayLayout(selected()).mapDynamicRotationRow())
                && inside(x, y, 112, detailRowY(displayLayout(selected()).mapDynamicRotationRow()), DISPLAY_CONTROL_WIDTH, 16)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.display.map_dynamic_rotation.hint"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && mapSourceBitAt(x, y, displayLayout(selected())) != 0) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.display.map_source.hint"), mouseX, mouseY);
        } else if (page == Page.COMPUTER && inside(x, y, 21, 52, 434, 14)) {
            renderScaledTooltip(graphics, computerPermissionTooltip(0), mouseX, mouseY);
        } else if (page == Page.COMPUTER && inside(x, y, 21, 69, 434, 14)) {
            renderScaledTooltip(graphics, computerPermissionTooltip(1), mouseX, mouseY);
        } else if (page == Page.COMPUTER && inside(x, y, 21, 86, 434, 14)) {
            renderScaledTooltip(graphics, computerPermissionTooltip(2), mouseX, mouseY);
        } else if (page == Page.COMPUTER && inside(x, y, 430, 122, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.computer.add"), mouseX, mouseY);
        } else if (page == Page.COMPUTER && renderComputerListTooltip(graphics, mouseX, mouseY, x, y)) {
        } else if (page == Page.CHANNELS && renderChannelTooltip(graphics, mouseX, mouseY, x, y)) {
        } else if (page == Page.SYNAXIS && showsBooleanInputStrength(selected())
                && inside(x, y, 228, 72, 28, 16)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.synaxis.boolean_strength.current",
                    selected().booleanStrength), mouseX, mouseY);
        } else if (page == Page.SYNAXIS && inside(x, y, 259, 74, 9, 9)) {
            renderScaledTooltip(graphics, synaxisPortStateTooltip(selected(), selected() == null ? null : selected().activation,
                    DraggedPort.ACTIVATION), mouseX, mouseY);
        } else if (page == Page.SYNAXIS && inside(x, y, 259, 92, 9, 9)) {
            renderScaledTooltip(graphics, synaxisPortStateTooltip(selected(), selected() == null ? null : selected().receive,
                    DraggedPort.RECEIVE), mouseX, mouseY);
        } else if (page == Page.SYNAXIS && inside(x, y, 259, 110, 9, 9)) {
            renderScaledTooltip(graphics, synaxisPortStateTooltip(selected(), selected() == null ? null : selected().publish,
                    DraggedPort.PUBLISH), mouseX, mouseY);
        }
    }

    /**
     * Handles the favourite record button on the header row and, per saved favourite, the delete
     * and use buttons; returns true only when a tooltip was drawn.
     */
    private boolean renderMapFavoriteTooltip(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        DraftChannel selected = selected();
        if (selected == null || !isMapInteraction(selected.appearance)) {
            return false;
        }
        DisplayLayout layout = displayLayout(selected);
        if (layout.favoriteHeaderRow() >= 0 && detailRowVisible(layout.favoriteHeaderRow())
                && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(layout.favoriteHeaderRow()) + 2, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.map.favorite_record"), mouseX, mouseY);
            return true;
        }
        // All action buttons share one 14-pixel column, so pointers outside it end the search
        // early.
        if (layout.firstFavoriteRow() < 0 || x < MAP_FAVORITE_ACTION_X
                || x >= MAP_FAVORITE_ACTION_X + 14) {
            return false;
        }
        for (int index = 0; index < selected.mapFavorites.size(); index++) {
            // Each favourite takes two rows, a name row and a coordinates row; favourite 1 with
            // the first row at 10 uses rows 12 and 13.
            int nameRow = layout.firstFavoriteRow() + index * 2;
            int coordinatesRow = nameRow + 1;
            if (detailRowVisible(nameRow)
                    && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(nameRow) + 1, 14, 14)) {
                renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.map.favorite_delete"), mouseX, mouseY);
                return true;
            }
            if (detailRowVisible(coordinatesRow)
                    && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(coordinatesRow) + 1, 14, 14)) {
                renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.map.favorite_use"), mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    /**
     * Same pattern as map favourites for chart components, with a delete button on each
     * component's name row.
     */
    private boolean renderChartComponentTooltip(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        DraftChannel selected = selected();
        if (selected == null || !hasComponentNames(selected.appearance)) {
            return false;
        }
        DisplayLayout layout = displayLayout(selected);
        if (layout.chartHeaderRow() >= 0 && detailRowVisible(layout.chartHeaderRow())
                && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(layout.chartHeaderRow()) + 2, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.chart.component_add"), mouseX, mouseY);
            return true;
        }
        if (layout.firstChartRow() < 0 || x < MAP_FAVORITE_ACTION_X
                || x >= MAP_FAVORITE_ACTION_X + 14) {
            return false;
        }
        for (int index = 0; index < selected.chartComponents.size(); index++) {
            // Components have a variable row stride taken from the channel, unlike the fixed two
            // rows per map favourite.
            int nameRow = layout.firstChartRow() + index * componentRowStride(selected);
            if (detailRowVisible(nameRow) && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(nameRow) + 1, 14, 14)) {
                renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.chart.component_delete"), mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    /**
     * Header buttons for the selected channel, all 16x16 at y 35; their x positions come from the
     * helpers so they follow the header layout.
     */
    private boolean renderChannelHeaderTooltip(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        DraftChannel selected = selected();
        if (selected == null) {
            return false;
        }
        if (inside(x, y, receiveModeX(), 35, 16, 16)) {
            renderScaledTooltip(graphics, channelReceiveModeTooltip(selected), mouseX, mouseY);
            return true;
        }
        if (inside(x, y, displayVisibilityX(), 35, 16, 16)) {
            renderScaledTooltip(graphics, displayStateTooltip(selected), mouseX, mouseY);
            return true;
        }
        if (inside(x, y, deleteX(), 35, 16, 16)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.channel.remove"), mouseX, mouseY);
            return true;
        }
        if (inside(x, y, infiniteRangeX(), 35, 16, 16)) {
            // The infinite range tooltip is multi-line, hence wrapped rendering.
            renderWrappedTooltip(graphics, infiniteRangeTooltip(selected), mouseX, mouseY);
            return true;
        }
        return false;
    }

    /**
     * With no channel this falls back to send only.
     */
    private Component channelReceiveModeTooltip(DraftChannel channel) {
        return Component.translatable(channel != null && channel.receiveEnabled
                ? "gui.create_afn.bridge.channel.state.send_receive"
                : "gui.create_afn.bridge.channel.state.send_only");
    }

    private Component displayStateTooltip(DraftChannel channel) {
        return Component.translatable(channel != null && channel.displayed
                ? "gui.create_afn.bridge.display.state.shown"
                : "gui.create_afn.bridge.display.state.hidden");
    }

    private List<Component> infiniteRangeTooltip(DraftChannel channel) {
        // Unlike the other tooltip builders this does not tolerate a null channel; the only caller
        // checks selected() first.
        return LongSignalTooltip.lines(menu, channel.id);
    }

    private Component computerPermissionTooltip(int permission) {
        // Indices 0, 1 and 2 match the three permission rows on the computer page; any other index
        // reads as disabled.
        boolean enabled = switch (permission) {case 0 -> computerRead; case 1 -> computerActivate; case 2 -> computerConfigure; default -> false;};
        // An unknown index reuses the read key name, so it still yields a translatable key rather
        // than a malformed one.
        String name = switch (permission) {case 0 -> "read"; case 1 -> "activate"; case 2 -> "configure"; default -> "read";};
        return Component.translatable("gui.create_afn.bridge.computer.state." + name + (enabled ? ".enabled" : ".disabled"));
    }

    private boolean renderComputerListTooltip(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        int row = computerRowAt(x, y);
        if (row < 0) {
            return false;
        }
        int index = computerListOffset + row;
        // No bounds check here: computerRowAt must only return rows that map to an existing
        // whitelist entry after adding computerListOffset, or get() throws.
        int computerId = computerWhitelist.get(index);
        // Each computer row is 18 pixels tall starting at y 141; the 14x14 remove button sits one
        // pixel below the row top, so row 2 tests y 178 to 191.
        if (inside(x, y, 427, 141 + row * 18 + 1, 14, 14)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.computer.remove", computerId), mouseX, mouseY);
        } else {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.computer.allowed", computerId), mouseX, mouseY);
        }
        return true;
    }

    private Component synaxisPortStateTooltip(DraftChannel channel, DraftPort port, DraggedPort side) {
        // The activation port is reported even for channels without synaxis support; receive and
        // publish fall back to the unsupported text in that case, as do a null channel or port.
        if (channel == null || port == null || side != DraggedPort.ACTIVATION && !channel.supportsSynaxis()) {
            return Component.translatable("gui.create_afn.bridge.synaxis.unsupported");
        }
        String direction = switch (side) {case ACTIVATION -> "activation"; case RECEIVE -> "receive"; case PUBLISH -> "publish"; default -> "receive";};
        return Component.translatable("gui.create_afn.bridge.synaxis.port.state." + direction + (port.enabled ? ".enabled" : ".disabled"));
    }
    private EditBox secondaryFrequencyBox;
    private MailboxPeriodSlider timedActivationSlider;
    private boolean draggingTimedActivation;
    private EditBox minimumBox;
    private EditBox maximumBox;
    private EditBox computerIdBox;
    private final List<MapFavoriteEditors> mapFavoriteEditors = new ArrayList<>();
    private final List<ChartComponentEditors> chartComponentEditors = new ArrayList<>();
    private final List<FrequencyAutoComplete> frequencyCompletions = new ArrayList<>();
    private BridgeMultiLineEditBox observedAuxiliarySyntaxFocus;
    private String cachedSyntaxErrorText = "";
    private int cachedSyntaxErrorWidth = -1;
    private List<FormattedCharSequence> cachedSyntaxErrorLines = List.of();
    private final BridgeScreenLayoutEditor screenLayoutEditor = new BridgeScreenLayoutEditor();
    private boolean screenLayoutDirty;
    /**
     * Layout id to display name, handed to the layout editor on every render.
     */
    private final Map<UUID, String> screenLayoutNames = new HashMap<>();
    private UUID selectedScreenLayoutId;

    /**
     * Same visuals as the Component overload below, but takes a plain string and always uses the
     * default label color.
     */
    private void drawSegmentButton(GuiGraphics graphics, int x, int y, int width, String label, boolean active) {
        // Active and inactive segments differ only in fill and underline colors; height is fixed
        // at 16 pixels.
        graphics.fill(leftPos + x, topPos + y, leftPos + x + width, topPos + y + 16, active ? 0x805C4038 : 0x603C2926);
        // One-pixel underline along the bottom row, inset 1 pixel at each end.
        graphics.fill(leftPos + x + 1, topPos + y + 15, leftPos + x + width - 1, topPos + y + 16, active ? 0xFFB68E73 : 0x805D4035);
        // Label width is capped at 4 less than the button so the text keeps a margin inside the
        // segment.
        drawSmallCentered(graphics, Component.literal(label), leftPos + x + width / 2, topPos + y + 3, width - 4, 0xF0DFBF);
    }

    private void drawSegmentButton(GuiGraphics graphics, int x, int y, int width, Component label, boolean active) {
        drawSegmentButton(graphics, x, y, width, label, active, 0xF0DFBF);
    }

    private void drawSegmentButton(GuiGraphics graphics, int x, int y, int width, Component label, boolean active, int labelColor) {
        graphics.fill(leftPos + x, topPos + y, leftPos + x + width, topPos + y + 16, active ? 0x805C4038 : 0x603C2926);
        graphics.fill(leftPos + x + 1, topPos + y + 15, leftPos + x + width - 1, topPos + y + 16, active ? 0xFFB68E73 : 0x805D4035);
        drawSmallCentered(graphics, label, leftPos + x + width / 2, topPos + y + 3, width - 4, labelColor);
    }

    /**
     * Draws the display tab: the channel header, the layout preview, then every detail row the
     * current appearance enables, clipped to the scrolling detail viewport.
     */
    private void renderDisplayPage(GuiGraphics graphics) {
        drawAddChannelButton(graphics);
        BridgeScreenDraft.DraftChannel selected = selected();
        // With no channel selected only a placeholder is drawn; none of the detail rows or the
        // scrollbar are rendered.
        if (selected == null) {
            drawCentered(graphics, Component.translatable("gui.create_afn.bridge.channels"), leftPos + 104 + detailWidth() / 2, topPos + 115, detailWidth() - 8, 0xBDA58D);
            return;
        }
        renderChannelHeader(graphics, selected);
        renderWideScreenLayout(graphics, selected);
        drawInputBackground(graphics, 52);
        DisplayLayout layout = displayLayout(selected);
        // Clips all detail rows to the scroll viewport; it must be paired with the disableScissor
        // at the end of this method.
        screenTransform.enableScissor(graphics, 104, 69, detailScrollX(), 239);
        if (supportsInteractionMode(selected)) {
            if (detailRowVisible(layout.appearanceLabelRow()))
                drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.display.appearance"), layout.appearanceLabelRow());
            if (detailRowVisible(layout.appearanceControlRow()))
                renderAppearanceSelector(graphics, selected, layout.appearanceControlRow());
            // A negative row index means the layout has no such row for this appearance; each
            // optional row is checked this way before testing visibility.
            if (layout.barHorizontalRow() >= 0 && detailRowVisible(layout.barHorizontalRow()))
                drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.barHorizontalRow()), DISPLAY_CONTROL_WIDTH,
                        Component.translatable("gui.create_afn.bridge.display.appearance.bar_horizontal"),
                        selected.barHorizontal);
            if (detailRowVisible(layout.paletteRow()))
                drawSegmentButton(graphics, 108 + 4, detailRowY(layout.paletteRow()), DISPLAY_CONTROL_WIDTH,
                        Component.translatable("gui.create_afn.bridge.color.list_button"),
                        false);
            if (detailRowVisible(layout.showNameRow()))
                drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.showNameRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.show_name"), selected.showName);
            if (detailRowVisible(layout.showIdleRow()))
                drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.showIdleRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.show_idle"), selected.showIdle);
            if (detailRowVisible(layout.interactionEnabledRow()))
                drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.interactionEnabledRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.interaction_enabled"), selected.interactionEnabled);
            if (detailRowVisible(layout.renderOutputRuleRow()))
                drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.renderOutputRuleRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.render_output_rule"), selected.renderOutputRule);
            if (detailRowVisible(layout.changeConfirmationRow()))
                drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.changeConfirmationRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.change_confirmation.short"), selected.changeConfirmation);
        }
        // Dialogue display row graphics
        if (layout.dialogueShowAvatarRow() >= 0 && detailRowVisible(layout.dialogueShowAvatarRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.dialogueShowAvatarRow()), DISPLAY_CONTROL_WIDTH,
                    Component.translatable("gui.create_afn.bridge.dialogue.show_avatar"), selected.dialogueShowAvatar);
        if (layout.dialogueShowSenderRow() >= 0 && detailRowVisible(layout.dialogueShowSenderRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.dialogueShowSenderRow()), DISPLAY_CONTROL_WIDTH,
                    Component.translatable("gui.create_afn.bridge.dialogue.show_name"), selected.dialogueShowSender);
        if (layout.dialogueShowMessageRow() >= 0 && detailRowVisible(layout.dialogueShowMessageRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.dialogueShowMessageRow()), DISPLAY_CONTROL_WIDTH,
                    Component.translatable("gui.create_afn.bridge.dialogue.show_message"), selected.dialogueShowMessage);
        if (layout.dialogueClearRow() >= 0 && detailRowVisible(layout.dialogueClearRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.dialogueClearRow()), DISPLAY_CONTROL_WIDTH,
                    Component.translatable("gui.create_afn.bridge.dialogue.allow_clear"), (selected.mapSourceMask & 0x200000) != 0);
        if (layout.dialogueAvatarLabelRow() >= 0 && detailRowVisible(layout.dialogueAvatarLabelRow()))
            drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.dialogue.send_avatar"), layout.dialogueAvatarLabelRow());
        if (layout.dialogueNameLabelRow() >= 0 && detailRowVisible(layout.dialogueNameLabelRow()))
            drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.dialogue.send_name"), layout.dialogueNameLabelRow());
        if (layout.dialogueAvatarControlRow() >= 0 && detailRowVisible(layout.dialogueAvatarControlRow()))
            drawInputBackgroundAt(graphics, 108, detailRowY(layout.dialogueAvatarControlRow()), inputWidth());
        if (layout.dialogueNameControlRow() >= 0 && detailRowVisible(layout.dialogueNameControlRow()))
            drawInputBackgroundAt(graphics, 108, detailRowY(layout.dialogueNameControlRow()), inputWidth());
        if (layout.integerAdjustmentRow() >= 0 && detailRowVisible(layout.integerAdjustmentRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.integerAdjustmentRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.integer_adjustment"), selected.integerAdjustment);
        if (layout.presetsLabelRow() >= 0 && detailRowVisible(layout.presetsLabelRow()))
            drawGroupLabel(graphics, Component.translatable(presetLabelKey(selected)), layout.presetsLabelRow());
        // Logistics appearances draw their own groups in place of the single presets editor.
        if (isLogisticsInteraction(selected.appearance)) {
            renderLogisticsGroups(graphics, selected, layout);
        } else if (layout.presetsControlRow() >= 0) {
            int presetY = detailRowY(layout.presetsControlRow());
            // The presets editor spans several rows, so instead of the single-row visibility test
            // it is drawn whenever any part of it overlaps the viewport, which is visibleRows
            // times the 17-pixel row pitch.
            if (presetY < detailViewY() + detailVisibleRows() * 17
                    && presetY + presetsEditorHeight(selected) + 2 > detailViewY())
                drawInputBackgroundAt(graphics, 108, presetY, inputWidth(), presetsEditorHeight(selected) + 2);
        }
        if (layout.mapBackgroundRow() >= 0 && detailRowVisible(layout.mapBackgroundRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.mapBackgroundRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.map_background_hidden"), selected.mapBackgroundHidden);
        // Connection, distance and coordinates are stored as hide bits, so the toggle shows on
        // when the bit is clear; the rotation, entity and hostile toggles that follow use set
        // bits.
        if (layout.mapConnectionRow() >= 0 && detailRowVisible(layout.mapConnectionRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.mapConnectionRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.map_connection"), (selected.mapSourceMask & 8) == 0);
        if (layout.mapDistanceRow() >= 0 && detailRowVisible(layout.mapDistanceRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.mapDistanceRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.map_distance"), (selected.mapSourceMask & 0x10) == 0);
        if (layout.mapCoordinatesRow() >= 0 && detailRowVisible(layout.mapCoordinatesRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.mapCoordinatesRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.map_coordinates"), (selected.mapSourceMask & 0x80) == 0);
        if (layout.mapToolsRow() >= 0 && detailRowVisible(layout.mapToolsRow())) {
            int toolsY = detailRowY(layout.mapToolsRow());
            drawSegmentButton(graphics, 108 + 4, toolsY, MAP_ROTATE_WIDTH, Component.translatable("gui.create_afn.bridge.map.rotate"), false);
            drawSegmentButton(graphics, MAP_REFRESH_X, toolsY, MAP_REFRESH_WIDTH, Component.translatable("gui.create_afn.bridge.map.refresh"), false);
        }
        if (layout.mapDynamicRotationRow() >= 0 && detailRowVisible(layout.mapDynamicRotationRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.mapDynamicRotationRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.map_dynamic_rotation"), (selected.mapSourceMask & 0x2000) != 0);
        if (layout.mapShowEntitiesRow() >= 0 && detailRowVisible(layout.mapShowEntitiesRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.mapShowEntitiesRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.map_show_entities"), (selected.mapSourceMask & 0x20000) != 0);
        if (layout.mapShowHostilesRow() >= 0 && detailRowVisible(layout.mapShowHostilesRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.mapShowHostilesRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.map_show_hostiles"), (selected.mapSourceMask & 0x40000) != 0);
        drawMapSourceRow(graphics, layout.mapGridRow(), selected.mapSourceMask);
        if (layout.rangeLabelRow() >= 0 && detailRowVisible(layout.rangeLabelRow()))
            drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.display.range"), layout.rangeLabelRow());
        if (layout.rangeControlRow() >= 0 && detailRowVisible(layout.rangeControlRow())) {
            int rangeY = detailRowY(layout.rangeControlRow());
            drawInputBackground(graphics, rangeY, SPLIT_INPUT_WIDTH);
            drawInputBackgroundAt(graphics, SPLIT_SECOND_X, rangeY, SPLIT_SECOND_WIDTH);
        }
        if (layout.charsetLabelRow() >= 0 && detailRowVisible(layout.charsetLabelRow()))
            drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.display.charset"), layout.charsetLabelRow());
        if (layout.charsetControlRow() >= 0 && detailRowVisible(layout.charsetControlRow()))
            drawInputBackground(graphics, detailRowY(layout.charsetControlRow()));
        if (layout.chartHeaderRow() >= 0 && detailRowVisible(layout.chartHeaderRow())) {
            // Switch and chart appearances share these rows and differ only in the header label.
            drawGroupLabel(graphics, Component.translatable("switch".equals(selected.appearance)
                            ? "gui.create_afn.bridge.switch.components"
                            : "gui.create_afn.bridge.chart.components"),
                    layout.chartHeaderRow());
            // The count is shown against a fixed maximum of 8; at that limit the add button turns
            // the dimmer color.
            drawSmallString(graphics, Component.translatable("gui.create_afn.bridge.chart.component_count",
                            selected.chartComponents.size(), 8).getString(), leftPos + 104 + 47,
                    topPos + detailRowY(layout.chartHeaderRow()) + 6, 0xBDA58D);
            drawSegmentButton(graphics, MAP_FAVORITE_ACTION_X, detailRowY(layout.chartHeaderRow()) + 2, 14,
                    Component.literal("+"), false,
                    selected.chartComponents.size() < 8 ? 0xF0DFBF : 0xC8B8A7);
        }
        if (layout.firstChartRow() >= 0) {
            for (int componentIndex = 0; componentIndex < selected.chartComponents.size(); componentIndex++) {
                // Each component takes componentRowStride rows, and its range row directly follows
                // the name row.
                int nameRow = layout.firstChartRow() + componentIndex * componentRowStride(selected);
                int rangeRow = nameRow + 1;
                if (detailRowVisible(nameRow)) {
                    int rowY = detailRowY(nameRow);
                    drawInputBackgroundAt(graphics, 108, rowY, MAP_FAVORITE_SHELL_WIDTH);
                    drawSegmentButton(graphics, MAP_FAVORITE_ACTION_X, rowY + 1, 14,
                            Component.literal("×"), false, 0xF0DFBF);
                }
                // Only real charts have a range row; for other appearances the row after the name
                // is not drawn here.
                if (isRealChart(selected.appearance) && detailRowVisible(rangeRow)) {
                    int rowY = detailRowY(rangeRow);
                    drawInputBackgroundAt(graphics, 108, rowY, CHART_RANGE_SHELL_WIDTH);
                    drawInputBackgroundAt(graphics, CHART_RANGE_SECOND_X, rowY, CHART_RANGE_SHELL_WIDTH);
                }
            }
        }
        if (layout.favoriteHeaderRow() >= 0 && detailRowVisible(layout.favoriteHeaderRow())) {
            drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.map.favorites"), layout.favoriteHeaderRow());
            drawSmallString(graphics, Component.translatable("gui.create_afn.bridge.map.favorite_count", selected.mapFavorites.size(), 16).getString(), leftPos + 104 + 42, topPos + detailRowY(layout.favoriteHeaderRow()) + 6, 0xBDA58D);
            // Favorites are capped at 16; at the cap the add button is drawn in the dimmer color.
            drawSegmentButton(graphics, MAP_FAVORITE_ACTION_X, detailRowY(layout.favoriteHeaderRow()) + 2, 14, Component.literal("+"), false, selected.mapFavorites.size() < 16 ? 0xF0DFBF : 0xC8B8A7);
        }
        if (layout.firstFavoriteRow() >= 0) {
            for (int index = 0; index < selected.mapFavorites.size(); index++) {
                // Each favorite takes exactly two rows, name then coordinates; for example,
                // favorite 3 starts at firstFavoriteRow + 6.
                int nameRow = layout.firstFavoriteRow() + index * 2;
                int coordinateRow = nameRow + 1;
                if (detailRowVisible(nameRow)) {
                    int rowY = detailRowY(nameRow);
                    drawInputBackgroundAt(graphics, 108, rowY, MAP_FAVORITE_SHELL_WIDTH);
                    drawSegmentButton(graphics, MAP_FAVORITE_ACTION_X, rowY + 1, 14, Component.literal("×"), false, 0xF0DFBF);
                }
                if (detailRowVisible(coordinateRow)) {
                    int rowY = detailRowY(coordinateRow);
                    drawInputBackgroundAt(graphics, 108, rowY, MAP_FAVORITE_SHELL_WIDTH);
                    drawSegmentButton(graphics, MAP_FAVORITE_ACTION_X, rowY + 1, 14, Component.literal("→"), false, 0xF0DFBF);
                }
            }
        }
        // Closes the clip opened above, before the scrollbar, which lies outside the viewport and
        // must not be clipped.
        graphics.disableScissor();
        renderDetailScrollbar(graphics);
    }

    /**
     * Draws the layout editor in its own clipped area and, when a channel is given, the color list
     * button and panel on top of it.
     */
    private void renderWideScreenLayout(GuiGraphics graphics, BridgeScreenDraft.DraftChannel selected) {
        screenTransform.enableScissor(graphics, 284, 53, 454, 234);
        screenLayoutEditor.render(graphics, font, leftPos, topPos, selectedScreenLayoutId, screenLayoutNames);
        // The editor clip is closed before the color list is drawn, so the panel can extend beyond
        // the editor area.
        graphics.disableScissor();
        if (selected != null) {
            drawSegmentButton(graphics, colorListButtonX(), colorListButtonY(), 62,
                    Component.translatable("gui.create_afn.bridge.color.list_button"), false);
            renderColorListPanel(graphics, selected);
        }
        drawSmallString(graphics, Component.translatable("gui.create_afn.bridge.display.layout").getString(), leftPos + 284, topPos + 53 - 13, 0xBDA58D);
    }

    /**
     * Palette slots run right to left from 436, one every 18 pixels; for example, target 2 gives
     * 400.
     */
    private static int screenPaletteX(int target) {
        return 436 - target * 18;
    }

    private static int colorListButtonX() {
        return 390;
    }

    private static int colorListButtonY() {
        return 37;
    }

    /**
     * The hit test uses the same 62x16 rectangle the button is drawn with; change both together.
     */
    private boolean screenColorListHit(int x, int y) {
        return inside(x, y, colorListButtonX(), colorListButtonY(), 62, 16);
    }
    // Channel id to board list.
    private final Map<String, List<ItemStack>> draftFrequencyBoards = new HashMap<>();

    /**
     * This is true only when exactly two boards are stored and the second one hides its
     * configuration.
     */
    private boolean hiddenSecondaryBoard(BridgeScreenDraft.DraftChannel channel) {
        List<ItemStack> boards = draftFrequencyBoards.get(channel.id);
        return boards != null && boards.size() == 2 && BoardData.from(boards.get(1)).hiddenConfiguration();
    }

    /**
     * Checks the draft channels and returns a translated message for the first
     * problem found, or null when every channel is valid.
     */
    private Component validateDraft() {
        Set<String> ids = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            // The infinite range credential is checked first, so a channel missing it reports that
            // error ahead of any other problem.
            if (channel.infiniteRange && !credentialReadyForInfiniteRange(channel)) {
                return Component.translatable("gui.create_afn.bridge.infinite_range.auth_required");
            }
            String nameKey = channel.name.trim().toLowerCase(Locale.ROOT);
            // Ids must be nonblank and unique exactly, while names are compared trimmed and
            // lowercased in the root locale, so " Pump" and "pump" count as duplicates.
            if (channel.id.isBlank() || !ids.add(channel.id) || nameKey.isEmpty() || !names.add(nameKey)) return Component.translatable("gui.create_afn.bridge.validation.channel_name");
            if (!channel.primaryFrequency.isBlank() && !BoardSettings.validate(channel.primaryFrequency, false, List.of()).valid()) return Component.translatable("message.create_afn.invalid_frequency");
            // A manual secondary frequency is only required when the second board does not hide
            // its configuration.
            if (channel.secondaryMode == SecondaryMode.MANUAL && !hiddenSecondaryBoard(channel) && (channel.secondaryFrequency.isBlank() || !BoardSettings.validate(channel.secondaryFrequency, false, List.of()).valid())) return Component.translatable("gui.create_afn.bridge.validation.secondary_frequency");
            if (!validTimedActivation(channel.timedActivationInput)) return Component.translatable("gui.create_afn.bridge.validation.timed_activation");
            // The validate calls fill in the valid flag and detail text read on the next line, so
            // they must run before it.
            channel.validateActivationCondition();
            if (!channel.activationConditionValid) return Component.translatable("gui.create_afn.bridge.activation_condition.invalid", channel.activationConditionDetail);
            channel.validateOutputSignalStrength();
            if (!channel.outputSignalStrengthValid) return Component.translatable("gui.create_afn.bridge.output_signal_strength.invalid", channel.outputSignalStrengthDetail);
            try {
                // This first call runs only so that a malformed preset list throws and is reported
                // as a preset error, before any logistics group is decoded.
                channel.displayPresets();
                if (isLogisticsInteraction(channel.appearance) && channel.displayPresets().stream().anyMatch(reference -> BridgeLogisticsPresets.decode(reference).isEmpty())) return Component.translatable("gui.create_afn.bridge.logistics.invalid_group");
            } catch (IllegalArgumentException exception) {
                return Component.translatable("gui.create_afn.bridge.validation.presets");
            }
            // Read-only legacy values are skipped so that they can still be saved even when they
            // do not parse.
            try { if (!channel.legacyValueReadOnly) UnifiedChannelValueInput.parse(channel.valueInput); } catch (IllegalArgumentException exception) { return Component.translatable("gui.create_afn.bridge.validation.unified_value"); }
            // The minimum <= maximum check lets equal bounds through, but a real chart needs a
            // strict, nonempty span whose width is finite; for example minimum -1e308 and maximum
            // 1e308 are each finite, yet their difference overflows to infinity.
            if (!Double.isFinite(channel.minimum) || !Double.isFinite(channel.maximum) || channel.minimum > channel.maximum || (isRealChart(channel.appearance) && (!(channel.minimum < channel.maximum) || !Double.isFinite(channel.maximum - channel.minimum)))) return Component.translatable("gui.create_afn.bridge.validation.real_range");
            if (channel.chartComponents.size() > 8) return Component.translatable("gui.create_afn.bridge.chart.component_limit");
            for (BridgeScreenDraft.DraftChartComponent component : channel.chartComponents) if (isRealChart(channel.appearance) && !validRealChartRange(component.minimum, component.maximum)) return Component.translatable("gui.create_afn.bridge.validation.chart_component_range");
            if (channel.mapFavorites.size() > 16) return Component.translatable("gui.create_afn.bridge.map.favorite_limit");
            // Favorites are compared by point, so two favorites at the same coordinates count as
            // duplicates even when their other fields differ.
            Set<BridgeMapPoint> favoritePoints = new HashSet<>();
            for (BridgeScreenDraft.DraftMapFavorite favorite : channel.mapFavorites) {
                BridgeMapPoint point = favorite.point().orElse(null);
                if (point == null) return Component.translatable("gui.create_afn.bridge.map.favorite_coordinates_invalid");
                if (!favoritePoints.add(point)) return Component.translatable("gui.create_afn.bridge.map.favorite_duplicate");
            }
        }
        return null;
    }

    private static boolean validTimedActivation(String input) {
        // An empty input means no timed activation; otherwise it must be a whole number of seconds
        // from 0 to 600.
        if (input == null || input.isBlank()) return true;
        try { int seconds = Integer.parseInt(input); return seconds >= 0 && seconds <= 600; }
        catch (NumberFormatException exception) { return false; }
    }
    /**
     * Credential state per channel id, checked before infinite range is confirmed.
     */
    private final Map<String, LongSignalCredential> longSignalCredentials = new HashMap<>();
    // Imported rule sources by channel id, submitted once a save has completed.
    private final Map<String, String> importedRuleSources = new LinkedHashMap<>();
    private boolean choosingBridgeFile;
    /** The channel whose frequency boards are currently shown in the menu. */
    private String frequencySlotsChannelId = "";
    private BridgeScreenDraft.DraggedPort draggedPort = BridgeScreenDraft.DraggedPort.NONE;
    private int scrollbarGrabOffset;
    private boolean draggingScrollbar;
    private int detailScrollbarGrabOffset;
    private boolean draggingDetailScrollbar;
    private int computerScrollbarGrabOffset;
    private boolean draggingComputerScrollbar;
    private String draggedPortChannelId = "";
    private boolean draggingCanvas;
    private int canvasLastX;
    private int canvasLastY;
    private int backplanePanX;
    private int backplanePanY;
    private float backplaneZoom = 1.0F;

	private BridgeBackplanePreview.Geometry backplaneGeometry() {
		return BridgeBackplanePreview.geometry(
			menu.layoutWidth(),
			menu.layoutHeight(),
			backplanePanX,
			backplanePanY,
			backplaneZoom
		);
	}

	private boolean insideBackplane(int mouseX, int mouseY) {
		BridgeBackplanePreview.Geometry geometry = backplaneGeometry();
		return insideBackplaneViewport(mouseX, mouseY)
			&& mouseX >= geometry.originX() && mouseX < geometry.right()
			&& mouseY >= geometry.originY() && mouseY < geometry.bottom();
	}

	private boolean insideBackplaneViewport(int mouseX, int mouseY) {
		// Fixed rectangle of the backplane preview in screen-relative pixels; insideBackplane also
		// requires the point to fall on the panned and zoomed backplane itself.
		return mouseX >= 284 && mouseX < 454 && mouseY >= 53 && mouseY < 234;
	}

	private int rowAt(int mouseX, int mouseY) {
		// The channel list is 11 rows of 18 pixels from y 36, between x 20 and 97; anything
		// outside gives -1. The returned row is relative to the view, not offset by listOffset.
		if (mouseX < 20 || mouseX >= 97 || mouseY < 36 || mouseY >= 36 + 11 * 18) return -1;
		return (mouseY - 36) / 18;
	}

	private boolean insideAnyEditor(double mouseX, double mouseY) {
		if (insideEditor(nameBox, mouseX, mouseY)
			|| insideEditor(primaryFrequencyBox, mouseX, mouseY)
			|| insideEditor(valueBox, mouseX, mouseY)
			|| insideEditor(ruleBox, mouseX, mouseY)
			|| insideEditor(activationConditionBox, mouseX, mouseY)
			|| insideEditor(outputSignalStrengthBox, mouseX, mouseY)
			|| insideEditor(presetsBox, mouseX, mouseY)
			|| insideEditor(dialogueAvatarBox, mouseX, mouseY)
			|| insideEditor(dialogueNameBox, mouseX, mouseY)
			|| insideEditor(secondaryFrequencyBox, mouseX, mouseY)
			|| insideEditor(minimumBox, mouseX, mouseY)
			|| insideEditor(maximumBox, mouseX, mouseY)
			|| insideEditor(computerIdBox, mouseX, mouseY)) return true;
		for (EditBox logisticsEditor : logisticsEditors) {
			if (logisticsEditor.isMouseOver(mouseX, mouseY)) return true;
		}
		for (MapFavoriteEditors favorite : mapFavoriteEditors) {
			if (insideEditor(favorite.name(), mouseX, mouseY)
				|| insideEditor(favorite.coordinates(), mouseX, mouseY)) return true;
		}
		for (ChartComponentEditors component : chartComponentEditors) {
			if (insideEditor(component.name(), mouseX, mouseY)
				|| insideEditor(component.minimum(), mouseX, mouseY)
				|| insideEditor(component.maximum(), mouseX, mouseY)) return true;
		}
		return false;
	}

	private static boolean insideEditor(EditBox editor, double mouseX, double mouseY) {
		return editor != null
			&& mouseX >= editor.getX()
			&& mouseX < editor.getX() + editor.getWidth()
			&& mouseY >= editor.getY()
			&& mouseY < editor.getY() + editor.getHeight();
	}

	private static boolean insideEditor(BridgeMultiLineEditBox editor, double mouseX, double mouseY) {
		return editor != null && editor.isMouseOver(mouseX, mouseY);
	}

	private boolean valueEditorVisible(ChannelLayout layout) {
		if (layout == null) return false;
		int editorTop = detailRowY(layout.valueControlRow());
		int editorBottom = editorTop + channelValueEditorHeight(selected()) + 2;
		// Visible when any part of the value editor overlaps the detail view, not only when its
		// top row is visible; the extra 2 pixels count as part of the editor.
		return editorTop < detailViewY() + detailVisibleRows() * 17 && editorBottom > detailViewY();
	}

	private int detailRowY(int row) {
		// Rows above detailOffset give a y above the view; callers check detailRowVisible before
		// hit testing.
		return detailViewY() + (row - detailOffset) * 17;
	}

	private boolean detailRowVisible(int row) {
		return row >= detailOffset && row < detailOffset + detailVisibleRows();
	}

	private boolean detailRowHit(int mouseX, int mouseY, int row) {
		return detailRowVisible(row) && inside(mouseX, mouseY, 104, detailRowY(row), detailWidth(), 16);
	}

	private boolean timedActivationCloseHit(int mouseX, int mouseY, ChannelLayout layout) {
		return timedActivationSlider != null
			&& detailRowVisible(layout.timedActivationControlRow())
			&& inside(
				mouseX,
				mouseY,
				redstoneAddX(),
				detailRowY(layout.timedActivationControlRow()) + 2,
				14,
				13
			);
	}

	private boolean displayControlRowHit(int mouseX, int mouseY, int row) {
		return detailRowVisible(row)
			&& inside(mouseX, mouseY, 112, detailRowY(row), DISPLAY_CONTROL_WIDTH, 16);
	}

	private int detailViewY() {
		return page == Page.CHANNELS
			? 69
			: 69;
	}

	private int detailVisibleRows() {
		return page == Page.CHANNELS
			? 10
			: 10;
	}

	private int detailScrollY() {
		return page == Page.CHANNELS
			? 69
			: 69;
	}

	private int detailScrollHeight() {
		return page == Page.CHANNELS
			? 170
			: 170;
	}

	/**
	 * Rows are assigned top to bottom in drawing order; multi-line editors take several rows via
	 * editorRows, so every row after them shifts when an editor grows.
	 */
	private ChannelLayout channelLayout(DraftChannel channel) {
		if (channel == null) return ChannelLayout.EMPTY;
		int primaryLabelRow = 0;
		int primaryControlRow = 1;
		int valueLabelRow = 2;
		int valueControlRow = 3;
		int valueRows = editorRows(channelValueEditorHeight(channel));
		int ruleLabelRow = valueControlRow + valueRows;
		int ruleControlRow = ruleLabelRow + 1;
		int row = ruleControlRow + editorRows(ruleEditorHeight(channel));

		// -1 marks a section that is not shown; the rule preview only takes rows while the rule is
		// being edited.
		int rulePreviewRow = -1;
		if (isRuleEditing(channel)) {
			rulePreviewRow = row;
			row += editorRows(rulePreviewHeight(channel));
		}

		int secondaryModeRow = -1;
		int secondaryValueRow = -1;
		int redstoneHeaderRow = row++;
		int firstBindingRow = row;
		// At least one row is reserved for redstone bindings, so an empty list still has a line
		// under the header.
		row += Math.max(1, channel.redstoneBindings.size());
		int timedActivationLabelRow = row++;
		int timedActivationControlRow = row++;
		int activateOnScreenEditRow = row++;
		int activationConditionLabelRow = row++;
		int activationConditionControlRow = row;
		// The activation condition and output strength editors reserve room for their own syntax
		// error text, so later rows move down when an error appears.
		row += editorRows(
			activationConditionEditorHeight(channel)
				+ auxiliarySyntaxErrorHeight(channel, true)
		);
		int continuousActivationRow = row++;
		int outputSignalStrengthLabelRow = row++;
		int outputSignalStrengthControlRow = row;
		row += editorRows(
			outputSignalStrengthEditorHeight(channel)
				+ auxiliarySyntaxErrorHeight(channel, false)
		);

		return new ChannelLayout(
			primaryLabelRow, primaryControlRow, valueLabelRow, valueControlRow, valueRows,
			ruleLabelRow, ruleControlRow, rulePreviewRow,
			secondaryModeRow, secondaryValueRow, redstoneHeaderRow, firstBindingRow,
			timedActivationLabelRow, timedActivationControlRow, activateOnScreenEditRow,
			activationConditionLabelRow, activationConditionControlRow,
			continuousActivationRow,
			outputSignalStrengthLabelRow, outputSignalStrengthControlRow,
			row
		);
	}

	/**
	 * Rows depend on the appearance: "bar" adds an orientation row, "dialogue" adds message rows
	 * and avatar and name editors, and the map and chart sections only appear for their
	 * appearances.
	 */
	private DisplayLayout displayLayout(DraftChannel channel) {
		if (channel == null || !supportsInteractionMode(channel)) return DisplayLayout.EMPTY;
		int row = 0;
		int appearanceLabel = row++;
		int appearanceControl = row++;
		int barHorizontal = -1;
		int palette = -1;
		if ("bar".equals(channel.appearance)) barHorizontal = row++;
		int showName = row++;
		int showIdle = row++;
		int renderOutputRule = row++;
		int dialogueAvatar = -1;
		int dialogueSender = -1;
		int dialogueMessage = -1;
		int dialogueClear = -1;
		if ("dialogue".equals(channel.appearance)) {
			dialogueAvatar = row++;
			dialogueSender = row++;
			dialogueMessage = row++;
			dialogueClear = row++;
		}
		int interactionEnabled = row++;
		int changeConfirmation = row++;
		int integerAdjustment = row++;
		int dialogueAvatarLabel = -1;
		int dialogueAvatarControl = -1;
		int dialogueNameLabel = -1;
		int dialogueNameControl = -1;
		if ("dialogue".equals(channel.appearance)) {
			dialogueAvatarLabel = row++;
			dialogueAvatarControl = row++;
			dialogueNameLabel = row++;
			dialogueNameControl = row++;
		}
		int presetsLabel = -1;
		int presetsControl = -1;
		if ("default".equals(channel.appearance)
			|| "text".equals(channel.appearance)
			|| isLogisticsInteraction(channel.appearance)
			|| "dialogue".equals(channel.appearance)) {
			presetsLabel = row++;
			presetsControl = row;
			// Logistics appearances size the presets area by their list of editors; the other
			// appearances use the multi-line presets editor height.
			row += isLogisticsInteraction(channel.appearance)
				? logisticsEditorRows(channel)
				: editorRows(presetsEditorHeight(channel));
		}
		int mapBackground = -1;
		int mapConnection = -1;
		int mapDistance = -1;
		int mapCoordinates = -1;
		int mapDynamicRotation = -1;
		int mapShowEntities = -1;
		int mapShowHostiles = -1;
		int mapGrid = -1;
		int mapAfn = -1;
		int mapXaero = -1;
		int mapTools = -1;
		if (isMapInteraction(channel.appearance)) {
			mapBackground = row++;
			mapConnection = row++;
			mapDistance = row++;
			mapCoordinates = row++;
			mapDynamicRotation = row++;
			mapShowEntities = row++;
			mapShowHostiles = row++;
			mapGrid = row++;
			mapTools = row++;
		}
		int rangeLabel = -1;
		int rangeControl = -1;
		if (isRealChart(channel.appearance)) {
			rangeLabel = row++;
			rangeControl = row++;
		}
		int charsetLabel = -1;
		int charsetControl = -1;
		int chartHeader = -1;
		int firstChart = -1;
		if (hasComponentNames(channel.appearance)) {
			chartHeader = row++;
			firstChart = row;
			// Each chart component takes componentRowStride rows, so the total grows with the
			// component count.
			row += channel.chartComponents.size() * componentRowStride(channel);
		}
		int favoriteHeader = -1;
		int firstFavorite = -1;
		if (isMapInteraction(channel.appearance)) {
			favoriteHeader = row++;
			firstFavorite = row;
			// Each map favorite takes two rows, one for its name and one for its coordinates.
			row += channel.mapFavorites.size() * 2;
		}
		return new DisplayLayout(
			appearanceLabel,
			appearanceControl,
			barHorizontal,
			palette,
			showName,
			showIdle,
			renderOutputRule,
			dialogueAvatar,
			dialogueSender,
			dialogueMessage,
			dialogueAvatarLabel,
			dialogueAvatarControl,
			dialogueNameLabel,
			dialogueNameControl,
			dialogueClear,
			interactionEnabled,
			changeConfirmation,
			integerAdjustment,
			presetsLabel,
			presetsControl,
			mapBackground,
			mapConnection,
			mapDistance,
			mapCoordinates,
			mapDynamicRotation,
			mapShowEntities,
			mapShowHostiles,
			mapGrid,
			mapAfn,
			mapXaero,
			mapTools,
			rangeLabel,
			rangeControl,
			charsetLabel,
			charsetControl,
			chartHeader,
			firstChart,
			favoriteHeader,
			firstFavorite,
			row
		);
	}

	private int bindingIndexAt(int mouseX, int mouseY, ChannelLayout layout) {
		DraftChannel selected = selected();
		// Checking the column first avoids scanning bindings for clicks outside the detail panel.
		if (selected == null || mouseX < 104 || mouseX >= 104 + detailWidth()) return -1;
		for (int index = 0; index < selected.redstoneBindings.size(); index++) {
			if (detailRowHit(mouseX, mouseY, layout.firstBindingRow() + index)) return index;
		}
		return -1;
	}

	private void drawGroupLabel(GuiGraphics graphics, Component label, int row) {
		// Width is at least 1 so that a very narrow panel still passes a positive limit.
		String visibleLabel = ellipsizeSmall(label.getString(), Math.max(1, detailWidth() - 8));
		drawSmallString(graphics, visibleLabel, leftPos + 104 + 2, topPos + detailRowY(row) + 6, 0xF0DFBF);
	}

	private int detailRowCount() {
		DraftChannel selected = selected();
		if (selected == null) return 0;
		return switch (page) {
			case CHANNELS -> channelLayout(selected).totalRows();
			case DISPLAY -> displayLayout(selected).totalRows();
			default -> 0;
		};
	}

	private int maximumDetailOffset() {
		// Zero when all rows fit, so the detail view cannot scroll past its last row.
		return Math.max(0, detailRowCount() - detailVisibleRows());
	}

	private void updateDetailScrollbar(int mouseY) {
		int maximum = maximumDetailOffset();
		// With nothing to scroll the offset is reset and the drag is ignored.
		if (maximum <= 0) {
			detailOffset = 0;
			return;
		}
		ScrollThumb thumb = detailScrollThumb();
		int scrollHeight = detailScrollHeight();
		int travel = scrollHeight - thumb.height;
		// Clamping to travel keeps a drag above or below the track from overshooting; maximum > 0
		// here, so travel is positive whenever the thumb is shorter than the track.
		int offset = Mth.clamp(mouseY - detailScrollY() - detailScrollbarGrabOffset, 0, travel);
		// Maps the thumb position linearly onto 0..maximum rows. Example: maximum 20, travel 150,
		// offset 75 gives round(20 * 75 / 150.0) = 10.
		int next = Mth.clamp(Math.round(maximum * offset / (float) travel), 0, maximum);
		// Rebuilding the detail widgets is skipped when the row does not change, so a drag inside
		// one row keeps the current editors.
		if (next == detailOffset) return;
		detailOffset = next;
		rebuildDetailWidgetsPreservingFocus();
	}

	private ScrollThumb detailScrollThumb() {
		int rows = Math.max(1, detailRowCount());
		int scrollHeight = detailScrollHeight();
		// Thumb height is proportional to the visible fraction but never below 20 pixels. Example:
		// 40 rows, 10 visible, 170 track gives 170 * 10 / 40 = 42.
		int height = Mth.clamp(scrollHeight * detailVisibleRows() / rows, 20, scrollHeight);
		int maximum = maximumDetailOffset();
		int travel = scrollHeight - height;
		int top = detailScrollY()
			+ (maximum == 0 ? 0 : Math.round(travel * detailOffset / (float) maximum));
		return new ScrollThumb(top, height);
	}

	private void updateScrollbar(int mouseY) {
		int maximum = maximumListOffset();
		if (maximum <= 0) {
			listOffset = 0;
			return;
		}
		ScrollThumb thumb = scrollThumb();
		// The list track is 11 rows of 18 pixels, 198 pixels, starting at y 36, matching rowAt.
		int travel = 198 - thumb.height;
		int offset = Mth.clamp(
			mouseY - 36 - scrollbarGrabOffset,
			0,
			travel
		);
		// Unlike the detail scrollbar, the list offset is set directly with no widget rebuild.
		listOffset = Mth.clamp(Math.round(maximum * offset / (float) travel), 0, maximum);
	}

	private ScrollThumb scrollThumb() {
		// At least 1 row so the thumb height division never divides by zero on an empty list.
		int rows = Math.max(1, orderedChannels().size());
		int height = Mth.clamp(
			(11 * 18) * 11 / rows,
			20,
			198
		);
		int maximum = maximumListOffset();
		int travel = 198 - height;
		int top = 36
			+ (maximum == 0 ? 0 : Math.round(travel * listOffset / (float) maximum));
		return new ScrollThumb(top, height);
	}

	private int maximumListOffset() {
		return Math.max(0, orderedChannels().size() - 11);
	}

	private int computerRowAt(int mouseX, int mouseY) {
		if (
			mouseX < 21 || mouseX >= 444 ||
			mouseY < 141 || mouseY >= 141 + 5 * 18
		) return -1;
		int row = (mouseY - 141) / 18;
		// A row index is returned only when it points at an existing whitelist entry, so clicks on
		// empty rows below a short list give -1.
		return computerListOffset + row < computerWhitelist.size() ? row : -1;
	}

	private int maximumComputerListOffset() {
		return Math.max(0, computerWhitelist.size() - 5);
	}

	private ScrollThumb computerScrollThumb() {
		int rows = Math.max(1, computerWhitelist.size());
		int height = Mth.clamp(
			88 * 5 / rows,
			20,
			88
		);
		int maximum = maximumComputerListOffset();
		int travel = 88 - height;
		int top = 141 + (maximum == 0 ? 0 : Math.round(travel * computerListOffset / (float) maximum));
		return new ScrollThumb(top, height);
	}

	private void updateComputerScrollbar(int mouseY) {
		int maximum = maximumComputerListOffset();
		if (maximum <= 0) {
			computerListOffset = 0;
			return;
		}
		ScrollThumb thumb = computerScrollThumb();
		int travel = 88 - thumb.height;
		int offset = Mth.clamp(
			mouseY - 141 - computerScrollbarGrabOffset,
			0,
			travel
		);
		computerListOffset = Mth.clamp(Math.round(maximum * offset / (float) travel), 0, maximum);
	}

	private List<DraftChannel> orderedChannels() {
		return channels;
	}

	private DraftChannel selected() {
		return channel(selectedId);
	}

	private DraftChannel channel(String id) {
		if (id == null || id.isEmpty()) return null;
		// Ids are matched exactly, and an empty or null id means no selection.
		for (DraftChannel candidate : channels) if (candidate.id.equals(id)) return candidate;
		return null;
	}

	private boolean hasChannelName(String name) {
		// Name matching ignores case, so "Main" and "main" count as the same name.
		for (DraftChannel channel : channels) if (channel.name.equalsIgnoreCase(name)) return true;
		return false;
	}
    private String ruleEditorChannelId = "";
    private boolean focusRuleEditorAfterRebuild;
    private boolean ruleEditorWasFocused;
    private boolean rulePreviewDirty;
    private int rulePreviewCooldown;

    private record ChannelLayout(int primaryLabelRow, int primaryControlRow, int valueLabelRow, int valueControlRow,
            int valueEditorRows, int ruleLabelRow, int ruleControlRow, int rulePreviewRow, int secondaryModeRow,
            int secondaryValueRow, int redstoneHeaderRow, int firstBindingRow,
            int timedActivationLabelRow, int timedActivationControlRow, int activateOnScreenEditRow,
            int activationConditionLabelRow, int activationConditionControlRow, int continuousActivationRow,
            int outputSignalStrengthLabelRow, int outputSignalStrengthControlRow, int totalRows) {
        /**
         * Rows for a channel with nothing to expand. Here secondaryValueRow is -1 to mark it
         * absent, and the editor and secondary mode each take one row.
         */
        private static final ChannelLayout EMPTY = new ChannelLayout(0, 1, 2, 3, 1, 4, 5, 6, 1, -1, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17);
    }

    private record DisplayLayout(
            int appearanceLabelRow, int appearanceControlRow,
            int barHorizontalRow, int paletteRow, int showNameRow, int showIdleRow,
            int renderOutputRuleRow, int dialogueShowAvatarRow, int dialogueShowSenderRow,
            int dialogueShowMessageRow, int dialogueAvatarLabelRow,
            int dialogueAvatarControlRow, int dialogueNameLabelRow,
            int dialogueNameControlRow, int dialogueClearRow, int interactionEnabledRow,
            int changeConfirmationRow, int integerAdjustmentRow, int presetsLabelRow,
            int presetsControlRow, int mapBackgroundRow, int mapConnectionRow,
            int mapDistanceRow, int mapCoordinatesRow, int mapDynamicRotationRow,
            int mapShowEntitiesRow, int mapShowHostilesRow,
            int mapGridRow, int mapAfnRow, int mapXaeroRow, int mapToolsRow,
            int rangeLabelRow, int rangeControlRow, int charsetLabelRow,
            int charsetControlRow, int chartHeaderRow, int firstChartRow,
            int favoriteHeaderRow, int firstFavoriteRow, int totalRows) {
        /**
         * Every row is -1 and the total is 0, so no display row counts as visible and the
         * appearance dropdown geometry resolves to null.
         */
        private static final DisplayLayout EMPTY = new DisplayLayout(
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0);
    }

    private void openColorPickerForSlot(BridgeScreenColorSlot slot, int rgb) {
        BridgeScreenDraft.DraftChannel selected = selected();
        if (!editable() || selected == null || slot == null) {
            return;
        }
        // White is the fallback default when the slot has no computed default; the initial rgb is
        // masked to 24 bits for the picker.
        int defaultRgb = colorDefaults(selected).getOrDefault(slot, 0xFFFFFF);
        colorPicker = new BridgeColorPickerOverlay(rgb & 0xFFFFFF, defaultRgb,
                selectedRgb -> applyColorOverride(slot, selectedRgb));
    }

    private void applyColorOverride(BridgeScreenColorSlot slot, int rgb) {
        BridgeScreenDraft.DraftChannel selected = selected();
        if (!editable() || selected == null || slot == null) {
            return;
        }
        // These three slots are the base colors kept as separate fields on the channel; every
        // other slot lives in the screenColors override map, handled below.
        if (slot == BridgeScreenColorSlot.CONTROL || slot == BridgeScreenColorSlot.BACKGROUND
                || slot == BridgeScreenColorSlot.OTHER) {
            // A negative rgb means "reset to default" and is stored as -1; any other value has its
            // alpha/high byte stripped so equality checks against stored colors compare only the
            // 24 RGB bits.
            int stored = rgb < 0 ? -1 : rgb & 0xFFFFFF;
            if (slot == BridgeScreenColorSlot.CONTROL) {
                // Returning early when nothing changed keeps markDirty from flagging an unchanged
                // draft.
                if (selected.controlColor == stored) {
                    return;
                }
                selected.controlColor = stored;
            } else if (slot == BridgeScreenColorSlot.BACKGROUND) {
                if (selected.backgroundColor == stored) {
                    return;
                }
                selected.backgroundColor = stored;
            } else {
                if (selected.otherColor == stored) {
                    return;
                }
                selected.otherColor = stored;
            }
            markDirty();
            return;
        }
        Map<BridgeScreenColorSlot, Integer> updated =
                new LinkedHashMap<>(selected.screenColors);
        if (rgb < 0) {
            updated.remove(slot);
        } else {
            int safe = rgb & 0xFFFFFF;
            updated.put(slot, safe);
            int defaultRgb = colorDefaults(selected).getOrDefault(slot, -1);
            // An override equal to the computed default is dropped, so the map only ever holds
            // real deviations and a slot picked back to its default reads as unset.
            if (safe == defaultRgb) {
                updated.remove(slot);
            }
        }
        // The map is rebuilt and replaced as an immutable copy rather than mutated in place, so
        // any other holder of the previous map never sees a partial update.
        selected.screenColors = Map.copyOf(updated);
        markDirty();
    }

    /**
     * Defaults depend on the channel's current base colors and map source palettes, so they must
     * be recomputed after a base color changes; with a null channel the result is empty and
     * callers fall back to getOrDefault.
     */
    private Map<BridgeScreenColorSlot, Integer> colorDefaults(BridgeScreenDraft.DraftChannel channel) {
        if (channel == null) {
            return Map.of();
        }
        BridgeScreenColors.Base base = BridgeScreenColors.Base.of(channel.controlColor,
                channel.backgroundColor, channel.otherColor,
                controlPalette(channel.mapSourceMask), backgroundPalette(channel.mapSourceMask));
        Map<BridgeScreenColorSlot, Integer> defaults = new EnumMap<>(BridgeScreenColorSlot.class);
        for (BridgeScreenColorSlot slot : BridgeScreenColorSlot.values()) {
            defaults.put(slot, BridgeScreenColors.defaultColor(slot, base) & 0xFFFFFF);
        }
        return defaults;
    }

    private void finishColorPicking() {
        if (colorPicker != null && colorPicker.closed()) {
            colorPicker = null;
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            int strength = menu.runtimeStrength(channel.id);
            // A changed runtime strength can change what the rule preview evaluates to, so the
            // preview is marked stale while a rule is being edited.
            if (channel.strength != strength && !ruleEditorChannelId.isEmpty()) {
                rulePreviewDirty = true;
            }
            channel.strength = strength;
            channel.active = strength > 0;
        }
        if (savePressedTicks > 0) {
            savePressedTicks--;
        }
        // After 100 client ticks without a reply the wait is abandoned and a timeout warning is
        // shown; the counter is reset so a later submit starts from zero.
        if (awaitingResponse && ++awaitingResponseTicks >= 100) {
            awaitingResponse = false;
            awaitingResponseTicks = 0;
            localStatus = Component.translatable("message.create_afn.bridge.submit_timeout");
            localStatusWarning = true;
            rebuildWidgets();
        }
        // Pending rule evaluations time out the same way, independently of the main submit wait.
        if (!pendingRuleChannelId.isEmpty() && ++pendingRuleResponseTicks >= 100) {
            clearPendingRule();
            localStatus = Component.translatable("message.create_afn.bridge.submit_timeout");
            localStatusWarning = true;
            rebuildWidgets();
        }
        // Focusing the rule box by any route (click, tab) starts rule editing for the selected
        // channel, even if no explicit begin call happened.
        if (page == BridgeScreenDraft.Page.CHANNELS
                && ruleBox != null && ruleBox.isFocused()
                && !isRuleEditing(selected())) {
            beginRuleEditing(selected());
        }
        // Editing ends only on a focus loss after the box was seen focused at least once, so a
        // freshly opened editor that has not yet received focus is not closed on the first tick.
        if (isRuleEditing()) {
            if (ruleBox != null && ruleBox.isFocused()) {
                ruleEditorWasFocused = true;
            } else if (ruleEditorWasFocused) {
                finishRuleEditing(true, true);
                // finishRuleEditing may rebuild widgets, so the rest of the tick is skipped rather
                // than ticking the preview on stale state.
                return;
            }
            tickRulePreview();
        }
    }

	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		renderBg(graphics, partialTick, mouseX, mouseY);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		inlineMouseX = mouseX;
		inlineMouseY = mouseY;
		refreshAuxiliarySyntaxLayout();
		renderTransparentBackground(graphics);
		double logicalMouseX = toLogicalX(mouseX);
		double logicalMouseY = toLogicalY(mouseY);
		// At scale 1 no pose change is needed; otherwise the screen is scaled about its top-left
		// corner (leftPos, topPos) and the mouse is converted to logical coordinates so widget hit
		// tests match the drawn positions.
		if (uiScale == 1.0F) {
			super.render(graphics, mouseX, mouseY, partialTick);
			// The preview and syntax feedback are drawn after super.render so they sit on top of
			// the editor widgets, inside the same scale transform.
			renderRulePreview(graphics);
			renderAuxiliarySyntaxFeedback(graphics);
			return;
		}
		graphics.pose().pushPose();
		graphics.pose().translate(leftPos, topPos, 0.0F);
		graphics.pose().scale(uiScale, uiScale, 1.0F);
		graphics.pose().translate(-leftPos, -topPos, 0.0F);
		super.render(graphics, (int) Math.round(logicalMouseX), (int) Math.round(logicalMouseY), partialTick);
		renderRulePreview(graphics);
		renderAuxiliarySyntaxFeedback(graphics);
		graphics.pose().popPose();
	}

	protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Foreground content and tooltips are drawn in renderLateOverlay.
	}

	public void renderLateOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
		if (colorPicker != null) {
			colorPicker.render(graphics, font, width, height, mouseX, mouseY);
			return;
		}
		if (infiniteRangeConfirmationOpen()) {
			LongSignalConfirmationOverlay.render(this, graphics, font, width, height, mouseX, mouseY);
			return;
		}
		// Overlays are checked in priority order: the color picker, then the infinite range
		// confirmation; each hides everything else.
		int logicalMouseX = (int) Math.round(toLogicalX(mouseX));
		int logicalMouseY = (int) Math.round(toLogicalY(mouseY));
		// Flushing first ensures batched geometry is drawn before the pose is reset, and the
		// current Z translation is read so the overlay lands above it.
		graphics.flush();
		float overlayZ = graphics.pose().last().pose().m32();
		// A non-finite Z from a degenerate matrix would hide the overlay, so it falls back to 0.
		if (!Float.isFinite(overlayZ)) {
			overlayZ = 0.0F;
		}
		graphics.pose().pushPose();
		graphics.pose().setIdentity();
		// The large Z offset puts completions, dropdowns and tooltips in front of everything drawn
		// earlier in the frame.
		graphics.pose().translate(0.0F, 0.0F, overlayZ + 9000.0F);
		try {
			graphics.pose().pushPose();
			try {
				if (uiScale != 1.0F) {
					graphics.pose().translate(leftPos, topPos, 0.0F);
					graphics.pose().scale(uiScale, uiScale, 1.0F);
					graphics.pose().translate(-leftPos, -topPos, 0.0F);
				}
				if (appearanceDropdownOpen()) {
					renderAppearanceDropdown(graphics, logicalMouseX, logicalMouseY);
				} else {
					renderCompletionAndTooltip(graphics, logicalMouseX, logicalMouseY);
				}
			} finally {
				graphics.pose().popPose();
			}
			// The vanilla tooltip uses raw screen mouse coordinates and is drawn outside the scale
			// transform, unlike the dropdown and completions above.
			if (page == BridgeScreenDraft.Page.CHANNELS && !appearanceDropdownOpen()) {
				renderTooltip(graphics, mouseX, mouseY);
			}
		} finally {
			// The nested finally blocks keep the pose stack balanced even if rendering or flushing
			// throws.
			try {
				graphics.flush();
			} finally {
				graphics.pose().popPose();
			}
		}
	}

    private void renderCompletionAndTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        for (FrequencyAutoComplete completion : frequencyCompletions) {
            // Completion popups are clamped against the screen size in logical units, for example
            // a 960-wide screen at uiScale 1.5 gives 640.
            completion.render(graphics, font, Math.round(width / uiScale),
                    Math.round(height / uiScale));
        }
        renderListTooltip(graphics, mouseX, mouseY);
        renderContextTooltip(graphics, mouseX, mouseY);
    }

    private BridgeMultiLineEditBox focusedSyntaxEditor() {
        if (page != BridgeScreenDraft.Page.CHANNELS) {
            return null;
        }
        if (ruleBox != null && ruleBox.isFocused()) {
            return ruleBox;
        }
        if (activationConditionBox != null && activationConditionBox.isFocused()) {
            return activationConditionBox;
        }
        if (outputSignalStrengthBox != null && outputSignalStrengthBox.isFocused()) {
            return outputSignalStrengthBox;
        }
        return null;
    }

    private void refreshAuxiliarySyntaxLayout() {
        BridgeMultiLineEditBox focused = focusedSyntaxEditor();
        // The rule box has its own preview, so only the other two editors affect the auxiliary
        // layout; geometry is recomputed only when that focus actually changes.
        if (focused == ruleBox) {
            focused = null;
        }
        if (observedAuxiliarySyntaxFocus == focused) {
            return;
        }
        observedAuxiliarySyntaxFocus = focused;
        if (page != BridgeScreenDraft.Page.CHANNELS || selected() == null) {
            return;
        }
        updateChannelEditorGeometry(selected());
    }

    private List<FormattedCharSequence> auxiliarySyntaxErrorLines(
            BridgeScreenDraft.DraftChannel channel, boolean condition) {
        if (channel == null || page != BridgeScreenDraft.Page.CHANNELS) {
            return List.of();
        }
        BridgeMultiLineEditBox editor = condition
                ? activationConditionBox
                : outputSignalStrengthBox;
        boolean valid = condition ? channel.activationConditionValid
                : channel.outputSignalStrengthValid;
        if (editor == null || !editor.isFocused() || valid) {
            return List.of();
        }
        String source = condition ? channel.activationCondition : channel.outputSignalStrength;
        String detail = condition ? channel.activationConditionDetail
                : channel.outputSignalStrengthDetail;
        StructuredDiagnostic diagnostic = condition
                ? channel.activationConditionDiagnostic
                : channel.outputSignalStrengthDiagnostic;
        String text = StructuredRuleFeedback.message(source, diagnostic, detail).getString();
        // Text is drawn at 0.82 scale, so the wrap width is widened to match; for example an
        // inputWidth of 170 gives floor(164 / 0.82) = 200. It never drops below 1.
        int wrapWidth = Math.max(1, (int) Math.floor((inputWidth() - 6) / 0.82F));
        // Wrapping is cached and redone only when the text or width changes, since this runs every
        // frame.
        if (!text.equals(cachedSyntaxErrorText) || wrapWidth != cachedSyntaxErrorWidth) {
            cachedSyntaxErrorText = text;
            cachedSyntaxErrorWidth = wrapWidth;
            cachedSyntaxErrorLines = font.split(Component.literal(text), wrapWidth);
        }
        return cachedSyntaxErrorLines;
    }

    private int auxiliarySyntaxErrorHeight(BridgeScreenDraft.DraftChannel channel,
            boolean condition) {
        List<FormattedCharSequence> lines = auxiliarySyntaxErrorLines(channel, condition);
        return lines.isEmpty() ? 0
                : Math.max(12, Mth.ceil(lines.size() * font.lineHeight * 0.82F) + 4);
    }

    private void renderAuxiliarySyntaxFeedback(GuiGraphics graphics) {
        BridgeScreenDraft.DraftChannel channel = selected();
        BridgeMultiLineEditBox editor = focusedSyntaxEditor();
        if (channel == null || editor == null || editor == ruleBox) {
            return;
        }
        boolean condition = editor == activationConditionBox;
        List<FormattedCharSequence> lines = auxiliarySyntaxErrorLines(channel, condition);
        if (lines.isEmpty()) {
            return;
        }
        int x = editor.getX();
        int y = editor.getY() + editor.getHeight();
        int height = auxiliarySyntaxErrorHeight(channel, condition);
        int viewportBottom = detailViewY() + detailVisibleRows() * 17;
        // The panel is skipped when it lies fully outside the scrolled detail viewport (rows of 17
        // pixels); otherwise it is scissored to that viewport.
        if (y >= topPos + viewportBottom || y + height <= topPos + detailViewY()) {
            return;
        }
        screenTransform.enableScissor(graphics, 104, detailViewY(), detailScrollX(),
                detailViewY() + detailVisibleRows() * 17);
        graphics.fill(x, y, x + editor.getWidth(), y + height, 0x806E5B51);
        graphics.fill(x + 1, y + 1, x + editor.getWidth() - 1, y + height - 1, 0xE62A2421);
        graphics.pose().pushPose();
        graphics.pose().translate(x + 3, y + 2, 0.0F);
        graphics.pose().scale(0.82F, 0.82F, 1.0F);
        for (int index = 0; index < lines.size(); index++) {
            graphics.drawString(font, lines.get(index), 0, index * font.lineHeight, 0xFFB084,
                    false);
        }
        graphics.pose().popPose();
        graphics.disableScissor();
    }

    private void renderRulePreview(GuiGraphics graphics) {
        BridgeScreenDraft.DraftChannel channel = selected();
        if (page != BridgeScreenDraft.Page.CHANNELS || !isRuleEditing(channel) || ruleBox == null
                || !ruleBox.isFocused()) {
            return;
        }
        ChannelLayout layout = channelLayout(channel);
        if (layout.rulePreviewRow() < 0) {
            return;
        }
        int x = leftPos + 104 + 4;
        int y = ruleBox.getY() + ruleBox.getHeight();
        int width = inputWidth();
        List<FormattedCharSequence> lines = rulePreviewLines(channel);
        int height = rulePreviewHeight(channel);
        int viewportBottom = topPos + detailViewY() + detailVisibleRows() * 17;
        if (y >= viewportBottom || y + height <= topPos + detailViewY()) {
            return;
        }
        screenTransform.enableScissor(graphics, 104, detailViewY(), detailScrollX(),
                detailViewY() + detailVisibleRows() * 17);
        graphics.fill(x, y, x + width, y + height, 0x806E5B51);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xE62A2421);
        StructuredDiagnostic diagnostic = rulePreviewDiagnostic(channel);
        int color = diagnostic == StructuredDiagnostic.NONE ? 0xF0DFBF : 0xFFB084;
        graphics.pose().pushPose();
        graphics.pose().translate(x + 3, y + 2, 0.0F);
        graphics.pose().scale(0.82F, 0.82F, 1.0F);
        for (int index = 0; index < lines.size(); index++) {
            graphics.drawString(font, lines.get(index), 0, index * font.lineHeight, color,
                    false);
        }
        graphics.pose().popPose();
        graphics.disableScissor();
    }

    private String rulePreviewText(BridgeScreenDraft.DraftChannel channel) {
        // An unsaved ruleDraft takes precedence over the saved rule source; while editing, the
        // local preview and diagnostics are shown instead of the server-side ones.
        String ruleSource = channel.ruleDraft == null ? channel.outputRuleSource : channel.ruleDraft;
        StructuredDiagnostic diagnostic = rulePreviewDiagnostic(channel);
        String previewValue = isRuleEditing(channel) ? channel.localRulePreview : channel.outputRulePreview;
        if (ruleSource.isBlank()) {
            return Component.translatable("gui.create_afn.bridge.rule.preview.none").getString();
        }
        if (diagnostic != StructuredDiagnostic.NONE) {
            String detail = isRuleEditing(channel) ? channel.localRuleDetail : channel.outputRuleDetail;
            return StructuredRuleFeedback.message(ruleSource, diagnostic, detail).getString();
        }
        if (previewValue.isEmpty()) {
            return Component.translatable("gui.create_afn.bridge.rule.preview.absent").getString();
        }
        // A valid rule with a value is shown as an arrow followed by that value.
        return "\u2192 " + previewValue;
    }

    private StructuredDiagnostic rulePreviewDiagnostic(BridgeScreenDraft.DraftChannel channel) {
        return isRuleEditing(channel) ? channel.localRuleDiagnostic : channel.outputRuleDiagnostic;
    }

    private List<FormattedCharSequence> rulePreviewLines(BridgeScreenDraft.DraftChannel channel) {
        int wrapWidth = Math.max(1, (int) Math.floor((inputWidth() - 6) / 0.82F));
        String text = rulePreviewText(channel);
        if (!text.equals(cachedRulePreviewText) || wrapWidth != cachedRulePreviewWidth) {
            cachedRulePreviewText = text;
            cachedRulePreviewWidth = wrapWidth;
            cachedRulePreviewLines = font.split(Component.literal(text), wrapWidth);
        }
        return cachedRulePreviewLines;
    }

    private int rulePreviewHeight(BridgeScreenDraft.DraftChannel channel) {
        return Math.max(12, Mth.ceil(rulePreviewLines(channel).size() * font.lineHeight * 0.82F)
                + 4);
    }

    private static Component diagnosticComponent(StructuredDiagnostic diagnostic) {
        // A null diagnostic is treated as an invalid expression, so a translation key is always
        // formed.
        StructuredDiagnostic safeDiagnostic = diagnostic == null
                ? StructuredDiagnostic.INVALID_EXPRESSION
                : diagnostic;
        return Component.translatable("gui.create_afn.structured.diagnostic."
                + safeDiagnostic.name().toLowerCase(Locale.ROOT));
    }

	protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
		WIDE_BACKGROUND.blit(graphics, leftPos, topPos, 0.0F, 0.0F, 476, 272);
        renderColumnDividers(graphics);
		drawCentered(graphics, Component.translatable("screen.create_afn.bridge"), leftPos + 238, topPos + 4, 436, 0x4A2D31);
        renderTabs(graphics);
        renderList(graphics, mouseX, mouseY);
        switch (page) {
            case CHANNELS -> renderChannelPage(graphics, mouseX, mouseY);
            case DISPLAY -> renderDisplayPage(graphics);
            case SYNAXIS -> renderSynaxisPage(graphics, mouseX, mouseY);
            case COMPUTER -> renderComputerPage(graphics);
        }
        renderBottom(graphics);
    }

  private record ScrollThumb(int y, int height) {
  }

    private boolean renderChannelTooltip(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        BridgeScreenDraft.DraftChannel selected = selected();
        if (selected == null) {
            return false;
        }
        ChannelLayout layout = channelLayout(selected);
        // The checks run in a fixed order and the first hit wins, so header controls take
        // precedence over the binding rows below them.
        if (structuredRuleHelpHit(x, y)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.rule.help.open"), mouseX,
                    mouseY);
            return true;
        }
        if (detailRowVisible(layout.redstoneHeaderRow())
                && inside(x, y, redstoneAddX(), detailRowY(layout.redstoneHeaderRow()) + 2, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.redstone.add"), mouseX, mouseY);
            return true;
        }
        if (timedActivationCloseHit(x, y, layout)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.timed_activation.close"),
                    mouseX, mouseY);
            return true;
        }
        if (detailRowHit(x, y, layout.timedActivationLabelRow())
                || detailRowHit(x, y, layout.timedActivationControlRow())) {
            renderWrappedTooltip(graphics, Component.translatable("gui.create_afn.bridge.timed_activation.tooltip"),
                    mouseX, mouseY);
            return true;
        }
        if (detailRowHit(x, y, layout.activateOnScreenEditRow())) {
            renderWrappedTooltip(graphics,
                    Component.translatable("gui.create_afn.bridge.activate_on_screen_edit.tooltip"), mouseX, mouseY);
            return true;
        }
        if (detailRowHit(x, y, layout.activationConditionLabelRow())) {
            renderWrappedTooltip(graphics,
                    Component.translatable("gui.create_afn.bridge.activation_condition.tooltip"), mouseX, mouseY);
            return true;
        }
        if (detailRowHit(x, y, layout.outputSignalStrengthLabelRow())) {
            renderWrappedTooltip(graphics,
                    Component.translatable("gui.create_afn.bridge.output_signal_strength.tooltip"), mouseX, mouseY);
            return true;
        }
        int bindingIndex = bindingIndexAt(x, y, layout);
        if (bindingIndex < 0) {
            return false;
        }
        // The lookup relies on bindingIndexAt returning only indices inside redstoneBindings
        // whenever the result is not negative.
        BridgeScreenDraft.DraftRedstoneBinding binding = selected.redstoneBindings.get(bindingIndex);
        int bindingY = detailRowY(layout.firstBindingRow() + bindingIndex);
        Component tooltip;
        if (inside(x, y, 108, bindingY, bindingDirectionWidth(), 16)) {
            tooltip = Component.translatable("gui.create_afn.bridge.redstone.direction.current",
                    Component.translatable("gui.create_afn.bridge.redstone.side." + binding.side()));
        } else if (inside(x, y, bindingStrengthX(), bindingY, bindingStrengthWidth(), 16)) {
            // A strength of 0 is shown as "all" instead of a number.
            Component strength = binding.strength() == 0
                    ? Component.translatable("gui.create_afn.bridge.redstone.strength.all")
                    : Component.literal(Integer.toString(binding.strength()));
            tooltip = Component.translatable("gui.create_afn.bridge.redstone.strength.current", strength);
        } else if (inside(x, y, redstoneAddX(), bindingY, 15, 16)) {
            tooltip = Component.translatable("gui.create_afn.bridge.redstone.remove");
        } else {
            return false;
        }
        renderScaledTooltip(graphics, tooltip, mouseX, mouseY);
        return true;
    }

    private void renderScaledTooltip(GuiGraphics graphics, Component tooltip, int mouseX, int mouseY) {
        renderScaledTooltip(graphics, List.of(tooltip.getVisualOrderText()), mouseX, mouseY);
    }

    private void renderScaledTooltip(GuiGraphics graphics, List<FormattedCharSequence> tooltip, int mouseX, int mouseY) {
        graphics.renderTooltip(font, tooltip, tooltipPositioner, mouseX, mouseY);
    }

    /** Keeps tooltips inside the screen edges, measured in the scaled logical coordinates. */
    private Vector2i positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth,
            int tooltipHeight) {
        // The 4-pixel screen margins are converted to logical coordinates so that they match the
        // scaled mouse and tooltip values. The inward rounding keeps the margins from shrinking.
        int minimumX = (int) Math.ceil(toLogicalX(4.0));
        int maximumX = (int) Math.floor(toLogicalX(screenWidth - 4));
        int minimumY = (int) Math.ceil(toLogicalY(4.0));
        int maximumY = (int) Math.floor(toLogicalY(screenHeight - 4));
        int x = mouseX + 12;
        if (x + tooltipWidth > maximumX) {
            // Flips the tooltip to the left of the pointer when placing it 12 to the right would
            // cross the right margin.
            x = mouseX - 12 - tooltipWidth;
        }
        // The upper bound is raised to minimumX when the tooltip is wider than the allowed area,
        // so Mth.clamp never gets an inverted range and an oversized tooltip pins to the left
        // edge.
        x = Mth.clamp(x, minimumX, Math.max(minimumX, maximumX - tooltipWidth));
        int y = Mth.clamp(mouseY - 12, minimumY, Math.max(minimumY, maximumY - tooltipHeight));
        return new Vector2i(x, y);
    }

    private void renderWrappedTooltip(GuiGraphics graphics, Component tooltip, int mouseX, int mouseY) {
        // Wraps at 180 font units, so long descriptions become several lines instead of one wide
        // tooltip.
        renderScaledTooltip(graphics, font.split(tooltip, 180), mouseX, mouseY);
    }

    private void renderWrappedTooltip(GuiGraphics graphics, List<Component> tooltip, int mouseX, int mouseY) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (Component component : tooltip) {
            lines.addAll(font.split(component, 180));
        }
        renderScaledTooltip(graphics, lines, mouseX, mouseY);
    }

    private void drawInputBackground(GuiGraphics graphics, int y) {
        drawInputBackground(graphics, y, inputWidth());
    }

    private void drawInputBackground(GuiGraphics graphics, int y, int width) {
        drawInputBackgroundAt(graphics, 108, y, width);
    }

    private void drawInputBackgroundAt(GuiGraphics graphics, int relativeX, int y, int width) {
        drawInputBackgroundAt(graphics, relativeX, y, width, 18);
    }

    private void drawInputBackgroundAt(GuiGraphics graphics, int relativeX, int y, int width, int height) {
        // Nothing is drawn when either side is under 3 pixels, the size below which the bordered
        // input cannot be drawn.
        if (width >= 3 && height >= 3) {
            int x = leftPos + relativeX;
            int top = topPos + y;
            GuiControls.input(graphics, x, top, width, height);
        }
    }

    private void drawToggleRow(GuiGraphics graphics, int y, Component label, boolean active) {
        drawToggleRowAt(graphics, 104, y, detailWidth(), label, active);
    }

    private void drawInlineToggleRow(GuiGraphics graphics, int y, Component label, boolean active) {
        String visible = font.plainSubstrByWidth(label.getString(),
                Math.max(1, Math.round((detailWidth() - 22) / 0.82F)));
        int labelX = leftPos + 104 + 2;
        drawSmallString(graphics, visible, labelX, topPos + y + 3, 15785919);
        int labelWidth = Math.round(font.width(visible) * 0.82F);
        int checkboxX = labelX + labelWidth + 4;
        int maxCheckboxX = leftPos + 104 + detailWidth() - 13;
        // Keeps a long label from pushing the checkbox past the right edge of the detail column.
        // This uses the same 13-pixel inset as drawNativeCheckbox.
        checkboxX = Math.min(checkboxX, maxCheckboxX);
        BridgeGuiSprites.checkbox(graphics, checkboxX, topPos + y + 2, active, false);
    }

    private void drawToggleRowAt(GuiGraphics graphics, int x, int y, int width, Component label, boolean active) {
        drawNativeCheckbox(graphics, x, y, width, active);
        drawSmallString(graphics,
                font.plainSubstrByWidth(label.getString(), Math.max(1, Math.round((width - 12) / 0.82F))),
                leftPos + x + 2, topPos + y + 3, 15785919);
    }

    private boolean paletteRowHit(int x, int y, int row) {
        return row >= 0 && detailRowVisible(row) && inside(x, y, 112, detailRowY(row), DISPLAY_CONTROL_WIDTH, 16);
    }

    private int paletteTargetAt(int x) {
        int segment = Math.max(1, DISPLAY_CONTROL_WIDTH / 3);
        // The control splits into three segments. The +1 on the second boundary gives the middle
        // segment one extra pixel, and any remainder from the integer division goes to the last
        // segment.
        if (x < 112 + segment) {
            return 0;
        }
        if (x < 112 + segment * 2 + 1) {
            return 1;
        }
        return 2;
    }

    private void drawMapSourceRow(GuiGraphics graphics, int row, int sources) {
        if (row >= 0 && detailRowVisible(row)) {
            int selectedBit = normalizedMapSourceBit(sources);
            String key = switch (selectedBit) {
                case 2 -> "gui.create_afn.bridge.display.map_source.afn";
                case 4 -> "gui.create_afn.bridge.display.map_source.xaero";
                case 4194304 -> "gui.create_afn.bridge.display.map_source.ftb";
                case 4194311 -> "gui.create_afn.bridge.display.map_source.auto";
                default -> "gui.create_afn.bridge.display.map_source.grid";
            };
            drawSegmentButton(graphics, 112, detailRowY(row), DISPLAY_CONTROL_WIDTH,
                    Component.translatable("gui.create_afn.bridge.display.map_source.current",
                            Component.translatable(key)), false);
        }
    }

    private int mapSourceBitAt(int x, int y, DisplayLayout layout) {
        return layout.mapGridRow() >= 0 && displayControlRowHit(x, y, layout.mapGridRow())
                ? normalizedMapSourceBit(selected() == null ? 4194311 : selected().mapSourceMask) : 0;
    }

    /** Reduces the source bits (0x400007) of a mask to one choice: a single source or all of them (auto). */
    private static int normalizedMapSourceBit(int mask) {
        int allowed = BridgeChannel.clampMapSourceMask(mask) & 0x400007;
        // A mask that is already one source (1 is grid) or exactly auto passes through unchanged.
        // Any other combination, including none or several but not all source bits, collapses to
        // the single source that BridgeMapTerrainSource.selectedSource picks for it.
        if (allowed != 1 && allowed != 2 && allowed != 4 && allowed != 4194304 && allowed != 4194311) {
            return switch (BridgeMapTerrainSource.selectedSource(allowed)) {
                case XAERO -> 4;
                case FTB -> 4194304;
                case AFN -> 2;
                case GRID -> 1;
            };
        }
        return allowed;
    }

    /** Cycles auto, Xaero, FTB, AFN, grid and back to auto, keeping the overlay flags. */
    private static int nextMapSourceMask(int mask) {
        // Bits outside 0x400007 are overlay flags. They are carried over unchanged, so cycling the
        // source never clears them.
        int overlayFlags = BridgeChannel.clampMapSourceMask(mask) & ~0x400007;
        // Cycle order is auto, Xaero, FTB, AFN, grid and back to auto. Every value that does not
        // match a case, including grid (1), moves on to auto.
        int source = switch (normalizedMapSourceBit(mask)) {
            case 2 -> 1;
            case 4 -> 4194304;
            case 4194304 -> 2;
            case 4194311 -> 4;
            default -> 4194311;
        };
        return source | overlayFlags;
    }

    private void drawNativeCheckbox(GuiGraphics graphics, int x, int y, int width, boolean active) {
        int boxX = leftPos + x + width - 13;
        int boxY = topPos + y + 2;
        BridgeGuiSprites.checkbox(graphics, boxX, boxY, active, false);
    }

    private void drawTextButton(GuiGraphics graphics, int x, int y, int width, Component label, boolean active) {
        drawSmallCentered(graphics, label, leftPos + x + width / 2, topPos + y + 3, width - 4, 15785919);
    }

    private void drawSmallString(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(0.82F, 0.82F, 1.0F);
        graphics.drawString(font, text, 0, 0, color, false);
        graphics.pose().popPose();
    }

    private void drawSmallCentered(GuiGraphics graphics, Component text, int centerX, int y, int maximumWidth,
            int color) {
        String visible = font.plainSubstrByWidth(text.getString(), Math.max(1, Math.round(maximumWidth / 0.82F)));
        // Centering uses the scaled width, matching the 0.82 text scale.
        drawSmallString(graphics, visible, centerX - Math.round(font.width(visible) * 0.82F / 2.0F), y, color);
    }

    private void drawSmallRightAligned(GuiGraphics graphics, String text, int rightX, int y, int maximumWidth,
            int color) {
        String visible = ellipsizeSmall(text, maximumWidth);
        drawSmallString(graphics, visible, rightX - Math.round(font.width(visible) * 0.82F), y, color);
    }

    private String ellipsizeSmall(String text, int maximumWidth) {
        String safe = text == null ? "" : text;
        // Text is drawn at 0.82 scale, so the budget is widened to unscaled font units. For
        // example, 41 scaled pixels allow floor(41 / 0.82) = 50 unscaled.
        int unscaledWidth = Math.max(1, (int) Math.floor(maximumWidth / 0.82F));
        if (font.width(safe) <= unscaledWidth) {
            return safe;
        }
        String ellipsis = "\u2026";
        // Clamped to 0 so that a budget narrower than the ellipsis yields the ellipsis alone.
        int contentWidth = Math.max(0, unscaledWidth - font.width(ellipsis));
        return font.plainSubstrByWidth(safe, contentWidth) + ellipsis;
    }

    private String ellipsize(String text, int maximumWidth) {
        String safe = text == null ? "" : text;
        if (font.width(safe) <= maximumWidth) {
            return safe;
        }
        String ellipsis = "\u2026";
        return font.plainSubstrByWidth(safe, Math.max(0, maximumWidth - font.width(ellipsis))) + ellipsis;
    }

    private void renderChannelHeader(GuiGraphics graphics, BridgeScreenDraft.DraftChannel channel) {
        drawSmallString(graphics,
                ellipsizeSmall(Component.translatable("gui.create_afn.bridge.channel.name").getString(),
                        receiveModeX() - 104 - 4), leftPos + 104 + 2, topPos + 35 + 6, 15785919);
        int y = topPos + 35 + 2;
        (channel.receiveEnabled ? editable() ? GuiSprites.TRANSCEIVE : GuiSprites.TRANSCEIVE_PRESSED
                : editable() ? GuiSprites.SEND : GuiSprites.SEND_PRESSED)
                .draw(graphics, leftPos + receiveModeX() + 2, y);
        (channel.displayed ? GuiSprites.VISIBLE : GuiSprites.VISIBLE_PRESSED)
                .draw(graphics, leftPos + displayVisibilityX() + 2, y);
        (editable() ? GuiSprites.DELETE : GuiSprites.DELETE_PRESSED).draw(graphics, leftPos + deleteX() + 2, y);
        // The toggle counts as unavailable only while long signal is off and the credential is not
        // ready. Turning it off stays possible.
        boolean unavailable = !channel.infiniteRange && !credentialReadyForInfiniteRange(channel);
        // Dim the long-signal toggle when it cannot be switched.
        if (!editable() || unavailable) {
            graphics.setColor(0.68F, 0.68F, 0.68F, 0.78F);
        }
        (channel.infiniteRange ? GuiSprites.LONG_SIGNAL : GuiSprites.LONG_SIGNAL_OFF)
                .draw(graphics, leftPos + infiniteRangeX() + 2, y);
        // Resets the tint set above. It must always run, otherwise every later draw would stay
        // dimmed.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private void renderDetailScrollbar(GuiGraphics graphics) {
        if (maximumDetailOffset() > 0) {
            ScrollThumb thumb = detailScrollThumb();
            drawScrollThumb(graphics, leftPos + detailScrollX(), topPos + thumb.y, thumb.height);
        }
    }

    /** Draws the thumb from a top cap, 16-pixel middle slices and a bottom cap of the scrollbar sprite. */
    private void drawScrollThumb(GuiGraphics graphics, int x, int y, int height) {
        GuiSprites.SCROLLBAR.blit(graphics, x, y, 0.0F, 0.0F, 5, 2);
        // Middle slices are at most 16 high, and the last one is cut to fit above the bottom cap.
        // For example, a height of 40 draws the top cap at 0, slices at 2 (16), 18 (16) and 34
        // (4), and the bottom cap at 38.
        for (int offset = 2; offset < height - 2; offset += 16) {
            int segmentHeight = Math.min(16, height - 2 - offset);
            GuiSprites.SCROLLBAR.blit(graphics, x, y + offset, 0.0F, 2.0F, 5, segmentHeight);
        }
        GuiSprites.SCROLLBAR.blit(graphics, x, y + height - 2, 0.0F, 18.0F, 5, 2);
    }

    private void drawPort(GuiGraphics graphics, BridgeScreenDraft.DraftPort port, int color) {
        BridgeBackplanePreview.Geometry geometry = backplaneGeometry();
        BridgeBackplanePreview.PortProjection projection = BridgeBackplanePreview.projectPort(geometry, port.x, port.y);
        int centerX = leftPos + projection.pixelX();
        int centerY = topPos + projection.pixelY();
        int half = 3;
        graphics.fill(centerX - half - 1, centerY - half - 1, centerX + half + 1, centerY + half + 1, -15065827);
        graphics.fill(centerX - half, centerY - half, centerX + half, centerY + half, color);
    }

    /** Finds the port under the pointer, preferring the selected channel's ports. */
    private PortHit portHitAt(int relativeX, int relativeY) {
        if (!insideBackplaneViewport(relativeX, relativeY)) {
            return null;
        }
        BridgeScreenDraft.DraftChannel selected = selected();
        // Ports of the selected channel are tried first, so when ports overlap, another channel's
        // port never wins over the one being edited.
        if (selected != null) {
            PortHit selectedHit = portHitAt(selected, relativeX, relativeY);
            if (selectedHit != null) {
                return selectedHit;
            }
        }
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            // The selected channel was already tested above.
            if (selected != null && channel.id.equals(selected.id)) {
                continue;
            }
            PortHit hit = portHitAt(channel, relativeX, relativeY);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    private PortHit portHitAt(BridgeScreenDraft.DraftChannel channel, int relativeX, int relativeY) {
        if (channel == null) {
            return null;
        }
        // When ports overlap, the priority is publish, then receive, then activation. Publish and
        // receive ports only count on channels that support Synaxis.
        if (channel.supportsSynaxis() && channel.publish.enabled && nearPort(relativeX, relativeY, channel.publish)) {
            return new PortHit(channel, BridgeScreenDraft.DraggedPort.PUBLISH);
        }
        if (channel.supportsSynaxis() && channel.receive.enabled && nearPort(relativeX, relativeY, channel.receive)) {
            return new PortHit(channel, BridgeScreenDraft.DraggedPort.RECEIVE);
        }
        if (channel.activation.enabled && nearPort(relativeX, relativeY, channel.activation)) {
            return new PortHit(channel, BridgeScreenDraft.DraggedPort.ACTIVATION);
        }
        return null;
    }

    private boolean nearPort(int x, int y, BridgeScreenDraft.DraftPort port) {
        return BridgeBackplanePreview.nearPort(backplaneGeometry(), x, y, port.x, port.y, 5);
    }

    // Colour slot picker: slot rows, then the hovered slot's description, then the scope/reset footer.
    private record ColorListPanel(
            int x, int y, int width, int rows, int rowHeight, int firstRow, int visibleRows) {
        static final int FOOTER_HEIGHT = 17;
        static final int DESC_HEIGHT = 11;

        static final int SCOPE_WIDTH = 58;

        /**
         * Two px of padding above and below the rows, plus the description line and the footer
         * strip.
         */
        int height() {
            return visibleRows * rowHeight + 4 + DESC_HEIGHT + FOOTER_HEIGHT;
        }

        int descriptionY() {
            // Sits just under the last visible row, after the 2 px top pad and a 2 px gap.
            return y + 2 + visibleRows * rowHeight + 2;
        }

        int footerY() {
            // The +2 insets the footer buttons 2 px below the footer strip's top edge.
            return y + height() - FOOTER_HEIGHT + 2;
        }

        boolean scopeHit(double mx, double my) {
            return mx >= x + 3 && mx < x + 3 + SCOPE_WIDTH
                    && my >= footerY() && my < footerY() + COLOR_LIST_ROW_HEIGHT;
        }

        boolean resetHit(double mx, double my) {
            // The reset button starts after the scope button plus a 3 px gap and runs to 3 px
            // short of the panel's right edge, matching the rectangle drawn in
            // renderColorListPanel.
            int resetX = x + 3 + SCOPE_WIDTH + 3;
            return mx >= resetX && mx < x + width - 3
                    && my >= footerY() && my < footerY() + COLOR_LIST_ROW_HEIGHT;
        }

        boolean contains(double mx, double my) {
            return mx >= x && mx < x + width && my >= y && my < y + height();
        }

        /**
         * Returns a row index relative to the first visible row, not a slot index. Callers add
         * firstRow. It returns -1 outside the row area, including the 1 px side borders and the
         * padding.
         */
        int rowAt(double mx, double my) {
            if (mx < x + 1 || mx >= x + width - 1) {
                return -1;
            }
            if (my < y + 2 || my >= y + 2 + visibleRows * rowHeight) {
                return -1;
            }
            // The y test above keeps this in 0..visibleRows-1.
            return (int) ((my - y - 2) / rowHeight);
        }
    }

    private ColorListPanel colorListPanel(BridgeScreenDraft.DraftChannel channel) {

        int panelWidth = COLOR_LIST_WIDTH;
        // Pins the panel's right edge 2 px inside the logical x = 454 boundary shared with the
        // backplane scissor, so a 150-wide panel starts at x = 302.
        int x = 454 - panelWidth - 2;
        int y = TAB_TOP + 27;
        int bottom = 234;
        int rows = colorListSlots.size();

        // Vertical room left for slot rows once padding, description and footer are taken out.
        // With y = 55 and bottom = 234 that is 234 - 55 - 4 - 11 - 17 = 147 px, i.e. 11 rows of
        // 13.
        int contentSpace = bottom - y - 4 - ColorListPanel.DESC_HEIGHT - ColorListPanel.FOOTER_HEIGHT;
        // Shows at least one row even when the list cannot fit. An empty slot list still yields 1
        // here, so the renderer checks for an empty list itself.
        int visible = Math.max(1, Math.min(rows, contentSpace / COLOR_LIST_ROW_HEIGHT));
        return new ColorListPanel(x, y, panelWidth, rows, COLOR_LIST_ROW_HEIGHT,
                Math.max(0, Math.min(colorListScroll, rows - visible)), visible);
    }

    private void renderColorListPanel(GuiGraphics graphics, BridgeScreenDraft.DraftChannel channel) {
        if (!colorListOpen || colorListSlots.isEmpty()) {
            return;
        }
        ColorListPanel panel = colorListPanel(channel);
        Map<BridgeScreenColorSlot, Integer> defaults = colorDefaults(channel);
        graphics.fill(leftPos + panel.x(), topPos + panel.y(), leftPos + panel.x() + panel.width(),
                topPos + panel.y() + panel.height(), 0xc82b2b2b);
        BridgeScreenColorSlot hoveredSlot = null;
        for (int row = 0; row < panel.visibleRows(); row++) {
            int index = panel.firstRow() + row;
            if (index >= colorListSlots.size()) {
                break;
            }
            BridgeScreenColorSlot slot = colorListSlots.get(index);
            int rowY = panel.y() + 2 + row * panel.rowHeight();
            // Hover is tested in logical, screen-relative coordinates. The raw mouse position is
            // mapped through the scaled transform, then the panel origin is subtracted, the same
            // way for every hit test in this panel.
            boolean hovered = inside((int) toLogicalX(inlineMouseX) - leftPos,
                    (int) toLogicalY(inlineMouseY) - topPos, panel.x() + 1, rowY, panel.width() - 2, panel.rowHeight());
            if (hovered) {
                hoveredSlot = slot;
            }
            if (hovered) {
                graphics.fill(leftPos + panel.x() + 1, topPos + rowY, leftPos + panel.x() + panel.width() - 1,
                        topPos + rowY + panel.rowHeight(), 0x1affffff);
            }
            // An explicit per-channel colour wins over the slot default. A slot with neither shows
            // as opaque white, because the alpha is forced on below.
            int configured = channel.screenColors.containsKey(slot)
                    ? channel.screenColors.get(slot)
                    : defaults.getOrDefault(slot, 0x00ffffff);
            graphics.fill(leftPos + panel.x() + 4, topPos + rowY + 1, leftPos + panel.x() + 14, topPos + rowY + 11,
                    0xff000000 | (configured & 0x00ffffff));
            String label = Component.translatable(slot.langKey()).getString();
            // Text is drawn by drawSmallString at what appears to be a 0.82 scale, so the pixel
            // budget is divided by 0.82 to get the width in unscaled font units before truncating.
            // For example, 124 px gives 151.
            drawSmallString(graphics, font.plainSubstrByWidth(label, Math.round((panel.width() - 26) / 0.82f)),
                    leftPos + panel.x() + 18, topPos + rowY + 2, TEXT);
        }

        if (hoveredSlot != null) {
            // The description uses the slot's language key with a ".desc" suffix. It is drawn only
            // while a row is hovered.
            String description = Component.translatable(hoveredSlot.langKey() + ".desc").getString();
            drawSmallString(graphics, font.plainSubstrByWidth(description, Math.round((panel.width() - 10) / 0.82f)),
                    leftPos + panel.x() + 5, topPos + panel.descriptionY(), TEXT);
        }

        int footerY = panel.footerY();
        int scopeX = panel.x() + 3;
        boolean scopeHovered = inside((int) toLogicalX(inlineMouseX) - leftPos,
                (int) toLogicalY(inlineMouseY) - topPos, scopeX, footerY, ColorListPanel.SCOPE_WIDTH,
                COLOR_LIST_ROW_HEIGHT);
        if (scopeHovered) {
            graphics.fill(leftPos + scopeX, topPos + footerY, leftPos + scopeX + ColorListPanel.SCOPE_WIDTH,
                    topPos + footerY + COLOR_LIST_ROW_HEIGHT, 0x1affffff);
        }
        // The label names the state a click switches to, not the current one: while all slots are
        // shown it offers "relevant only".
        drawSmallString(graphics, Component.translatable(colorListShowAll
                        ? "gui.create_afn.bridge.color.relevant_only"
                        : "gui.create_afn.bridge.color.show_all").getString(),
                leftPos + scopeX + 5, topPos + footerY + 3, scopeHovered ? 0xffffd98a : TEXT);
        int resetX = panel.x() + 3 + ColorListPanel.SCOPE_WIDTH + 3;
        int resetWidth = panel.width() - (resetX - panel.x()) - 3;
        boolean resetHovered = inside((int) toLogicalX(inlineMouseX) - leftPos,
                (int) toLogicalY(inlineMouseY) - topPos, resetX, footerY, resetWidth, COLOR_LIST_ROW_HEIGHT);
        if (resetHovered) {
            graphics.fill(leftPos + resetX, topPos + footerY, leftPos + resetX + resetWidth,
                    topPos + footerY + COLOR_LIST_ROW_HEIGHT, 0x1affffff);
        }
        drawSmallString(graphics, Component.translatable("gui.create_afn.bridge.color.reset_all").getString(),
                leftPos + resetX + 5, topPos + footerY + 3, resetHovered ? 0xffffd98a : TEXT);
        if (panel.rows() > panel.visibleRows()) {
            int trackX = panel.x() + panel.width() - 6;
            int trackY = panel.y() + 3;
            int trackHeight = panel.height() - 6;
            // The thumb keeps a 10 px minimum so it stays grabbable on long lists, and it is
            // proportional to the visible share otherwise.
            int thumbHeight = Math.max(10, trackHeight * panel.visibleRows() / panel.rows());
            // Maps firstRow over the free track length. The Math.max guard only matters when rows
            // equals visibleRows, which the enclosing check already excludes.
            int thumbY = trackY + (trackHeight - thumbHeight) * panel.firstRow()
                    / Math.max(1, panel.rows() - panel.visibleRows());
            graphics.fill(leftPos + trackX, topPos + thumbY, leftPos + trackX + 2, topPos + thumbY + thumbHeight, 0x66ffffff);
        }
    }

    private static int paletteColor(int palette) {
        // Only the low two bits select a colour, so any int maps onto four entries and negative
        // values cannot fall outside the switch.
        return switch (palette & 3) {
            case 1 -> 0xfff0c887;
            case 2 -> 0xffa8dcd5;
            case 3 -> 0xffe0beb9;
            default -> 0xffc8d5ba;
        };
    }

    private static int backgroundPaletteColor(int palette) {
        // Uses the same two-bit selection as paletteColor, so each foreground entry pairs with the
        // background at the same index.
        return switch (palette & 3) {
            case 1 -> 0xff4a3320;
            case 2 -> 0xff234a4d;
            case 3 -> 0xff543834;
            default -> 0xff304238;
        };
    }

    private UUID selectedUuid() {
        return selectedScreenLayoutId;
    }

    /**
     * A channel whose id is not a valid UUID string yields null instead of throwing, the same as a
     * null channel.
     */
    private static UUID parseChannelId(BridgeScreenDraft.DraftChannel channel) {
        if (channel == null) {
            return null;
        }
        try {
            return UUID.fromString(channel.id);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private void renderSynaxisPage(GuiGraphics graphics, int mx, int my) {
        drawAddChannelButton(graphics);
        BridgeScreenDraft.DraftChannel channel = selected();
        if (channel == null) {
            drawCentered(graphics, Component.translatable("gui.create_afn.bridge.channels"),
                    leftPos + SIDEBAR_WIDTH + 4 + detailWidth() / 2, topPos + 115, detailWidth() - 8, MUTED);
            return;
        }
        boolean supported = channel.supportsSynaxis();
        boolean formatEditable = editable() && channel.synaxisFormatEditable();
        boolean booleanInputStrength = showsBooleanInputStrength(channel);
        renderChannelHeader(graphics, channel);
        drawInputBackground(graphics, TAB_TOP + 24);
        // Activation always offers both REAL and BOOLEAN and is shown even when the channel does
        // not support synaxis. Receive and publish follow the channel's own allowed kinds and
        // support flag.
        renderSynaxisPortRow(graphics, channel, BridgeScreenDraft.DraggedPort.ACTIVATION, 72, "activation", true,
                channel.activation, List.of(BridgeSnapshotPayload.SignalKind.REAL, BridgeSnapshotPayload.SignalKind.BOOLEAN));
        renderSynaxisPortRow(graphics, channel, BridgeScreenDraft.DraggedPort.RECEIVE, 90, "receive", supported,
                channel.receive, channel.allowedSignalKinds());
        renderSynaxisPortRow(graphics, channel, BridgeScreenDraft.DraggedPort.PUBLISH, 108, "publish", supported,
                channel.publish, channel.allowedSignalKinds());
        if (booleanInputStrength) {
            drawSegmentButton(graphics, 228, 72, 28, Component.literal("\u2212" + channel.booleanStrength + "+"), false, editable() ? TEXT : DISABLED);
        }
        drawSmallString(graphics, Component.translatable("gui.create_afn.bridge.synaxis.backplane").getString(),
                leftPos + 284, topPos + TAB_TOP + 25 - 13, TEXT);
        // Clips the backplane preview and port markers to the logical rectangle 284..454 by
        // TAB_TOP+25..234. Every return path after this point must reach disableScissor.
        screenTransform.enableScissor(graphics, 284, TAB_TOP + 25, 454, 234);
        BridgeBackplanePreview.render(graphics, backplaneGeometry(), leftPos, topPos);
        // Other channels' ports are drawn first in the pending grey, so the selected channel's
        // coloured markers are painted on top of any overlap.
        for (BridgeScreenDraft.DraftChannel peer : channels) {
            if (peer.id.equals(channel.id)) {
                continue;
            }
            drawSharedSynaxisPort(graphics, peer, BridgeScreenDraft.DraggedPort.ACTIVATION, false);
            if (peer.supportsSynaxis()) {
                drawSharedSynaxisPort(graphics, peer, BridgeScreenDraft.DraggedPort.RECEIVE, false);
                drawSharedSynaxisPort(graphics, peer, BridgeScreenDraft.DraggedPort.PUBLISH, false);
            }
        }
        drawSharedSynaxisPort(graphics, channel, BridgeScreenDraft.DraggedPort.ACTIVATION, true);
        if (supported) {
            drawSharedSynaxisPort(graphics, channel, BridgeScreenDraft.DraggedPort.RECEIVE, true);
            drawSharedSynaxisPort(graphics, channel, BridgeScreenDraft.DraggedPort.PUBLISH, true);
        }
        graphics.disableScissor();
    }

    private boolean renderSynaxisPortTooltip(GuiGraphics graphics, int mx, int my) {
        PortHit hit = portHitAt(mx - leftPos, my - topPos);
        if (hit == null) {
            return false;
        }
        BridgeScreenDraft.DraftChannel channel = hit.channel();
        BridgeScreenDraft.DraftPort port = channel.port(hit.side());
        renderWrappedTooltip(graphics, Component.translatable(
                "gui.create_afn.bridge.synaxis.position.current",
                Component.literal(channel.name + " \u00b7 " + Component.translatable(
                        synaxisDirectionKey(hit.side())).getString()), port.x, port.y), mx, my);
        return true;
    }

    private void renderSynaxisPortRow(GuiGraphics graphics, BridgeScreenDraft.DraftChannel channel,
                                      BridgeScreenDraft.DraggedPort side, int y, String suffix,
                                      boolean supported, BridgeScreenDraft.DraftPort port,
                                      List<BridgeSnapshotPayload.SignalKind> allowedKinds) {
        // A kind dropdown is offered only when there is an actual choice, meaning more than one
        // allowed kind.
        boolean selectable = editable() && supported && allowedKinds.size() > 1;
        boolean enabled = supported && port.enabled;
        drawSmallString(graphics, ellipsizeSmall(Component.translatable("gui.create_afn.bridge.synaxis." + suffix
                + ".short").getString(), 34), leftPos + 112, topPos + y + 5, enabled ? TEXT : DISABLED);
        int width = side == BridgeScreenDraft.DraggedPort.ACTIVATION
                ? synaxisActivationTypeWidth(channel)
                : 108;
        drawSegmentButton(graphics, 148, y, width,
                Component.translatable(signalKey(port.signalKind)), selectable && enabled, supported ? TEXT : DISABLED);
        drawNativeCheckbox(graphics, 104, y, 168, enabled);
    }

    private void drawSharedSynaxisPort(GuiGraphics graphics, BridgeScreenDraft.DraftChannel channel,
                                       BridgeScreenDraft.DraggedPort side, boolean selected) {
        BridgeScreenDraft.DraftPort port = channel.port(side);
        if (!port.enabled) {
            return;
        }
        // Colour marks the selected channel only. Every port of a peer channel shares
        // CONNECTION_PENDING.
        int color = selected
                ? switch (side) {
                    case ACTIVATION -> SYNAXIS_ACTIVATION;
                    case RECEIVE -> SYNAXIS_RECEIVE;
                    case PUBLISH -> SYNAXIS_PUBLISH;
                    default -> CONNECTION_PENDING;
                }
                : CONNECTION_PENDING;
        drawPort(graphics, port, color);
    }

    private int computerHelpX() {
        Component help = Component.translatable("gui.create_afn.bridge.computer.help.open_manual");
        // Right-aligns the help link so it ends at logical x = 455.
        return 455 - font.width(help);
    }

    private boolean computerHelpHit(int mouseX, int mouseY) {
        if (page != BridgeScreenDraft.Page.COMPUTER) {
            return false;
        }
        int x = computerHelpX();
        // The hit box pads the link text by 2 px on each side, and it is only active on the
        // computer page.
        return inside(mouseX, mouseY, x - 2, TAB_TOP + 7, 455 - x + 4, font.lineHeight + 4);
    }

    private void renderComputerPage(GuiGraphics graphics) {
        drawSmallString(graphics, Component.translatable("gui.create_afn.bridge.computer").getString(),
                leftPos + 21 + 2, topPos + TAB_TOP + 9, TEXT);
        Component help = Component.translatable("gui.create_afn.bridge.computer.help.open_manual");
        int helpX = leftPos + computerHelpX();
        int helpY = topPos + TAB_TOP + 9;
        graphics.drawString(font, help, helpX, helpY, 0xffffd98a, false);
        graphics.fill(helpX, helpY + font.lineHeight, leftPos + 21 + 434, helpY + font.lineHeight + 1, 0xffffd98a);

        drawToggleRowAt(graphics, 21, TAB_TOP + 24, 434,
                Component.translatable("gui.create_afn.bridge.computer.read"), computerRead);
        drawToggleRowAt(graphics, 21, TAB_TOP + 41, 434,
                Component.translatable("gui.create_afn.bridge.computer.activate"), computerActivate);
        drawToggleRowAt(graphics, 21, TAB_TOP + 58, 434,
                Component.translatable("gui.create_afn.bridge.computer.configure"), computerConfigure);
        // Non-managers see only the permission toggles. The whitelist contents and its controls
        // are not drawn at all.
        if (!snapshot.canManageComputer()) {
            drawCentered(graphics, Component.translatable("gui.create_afn.bridge.computer.owner_only"), leftPos + 238, topPos + TAB_TOP + 98, 426, ERROR);
            drawCentered(graphics, Component.translatable("gui.create_afn.bridge.computer.whitelist_hidden"),
                    leftPos + 238, topPos + TAB_TOP + 117, 426, MUTED);
            return;
        }
        String header = Component.translatable("gui.create_afn.bridge.computer.whitelist", computerWhitelist.size(), MAX_WHITELIST_SIZE).getString();
        drawSmallString(graphics, header, leftPos + 21 + 2, topPos + TAB_TOP + 80, TEXT);
        drawInputBackgroundAt(graphics, 21, TAB_TOP + 93, 402);
        (canManageComputer() ? GuiSprites.ADD : GuiSprites.ADD_PRESSED).blit(
                graphics, leftPos + 430, topPos + TAB_TOP + 93 + 1, 0.0F, 0.0F, BRIDGE_LIST_ACTION_SIZE, BRIDGE_CHECKBOX_BOX);
        // Draws at most five rows starting at the scroll offset. The lower bound of 0 protects
        // against an offset left beyond a list that has since shrunk.
        int visible = Math.min(5, Math.max(0, computerWhitelist.size() - computerListOffset));
        for (int row = 0; row < visible; row++) {
            int index = computerListOffset + row;
            int y = topPos + TAB_TOP + 113 + row * BRIDGE_LIST_ROW;
            graphics.fill(leftPos + 21, y, leftPos + 21 + 423, y + BRIDGE_LIST_ROW - 2, PANEL);
            graphics.fill(leftPos + 21 + 1, y + BRIDGE_LIST_ROW - 3, leftPos + 21 + 423 - 1,
                    y + BRIDGE_LIST_ROW - 2, 0x805d4035);
            drawSmallString(graphics, Component.translatable("gui.create_afn.bridge.computer.id_entry", computerWhitelist.get(index)).getString(),
                    leftPos + 21 + 6, y + 5, TEXT);
            (canManageComputer() ? GuiSprites.DELETE : GuiSprites.DELETE_PRESSED).draw(graphics, leftPos + 427, y + 1);
        }
        if (computerWhitelist.isEmpty()) {
            drawCentered(graphics, Component.translatable("gui.create_afn.bridge.computer.whitelist_empty"),
                    leftPos + 21 + 211, topPos + TAB_TOP + 113 + 35, 411, MUTED);
        }
        if (maximumComputerListOffset() > 0) {
            ScrollThumb thumb = computerScrollThumb();
            drawScrollThumb(graphics, leftPos + 450, topPos + thumb.y, thumb.height);
        }
    }

    private void renderBottom(GuiGraphics graphics) {
        GuiSprites.CANCEL.blit(graphics, leftPos + 422, topPos + 240, 0.0F, 0.0F, 14, 13);
        (savePressedTicks > 0 ? GuiSprites.CONFIRM_PRESSED : GuiSprites.CONFIRM).blit(graphics, leftPos + 440, topPos + 240, 0.0F, 0.0F, 14, 13);
        Component status = localStatus;
        // Status priority runs: local message first, then the server snapshot's status key, then
        // the unsaved marker. The first non-empty one wins.
        if (status.getString().isEmpty() && !snapshot.statusKey().isEmpty()) {
            status = Component.translatable(snapshot.statusKey());
        }
        if (status.getString().isEmpty() && dirty) {
            status = Component.translatable("gui.create_afn.bridge.unsaved");
        }
        if (!status.getString().isEmpty()) {
            String shortened = font.plainSubstrByWidth(status.getString(), 436);
            // Warnings use a reddish colour and normal status a dark grey. Text is clipped to 436
            // px so it stays left of the footer buttons.
            graphics.drawString(font, shortened, leftPos + 6 + 14, topPos + 259, localStatusWarning ? 0x792f28 : 0x403e37, false);
        }
    }

	private void renderTabs(GuiGraphics graphics) {
		int tabCount = this.visiblePages.size();
		if (tabCount == 0)
			return;
		// Integer division can leave up to tabCount - 1 pixels unused, e.g. 443 / 3 = 147 with 2
		// left over. The last tab is stretched to the fixed right edge to cover them.
		int tabWidth = 443 / tabCount;
		for (int index = 0; index < tabCount; index++) {
			BridgeScreenDraft.Page candidate = this.visiblePages.get(index);
			int left = this.leftPos + 16 + index * tabWidth;
			// The last tab ends at leftPos + 16 + 443, so the strip always fills its full width
			// whatever the tab count.
			int right = index == tabCount - 1 ? this.leftPos + 459 : left + tabWidth;
			Component label = Component.translatable(candidate.key);
			// The label is cut to fit inside the tab with 4 pixels of padding on each side. The
			// underline and centering below use this cut string, not the full label.
			String visible = this.font.plainSubstrByWidth(label.getString(), right - left - 8);
			int textX = left + (right - left - this.font.width(visible)) / 2;
			graphics.drawString(this.font, visible, textX, this.topPos + 16 + 4,
					candidate == this.page ? -460564 : -3822176, false);
			if (candidate == this.page) {
				// The underline is 2 pixels wider than the text on each side but is capped at 6
				// pixels inside each tab edge, so a long label still leaves a gap between
				// neighbouring underlines.
				int underlineWidth = Math.min(right - left - 12, this.font.width(visible) + 4);
				int underlineX = left + (right - left - underlineWidth) / 2;
				graphics.fill(underlineX, this.topPos + 16 + 15 - 1,
						underlineX + underlineWidth, this.topPos + 16 + 15, -1386299);
			}
		}
	}

	private BridgeScreenDraft.Page tabAt(int x, int y) {
		if (!inside(x, y, 16, 16, 443, 15))
			return null;
		int tabCount = this.visiblePages.size();
		if (tabCount == 0)
			return null;
		// Maps the click to a tab by integer division over the 443-pixel strip, e.g. with 3 tabs x
		// = 16 + 300 gives 300 * 3 / 443 = 2. The min clamp puts the leftover pixels on the right
		// edge into the last tab, just as renderTabs widens the last tab to reach leftPos + 459.
		int tab = Math.min(tabCount - 1, (x - 16) * tabCount / 443);
		return this.visiblePages.get(tab);
	}

	private boolean pageAvailable(BridgeScreenDraft.Page candidate) {
		return this.visiblePages.contains(candidate);
	}

	private void renderList(GuiGraphics graphics, int mouseX, int mouseY) {
		if (this.page == BridgeScreenDraft.Page.COMPUTER)
			return;
		List<BridgeScreenDraft.DraftChannel> ordered = orderedChannels();
		// Shows at most 11 rows, 18 pixels each, starting at listOffset. The max keeps the count
		// at zero instead of negative when listOffset has run past the end of a list that shrank.
		int visible = Math.min(11, Math.max(0, ordered.size() - this.listOffset));
		for (int row = 0; row < visible; row++) {
			BridgeScreenDraft.DraftChannel channel = ordered.get(this.listOffset + row);
			int y = this.topPos + 36 + row * 18;
			boolean selected = channel.id.equals(this.selectedId);
			(selected ? GuiSprites.EDITOR_ROW_SELECTED : GuiSprites.EDITOR_ROW).blit(graphics, this.leftPos + 20, y, 0, 0,
					77, 18);
			if (selected) {
				graphics.fill(this.leftPos + 20 + 2, y + 2, this.leftPos + 20 + 77 - 2,
						y + 14, 675949873);
				graphics.fill(this.leftPos + 20 + 1, y + 14,
						this.leftPos + 20 + 77 - 1, y + 15, -1437979343);
			}
			if (this.page == BridgeScreenDraft.Page.CHANNELS)
				(channel.active ? GuiSprites.ACTIVE : GuiSprites.INACTIVE).blit(graphics, this.leftPos + 20 + 3, y + 6,
						0, 0, 4, 4);
			if (this.page == BridgeScreenDraft.Page.SYNAXIS) {
				drawTinyPortToggle(graphics, 71,
						36 + row * 18 + 5, channel.activation.enabled, -7351662);
				drawTinyPortToggle(graphics, 79,
						36 + row * 18 + 5, channel.receive.enabled, -8871502);
				drawTinyPortToggle(graphics, 87,
						36 + row * 18 + 5, channel.publish.enabled, -2972578);
			}
			int textInset = this.page == BridgeScreenDraft.Page.CHANNELS ? 10 : 6;
			int textX = this.leftPos + 20 + textInset;
			// The SYNAXIS page keeps a fixed 44-pixel name width so the text stops before the
			// three port toggles at x 71, 79 and 87.
			int available = this.page == BridgeScreenDraft.Page.SYNAXIS
					? Math.max(1, 44)
					: 77 - (this.page == BridgeScreenDraft.Page.CHANNELS ? 14 : 13);
			// The move arrows only appear on the hovered row of the CHANNELS page, when the list
			// is editable and has something to swap with. The name is shortened by 11 pixels to
			// make room for them.
			boolean showMove = this.page == BridgeScreenDraft.Page.CHANNELS && editable() && ordered.size() > 1
					&& rowAt(mouseX - this.leftPos, mouseY - this.topPos) == row;
			if (showMove)
				available -= 11;
			String visibleName = ellipsizeSmall(channel.name, available);
			drawSmallString(graphics, visibleName, textX, y + 5, 4861233);
			if (showMove) {
				int direction = channelMoveDirection(mouseX - this.leftPos, mouseY - this.topPos, row);
				int index = this.listOffset + row;
				// The up arrow is disabled on the first entry and the down arrow on the last.
				// Disabled arrows are still drawn, just dimmed.
				drawChannelMoveArrow(graphics, y + 1, false, index > 0, direction == -1);
				drawChannelMoveArrow(graphics, y + 9, true, index + 1 < ordered.size(), direction == 1);
			}
		}
		if (maximumListOffset() > 0) {
			ScrollThumb thumb = scrollThumb();
			drawScrollThumb(graphics, this.leftPos + 99, this.topPos + thumb.y, thumb.height);
		}
	}

	private void drawChannelMoveArrow(GuiGraphics graphics, int y, boolean down, boolean enabled, boolean hovered) {
		int x = this.leftPos + 85;
		if (enabled && hovered)
			graphics.fill(x, y, x + 10, y + 8, -2141172935);
		int color = !enabled ? -2006031787 : hovered ? -7520 : -1717871;
		int center = x + 5;
		for (int line = 0; line < 3; line++) {
			// Draws a 3-line triangle one pixel wider per line, point up (line 0 at the top) or
			// point down (rows flipped).
			int arrowY = y + 2 + (down ? 2 - line : line);
			graphics.fill(center - line, arrowY, center + line + 1, arrowY + 1, color);
		}
	}

	/**
	 * Returns -1 for the upper 8 pixels of the 10x16 arrow column on this row, 1 for the lower
	 * half, and 0 outside it. Coordinates are relative to leftPos and topPos.
	 */
	private int channelMoveDirection(int x, int y, int row) {
		int top = 36 + row * 18 + 1;
		if (!inside(x, y, 85, top, 10, 16))
			return 0;
		return y < top + 8 ? -1 : 1;
	}

	/**
	 * Swaps an entry with its direct neighbour. A direction other than ±1, or either index out of
	 * range, leaves the list unchanged, so the first and last entries can't wrap around.
	 */
	private void moveChannel(int index, int direction) {
		int target = index + direction;
		if (!editable() || Math.abs(direction) != 1 || index < 0 || index >= this.channels.size() || target < 0
				|| target >= this.channels.size())
			return;
		Collections.swap(this.channels, index, target);
		// Scrolls the 11-row window just enough to keep the moved entry visible, e.g. target 12
		// with offset 0 gives offset 12 - 11 + 1 = 2.
		if (target < this.listOffset)
			this.listOffset = target;
		else if (target >= this.listOffset + 11)
			this.listOffset = target - 11 + 1;
		markDirty();
	}

	private void renderListTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
		if (this.page == BridgeScreenDraft.Page.COMPUTER)
			return;
		int x = mouseX - this.leftPos;
		int y = mouseY - this.topPos;
		int row = rowAt(x, y);
		if (row < 0)
			return;
		int index = this.listOffset + row;
		List<BridgeScreenDraft.DraftChannel> ordered = orderedChannels();
		if (index >= ordered.size())
			return;
		BridgeScreenDraft.DraftChannel channel = ordered.get(index);
		// The 7x8 box around the 4x4 activity dot at x 23. This check runs before the name check,
		// so the dot tooltip wins where the two overlap.
		if (this.page == BridgeScreenDraft.Page.CHANNELS && inside(x, y, 22,
				36 + row * 18 + 4, 7, 8)) {
			renderScaledTooltip(graphics,
					Component.translatable(channel.active ? "gui.create_afn.bridge.channel.active"
							: "gui.create_afn.bridge.channel.inactive"),
					mouseX, mouseY);
			return;
		}
		if (this.page == BridgeScreenDraft.Page.SYNAXIS) {
			if (inside(x, y, 71, 36 + row * 18 + 5, 7,
					7)) {
				renderScaledTooltip(graphics, synaxisPortStateTooltip(channel, channel.activation, BridgeScreenDraft.DraggedPort.ACTIVATION),
						mouseX, mouseY);
				return;
			}
			if (inside(x, y, 79, 36 + row * 18 + 5, 7,
					7)) {
				renderScaledTooltip(graphics, synaxisPortStateTooltip(channel, channel.receive, BridgeScreenDraft.DraggedPort.RECEIVE), mouseX,
						mouseY);
				return;
			}
			if (inside(x, y, 87, 36 + row * 18 + 5, 7,
					7)) {
				renderScaledTooltip(graphics, synaxisPortStateTooltip(channel, channel.publish, BridgeScreenDraft.DraggedPort.PUBLISH), mouseX,
						mouseY);
				return;
			}
		}
		// The name starts at inset 9 or 5, one pixel left of the drawn text inset of 10 or 6, so
		// the hover area includes the first pixel of the glyphs.
		int nameStart = 20
				+ (this.page == BridgeScreenDraft.Page.CHANNELS ? 9 : 5);
		// The hover area for the name tooltip ends before the port toggles on SYNAXIS (70), before
		// the move arrows when they can show (83), and otherwise at the list edge (95). The arrow
		// case uses the same editable and size > 1 test as renderList.
		int nameEnd = this.page == BridgeScreenDraft.Page.SYNAXIS ? 70
				: this.page == BridgeScreenDraft.Page.CHANNELS && editable() && this.channels.size() > 1
						? 83
						: 95;
		if (x >= nameStart && x < nameEnd)
			renderWrappedTooltip(graphics, Component.literal(channel.name), mouseX, mouseY);
	}

	private void renderChannelPage(GuiGraphics graphics, int mouseX, int mouseY) {
		drawAddChannelButton(graphics);
		renderFrequencyInventory(graphics);
		BridgeScreenDraft.DraftChannel selected = selected();
		if (selected == null) {
			drawCentered(graphics, Component.translatable("gui.create_afn.bridge.channels"), this.leftPos + 104 + detailWidth() / 2,
					this.topPos + 96, detailWidth() - 8, 12428685);
			return;
		}
		ChannelLayout layout = channelLayout(selected);
		renderChannelHeader(graphics, selected);
		drawInputBackground(graphics, 52);
		// Clip the detail contents to the visible scroll area.
		screenTransform.enableScissor(graphics, 104, detailViewY(), detailScrollX(),
				detailViewY() + detailVisibleRows() * 17);
		// Every row is checked for visibility even though the scissor already clips it, so rows
		// scrolled fully out of view aren't drawn at all.
		if (detailRowVisible(layout.primaryLabelRow()))
			drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.channel.frequency_pair"), layout.primaryLabelRow());
		if (detailRowVisible(layout.valueLabelRow()))
			drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.channel.value"), layout.valueLabelRow());
		if (valueEditorVisible(layout)) {
			int valueRowY = detailRowY(layout.valueControlRow());
			drawInputBackgroundAt(graphics, 108, valueRowY, inputWidth(),
					channelValueEditorHeight(selected) + 2);
		}
		if (detailRowVisible(layout.ruleLabelRow())) {
			drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.rule.editor"), layout.ruleLabelRow());
			drawStructuredRuleHelp(graphics, layout, mouseX, mouseY);
		}
		if (ruleEditorVisible(layout)) {
			int ruleRowY = detailRowY(layout.ruleControlRow());
			drawInputBackgroundAt(graphics, 108, ruleRowY, inputWidth(),
					ruleEditorHeight(selected) + 2);
		}
		renderRedstoneBindingList(graphics, selected, layout);
		renderTimedActivation(graphics, selected, layout, mouseX, mouseY);
		if (detailRowVisible(layout.activationConditionLabelRow())) {
			drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.activation_condition"), layout.activationConditionLabelRow());
			StructuredRuleHelpButton.renderIcon(graphics, this.font, this.leftPos + activationConditionHelpX(),
					this.topPos + detailRowY(layout.activationConditionLabelRow()) + 4,
					activationConditionHelpHit(mouseX - this.leftPos, mouseY - this.topPos));
		}
		int conditionY = detailRowY(layout.activationConditionControlRow());
		// The condition editor can be taller than one row, so visibility is tested as an overlap
		// of its full height with the view window. A single-row check would hide it once its top
		// scrolls above the view.
		if (conditionY < detailViewY() + detailVisibleRows() * 17
				&& conditionY + activationConditionEditorHeight(selected) + 2 > detailViewY())
			drawInputBackgroundAt(graphics, 108, conditionY, inputWidth(),
					activationConditionEditorHeight(selected) + 2);
		if (detailRowVisible(layout.continuousActivationRow()))
			drawInlineToggleRow(graphics, detailRowY(layout.continuousActivationRow()),
					Component.translatable("gui.create_afn.continuous_activation"), selected.continuousActivation);
		if (detailRowVisible(layout.outputSignalStrengthLabelRow()))
			drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.output_signal_strength"),
					layout.outputSignalStrengthLabelRow());
		int strengthY = detailRowY(layout.outputSignalStrengthControlRow());
		// Same overlap test as the condition editor, since the strength editor also spans several
		// rows.
		if (strengthY < detailViewY() + detailVisibleRows() * 17
				&& strengthY + outputSignalStrengthEditorHeight(selected) + 2 > detailViewY())
			drawInputBackgroundAt(graphics, 108, strengthY, inputWidth(),
					outputSignalStrengthEditorHeight(selected) + 2);
		// Must come after all detail drawing and before the scrollbar, or the scrollbar would be
		// clipped to the detail area.
		graphics.disableScissor();
		renderDetailScrollbar(graphics);
	}

	private void renderFrequencyInventory(GuiGraphics graphics) {
		for (int index = 0; index < 2; index++)
			if (this.menu.frequencySlotActive(index))
				drawFrequencySlot(graphics, this.menu.frequencySlotX(index), this.menu.frequencySlotY(index));
		drawSmallString(graphics, Component.translatable("container.inventory").getString(),
				this.leftPos + 360, this.topPos + 52 - 13, 12428685);
		WIDE_BACKGROUND.blit(graphics, this.leftPos + 360 - 1,
				this.topPos + 52 - 1, 728,
				46, 78, 178);
	}

	private void drawFrequencySlot(GuiGraphics graphics, int x, int y) {
		WIDE_BACKGROUND.blit(graphics, this.leftPos + x - 1, this.topPos + y - 1, 728, 46, 18, 18);
	}

	/**
	 * A row counts as visible if any part of it falls in the view, from detailViewY down through
	 * detailVisibleRows rows of 17 pixels each.
	 */
	private boolean ruleEditorVisible(ChannelLayout layout) {
		int top = detailRowY(layout.ruleControlRow());
		int bottom = top + ruleEditorHeight(selected()) + 2;
		return top < detailViewY() + detailVisibleRows() * 17 && bottom > detailViewY();
	}

	private boolean frequencySlotHit(int index, int x, int y) {
		return this.menu.frequencySlotActive(index)
				&& inside(x, y, this.menu.frequencySlotX(index), this.menu.frequencySlotY(index), 16, 16);
	}

	private void renderColumnDividers(GuiGraphics graphics) {
		if (this.page == BridgeScreenDraft.Page.COMPUTER)
			return;
		GuiControls.divider(graphics, this.leftPos + 102, this.topPos + 31,
				224);
		GuiControls.divider(graphics, this.leftPos + dividerX(), this.topPos + 31, 224);
	}

	/**
	 * Inactive slots, such as unused frequency slots, are skipped so their items don't draw over
	 * the custom layout.
	 */
	@Override
	protected void renderSlot(GuiGraphics graphics, Slot slot) {
		if (slot.isActive())
			super.renderSlot(graphics, slot);
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
		// Intentionally empty: no default container labels.
	}

	private void drawAddChannelButton(GuiGraphics graphics) {
		if (this.page == BridgeScreenDraft.Page.DISPLAY)
			return;
		(editable() ? GuiSprites.ADD : GuiSprites.ADD_PRESSED).blit(graphics, this.leftPos + 21,
				this.topPos + 240, 0, 0, 14, 13);
		BridgeGuiSprites.importExport(graphics, this.leftPos + 38,
				this.topPos + 240, true, false);
		BridgeGuiSprites.importExport(graphics, this.leftPos + 55,
				this.topPos + 240, false, false);
	}

	private void drawTinyPortToggle(GuiGraphics graphics, int x, int y, boolean enabled, int enabledColor) {
		graphics.fill(this.leftPos + x, this.topPos + y, this.leftPos + x + 7, this.topPos + y + 7, -12965593);
		graphics.fill(this.leftPos + x + 1, this.topPos + y + 1, this.leftPos + x + 7 - 1, this.topPos + y + 6,
				enabled ? enabledColor : -7635596);
	}

	private void renderRedstoneBindingList(GuiGraphics graphics, BridgeScreenDraft.DraftChannel selected, ChannelLayout layout) {
		if (detailRowVisible(layout.redstoneHeaderRow())) {
			drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.redstone.trigger"), layout.redstoneHeaderRow());
			(editable() ? GuiSprites.ADD : GuiSprites.ADD_PRESSED).blit(graphics, this.leftPos + redstoneAddX(),
					this.topPos + detailRowY(layout.redstoneHeaderRow()) + 2, 0, 0, 14, 13);
		}
		if (selected.redstoneBindings.isEmpty()) {
			if (detailRowVisible(layout.firstBindingRow()))
				drawSmallString(graphics, Component.translatable("gui.create_afn.bridge.redstone.none").getString(),
						this.leftPos + 104 + 2, this.topPos + detailRowY(layout.firstBindingRow()) + 5, 12428685);
			return;
		}
		// Each binding takes one detail row starting at firstBindingRow. Rows scrolled out of view
		// are skipped, not drawn and clipped.
		for (int index = 0; index < selected.redstoneBindings.size(); index++) {
			int row = layout.firstBindingRow() + index;
			if (!detailRowVisible(row))
				continue;
			BridgeScreenDraft.DraftRedstoneBinding binding = selected.redstoneBindings.get(index);
			int y = detailRowY(row);
			String side = Component.translatable("gui.create_afn.bridge.redstone.side." + binding.side()).getString();
			// A strength of 0 shows the "all" label instead of the number 0.
			String strength = binding.strength() == 0
					? Component.translatable("gui.create_afn.bridge.redstone.strength.all").getString()
					: Integer.toString(binding.strength());
			drawSegmentButton(graphics, 108, y, bindingDirectionWidth(), "‹ " + side + " ›", false);
			drawSegmentButton(graphics, bindingStrengthX(), y, bindingStrengthWidth(), "− " + strength + " +", false);
			drawSegmentButton(graphics, redstoneAddX(), y, 15, "×", false);
		}
	}

	private void renderTimedActivation(GuiGraphics graphics, BridgeScreenDraft.DraftChannel channel, ChannelLayout layout, int mouseX,
			int mouseY) {
		if (detailRowVisible(layout.timedActivationLabelRow())) {
			drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.timed_activation"), layout.timedActivationLabelRow());
			int seconds = BridgeScreenDraft.parseTimedActivation(channel.timedActivationInput);
			// A parsed value of 0 is shown as disabled in the dim colour. Any other value is shown
			// in seconds in the highlight colour.
			String value = seconds == 0 ? Component.translatable("gui.create_afn.bridge.timed_activation.disabled").getString()
					: seconds + " " + Component.translatable("gui.create_afn.unit.seconds").getString();
			drawSmallRightAligned(graphics, value, this.leftPos + 104 + 4 + inputWidth() - 2,
					this.topPos + detailRowY(layout.timedActivationLabelRow()) + 5, 60, seconds == 0 ? 12428685 : 15785919);
		}
		// The slider may not exist yet, so it is only drawn once created and when its row is in
		// view.
		if (this.timedActivationSlider != null && detailRowVisible(layout.timedActivationControlRow())) {
			int y = detailRowY(layout.timedActivationControlRow());
			this.timedActivationSlider.render(graphics, mouseX, mouseY, 0.0F);
			GuiSprites.CANCEL.blit(graphics, this.leftPos + redstoneAddX(), this.topPos + y + 2, 0, 0, 14, 13);
		}
		if (detailRowVisible(layout.activateOnScreenEditRow()))
			drawInlineToggleRow(graphics, detailRowY(layout.activateOnScreenEditRow()),
					Component.translatable("gui.create_afn.bridge.activate_on_screen_edit"), channel.activateOnScreenEdit);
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
        menu.setEditorSlotsActive(page == BridgeScreenDraft.Page.CHANNELS);
        // The slots follow the primary frequency row, so they are shown only on the channels page,
        // with a selection, while that row is scrolled into view.
        ChannelLayout channelRows = channelLayout(selected);
        menu.setFrequencySlotsVisible(page == BridgeScreenDraft.Page.CHANNELS && selected != null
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
            menu.showFrequencyBoards(ItemStack.EMPTY, ItemStack.EMPTY);
            return;
        }
        /* Board drafts are built once per channel id and then reused. */
        List<ItemStack> references = draftFrequencyBoards.computeIfAbsent(channel.id,
                ignored -> List.of(makeOrdinaryBoard(channel.primaryFrequency),
                        makeOrdinaryBoard(channel.secondaryFrequency)));
        menu.showFrequencyBoards(references.get(0), references.get(1));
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
        captureFrequencyBoardDraft(slotIndex, menu.frequencyBoard(slotIndex));
    }
    private String cachedRulePreviewText;
    private int cachedRulePreviewWidth = -1;
    private List<FormattedCharSequence> cachedRulePreviewLines = List.of();
    private String pendingRuleChannelId = "";

    private void addComputerId() {
        if (!canManageComputer() || computerIdBox == null) {
            return;
        }
        String value = computerIdBox.getValue().strip();
        if (value.isEmpty()) {
            setComputerStatus("gui.create_afn.bridge.computer.id_required");
            return;
        }
        int id;
        try {
            id = Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            setComputerStatus("gui.create_afn.bridge.computer.id_invalid");
            return;
        }
        // Ids are non-negative; zero is accepted.
        if (id < 0) {
            setComputerStatus("gui.create_afn.bridge.computer.id_invalid");
            return;
        }
        if (computerWhitelist.contains(id)) {
            setComputerStatus("gui.create_afn.bridge.computer.id_duplicate");
            return;
        }
        // The whitelist holds at most 32 ids; export writes no more than that either.
        if (computerWhitelist.size() >= 32) {
            setComputerStatus("gui.create_afn.bridge.computer.whitelist_full");
            return;
        }
        computerWhitelist.add(id);
        // Scroll to the end so the newly added id, which is appended last, is visible.
        computerListOffset = maximumComputerListOffset();
        computerIdBox.setValue("");
        markDirty();
    }

    private void removeComputerId(int slot) {
        if (!canManageComputer()) {
            return;
        }
        // slot is a row on the visible page; adding the scroll offset gives the list index, and
        // out-of-range rows are ignored.
        int index = computerListOffset + slot;
        if (index < 0 || index >= computerWhitelist.size()) {
            return;
        }
        computerWhitelist.remove(index);
        // Removing an entry can make the old offset point past the end of the list, so it is
        // clamped back into range.
        computerListOffset = Mth.clamp(computerListOffset, 0, maximumComputerListOffset());
        markDirty();
    }

    private void setComputerStatus(String key) {
        localStatus = Component.translatable(key);
        localStatusWarning = true;
    }

    private void toggleDisplayed() {
        BridgeScreenDraft.DraftChannel channel = selected();
        if (!editable() || channel == null) {
            return;
        }
        channel.displayed = !channel.displayed;
        if (channel.displayed) {
            // Checked so that toggling never adds the same id to the display order twice.
            if (!displayOrder.contains(channel.id)) {
                displayOrder.add(channel.id);
            }
        } else {
            displayOrder.remove(channel.id);
        }
        markDirty();
    }

    private void selectCurrentDisplay() {
        BridgeScreenDraft.DraftChannel channel = selected();
        // Selecting needs the saved state: with unsaved edits the server would switch to a display
        // that does not match the draft.
        if (!editable() || channel == null || dirty || !channel.displayed) {
            localStatus = Component.translatable(dirty ? "gui.create_afn.bridge.save_before_select"
                    : "gui.create_afn.bridge.display.unavailable");
            localStatusWarning = true;
            return;
        }
        awaitingResponse = true;
        awaitingResponseTicks = 0;
        localStatus = Component.translatable("gui.create_afn.device.working");
        localStatusWarning = false;
        try {
            // The revision is sent so the server can refuse the selection if the bridge changed
            // since this snapshot.
            PacketDistributor.sendToServer(BridgeActionPayload.selectDisplay(snapshot.pos(), snapshot.sessionToken(),
                    snapshot.revision(), channel.id));
        } catch (RuntimeException | LinkageError exception) {
            awaitingResponse = false;
            awaitingResponseTicks = 0;
            localStatus = Component.translatable("message.create_afn.bridge.submit_failed");
            localStatusWarning = true;
        }
        rebuildWidgets();
    }

    private void togglePort(BridgeScreenDraft.DraggedPort drag) {
        BridgeScreenDraft.DraftChannel channel = selected();
        // Only the activation port exists on channels without Synaxis support; receive and publish
        // toggles are ignored there.
        if (!editable() || channel == null || drag == BridgeScreenDraft.DraggedPort.NONE
                || drag != BridgeScreenDraft.DraggedPort.ACTIVATION && !channel.supportsSynaxis()) {
            return;
        }
        BridgeScreenDraft.DraftPort port = channel.port(drag);
        port.enabled = !port.enabled;
        // A port at (0, 0) has never been placed, so it gets a default spot on row 56: activation
        // at x 16, receive at 48, publish at 82.
        if (port.x == 0 && port.y == 0) {
            port.x = switch (drag) {
                case ACTIVATION -> 16;
                case RECEIVE -> 48;
                case PUBLISH -> 82;
                default -> 0;
            };
            port.y = 56;
        }
        markDirty();
    }

    private void cyclePortKind(BridgeScreenDraft.DraggedPort drag) {
        BridgeScreenDraft.DraftChannel channel = selected();
        if (!editable() || channel == null || drag == BridgeScreenDraft.DraggedPort.NONE
                || drag != BridgeScreenDraft.DraggedPort.ACTIVATION && !channel.synaxisFormatEditable()) {
            return;
        }
        // Activation ports only cycle between REAL and BOOLEAN; other ports use the kinds the
        // channel allows.
        List<BridgeSnapshotPayload.SignalKind> kinds = drag == BridgeScreenDraft.DraggedPort.ACTIVATION
                ? List.of(BridgeSnapshotPayload.SignalKind.REAL, BridgeSnapshotPayload.SignalKind.BOOLEAN)
                : channel.allowedSignalKinds();
        if (kinds.isEmpty()) {
            return;
        }
        BridgeScreenDraft.DraftPort port = channel.port(drag);
        // When the current kind is not in the list, indexOf gives -1 and the cycle starts at the
        // first kind; otherwise it wraps, e.g. index 1 of 2 goes back to 0.
        int current = kinds.indexOf(port.signalKind);
        port.signalKind = kinds.get((current + 1) % kinds.size());
        markDirty();
    }

    private void saveAll() {
        // Board edits in the visible slots are copied into draftFrequencyBoards first so they are
        // part of the saved draft.
        captureVisibleFrequencyBoards();
        if (isRuleEditing()) {
            finishRuleEditing(true, true);
        }
        // A rule save is still in flight for some channel, so the whole save waits rather than
        // sending a draft that races it.
        if (!pendingRuleChannelId.isEmpty()) {
            localStatus = Component.translatable("gui.create_afn.bridge.rule.saving");
            localStatusWarning = false;
            return;
        }
        // Any rule draft still marked dirty after finishing edits means its save did not go
        // through; the full save is refused so the rule is not silently dropped.
        for (BridgeScreenDraft.DraftChannel unsaved : channels) {
            if (unsaved.ruleDraftDirty) {
                localStatus = Component.translatable("gui.create_afn.bridge.rule.save_failed");
                localStatusWarning = true;
                return;
            }
        }
        if (!editable()) {
            return;
        }
        Component error = validateDraft();
        if (error != null) {
            localStatus = error;
            localStatusWarning = true;
            return;
        }
        List<BridgeSnapshotPayload.ChannelDraft> networkChannels = new ArrayList<>(channels.size());
        List<BridgeFrequencyBoards> frequencyBoards = new ArrayList<>(channels.size());
        Map<String, Integer> order = new LinkedHashMap<>();
        for (int i = 0; i < displayOrder.size(); i++) {
            order.put(displayOrder.get(i), i);
        }
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            // Channels absent from displayOrder get channels.size() as their order, which places
            // them after every displayed channel.
            networkChannels.add(channel.toNetwork(order.getOrDefault(channel.id, channels.size())));
            // Channels whose boards were never opened get ordinary boards built from their
            // frequency strings, so every channel always sends exactly two boards.
            List<ItemStack> boards = draftFrequencyBoards.computeIfAbsent(channel.id,
                    ignored -> List.of(makeOrdinaryBoard(channel.primaryFrequency),
                            makeOrdinaryBoard(channel.secondaryFrequency)));
            frequencyBoards.add(BridgeFrequencyBoards.fromStacks(minecraft.level.registryAccess(), boards.get(0),
                    boards.get(1)));
        }
        List<String> visibleOrder = List.copyOf(displayOrder);
        BridgeSnapshotPayload.BridgeDraft draft = new BridgeSnapshotPayload.BridgeDraft(List.copyOf(networkChannels),
                true, screenEnabled, visibleOrder, computerRead, computerActivate, computerConfigure,
                List.copyOf(computerWhitelist),
                screenLayoutDirty ? List.copyOf(screenLayoutEditor.placements()) : null, List.copyOf(frequencyBoards));
        awaitingResponse = true;
        awaitingResponseTicks = 0;
        // Holds the save button in its pressed look for four ticks.
        savePressedTicks = 4;
        localStatus = Component.translatable("gui.create_afn.device.working");
        localStatusWarning = false;
        try {
            PacketDistributor.sendToServer(BridgeActionPayload.save(snapshot.pos(), snapshot.sessionToken(),
                    snapshot.revision(), draft));
        } catch (RuntimeException | LinkageError exception) {
            awaitingResponse = false;
            awaitingResponseTicks = 0;
            localStatus = Component.translatable("message.create_afn.bridge.submit_failed");
            localStatusWarning = true;
        }
        // Colour updates go out even if the main save send failed just above, and a failed colour
        // send is ignored so the remaining channels still get theirs.
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            UUID id = parseChannelId(channel);
            // Channels whose id does not parse as a UUID have no server-side colour entry to
            // update, so they are skipped.
            if (id == null) {
                continue;
            }
            try {
                PacketDistributor.sendToServer(
                        new BridgeScreenColorsPayload.Update(snapshot.pos(), id, channel.screenColors));
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        rebuildWidgets();
    }

    private Path bridgeConfigDirectory() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("bridge_exports");
    }

    private Path bridgeConfigPath() {
        // The file is named after the selected channel, but all channels are exported into it.
        String name = selected() == null ? "bridge" : selected().name;
        // Characters outside letters, digits, dot, underscore and hyphen become underscores; a
        // blank result falls back to "bridge".
        String safe = name == null ? "bridge" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.isBlank()) {
            safe = "bridge";
        }
        return bridgeConfigDirectory()
                .resolve(safe + "-" + Integer.toUnsignedString(name == null ? 0 : name.hashCode(), 16) + ".bridge");
    }

    private void exportBridgeConfiguration() {
        if (selected() == null) {
            return;
        }
        try {
            Path output = bridgeConfigPath();
            Properties properties = new Properties();
            // This format tag is the first entry written to every exported file.
            properties.setProperty("format", "afn-bridge-1");
            BridgeConfigurationScreen.exportLayout(properties, menu.layoutWidth(), menu.layoutHeight(),
                    screenLayoutEditor.placements());
            properties.setProperty("count", Integer.toString(channels.size()));
            properties.setProperty("screenEnabled", Boolean.toString(screenEnabled));
            properties.setProperty("computerRead", Boolean.toString(computerRead));
            properties.setProperty("computerActivate", Boolean.toString(computerActivate));
            properties.setProperty("computerConfigure", Boolean.toString(computerConfigure));
            properties.setProperty("displayOrder", String.join(",", displayOrder));
            properties.setProperty("computerWhitelist.count",
                    Integer.toString(Math.min(computerWhitelist.size(), 32)));
            for (int i = 0; i < computerWhitelist.size() && i < 32; i++) {
                properties.setProperty("computerWhitelist." + i, Integer.toString(computerWhitelist.get(i)));
            }
            for (int index = 0; index < channels.size(); index++) {
                BridgeScreenDraft.DraftChannel channel = channels.get(index);
                String prefix = "channel." + index + ".";
                properties.setProperty(prefix + "id", channel.id);
                properties.setProperty(prefix + "name", channel.name);
                properties.setProperty(prefix + "primary", channel.primaryFrequency);
                properties.setProperty(prefix + "secondaryMode", channel.secondaryMode.name());
                properties.setProperty(prefix + "secondary", channel.secondaryFrequency);
                properties.setProperty(prefix + "receive", Boolean.toString(channel.receiveEnabled));
                properties.setProperty(prefix + "infinite", Boolean.toString(channel.infiniteRange));
                properties.setProperty(prefix + "displayed", Boolean.toString(channel.displayed));
                properties.setProperty(prefix + "value", channel.valueInput);
                properties.setProperty(prefix + "outputRule",
                        channel.outputRuleSource == null ? "" : channel.outputRuleSource);
                properties.setProperty(prefix + "appearance", channel.appearance);
                properties.setProperty(prefix + "barHorizontal", Boolean.toString(channel.barHorizontal));
                properties.setProperty(prefix + "minimum", Double.toString(channel.minimum));
                properties.setProperty(prefix + "maximum", Double.toString(channel.maximum));
                // A null charset is exported as "all" and a null rule as an empty string, because
                // Properties does not accept null values.
                properties.setProperty(prefix + "charset", channel.charset == null ? "all" : channel.charset);
                properties.setProperty(prefix + "booleanStrength", Integer.toString(channel.booleanStrength));
                properties.setProperty(prefix + "showName", Boolean.toString(channel.showName));
                properties.setProperty(prefix + "showIdle", Boolean.toString(channel.showIdle));
                properties.setProperty(prefix + "interaction", Boolean.toString(channel.interactionEnabled));
                properties.setProperty(prefix + "display_output_rule", Boolean.toString(channel.renderOutputRule));
                properties.setProperty(prefix + "confirm", Boolean.toString(channel.changeConfirmation));
                properties.setProperty(prefix + "integer", Boolean.toString(channel.integerAdjustment));
                properties.setProperty(prefix + "mapBackgroundHidden",
                        Boolean.toString(channel.mapBackgroundHidden));
                properties.setProperty(prefix + "mapSourceMask", Integer.toString(channel.mapSourceMask));

                properties.setProperty(prefix + "controlColor", Integer.toString(channel.controlColor));
                properties.setProperty(prefix + "backgroundColor", Integer.toString(channel.backgroundColor));
                properties.setProperty(prefix + "otherColor", Integer.toString(channel.otherColor));
                BridgeConfigurationScreen.exportColors(properties, prefix, channel.screenColors);
                properties.setProperty(prefix + "mapZoom", Integer.toString(channel.mapZoom));
                properties.setProperty(prefix + "mapRotation", Integer.toString(channel.mapRotation));
                properties.setProperty(prefix + "mapWorldSpan", Double.toString(channel.mapWorldSpan));
                properties.setProperty(prefix + "presets", channel.presetInput);
                properties.setProperty(prefix + "dialogueSendAvatar", channel.dialogueSendAvatar);
                properties.setProperty(prefix + "dialogueSendName", channel.dialogueSendName);
                properties.setProperty(prefix + "timedActivation", channel.timedActivationInput);
                properties.setProperty(prefix + "activateOnScreenEdit",
                        Boolean.toString(channel.activateOnScreenEdit));
                properties.setProperty(prefix + "activationCondition", channel.activationCondition);
                properties.setProperty(prefix + "continuousActivation",
                        Boolean.toString(channel.continuousActivation));
                properties.setProperty(prefix + "outputSignalStrength", channel.outputSignalStrength);
                // Counts are capped at the number of entries written, 112 bindings, 16 favourites
                // and 8 chart parts, so the count never names keys that are absent.
                properties.setProperty(prefix + "redstone.count",
                        Integer.toString(Math.min(channel.redstoneBindings.size(), 112)));
                for (int bindingIndex = 0;
                        bindingIndex < channel.redstoneBindings.size() && bindingIndex < 112;
                        bindingIndex++) {
                    BridgeScreenDraft.DraftRedstoneBinding binding = channel.redstoneBindings.get(bindingIndex);
                    properties.setProperty(prefix + "redstone." + bindingIndex + ".side", binding.side());
                    properties.setProperty(prefix + "redstone." + bindingIndex + ".strength",
                            Integer.toString(binding.strength()));
                }
                properties.setProperty(prefix + "favorite.count",
                        Integer.toString(Math.min(channel.mapFavorites.size(), 16)));
                for (int favoriteIndex = 0;
                        favoriteIndex < channel.mapFavorites.size() && favoriteIndex < 16;
                        favoriteIndex++) {
                    BridgeScreenDraft.DraftMapFavorite favorite = channel.mapFavorites.get(favoriteIndex);
                    properties.setProperty(prefix + "favorite." + favoriteIndex + ".name", favorite.name);
                    properties.setProperty(prefix + "favorite." + favoriteIndex + ".coordinates",
                            favorite.coordinates);
                    properties.setProperty(prefix + "favorite." + favoriteIndex + ".customName",
                            Boolean.toString(favorite.customName));
                }
                properties.setProperty(prefix + "chart.count",
                        Integer.toString(Math.min(channel.chartComponents.size(), 8)));
                for (int chartIndex = 0;
                        chartIndex < channel.chartComponents.size() && chartIndex < 8;
                        chartIndex++) {
                    BridgeScreenDraft.DraftChartComponent chart = channel.chartComponents.get(chartIndex);
                    properties.setProperty(prefix + "chart." + chartIndex + ".name", chart.name);
                    properties.setProperty(prefix + "chart." + chartIndex + ".minimum",
                            Double.toString(chart.minimum));
                    properties.setProperty(prefix + "chart." + chartIndex + ".maximum",
                            Double.toString(chart.maximum));
                }
                exportPort(properties, prefix + "activation", channel.activation);
                exportPort(properties, prefix + "receivePort", channel.receive);
                exportPort(properties, prefix + "publishPort", channel.publish);
            }
            // The file write runs on the IO pool so a slow disk cannot stall rendering; the
            // properties object is fully built before the task is submitted and is not touched
            // here afterwards.
            Util.ioPool().execute(() -> {
                boolean failed = false;
                try {
                    BridgeConfigurationFiles.write(output, properties);
                } catch (IOException | RuntimeException exception) {
                    failed = true;
                }
                boolean writeFailed = failed;
                // Runs on the client thread, so the status fields are only touched there; skip the
                // update if this screen was closed or replaced while the write was in flight.
                Minecraft.getInstance().execute(() -> {
                    if (Minecraft.getInstance().screen != this) {
                        return;
                    }
                    localStatus = Component.translatable(writeFailed
                            ? "gui.create_afn.bridge.config.failed"
                            : "gui.create_afn.bridge.config.exported");
                    localStatusWarning = writeFailed;
                });
            });
        } catch (RuntimeException exception) {
            localStatus = Component.translatable("gui.create_afn.bridge.config.failed");
            localStatusWarning = true;
        }
    }

    private void importBridgeConfiguration() {
        if (!editable() || choosingBridgeFile) {
            return;
        }
        choosingBridgeFile = true;
        String defaultPath = bridgeConfigDirectory().toAbsolutePath().toString() + File.separator;
        // The native file dialog blocks its calling thread until the user picks a file, so it runs
        // off the client thread; choosingBridgeFile stops a second dialog from opening in the
        // meantime.
        Util.ioPool().execute(() -> {
            String result = null;
            boolean failed = false;
            // The filter string and pointer buffer live on the LWJGL stack and are freed when this
            // block ends, so they are only valid for the dialog call inside it.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.bridge")).flip();
                result = TinyFileDialogs.tinyfd_openFileDialog("AFN .bridge", defaultPath, filters,
                        "AFN bridge", false);
            } catch (RuntimeException | LinkageError exception) {
                failed = true;
            }
            String selected = result;
            boolean dialogFailed = failed;
            // The dialog result is handed back to the client thread; the flag is cleared first so
            // the import button works again even when the screen has changed meanwhile.
            Minecraft.getInstance().execute(() -> {
                choosingBridgeFile = false;
                // Editability is checked again because the snapshot may have changed while the
                // native dialog was open.
                if (Minecraft.getInstance().screen != this || !editable()) {
                    return;
                }
                if (dialogFailed) {
                    localStatus = Component.translatable("gui.create_afn.bridge.config.failed");
                    localStatusWarning = true;
                } else if (selected != null) {
                    importBridgeConfiguration(Path.of(selected));
                }
            });
        });
    }
    /**
     * Rule requests carry a revision and session token so a late reply to an earlier request can
     * be told apart from the current one.
     */
    private long nextRuleRequestRevision;
    private long pendingRuleRequestRevision;
    private long pendingRuleSessionToken;
    private int pendingRuleResponseTicks;

    private enum RuleDotState { NONE, VALID, INVALID }
    // Modal color list state.
    private BridgeColorPickerOverlay colorPicker;

    private int selectedIndex() {
        for (int i = 0; i < channels.size(); i++) if (channels.get(i).id.equals(selectedId)) return i;
        return -1;
    }

    private boolean inside(int x, int y, int left, int top, int width, int height) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    // Pointer coordinates are converted into the screen's logical, unscaled space.
    @Override public double afnBoardPointerX(double mouseX) { return toLogicalX(mouseX); }
    @Override public double afnBoardPointerY(double mouseY) { return toLogicalY(mouseY); }
    @Override public boolean afnBoardShortcutBlocked() {
        // Board shortcuts stay off while the color picker or the appearance dropdown is open.
        return colorPicker != null || appearanceDropdownOpen();
    }

    /**
     * Undoes the uiScale zoom about the panel's top-left corner; with leftPos 100, uiScale 2 and
     * mouseX 300, the logical x is 100 + 200 / 2 = 200.
     */
    private double toLogicalX(double mouseX) { return leftPos + (mouseX - leftPos) / uiScale; }
    private double toLogicalY(double mouseY) { return topPos + (mouseY - topPos) / uiScale; }

    private void drawCentered(GuiGraphics graphics, Component text, int centerX, int y, int maximumWidth, int color) {
        String visible = font.plainSubstrByWidth(text.getString(), maximumWidth);
        graphics.drawString(font, visible, centerX - font.width(visible) / 2, y, color, false);
    }

    private static boolean potentialNumber(String value) {
        // Accepts partial input while typing, such as "-", ".", "1e" or "2.5E-", so an edit box
        // does not reject a number before it is finished; the empty string is accepted too.
        return value.isEmpty() || value.matches("-?(?:\\d+)?(?:\\.\\d*)?(?:[eE][+-]?\\d*)?");
    }

    private static boolean potentialRealArray(String value) {
        // Caps input at 4096 characters and fewer than 128 separators, so at most 128 elements;
        // the fullwidth comma counts as a separator as well as ','.
        if (value == null || value.length() > 4096) return false;
        int separators = 0;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character == ',' || character == '\uff0c') {
                // The check runs before the character test, so the 128th separator fails even if
                // the rest of the text is valid.
                if (++separators >= 128) return false;
            } else if (!((character >= '0' && character <= '9') || character == '-'
                    || character == '+' || character == '.' || character == 'e'
                    || character == 'E' || Character.isWhitespace(character))) {
                return false;
            }
        }
        return true;
    }

    private static boolean potentialComputerId(String value) {
        // Up to ten digits, no sign; ten digits can still exceed the int range, so a later parse
        // has to allow for that.
        return value.isEmpty() || value.matches("\\d{1,10}");
    }

    private static String formatNumber(double value) {
        return InformationValue.RealValue.formatDisplay(value);
    }

    private static boolean supportsInteractionMode(BridgeScreenDraft.DraftChannel channel) {
        return channel != null;
    }

    private static boolean isRealChart(String appearance) {
        return "bar".equals(appearance)
                || "bar_horizontal".equals(appearance)
                || "gauge".equals(appearance);
    }

    private static boolean hasComponentNames(String appearance) {
        return isRealChart(appearance) || "switch".equals(appearance);
    }

    private static int componentRowStride(BridgeScreenDraft.DraftChannel channel) {
        // Switch components take one detail row each; chart components take two, a name row and a
        // min/max row.
        return "switch".equals(channel.appearance) ? 1 : 2;
    }

    private static boolean isMapInteraction(String appearance) {
        return "map".equals(appearance);
    }

    private static boolean isLogisticsInteraction(String appearance) {
        return "logistics".equals(appearance);
    }

    private static boolean isDialogueInteraction(String appearance) {
        return "dialogue".equals(appearance);
    }

    private static boolean isStockInteraction(String appearance) {
        return "stock".equals(appearance);
    }

    private static String presetLabelKey(BridgeScreenDraft.DraftChannel channel) {
        if (channel != null && isDialogueInteraction(channel.appearance)) {
            return "gui.create_afn.bridge.dialogue.replies";
        }
        if (channel != null && isLogisticsInteraction(channel.appearance)) {
            return "gui.create_afn.bridge.display.logistics_presets";
        }
        if (channel != null && isStockInteraction(channel.appearance)) {
            return "gui.create_afn.bridge.display.stock_presets";
        }
        return "gui.create_afn.bridge.display.presets";
    }

    private static String presetHintKey(BridgeScreenDraft.DraftChannel channel) {
        if (channel != null && isDialogueInteraction(channel.appearance)) {
            return "gui.create_afn.bridge.dialogue.replies.hint";
        }
        if (channel != null && isLogisticsInteraction(channel.appearance)) {
            return "gui.create_afn.bridge.display.logistics_presets.hint";
        }
        if (channel != null && isStockInteraction(channel.appearance)) {
            return "gui.create_afn.bridge.display.stock_presets.hint";
        }
        return "gui.create_afn.bridge.display.presets.hint";
    }

    private static boolean validRealChartRange(double minimum, double maximum) {
        // The span check rejects finite bounds whose difference overflows, for example
        // -Double.MAX_VALUE to Double.MAX_VALUE.
        return Double.isFinite(minimum) && Double.isFinite(maximum) && minimum < maximum
                && Double.isFinite(maximum - minimum);
    }

    private boolean appearanceDropdownOpen() { return !appearanceDropdownChannelId.isEmpty(); }

    private void closeAppearanceDropdown() {
        appearanceDropdownChannelId = "";
        appearanceDropdownOffset = 0;
        appearanceDropdownSelected = 0;
    }

    private void openAppearanceDropdown(BridgeScreenDraft.DraftChannel channel) {
        if (channel == null || !editable()) return;
        // Only one overlay may own the keyboard: drop focus and dismiss frequency completions first.
        setFocused(null);
        for (FrequencyAutoComplete completion : frequencyCompletions) completion.dismiss();
        appearanceDropdownChannelId = channel.id;
        // The highlighted entry starts at the channel's current appearance, and the offset then
        // scrolls so that entry is visible.
        appearanceDropdownSelected = BridgeInteractionDropdown.indexOf(channel.appearance);
        appearanceDropdownOffset = 0;
        BridgeInteractionDropdown.Geometry geometry = appearanceDropdownGeometry();
        if (geometry != null) appearanceDropdownOffset = geometry.offsetShowing(appearanceDropdownSelected);
    }

    private BridgeInteractionDropdown.Geometry appearanceDropdownGeometry() {
        BridgeScreenDraft.DraftChannel channel = selected();
        // The dropdown only exists for the selected channel on the display page while editable; if
        // any of these stop holding, null is returned and rendering closes the dropdown.
        if (!appearanceDropdownOpen() || page != BridgeScreenDraft.Page.DISPLAY || channel == null
                || !channel.id.equals(appearanceDropdownChannelId) || !editable()) return null;
        int row = displayLayout(channel).appearanceControlRow();
        // A selector scrolled out of the detail area cannot anchor a dropdown.
        if (!detailRowVisible(row)) return null;
        // Anchored at the selector row, bounded by the window in logical coordinates.
        return BridgeInteractionDropdown.layout(
                leftPos + 112,
                topPos + detailRowY(row),
                DISPLAY_CONTROL_WIDTH,
                16,
                (int) Math.ceil(toLogicalX(2)),
                (int) Math.ceil(toLogicalY(2)),
                (int) Math.floor(toLogicalX(width - 2)),
                (int) Math.floor(toLogicalY(height - 2)),
                appearanceDropdownOffset);
    }

    private void handleAppearanceDropdownClick(double mouseX, double mouseY, int button) {
        BridgeInteractionDropdown.Geometry geometry = appearanceDropdownGeometry();
        // Any click outside a row, or any non-left button, closes the dropdown without changing
        // the appearance.
        int index = geometry == null ? -1 : geometry.indexAt(mouseX, mouseY);
        if (button == 0 && index >= 0) selectAppearance(index);
        else closeAppearanceDropdown();
    }

    private void handleAppearanceDropdownKey(int keyCode) {
        // GLFW key codes: 256 Escape, 257 Enter and 335 keypad Enter confirm, 265/264 Up/Down,
        // 268/269 Home/End.
        if (keyCode == 256) { closeAppearanceDropdown(); return; }
        if (keyCode == 257 || keyCode == 335) { selectAppearance(appearanceDropdownSelected); return; }
        if (keyCode == 265 || keyCode == 264 || keyCode == 268 || keyCode == 269) {
            // Home and End jump to the ends, while Up and Down move by one and are clamped rather
            // than wrapping.
            appearanceDropdownSelected = keyCode == 268 ? 0
                    : keyCode == 269 ? BridgeInteractionDropdown.MODES.size() - 1
                    : Mth.clamp(appearanceDropdownSelected + (keyCode == 265 ? -1 : 1), 0,
                    BridgeInteractionDropdown.MODES.size() - 1);
            BridgeInteractionDropdown.Geometry geometry = appearanceDropdownGeometry();
            if (geometry != null) {
                appearanceDropdownOffset = geometry.offsetShowing(appearanceDropdownSelected);
            }
        }
    }

    private void selectAppearance(int index) {
        // The channel is looked up before the close, because closing clears the id it is found by.
        BridgeScreenDraft.DraftChannel channel = channel(appearanceDropdownChannelId);
        closeAppearanceDropdown();
        if (!editable() || channel == null || index < 0
                || index >= BridgeInteractionDropdown.MODES.size()) return;
        String mode = BridgeInteractionDropdown.MODES.get(index);
        // Picking the current mode leaves the draft clean and skips the widget rebuild.
        if (mode.equals(channel.appearance)) return;
        channel.appearance = mode;
        // Real charts require an admissible range; fall back to 0..15.
        if (isRealChart(mode) && !validRealChartRange(channel.minimum, channel.maximum)) {
            channel.minimum = 0;
            channel.maximum = 15;
        }
        markDirty();
        // The rows depend on the appearance, so the widgets are rebuilt to match the new layout.
        rebuildWidgets();
    }

    private void renderAppearanceSelector(GuiGraphics graphics, BridgeScreenDraft.DraftChannel channel, int row) {
        int x = leftPos + 112, y = topPos + detailRowY(row);
        drawInputBackgroundAt(graphics, 112, detailRowY(row), DISPLAY_CONTROL_WIDTH, 16);
        graphics.drawString(font, font.plainSubstrByWidth(
                        Component.translatable(appearanceKey(channel.appearance)).getString(),
                        DISPLAY_CONTROL_WIDTH - 19), x + 4, y + 4,
                editable() ? 0xf0dfbf : 0xa39a8f, false);
        int arrowCenterX = x + DISPLAY_CONTROL_WIDTH - 9;
        // drawString takes a 24-bit color here, but fill needs an explicit opaque alpha, which is
        // OR'd in.
        int arrowColor = 0xff000000 | (editable() ? 0xf0dfbf : 0xa39a8f);
        // Five rows that narrow from 9 pixels wide down to 1 draw a downward arrow.
        for (int line = 0; line < 5; line++) {
            int halfWidth = 4 - line;
            graphics.fill(arrowCenterX - halfWidth, y + 5 + line,
                    arrowCenterX + halfWidth + 1, y + 6 + line, arrowColor);
        }
    }

    private void renderAppearanceDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
        BridgeInteractionDropdown.Geometry geometry = appearanceDropdownGeometry();
        // Once the geometry becomes invalid (page change, scroll, selection) the open state is
        // cleared here, so it does not linger unseen.
        if (geometry == null) { closeAppearanceDropdown(); return; }
        graphics.pose().pushPose();
        // Raised in z so the list draws over the widgets rendered beneath it.
        graphics.pose().translate(0.0, 0.0, 200.0);
        drawInputBackgroundAt(graphics, geometry.x() - leftPos, geometry.y() - topPos,
                geometry.width(), geometry.height());
        int hovered = geometry.indexAt(mouseX, mouseY);
        for (int row = 0; row < geometry.visibleRows(); row++) {
            // Each entry is 14 pixels tall, with a 1 pixel inset at the top border.
            int index = geometry.offset() + row, y = geometry.y() + 1 + row * 14;
            if (index == hovered || index == appearanceDropdownSelected) {
                graphics.fill(geometry.x() + 1, y, geometry.x() + geometry.width() - 1,
                        y + 14, 0x24f0dfbf);
            }
            String label = Component.translatable(appearanceKey(BridgeInteractionDropdown.MODES.get(index)))
                    .getString();
            graphics.drawString(font, font.plainSubstrByWidth(label, geometry.width() - 8),
                    geometry.x() + 4, y + 3, 0xf0dfbf, false);
        }
        graphics.pose().popPose();
    }

    private static String appearanceKey(String appearance) {
        return "gui.create_afn.bridge.display.appearance." + switch ((appearance == null
                ? "" : appearance).toLowerCase(Locale.ROOT)) {
            case "bar" -> "bar";
            case "gauge" -> "gauge";
            case "switch" -> "switch";
            case "map" -> "map";
            case "logistics" -> "logistics";
            case "stock" -> "stock";
            case "dialogue" -> "dialogue";
            default -> "default";
        };
    }

    private static int palette(int mask) { return controlPalette(mask); }
    private static int withMapOverlay(int mask, int bit, boolean show) {
        int value = BridgeChannel.clampMapSourceMask(mask);
        // The bit is set to hide the overlay and cleared to show it; the mask is clamped before
        // the bit changes.
        return show ? value & ~bit : value | bit;
    }
    private static int controlPalette(int mask) { return BridgeChannel.controlPaletteFromMask(mask); }
    private static int backgroundPalette(int mask) { return BridgeChannel.backgroundPaletteFromMask(mask); }
    private static int withControlPalette(int mask, int value) {
        // Both palettes share one mask, so changing one palette rewrites the mask with the other
        // palette kept as it was.
        return BridgeChannel.withDisplayPalettes(mask, value, backgroundPalette(mask));
    }
    private static int withBackgroundPalette(int mask, int value) {
        return BridgeChannel.withDisplayPalettes(mask, controlPalette(mask), value);
    }
    private static String paletteKey(int mask) {
        return "gui.create_afn.bridge.display.palette." + palette(mask);
    }
    private static String signalKey(BridgeSnapshotPayload.SignalKind kind) {
        return "gui.create_afn.bridge.synaxis.signal." + signalSuffix(kind);
    }
    private static String synaxisDirectionKey(BridgeScreenDraft.DraggedPort side) {
        return "gui.create_afn.bridge.synaxis." + switch (side) {
            case ACTIVATION -> "activation.short";
            case RECEIVE -> "receive.short";
            case PUBLISH -> "publish.short";
            default -> "receive.short";
        };
    }
    private static String signalSuffix(BridgeSnapshotPayload.SignalKind kind) {
        // A null signal kind is shown as REAL.
        return switch (kind == null ? BridgeSnapshotPayload.SignalKind.REAL : kind) {
            case REAL -> "real";
            case BOOLEAN -> "boolean";
            case VEC3 -> "vec3";
            case QUATERNION -> "quaternion";
            case POSE -> "pose";
            case TWIST -> "twist";
        };
    }
    private boolean colorListOpen;
    private boolean colorListShowAll;
    private int colorListScroll;
    private double inlineMouseX;
    private double inlineMouseY;
    private List<BridgeScreenColorSlot> colorListSlots = List.of();

  private record PortHit(BridgeScreenDraft.DraftChannel channel, BridgeScreenDraft.DraggedPort side) {
  }

    /** Moves the dragged port to the pointer, mapped onto the 0..112 backplane grid. */
    private void updateDraggedPort(int relativeX, int relativeY) {
        BridgeScreenDraft.DraftChannel selected = channel(draggedPortChannelId);
        // Drags only apply while the screen is editable and the channel captured at drag start
        // still exists, so a channel removed mid-drag is ignored.
        if (editable() && selected != null && draggedPort != BridgeScreenDraft.DraggedPort.NONE) {
            BridgeScreenDraft.DraftPort port = selected.port(draggedPort);
            BridgeBackplanePreview.Geometry geometry = backplaneGeometry();
            // The pointer is clamped to the backplane area first, then mapped onto the 0..112 grid
            // by its offset from the grid origin. Dividing by renderedWidth - 1 puts the last
            // rendered pixel at exactly 112, and Math.max(1, ...) avoids dividing by zero on a
            // degenerate geometry. For example, with originX 290 and renderedWidth 113, a pointer
            // at 346 gives 56 / 112 * 112 = 56.
            int safeX = Mth.clamp(relativeX, 284, 453);
            int safeY = Mth.clamp(relativeY, 53, 233);
            port.x = Mth.clamp(Math.round((float) (safeX - geometry.originX())
                    / Math.max(1, geometry.renderedWidth() - 1) * 112.0F), 0, 112);
            port.y = Mth.clamp(Math.round((float) (safeY - geometry.originY())
                    / Math.max(1, geometry.renderedHeight() - 1) * 112.0F), 0, 112);
            // Port moves change the draft, so they must be marked dirty to be kept.
            markDirty();
        }
    }

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    // While the colour list is open it captures every click; a click outside its scope toggle,
    // reset button and rows closes it without reaching the controls underneath.
    if (colorListOpen) {
      // An open colour picker sits above the list and takes the click first, and any click ends
      // picking.
      if (colorPicker != null) {
        colorPicker.mouseClicked(mouseX, mouseY, button);
        finishColorPicking();
        return true;
      }
      // The panel hit tests work in logical, GUI-relative coordinates, so the raw mouse position
      // is unscaled and offset by leftPos and topPos.
      double localX = toLogicalX(mouseX) - leftPos;
      double localY = toLogicalY(mouseY) - topPos;
      BridgeScreenDraft.DraftChannel channel = selected();
      if (channel != null) {
        ColorListPanel panel = colorListPanel(channel);
        if (panel.scopeHit(localX, localY)) {
          if (editable()) {
            toggleColorListScope(channel);
          }
          return true;
        }
        if (panel.resetHit(localX, localY)) {
          if (editable()) {
            resetAllScreenColors(channel);
            markDirty();
          }
          return true;
        }
        int row = panel.rowAt(localX, localY);
        if (row >= 0) {
          int index = panel.firstRow() + row;
          // A visible row can lie past the end of colorListSlots, so the index is bounds checked
          // before get.
          if (index < colorListSlots.size() && editable()) {
            BridgeScreenColorSlot slot = colorListSlots.get(index);
            // An explicit channel colour wins over the default; a slot with neither starts the
            // picker at 0xFFFFFF.
            int current = channel.screenColors.containsKey(slot)
                ? channel.screenColors.get(slot)
                : colorDefaults(channel).getOrDefault(slot, 0xFFFFFF);
            openColorPickerForSlot(slot, current);
          }
          return true;
        }
      }
      colorListOpen = false;
      return true;
    }
    // Checked again after the list branch, because the picker can be open while the list is
    // closed.
    if (colorPicker != null) {
      colorPicker.mouseClicked(mouseX, mouseY, button);
      finishColorPicking();
      return true;
    }

    // The long signal confirmation overlay is drawn over the screen and must see the click before
    // any screen control.
    if (LongSignalConfirmationOverlay.mouseClicked(
        this, font, width, height, mouseX, mouseY, button)) {
      return true;
    }

    double logicalX = toLogicalX(mouseX);
    double logicalY = toLogicalY(mouseY);
    // An open appearance dropdown consumes every click, including those outside it.
    if (appearanceDropdownOpen()) {
      handleAppearanceDropdownClick(logicalX, logicalY, button);
      return true;
    }
    // x and y are integer positions relative to the GUI origin; every hard-coded rectangle below
    // is in this space.
    int x = (int) logicalX - leftPos;
    int y = (int) logicalY - topPos;
    if (button == 0 && page == BridgeScreenDraft.Page.DISPLAY && selected() != null && screenColorListHit(x, y)) {
      if (editable()) {
        openColorList();
      }
      return true;
    }
    // A middle click in the display layout viewport or the synaxis backplane starts panning the
    // canvas; the start position is recorded so later drags can move it by the difference.
    if (button == 2 && (page == BridgeScreenDraft.Page.DISPLAY && screenLayoutEditor.insideViewport(x, y)
        || page == BridgeScreenDraft.Page.SYNAXIS && insideBackplaneViewport(x, y))) {
      draggingCanvas = true;
      canvasLastX = x;
      canvasLastY = y;
      return true;
    }
    // Clicks inside the layout editor are always consumed, even when the bridge is not editable,
    // so they never reach controls behind it.
    if (page == BridgeScreenDraft.Page.DISPLAY && screenLayoutEditor.inside(x, y)) {
      if (editable()) {
        // The placements are taken before the click so the layout is only marked dirty when the
        // click really changed them.
        List<BridgeScreenPlacement> before = screenLayoutEditor.placements();
        if (screenLayoutEditor.click(x, y, button, selectedUuid())) {
          if (!before.equals(screenLayoutEditor.placements())) {
            markScreenLayoutDirty();
          }
          return true;
        }
      }
      return true;
    }
    // The widget column and the two frequency slots on the channels page are handled by the
    // inherited widget dispatch.
    if (page == BridgeScreenDraft.Page.CHANNELS
        && (inside(x, y, 359, 51, 78, 178)
            || frequencySlotHit(0, x, y)
            || frequencySlotHit(1, x, y))) {
      return super.mouseClicked(logicalX, logicalY, button);
    }
    if (button == 0) {
      for (FrequencyAutoComplete completion : frequencyCompletions) {
        // Completion popups are hit tested against the screen size in logical units, e.g. a width
        // of 960 at uiScale 2.0 becomes 480.
        if (completion.mouseClicked(
            logicalX, logicalY,
            font,
            Math.round(width / uiScale),
            Math.round(height / uiScale))) {
          return true;
        }
      }
      // A left click away from both frequency boxes removes their focus and dismisses every
      // suggestion list, so no popup stays open over a field that is no longer focused.
      boolean overFrequencyEditor = insideEditor(primaryFrequencyBox, logicalX, logicalY)
          || insideEditor(secondaryFrequencyBox, logicalX, logicalY);
      if (!overFrequencyEditor) {
        if (getFocused() == primaryFrequencyBox || getFocused() == secondaryFrequencyBox) {
          setFocused(null);
        }
        for (FrequencyAutoComplete completion : frequencyCompletions) {
          completion.dismiss();
        }
      }
    }
    // Everything below responds only to the left button; other buttons go to the inherited
    // handler.
    if (button != 0) {
      return super.mouseClicked(logicalX, logicalY, button);
    }

    if (structuredRuleHelpHit(x, y)) {
      openStructuredRuleHelp();
      return true;
    }
    if (activationConditionHelpHit(x, y)) {
      AFNHelpScreen.openSyntax(this, "syntax.condition");
      return true;
    }
    if (computerHelpHit(x, y)) {
      AFNHelpScreen.openComputerCraft(this);
      return true;
    }
    if (page == BridgeScreenDraft.Page.CHANNELS && selected() != null) {
      ChannelLayout layout = channelLayout(selected());
      // The timed activation slider is checked before the rule editor so that grabbing it commits
      // any open rule edit first and then relayouts the channel rows.
      if (timedActivationSlider != null
          && timedActivationSlider.visible
          && timedActivationSlider.isMouseOver(logicalX, logicalY)) {
        if (timedActivationSlider.mouseClicked(logicalX, logicalY, button)) {
          setFocused(timedActivationSlider);
          setDragging(true);
          draggingTimedActivation = true;
          if (isRuleEditing()) {
            finishRuleEditing(true, false);
            updateChannelEditorGeometry(selected());
          }
        }
        return true;
      }
      // Closing the timer sets its input to "0" and disables the slider, which turns timed
      // activation off instead of hiding the control.
      if (timedActivationCloseHit(x, y, layout)) {
        if (editable()) {
          setFocused(null);
          if (isRuleEditing()) {
            finishRuleEditing(true, false);
          }
          selected().timedActivationInput = "0";
          timedActivationSlider.setTimerEnabled(false);
          updateChannelEditorGeometry(selected());
          markDirty();
        }
        return true;
      }
      BridgeScreenDraft.DraftChannel selected = selected();
      boolean editActivationHit = detailRowHit(x, y, layout.activateOnScreenEditRow());
      boolean continuousHit = detailRowHit(x, y, layout.continuousActivationRow());
      // Toggling the two activation flags commits a rule edit in progress, so the edited rule is
      // not lost when the flag changes.
      if (editable()
          && selected != null
          && (editActivationHit || continuousHit)) {
        if (continuousHit) {
          selected.continuousActivation = !selected.continuousActivation;
        } else {
          selected.activateOnScreenEdit = !selected.activateOnScreenEdit;
        }
        markDirty();
        setFocused(null);
        if (isRuleEditing()) {
          finishRuleEditing(true, true);
        }
        return true;
      }
    }

    // A click outside the rule box ends rule editing before the click is handled anywhere else.
    if (isRuleEditing() && !insideEditor(ruleBox, logicalX, logicalY)) {
      finishRuleEditing(true, true);
    }

    if (insideAnyEditor(logicalX, logicalY)) {
      if (insideEditor(ruleBox, logicalX, logicalY)) {
        beginRuleEditing(selected());
      }
      return super.mouseClicked(logicalX, logicalY, button);
    }

    // The tab strip spans x 16 to 458 and y 16 to 30; a click on a gap between tabs is consumed
    // without changing the page.
    if (y >= 16 && y < 31 && x >= 16 && x < 459) {
      BridgeScreenDraft.Page candidate = tabAt(x, y);
      if (candidate == null) {
        return true;
      }
      // Switching page clears any pending kind choice, scroll offsets and port drag, then rebuilds
      // the widgets for the new page.
      clearPendingKind();
      page = candidate;
      listOffset = 0;
      detailOffset = 0;
      draggedPort = BridgeScreenDraft.DraggedPort.NONE;
      rebuildWidgets();
      return true;
    }

    if (inside(x, y, 422, 240, 14, 13)) {
      onClose();
      return true;
    }
    if (inside(x, y, 440, 240, 14, 13)) {
      saveAll();
      return true;
    }
    // Export and import are not offered on the display page, so their buttons are ignored there.
    if (page != BridgeScreenDraft.Page.DISPLAY
        && inside(x, y, 38, 240, 14, 13)) {
      exportBridgeConfiguration();
      return true;
    }
    if (page != BridgeScreenDraft.Page.DISPLAY
        && inside(x, y, 55, 240, 14, 13)) {
      importBridgeConfiguration();
      return true;
    }
    // The computer page consumes every left click that reaches it, whether or not a control was
    // hit.
    if (page == BridgeScreenDraft.Page.COMPUTER) {
      if (inside(x, y, 21, 52, 434, 14)) {
        toggleComputerPermission(0);
      } else if (inside(x, y, 21, 69, 434, 14)) {
        toggleComputerPermission(1);
      } else if (inside(x, y, 21, 86, 434, 14)) {
        toggleComputerPermission(2);
      } else if (inside(x, y, 430, 122, 14, 13)) {
        addComputerId();
      } else if (inside(x, y, 448, 141, 9, 88)
          && maximumComputerListOffset() > 0) {
        ScrollThumb thumb = computerScrollThumb();
        draggingComputerScrollbar = true;
        // Grabbing the thumb keeps the cursor at the same spot on it; clicking the track centres
        // the thumb on the cursor. For example, a 20 pixel thumb clicked on the track gives an
        // offset of 10.
        computerScrollbarGrabOffset = inside(x, y, 450, thumb.y, 5, thumb.height)
            ? y - thumb.y
            : thumb.height / 2;
        updateComputerScrollbar(y);
      } else {
        int row = computerRowAt(x, y);
        // Computer rows are 18 pixels apart starting at y 141; the remove button in a row starts
        // one pixel below the row top.
        if (row >= 0 && inside(x, y, 427, 141 + row * 18 + 1, 14, 14)) {
          removeComputerId(row);
        }
      }
      return true;
    }

    // The channel list scrollbar only reacts when the list is long enough to scroll.
    if (inside(x, y, 97, 36, 9, 198)
        && maximumListOffset() > 0) {
      ScrollThumb thumb = scrollThumb();
      draggingScrollbar = true;
      scrollbarGrabOffset = inside(x, y, 99, thumb.y, 5, thumb.height)
          ? y - thumb.y
          : thumb.height / 2;
      updateScrollbar(y);
      return true;
    }
    if (inside(x, y, detailScrollX() - 2, detailScrollY(), 9, detailScrollHeight())
        && maximumDetailOffset() > 0) {
      ScrollThumb thumb = detailScrollThumb();
      draggingDetailScrollbar = true;
      detailScrollbarGrabOffset = inside(x, y, detailScrollX(), thumb.y, 5, thumb.height)
          ? y - thumb.y
          : thumb.height / 2;
      updateDetailScrollbar(y);
      return true;
    }

    int row = rowAt(x, y);
    if (row >= 0) {
      // rowAt gives a visible row, so the channel index adds the list scroll offset; visible rows
      // past the last channel do nothing.
      int index = listOffset + row;
      if (index < orderedChannels().size()) {
        BridgeScreenDraft.DraftChannel clickedChannel = orderedChannels().get(index);
        int direction = channelMoveDirection(x, y, row);
        // Reorder arrows only act on the channels page with more than one channel; otherwise the
        // click selects the channel.
        if (page == BridgeScreenDraft.Page.CHANNELS && button == 0
            && editable() && channels.size() > 1 && direction != 0) {
          moveChannel(index, direction);
          return true;
        }
        // Selecting a channel resets the detail scroll so the new channel's details start at the
        // top.
        clearPendingKind();
        selectedId = clickedChannel.id;
        detailOffset = 0;
        // Activation, receive and publish port toggles at the right end of a synaxis row.
        if (page == BridgeScreenDraft.Page.SYNAXIS && inside(x, y, 71, 36 + row * 18 + 5, 7, 7)) {
          togglePort(BridgeScreenDraft.DraggedPort.ACTIVATION);
        } else if (page == BridgeScreenDraft.Page.SYNAXIS
            && inside(x, y, 79, 36 + row * 18 + 5, 7, 7)) {
          togglePort(BridgeScreenDraft.DraggedPort.RECEIVE);
        } else if (page == BridgeScreenDraft.Page.SYNAXIS
            && inside(x, y, 87, 36 + row * 18 + 5, 7, 7)) {
          togglePort(BridgeScreenDraft.DraggedPort.PUBLISH);
        }
        rebuildWidgets();
      }
      return true;
    }

    // The receive, visibility, delete and range buttons in the header only exist on the channels,
    // display and synaxis pages when a channel is selected.
    boolean hasSelection = (page == BridgeScreenDraft.Page.CHANNELS || page == BridgeScreenDraft.Page.DISPLAY
        || page == BridgeScreenDraft.Page.SYNAXIS)
        && selected() != null;
    if (hasSelection && inside(x, y, receiveModeX(), 35, 16, 16)) {
      toggleReceiveEnabled();
      return true;
    }
    if (hasSelection && inside(x, y, displayVisibilityX(), 35, 16, 16)) {
      toggleDisplayed();
      return true;
    }
    if (hasSelection && inside(x, y, deleteX(), 35, 16, 16)) {
      removeSelected();
      return true;
    }
    if (hasSelection && inside(x, y, infiniteRangeX(), 35, 16, 16)) {
      toggleInfiniteRange();
      return true;
    }
    // On the channels page the add button works with no channel selected; binding rows need a
    // selection.
    if (page == BridgeScreenDraft.Page.CHANNELS) {
      BridgeScreenDraft.DraftChannel channel = selected();
      ChannelLayout layout = channelLayout(channel);
      if (inside(x, y, 21, 240, 14, 13)) {
        addChannel();
      } else if (channel != null
          && detailRowVisible(layout.redstoneHeaderRow())
          && inside(x, y, redstoneAddX(), detailRowY(layout.redstoneHeaderRow()) + 2, 14, 13)) {
        addRedstoneBinding();
      } else if (channel != null) {
        int bindingIndex = bindingIndexAt(x, y, layout);
        if (bindingIndex >= 0) {
          handleBindingRowClick(bindingIndex, x);
        }
      }
      return true;
    }
    if (page == BridgeScreenDraft.Page.DISPLAY) {
      BridgeScreenDraft.DraftChannel channel = selected();
      DisplayLayout layout = displayLayout(channel);
      if (handleLogisticsGroupClick(channel, layout, x, y)) {
        return true;
      }
      if (editable() && channel != null
          && layout.barHorizontalRow() >= 0
          && displayControlRowHit(x, y, layout.barHorizontalRow())) {
        channel.barHorizontal = !channel.barHorizontal;
        markDirty();
      } else if (editable() && channel != null && supportsInteractionMode(channel)
          && paletteRowHit(x, y, layout.paletteRow())) {
        openColorList();
      } else if (editable() && channel != null && supportsInteractionMode(channel)
          && displayControlRowHit(x, y, layout.showNameRow())) {
        channel.showName = !channel.showName;
        markDirty();
      } else if (editable() && channel != null && supportsInteractionMode(channel)
          && displayControlRowHit(x, y, layout.showIdleRow())) {
        channel.showIdle = !channel.showIdle;
        markDirty();
      } else if (editable() && channel != null && supportsInteractionMode(channel)
          && displayControlRowHit(x, y, layout.interactionEnabledRow())) {
        // While the output rule is rendered, interaction stays off; the row still marks the draft
        // dirty.
        if (!channel.renderOutputRule) {
          channel.interactionEnabled = !channel.interactionEnabled;
        }
        markDirty();
      } else if (editable() && channel != null && supportsInteractionMode(channel)
          && displayControlRowHit(x, y, layout.renderOutputRuleRow())) {
        channel.renderOutputRule = !channel.renderOutputRule;
        // Bit 12 of mapSourceMask mirrors renderOutputRule, and turning it on forces interaction
        // off.
        channel.mapSourceMask = channel.renderOutputRule
            ? channel.mapSourceMask | 1 << 12
            : channel.mapSourceMask & ~(1 << 12);
        if (channel.renderOutputRule) {
          channel.interactionEnabled = false;
        }
        markDirty();
      } else if (editable() && channel != null
          && layout.dialogueShowAvatarRow() >= 0
          && displayControlRowHit(x, y, layout.dialogueShowAvatarRow())) {
        channel.dialogueShowAvatar = !channel.dialogueShowAvatar;
        // Bits 14, 15 and 16 are set when the avatar, sender and message are hidden, so they are
        // the inverse of the boolean fields.
        channel.mapSourceMask = channel.dialogueShowAvatar
            ? channel.mapSourceMask & ~(1 << 14)
            : channel.mapSourceMask | 1 << 14;
        markDirty();
      } else if (editable() && channel != null
          && layout.dialogueShowSenderRow() >= 0
          && displayControlRowHit(x, y, layout.dialogueShowSenderRow())) {
        channel.dialogueShowSender = !channel.dialogueShowSender;
        channel.mapSourceMask = channel.dialogueShowSender
            ? channel.mapSourceMask & ~(1 << 15)
            : channel.mapSourceMask | 1 << 15;
        markDirty();
      } else if (editable() && channel != null
          && layout.dialogueShowMessageRow() >= 0
          && displayControlRowHit(x, y, layout.dialogueShowMessageRow())) {
        channel.dialogueShowMessage = !channel.dialogueShowMessage;
        channel.mapSourceMask = channel.dialogueShowMessage
            ? channel.mapSourceMask & ~(1 << 16)
            : channel.mapSourceMask | 1 << 16;
        markDirty();
      } else if (editable() && channel != null
          && layout.dialogueClearRow() >= 0
          && displayControlRowHit(x, y, layout.dialogueClearRow())) {
        channel.mapSourceMask ^= 1 << 21;
        markDirty();
      } else if (editable() && channel != null && supportsInteractionMode(channel)
          && displayControlRowHit(x, y, layout.changeConfirmationRow())) {
        channel.changeConfirmation = !channel.changeConfirmation;
        markDirty();
      } else if (editable() && channel != null && layout.integerAdjustmentRow() >= 0
          && displayControlRowHit(x, y, layout.integerAdjustmentRow())) {
        channel.integerAdjustment = !channel.integerAdjustment;
        markDirty();
      } else if (editable() && channel != null && layout.mapBackgroundRow() >= 0
          && displayControlRowHit(x, y, layout.mapBackgroundRow())) {
        channel.mapBackgroundHidden = !channel.mapBackgroundHidden;
        markDirty();
      } else if (editable() && channel != null && layout.mapConnectionRow() >= 0
          && detailRowHit(x, y, layout.mapConnectionRow())) {
        // withMapOverlay receives the current state of the overlay bit, 8, 16 or 128, so it can
        // flip that bit.
        channel.mapSourceMask = withMapOverlay(channel.mapSourceMask,
            8, (channel.mapSourceMask & 8) != 0);
        markDirty();
      } else if (editable() && channel != null && layout.mapDistanceRow() >= 0
          && detailRowHit(x, y, layout.mapDistanceRow())) {
        channel.mapSourceMask = withMapOverlay(channel.mapSourceMask,
            16, (channel.mapSourceMask & 16) != 0);
        markDirty();
      } else if (editable() && channel != null && layout.mapCoordinatesRow() >= 0
          && detailRowHit(x, y, layout.mapCoordinatesRow())) {
        channel.mapSourceMask = withMapOverlay(channel.mapSourceMask,
            128, (channel.mapSourceMask & 128) != 0);
        markDirty();
      } else if (editable()
          && channel != null
          && layout.mapDynamicRotationRow() >= 0
          && detailRowHit(x, y, layout.mapDynamicRotationRow())) {
        channel.mapSourceMask ^= 1 << 13;
        markDirty();
      } else if (editable() && channel != null
          && layout.mapShowEntitiesRow() >= 0
          && detailRowHit(x, y, layout.mapShowEntitiesRow())) {
        // Toggling bit 17 always clears bit 19, and toggling bit 18 in the same way clears bit 20
        // below.
        channel.mapSourceMask = (channel.mapSourceMask ^ (1 << 17)) & ~(1 << 19);
        markDirty();
      } else if (editable() && channel != null
          && layout.mapShowHostilesRow() >= 0
          && detailRowHit(x, y, layout.mapShowHostilesRow())) {
        channel.mapSourceMask = (channel.mapSourceMask ^ (1 << 18)) & ~(1 << 20);
        markDirty();
      } else if (editable() && channel != null && mapSourceBitAt(x, y, layout) != 0) {
        channel.mapSourceMask = nextMapSourceMask(channel.mapSourceMask);
        markDirty();
      } else if (channel != null && layout.mapToolsRow() >= 0
          && detailRowVisible(layout.mapToolsRow())
          && inside(x, y, 112, detailRowY(layout.mapToolsRow()),
              DISPLAY_CONTROL_WIDTH, 16)) {
        // The map tools row is split into rotate on the left and refresh on the right, with a 3
        // pixel gap between them.
        if (inside(x, y, 112, detailRowY(layout.mapToolsRow()),
            MAP_ROTATE_WIDTH, 16)) {
          if (editable()) {
            channel.mapRotation = BridgeChannel.clampMapRotation(channel.mapRotation + 1);
            markDirty();
          }
        } else if (minecraft != null
            && inside(x, y, MAP_REFRESH_X, detailRowY(layout.mapToolsRow()),
                MAP_REFRESH_WIDTH, 16)) {
          BridgeMapTerrainSource.requestOneShotRefresh(minecraft,
              BridgeMapTerrainSource.selectedSource(channel.mapSourceMask));
          localStatus = Component.translatable("gui.create_afn.bridge.map.refresh_queued");
          localStatusWarning = false;
        }
      } else if (channel != null && layout.favoriteHeaderRow() >= 0
          && detailRowVisible(layout.favoriteHeaderRow())
          && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(layout.favoriteHeaderRow()) + 2,
              14, 13)) {
        addMapFavorite();
      } else if (channel != null && handleMapFavoriteActionClick(channel, layout, x, y)) {
        return true;
      } else if (channel != null && layout.chartHeaderRow() >= 0
          && detailRowVisible(layout.chartHeaderRow())
          && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(layout.chartHeaderRow()) + 2,
              14, 13)) {
        addChartComponent();
      } else if (channel != null && handleChartComponentActionClick(channel, layout, x, y)) {
        return true;
      } else if (displayControlRowHit(x, y, layout.appearanceControlRow())
          && editable() && supportsInteractionMode(channel)) {
        openAppearanceDropdown(channel);
      }
      return true;
    }

    if (page == BridgeScreenDraft.Page.SYNAXIS) {
      BridgeScreenDraft.DraftChannel channel = selected();
      if (inside(x, y, 21, 240, 14, 13)) {
        addChannel();
      } else if (inside(x, y, 259, 74, 9, 9) && channel != null) {
        togglePort(BridgeScreenDraft.DraggedPort.ACTIVATION);
      } else if (inside(x, y, 259, 92, 9, 9)
          && channel != null && channel.supportsSynaxis()) {
        togglePort(BridgeScreenDraft.DraggedPort.RECEIVE);
      } else if (inside(x, y, 259, 110, 9, 9)
          && channel != null && channel.supportsSynaxis()) {
        togglePort(BridgeScreenDraft.DraggedPort.PUBLISH);
      } else if (showsBooleanInputStrength(channel) && inside(x, y, 228, 72, 28, 16)) {
        // The strength control is 28 pixels wide from x 228; its left half, x below 242, decreases
        // and the right half increases.
        changeBooleanStrength(x < 242 ? -1 : 1);
      } else if (inside(x, y, 148, 72, synaxisActivationTypeWidth(channel), 16) && channel != null) {
        cyclePortKind(BridgeScreenDraft.DraggedPort.ACTIVATION);
      } else if (inside(x, y, 148, 90, 108, 16) && channel != null
          && channel.synaxisFormatEditable()) {
        cyclePortKind(BridgeScreenDraft.DraggedPort.RECEIVE);
      } else if (inside(x, y, 148, 108, 108, 16) && channel != null
          && channel.synaxisFormatEditable()) {
        cyclePortKind(BridgeScreenDraft.DraggedPort.PUBLISH);
      } else if (insideBackplane(x, y)) {
        // A backplane click that misses every port clears any drag in progress; a hit starts
        // dragging that channel's port from the cursor position.
        PortHit hit = portHitAt(x, y);
        draggedPort = hit == null ? BridgeScreenDraft.DraggedPort.NONE : hit.side();
        draggedPortChannelId = hit == null ? "" : hit.channel().id;
        if (hit != null) {
          updateDraggedPort(x, y);
        }
      }
      return true;
    }

    // Pages not handled above pass the click to the inherited handler using logical coordinates.
    return super.mouseClicked(logicalX, logicalY, button);
  }
    // Per-channel screen colors.
    private final Map<UUID, Map<BridgeScreenColorSlot, Integer>> channelScreenColors = new HashMap<>();

	/**
	 * Raw mouse coordinates are divided by uiScale into logical ones. Drag deltas are divided by
	 * uiScale too, so widgets move in logical units.
	 */
	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// With the color list open and no picker, drags do nothing, so the panel behind stays
		// still.
		if (colorListOpen && colorPicker == null) return true;
		if (colorPicker != null) {
			colorPicker.mouseDragged(mouseX, mouseY, button, dragX, dragY);
			return true;
		}
		if (infiniteRangeConfirmationOpen()) return true;
		if (appearanceDropdownOpen()) return true;
		if (button == 0 && draggingTimedActivation && timedActivationSlider != null)
			return timedActivationSlider.mouseDragged(toLogicalX(mouseX), toLogicalY(mouseY), button, dragX / uiScale, dragY / uiScale);
		int localX = (int) toLogicalX(mouseX) - leftPos;
		int localY = (int) toLogicalY(mouseY) - topPos;
		// A middle-button drag pans the canvas using the change since the last event. On other
		// pages the drag is still consumed and no panning happens.
		if (button == 2 && draggingCanvas) {
			int deltaX = localX - canvasLastX;
			int deltaY = localY - canvasLastY;
			canvasLastX = localX;
			canvasLastY = localY;
			if (page == BridgeScreenDraft.Page.DISPLAY) screenLayoutEditor.panBy(deltaX, deltaY);
			else if (page == BridgeScreenDraft.Page.SYNAXIS) {
				// The backplane pan stays within plus or minus 454 horizontally and 234
				// vertically. For example, 450 + 10 clamps to 454.
				backplanePanX = Mth.clamp(backplanePanX + deltaX, -454, 454);
				backplanePanY = Mth.clamp(backplanePanY + deltaY, -234, 234);
			}
			return true;
		}
		// At most one scrollbar or port drag runs per event, in this order, each ending the
		// handling.
		if (button == 0 && draggingScrollbar) {
			updateScrollbar(localY);
			return true;
		}
		if (button == 0 && draggingDetailScrollbar) {
			updateDetailScrollbar(localY);
			return true;
		}
		if (button == 0 && draggingComputerScrollbar) {
			updateComputerScrollbar(localY);
			return true;
		}
		if (button == 0 && draggedPort != BridgeScreenDraft.DraggedPort.NONE) {
			updateDraggedPort(localX, localY);
			return true;
		}
		if (button == 0 && screenLayoutEditor.dragging()) {
			screenLayoutEditor.drag((int) toLogicalX(mouseX) - leftPos, (int) toLogicalY(mouseY) - topPos);
			return true;
		}
		if (TextInputPointerRouter.drag(this, toLogicalX(mouseX), toLogicalY(mouseY), button, dragX / uiScale, dragY / uiScale))
			return true;
		return super.mouseDragged(toLogicalX(mouseX), toLogicalY(mouseY), button, dragX / uiScale, dragY / uiScale);
	}

	/**
	 * A board slot whose board reports an installation lock ignores the click entirely, so it
	 * can't be taken out.
	 */
	@Override
	protected void slotClicked(Slot slot, int slotId, int button, ClickType clickType) {
		// Slots 36 and 37 hold the two frequency boards
		if (slot != null && (slotId == 36 || slotId == 37)
				&& BoardData.isInstallationLocked(slot.getItem())) return;
		super.slotClicked(slot, slotId, button, clickType);
		// The draft is captured only after the base class has applied the click, so it reads the
		// slot's new contents.
		if (clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) {
			if (slotId == 36) captureFrequencyBoardDraft(0);
			else if (slotId == 37) captureFrequencyBoardDraft(1);
		}
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		if (colorListOpen && colorPicker == null) return true;
		if (colorPicker != null) {
			colorPicker.mouseReleased(mouseX, mouseY, button);
			return true;
		}
		if (appearanceDropdownOpen()) return true;
		// handled records whether the timed-activation slider consumed the release. It is combined
		// with the base result at the end.
		boolean handled = false;
		if (button == 0 && draggingTimedActivation) {
			draggingTimedActivation = false;
			if (timedActivationSlider != null)
				handled = timedActivationSlider.mouseReleased(toLogicalX(mouseX), toLogicalY(mouseY), button);
		}
		// Every drag state is cleared on any release, whatever the button, so no drag outlives a
		// release. The canvas pan only stops on a middle-button release.
		draggingScrollbar = false;
		draggingDetailScrollbar = false;
		draggingComputerScrollbar = false;
		if (button == 2) draggingCanvas = false;
		draggedPort = BridgeScreenDraft.DraggedPort.NONE;
		draggedPortChannelId = "";
		if (button == 0 && screenLayoutEditor.dragging()) {
			// The last drag position is applied before release, so the final pointer move isn't
			// lost. The layout is marked dirty only when release reports a change.
			screenLayoutEditor.drag(toLogicalX(mouseX) - leftPos, toLogicalY(mouseY) - topPos);
			if (screenLayoutEditor.release()) markScreenLayoutDirty();
			return true;
		}
		if (infiniteRangeConfirmationOpen()) return true;
		if (TextInputPointerRouter.release(this, toLogicalX(mouseX), toLogicalY(mouseY), button)) return true;
		return super.mouseReleased(toLogicalX(mouseX), toLogicalY(mouseY), button) || handled;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (colorListOpen && colorPicker == null) {
			BridgeScreenDraft.DraftChannel channel = selected();
			if (channel != null) {
				ColorListPanel panel = colorListPanel(channel);
				// The scroll moves one row per event against the wheel direction. It stays within
				// 0 and rows minus visibleRows. For example, 12 rows with 8 visible gives a
				// maximum of 4.
				int maximum = Math.max(0, panel.rows() - panel.visibleRows());
				colorListScroll = Math.max(0, Math.min(maximum, colorListScroll - (int) Math.signum(scrollY)));
			}
			return true;
		}
		if (colorPicker != null) return true;
		if (infiniteRangeConfirmationOpen()) return true;
		double logicalX = toLogicalX(mouseX);
		double logicalY = toLogicalY(mouseY);
		if (appearanceDropdownOpen()) {
			BridgeInteractionDropdown.Geometry geometry = appearanceDropdownGeometry();
			if (geometry != null && geometry.contains(logicalX, logicalY))
				appearanceDropdownOffset = geometry.scrolledOffset(scrollY);
			return true;
		}
		int localX = (int) logicalX - leftPos;
		int localY = (int) logicalY - topPos;
		// On the display page, wheel input inside the viewport zooms in steps of 0.1 instead of
		// scrolling.
		if (page == BridgeScreenDraft.Page.DISPLAY && screenLayoutEditor.insideViewport(localX, localY)) {
			if (scrollY != 0) screenLayoutEditor.zoom(scrollY > 0 ? 0.1 : -0.1);
			return true;
		}
		if (page == BridgeScreenDraft.Page.SYNAXIS && insideBackplaneViewport(localX, localY)) {
			// Backplane zoom moves in steps of 0.1 and stays between 0.65 and 1.6.
			if (scrollY != 0) backplaneZoom = Mth.clamp(backplaneZoom + (scrollY > 0 ? .1F : -.1F), .65F, 1.6F);
			return true;
		}
		// Hit boxes are in logical coordinates relative to leftPos and topPos. The extra 7 takes
		// in the scrollbar column to the right of each list.
		if (page == BridgeScreenDraft.Page.COMPUTER && logicalX >= leftPos + 21 && logicalX < leftPos + 450 + 7
				&& logicalY >= topPos + 141 && logicalY < topPos + 141 + 88) {
			computerListOffset = Mth.clamp(computerListOffset - (int) Math.signum(scrollY), 0, maximumComputerListOffset());
			return true;
		}
		if (logicalX >= leftPos + 20 && logicalX < leftPos + 99 + 7 && logicalY >= topPos + 36
				&& logicalY < topPos + 36 + 198) {
			listOffset = Mth.clamp(listOffset - (int) Math.signum(scrollY), 0, maximumListOffset());
			return true;
		}
		if (logicalX >= leftPos + 104 && logicalX < leftPos + detailScrollX() + 7 && logicalY >= topPos + detailViewY()
				&& logicalY < topPos + detailViewY() + detailVisibleRows() * 17) {
			int previous = detailOffset;
			detailOffset = Mth.clamp(detailOffset - (int) Math.signum(scrollY), 0, maximumDetailOffset());
			// Widgets are rebuilt only when the offset actually changed, which avoids losing focus
			// for nothing.
			if (detailOffset != previous) rebuildDetailWidgetsPreservingFocus();
			return true;
		}
		return super.mouseScrolled(logicalX, logicalY, scrollX, scrollY);
	}

	/**
	 * Rebuilding replaces every edit box, so the focused editor and its caret are captured first.
	 * Afterwards they are reapplied to the new instance of the same kind.
	 */
	private void rebuildDetailWidgetsPreservingFocus() {
		BridgeMultiLineEditBox focused = valueBox != null && valueBox.isFocused() ? valueBox
				: ruleBox != null && ruleBox.isFocused() ? ruleBox
				: activationConditionBox != null && activationConditionBox.isFocused() ? activationConditionBox
				: outputSignalStrengthBox != null && outputSignalStrengthBox.isFocused() ? outputSignalStrengthBox
				: presetsBox != null && presetsBox.isFocused() ? presetsBox
				: null;
		// The numbers only tag which editor was focused, because the old reference stops pointing
		// to a live widget after the rebuild. Any focused box not matched earlier must be
		// presetsBox, so it takes kind 3.
		int editorKind = focused == null ? 0 : focused == valueBox ? 1 : focused == ruleBox ? 2
				: focused == activationConditionBox ? 4 : focused == outputSignalStrengthBox ? 5 : 3;
		BridgeMultiLineEditBox.EditingState caret = focused == null ? null : focused.editingState();
		EditBox identity = dialogueAvatarBox != null && dialogueAvatarBox.isFocused() ? dialogueAvatarBox
				: dialogueNameBox != null && dialogueNameBox.isFocused() ? dialogueNameBox
				: null;
		boolean avatarFocused = identity != null && identity == dialogueAvatarBox;
		int identityCursor = identity == null ? 0 : identity.getCursorPosition();
		// The full editing state is kept only for SelectableEditBox. Other boxes restore just the
		// cursor position.
		SelectableEditBox.EditingState identityCaret = identity instanceof SelectableEditBox box
				? box.editingState() : null;
		rebuildWidgets();
		BridgeMultiLineEditBox replacement = switch (editorKind) {
			case 1 -> valueBox;
			case 2 -> ruleBox;
			case 3 -> presetsBox;
			case 4 -> activationConditionBox;
			case 5 -> outputSignalStrengthBox;
			default -> null;
		};
		if (replacement != null) {
			// Both the screen's focus and the widget's own focus flag are set. The caret is
			// restored only after that.
			setFocused(replacement);
			replacement.setFocused(true);
			replacement.restoreEditingState(caret);
		} else if (identity != null) {
			EditBox restored = avatarFocused ? dialogueAvatarBox : dialogueNameBox;
			if (restored != null) {
				setFocused(restored);
				restored.setFocused(true);
				if (restored instanceof SelectableEditBox box && identityCaret != null)
					box.restoreEditingState(identityCaret);
				else restored.moveCursorTo(identityCursor, false);
			}
		}
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (colorListOpen && colorPicker == null) {
			// Escape, key code 256, closes only the color list and not the screen. Every other key
			// is swallowed.
			if (keyCode == 256) colorListOpen = false;
			return true;
		}
		if (colorPicker != null) {
			colorPicker.keyPressed(keyCode, scanCode, modifiers);
			// After each key the picker gets a chance to finish, so a confirm or cancel key closes
			// it.
			finishColorPicking();
			return true;
		}
		if (LongSignalConfirmationOverlay.keyPressed(this, keyCode)) return true;
		if (appearanceDropdownOpen()) {
			handleAppearanceDropdownKey(keyCode);
			return true;
		}
		BridgeMultiLineEditBox syntaxEditor = focusedSyntaxEditor();
		if (syntaxEditor != null && syntaxEditor.syntaxCompletionKeyPressed(keyCode, scanCode, modifiers)) {
			return true;
		}
		for (FrequencyAutoComplete completion : frequencyCompletions)
			if (completion.keyPressed(keyCode)) return true;
		// Enter and keypad Enter, key codes 257 and 335, in the computer id box add the id instead
		// of being passed on.
		if (page == BridgeScreenDraft.Page.COMPUTER && computerIdBox != null && computerIdBox.isFocused()
				&& (keyCode == 257 || keyCode == 335)) {
			addComputerId();
			return true;
		}
		// Escape is handled here so onClose runs its cleanup before the base close.
		if (keyCode == 256) {
			onClose();
			return true;
		}
		if (AFNTextInput.consumeKeyPressed(this, keyCode, scanCode, modifiers))
			return true;
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		if (colorListOpen && colorPicker == null) return true;
		if (colorPicker != null) {
			colorPicker.charTyped(codePoint, modifiers);
			return true;
		}
		if (appearanceDropdownOpen()) return true;
		// Full-width currency and ideographic period characters are mapped to '$' and '.' only
		// while the rule box is being edited.
		if (isRuleEditing() && ruleBox != null && ruleBox.isFocused()) {
			codePoint = normalizeRuleTypedCharacter(codePoint);
		}
		return infiniteRangeConfirmationOpen() || super.charTyped(codePoint, modifiers);
	}

	@Override
	public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
		return colorPicker != null || appearanceDropdownOpen()
				|| infiniteRangeConfirmationOpen() || super.keyReleased(keyCode, scanCode, modifiers);
	}

	@Override
	public void mouseMoved(double mouseX, double mouseY) {
		if (colorPicker == null && !appearanceDropdownOpen() && !infiniteRangeConfirmationOpen()) super.mouseMoved(toLogicalX(mouseX), toLogicalY(mouseY));
	}

	private static char normalizeRuleTypedCharacter(char character) {
		return switch (character) {
			case '¥', '￥' -> '$';
			case '。' -> '.';
			default -> character;
		};
	}

	@Override
	public void onClose() {
		closeAppearanceDropdown();
		rememberChannelSelection();
		// A rule still being edited is finished when the screen closes.
		if (isRuleEditing()) finishRuleEditing(true, false);
		super.onClose();
	}

	@Override
	public void removed() {
		rememberChannelSelection();
		colorPicker = null;
		closeAppearanceDropdown();
		super.removed();
	}

	private void rememberChannelSelection() {
		// Without a loaded level there is no dimension key, so nothing is remembered. snapshot is
		// assumed non-null here.
		if (Minecraft.getInstance().level == null) return;
		BridgeChannelSelectionMemory.remember(Minecraft.getInstance().getConnection(),
				Minecraft.getInstance().level.dimension().location().toString(), snapshot.pos().asLong(), selectedId);
	}

	private void openColorPicker(int colorTarget) {
		BridgeScreenDraft.DraftChannel selected = selected();
		if (selected == null || !editable()) return;
		int current = switch (colorTarget) {
			case 1 -> BridgeDisplayColors.resolve(selected.backgroundColor,
					BridgeDisplayColors.legacyBackgroundRgb(backgroundPalette(selected.mapSourceMask)));
			case 2 -> BridgeDisplayColors.resolve(selected.otherColor, 0xFFFFFF);
			default -> BridgeDisplayColors.resolve(selected.controlColor,
					BridgeDisplayColors.legacyControlRgb(controlPalette(selected.mapSourceMask)));
		};
		// The callback captures the channel id rather than the object. It looks the channel up
		// again and does nothing if it is gone or the screen can no longer be edited.
		String targetId = selected.id;
		int defaultRgb = switch (colorTarget) {
			case 1 -> BridgeDisplayColors.legacyBackgroundRgb(0);
			case 2 -> 0xFFFFFF;
			default -> BridgeDisplayColors.legacyControlRgb(0);
		};
		colorPicker = new BridgeColorPickerOverlay(current, defaultRgb, chosen -> {
			BridgeScreenDraft.DraftChannel target = channel(targetId);
			if (!editable() || target == null) return;
			if (colorTarget == 1) {
				target.backgroundColor = chosen;
				// -1 means the default color. Choosing it also resets the legacy palette bits held
				// in mapSourceMask to 0.
				if (chosen.intValue() == -1)
					target.mapSourceMask = withBackgroundPalette(target.mapSourceMask, 0);
			} else if (colorTarget == 2) {
				target.otherColor = chosen;
			} else {
				target.controlColor = chosen;
				if (chosen.intValue() == -1)
					target.mapSourceMask = withControlPalette(target.mapSourceMask, 0);
			}
			markDirty();
		});
	}

	private void requestScreenColors() {
		if (snapshot == null || minecraft == null || minecraft.getConnection() == null) return;
		for (BridgeScreenDraft.DraftChannel channel : channels) {
			UUID channelId = parseChannelId(channel);
			if (channelId == null) continue;
			// A failure to send for one channel is ignored, so the requests for the other channels
			// still go out.
			try {
				PacketDistributor.sendToServer(
						new BridgeScreenColorsPayload.Request(snapshot.pos(), channelId));
			} catch (RuntimeException | LinkageError ignored) {
			}
		}
	}

	public void acceptScreenColors(BridgeScreenColorsPayload.Table payload) {
		// Tables for another bridge position are ignored. The table is also cached by channel id,
		// even when no draft channel matches it.
		if (payload == null || snapshot == null || !snapshot.pos().equals(payload.pos())) return;
		channelScreenColors.put(payload.channelId(), payload.colors());
		for (BridgeScreenDraft.DraftChannel channel : channels)
			if (payload.channelId().equals(parseChannelId(channel))) {
				channel.screenColors = payload.colors();
				break;
			}
	}

	private void openColorList() {
		BridgeScreenDraft.DraftChannel selected = selected();
		if (!editable() || selected == null) return;
		colorListShowAll = false;
		colorListSlots = BridgeScreenColors.relevantSlots(selected.appearance);
		colorListScroll = 0;
		// The list opens only if the appearance has slots to show.
		colorListOpen = !colorListSlots.isEmpty();
	}

	private void toggleColorListScope(BridgeScreenDraft.DraftChannel channel) {
		colorListShowAll = !colorListShowAll;
		colorListSlots = colorListShowAll ? List.of(BridgeScreenColorSlot.values())
				: BridgeScreenColors.relevantSlots(channel.appearance);
		colorListScroll = 0;
	}

	/**
	 * Reset returns every color to its default: an empty slot map and -1 for each legacy color.
	 */
	private void resetAllScreenColors(BridgeScreenDraft.DraftChannel channel) {
		channel.screenColors = Map.of();
		channel.controlColor = -1;
		channel.backgroundColor = -1;
		channel.otherColor = -1;
	}

	private void closeColorList() {
		colorListOpen = false;
		colorListScroll = 0;
	}

    private void importBridgeConfiguration(Path path) {
        if (!editable() || choosingBridgeFile) {
            return;
        }
        choosingBridgeFile = true;
        // The file is read on the I/O pool so a slow disk does not stall rendering. The
        // choosingBridgeFile flag blocks a second import until this one reports back.
        Util.ioPool().execute(() -> {
            Properties loaded = null;
            String failureKey = "gui.create_afn.bridge.config.failed";
            try {
                // Only files ending in ".bridge" (any case) are accepted. A missing file gets its
                // own message key; every other failure uses the generic one.
                if (path.getFileName() == null || !path.getFileName().toString().toLowerCase(Locale.ROOT)
                        .endsWith(".bridge")) throw new IOException("unsupported bridge extension");
                if (!Files.isRegularFile(path)) {
                    failureKey = "gui.create_afn.bridge.config.missing";
                    throw new IOException("missing bridge file");
                }
                loaded = BridgeConfigurationFiles.read(path);
            } catch (IOException | RuntimeException ignored) {
                // The error is sanitized; the absolute path and raw exception stay out of the GUI.
            }
            // These are effectively final copies, so the client-thread lambda can capture them.
            Properties properties = loaded;
            String errorKey = failureKey;
            // Everything after the file read runs back on the client thread, because it touches
            // screen and menu state that the I/O pool must not change.
            Minecraft.getInstance().execute(() -> {
                choosingBridgeFile = false;
                // The player may have closed or replaced this screen, or lost edit rights, while
                // the file was being read. The result is then dropped, but the busy flag above is
                // still cleared.
                if (Minecraft.getInstance().screen != this || !editable()) {
                    return;
                }
                if (properties == null) {
                    localStatus = Component.translatable(errorKey);
                    localStatusWarning = true;
                } else {
                    applyBridgeConfiguration(properties);
                }
            });
        });
    }

    /**
     * All per-channel parsing and the layout import run into local collections before the screen's
     * own lists are touched. A file that fails any check therefore leaves the current draft as it
     * was and only sets a warning status.
     */
    private void applyBridgeConfiguration(Properties properties) {
        try {
            if (!"afn-bridge-1".equals(properties.getProperty("format"))) {
                throw new IOException("unsupported bridge format");
            }
            // A non-numeric count throws NumberFormatException, which the catch below turns into
            // the generic failure. Valid files hold 1 to 64 channels.
            int count = Integer.parseInt(properties.getProperty("count", "0"));
            if (count < 1 || count > 64) {
                throw new IOException("invalid bridge channel count");
            }
            List<BridgeScreenDraft.DraftChannel> imported = new ArrayList<>();
            Map<String, List<ItemStack>> importedFrequencyBoards = new LinkedHashMap<>();
            Map<String, String> importedIds = new LinkedHashMap<>();
            Set<String> importedNames = new HashSet<>();
            Map<String, String> pendingImportedRuleSources = new LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                String prefix = "channel." + index + ".";
                // A missing name defaults to a 1-based label, for example index 0 gives "Channel
                // 1". A blank name, a name over 16 code points, or a case-insensitive duplicate
                // rejects the whole file.
                String name = properties.getProperty(prefix + "name", "Channel " + (index + 1));
                if (name.isBlank() || name.codePointCount(0, name.length()) > 16
                        || !importedNames.add(name.toLowerCase(Locale.ROOT))) {
                    throw new IOException("invalid or duplicate bridge channel name");
                }
                // A channel whose name matches an existing one, ignoring case, keeps that
                // channel's id, value revision, screen colors and frequency boards. The import
                // then updates that channel instead of adding a new one.
                BridgeScreenDraft.DraftChannel existing = channels.stream()
                        .filter(candidate -> candidate.name.equalsIgnoreCase(name)).findFirst().orElse(null);
                BridgeScreenDraft.DraftChannel channel = BridgeScreenDraft.DraftChannel.empty(
                        existing == null ? UUID.randomUUID().toString() : existing.id, name);
                channel.valueRevision = existing == null ? 0L : existing.valueRevision;
                channel.screenColors = BridgeConfigurationScreen.importColors(properties, prefix,
                        existing == null ? Map.of() : existing.screenColors);
                // The id stored in the file is mapped to the local id, so the layout and
                // displayOrder entries written under the old ids can be remapped.
                String exportedId = properties.getProperty(prefix + "id", "");
                if (!exportedId.isBlank()) importedIds.put(exportedId, channel.id);
                channel.primaryFrequency = boundedProperty(properties, prefix + "primary", 128);
                channel.secondaryFrequency = boundedProperty(properties, prefix + "secondary", 128);
                try {
                    // An unknown secondary mode falls back to NONE instead of failing the import.
                    channel.secondaryMode = SecondaryMode.valueOf(properties.getProperty(prefix +
                            "secondaryMode", SecondaryMode.NONE.name()));
                } catch (IllegalArgumentException ignored) {
                    channel.secondaryMode = SecondaryMode.NONE;
                }
                // New channels start from empty boards. Existing channels use their draft boards,
                // or ordinary boards built from their current frequencies when there is no draft.
                List<ItemStack> previousBoards = existing == null
                        ? List.of(ItemStack.EMPTY, ItemStack.EMPTY)
                        : draftFrequencyBoards.getOrDefault(existing.id, List.of(
                                makeOrdinaryBoard(existing.primaryFrequency),
                                makeOrdinaryBoard(existing.secondaryFrequency)));
                importedFrequencyBoards.put(channel.id, List.of(
                        importedFrequencyBoard(previousBoards.get(0), channel.primaryFrequency),
                        importedFrequencyBoard(previousBoards.get(1), channel.secondaryFrequency)));
                channel.receiveEnabled = Boolean.parseBoolean(properties.getProperty(prefix + "receive", "true"));
                channel.infiniteRange = Boolean.parseBoolean(properties.getProperty(prefix + "infinite", "false"));
                channel.displayed = Boolean.parseBoolean(properties.getProperty(prefix + "displayed", "true"));
                channel.valueInput = boundedProperty(properties, prefix + "value",
                        Math.max(4096, ChannelTextLimits.maximumUtf16Length()));
                channel.outputRuleSource = boundedProperty(properties, prefix + "outputRule", 1024);
                channel.ruleDraft = channel.outputRuleSource;
                channel.ruleDraftDirty = false;
                pendingImportedRuleSources.put(channel.id, channel.outputRuleSource);
                channel.appearance = boundedProperty(properties, prefix + "appearance", 32);
                // The value "bar_horizontal" is read as appearance "bar" with the horizontal flag
                // set.
                channel.barHorizontal = Boolean.parseBoolean(properties.getProperty(prefix + "barHorizontal", "false"))
                        || "bar_horizontal".equals(channel.appearance);
                if ("bar_horizontal".equals(channel.appearance)) channel.appearance = "bar";
                channel.minimum = parseDouble(properties.getProperty(prefix + "minimum"), 0.0D);
                channel.maximum = parseDouble(properties.getProperty(prefix + "maximum"), 15.0D);
                channel.charset = boundedProperty(properties, prefix + "charset", 32);
                // Boolean strength is kept within 1..15 and defaults to 15.
                channel.booleanStrength = Mth.clamp(BridgeScreenDraft.parseInt(properties.getProperty(prefix +
                        "booleanStrength"), 15), 1, 15);
                channel.showName = Boolean.parseBoolean(properties.getProperty(prefix + "showName", "true"));
                channel.showIdle = Boolean.parseBoolean(properties.getProperty(prefix + "showIdle", "true"));
                channel.interactionEnabled = Boolean.parseBoolean(properties.getProperty(prefix + "interaction", "true"));
                channel.renderOutputRule = Boolean.parseBoolean(properties.getProperty(prefix +
                        "display_output_rule", "false"));
                channel.changeConfirmation = Boolean.parseBoolean(properties.getProperty(prefix + "confirm", "true"));
                channel.integerAdjustment = Boolean.parseBoolean(properties.getProperty(prefix + "integer", "false"));
                channel.mapBackgroundHidden = Boolean.parseBoolean(properties.getProperty(prefix +
                        "mapBackgroundHidden", "false"));
                channel.mapSourceMask = BridgeChannel.clampMapSourceMask(BridgeScreenDraft.parseInt(
                        properties.getProperty(prefix + "mapSourceMask"), 4194311));
                // An explicit display_output_rule key overrides bit 0x1000 of the mask.
                // renderOutputRule is then read back from the mask, so the flag and the bit agree
                // even when the key is absent.
                if (properties.containsKey(prefix + "display_output_rule")) {
                    channel.mapSourceMask = channel.renderOutputRule
                            ? channel.mapSourceMask | 0x1000
                            : channel.mapSourceMask & ~0x1000;
                }
                // A set bit hides the avatar, sender or message; a clear bit shows it.
                channel.dialogueShowAvatar =
                        (channel.mapSourceMask & 0x4000) == 0;
                channel.dialogueShowSender =
                        (channel.mapSourceMask & 0x8000) == 0;
                channel.dialogueShowMessage =
                        (channel.mapSourceMask & 0x10000) == 0;
                channel.renderOutputRule =
                        (channel.mapSourceMask & 0x1000) != 0;
                // A channel that renders its output rule never keeps interaction enabled.
                if (channel.renderOutputRule) channel.interactionEnabled = false;
                // Colors default to -1. Integer.parseInt is strict, so a non-numeric color fails
                // the whole import.
                channel.controlColor = BridgeDisplayColors.requireRgbOrInherited(Integer.parseInt(properties.getProperty(prefix + "controlColor", "-1")));
                channel.backgroundColor = BridgeDisplayColors.requireRgbOrInherited(Integer.parseInt(properties.getProperty(prefix + "backgroundColor", "-1")));
                channel.otherColor = BridgeDisplayColors.requireRgbOrInherited(Integer.parseInt(properties.getProperty(prefix + "otherColor", "-1")));
                channel.mapZoom = BridgeChannel.clampMapZoom(BridgeScreenDraft.parseInt(properties.getProperty(prefix + "mapZoom"), 1));
                channel.mapRotation = BridgeChannel.clampMapRotation(
                        BridgeScreenDraft.parseInt(properties.getProperty(prefix + "mapRotation"), 0));
                // A negative or non-finite span becomes 0.
                channel.mapWorldSpan = Math.max(0.0D, parseDouble(properties.getProperty(prefix + "mapWorldSpan"), 0.0D));
                // The preset budget depends on the appearance, so it must be read after the
                // appearance is normalized.
                channel.presetInput = boundedProperty(properties, prefix + "presets",
                        BridgeDisplayPresets.budget(channel.appearance));
                BridgeDialogueSender dialogueSender = new BridgeDialogueSender(
                        boundedProperty(properties, prefix + "dialogueSendAvatar", 160),
                        boundedProperty(properties, prefix + "dialogueSendName", 64));
                channel.dialogueSendAvatar = dialogueSender.avatar();
                channel.dialogueSendName = dialogueSender.name();
                channel.logisticsGroups = null;
                channel.displayPresets();
                channel.timedActivationInput = boundedProperty(properties, prefix + "timedActivation", 8);
                channel.activateOnScreenEdit = Boolean.parseBoolean(
                        properties.getProperty(prefix + "activateOnScreenEdit", "false"));
                channel.continuousActivation = Boolean.parseBoolean(
                        properties.getProperty(prefix + "continuousActivation", "false"));
                channel.activationCondition = BridgeChannel.requireActivationCondition(
                        boundedProperty(properties, prefix + "activationCondition", 4096));
                channel.validateActivationCondition();
                channel.outputSignalStrength = BridgeChannel.requireOutputSignalStrength(
                        boundedProperty(properties, prefix + "outputSignalStrength", 4096));
                channel.validateOutputSignalStrength();
                importChannelCollections(properties, prefix, channel);
                // The value is marked dirty so imported values are sent even if they match the
                // current ones.
                channel.valueDirty = true; imported.add(channel);
            }
            Set<UUID> retainedIds = new HashSet<>();
            for (BridgeScreenDraft.DraftChannel channel : imported) retainedIds.add(UUID.fromString(channel.id));
            List<BridgeScreenPlacement> importedLayout = BridgeConfigurationScreen.importLayout(properties, importedIds,
                    retainedIds, screenLayoutEditor.placements(), menu.layoutWidth(), menu.layoutHeight());
            channels.clear();
            channels.addAll(imported);
            if (!screenLayoutEditor.placements().equals(importedLayout)) {
                screenLayoutEditor.accept(menu.layoutWidth(), menu.layoutHeight(), importedLayout);
                screenLayoutDirty = true;
            }
            // Colors for channels that were not imported are dropped, and imported channels
            // overwrite their entries.
            channelScreenColors.keySet().retainAll(retainedIds);
            for (BridgeScreenDraft.DraftChannel channel : imported)
                channelScreenColors.put(UUID.fromString(channel.id), channel.screenColors);
            // Boards and long-signal credentials belonged to the previous draft, so they are
            // replaced. The frequency slots are emptied until a channel is opened again.
            draftFrequencyBoards.clear();
            longSignalCredentials.clear();
            draftFrequencyBoards.putAll(importedFrequencyBoards);
            frequencySlotsChannelId = "";
            menu.showFrequencyBoards(ItemStack.EMPTY, ItemStack.EMPTY);
            selectedId = channels.get(0).id;
            displayOrder.clear();
            // Saved ids are remapped to local ids. Duplicates and ids of channels that were not
            // imported are skipped. Channels still missing are then appended in import order.
            String savedOrder = properties.getProperty("displayOrder", "");
            if (!savedOrder.isBlank()) {
                for (String id : savedOrder.split(",")) {
                    String remapped = importedIds.getOrDefault(id, id);
                    if (!displayOrder.contains(remapped) && imported.stream().anyMatch(channel -> channel.id.equals(remapped)))
                        displayOrder.add(remapped);
                }
            }
            channels.forEach(channel -> { if (!displayOrder.contains(channel.id)) displayOrder.add(channel.id); });
            screenEnabled = Boolean.parseBoolean(properties.getProperty("screenEnabled", "true"));
            computerRead = Boolean.parseBoolean(properties.getProperty("computerRead", "false"));
            computerActivate = Boolean.parseBoolean(properties.getProperty("computerActivate", "false"));
            computerConfigure = Boolean.parseBoolean(properties.getProperty("computerConfigure", "false"));
            computerWhitelist.clear();
            // At most 32 whitelist rows are read. Negative, malformed and duplicate ids are
            // skipped.
            int whitelistCount = Math.max(0, Math.min(32,
                    BridgeScreenDraft.parseInt(properties.getProperty("computerWhitelist.count"), 0)));
            for (int index = 0; index < whitelistCount; index++) {
                int computerId = BridgeScreenDraft.parseInt(properties.getProperty(
                        "computerWhitelist." + index), -1);
                if (computerId >= 0 && !computerWhitelist.contains(computerId)) computerWhitelist.add(computerId);
            }
            importedRuleSources.clear();
            importedRuleSources.putAll(pendingImportedRuleSources);
            markDirty(); rebuildWidgets();
            localStatus = Component.translatable("gui.create_afn.bridge.config.imported");
            localStatusWarning = false;
        } catch (IOException | RuntimeException exception) {
            localStatus = Component.translatable("gui.create_afn.bridge.config.failed");
            localStatusWarning = true;
        }
    }

    /**
     * An unchanged frequency keeps the previous board, including any authentication. An
     * authenticated board whose frequency would change cannot be rebuilt here, so the whole import
     * fails.
     */
    private ItemStack importedFrequencyBoard(ItemStack previous, String frequency) throws IOException {
        if (boardFrequency(previous).equals(FrequencyExpression.normalize(frequency))) return previous.copy();
        if (AFNItems.isAuthBoard(previous))
            throw new IOException("Edit authenticated frequencies in the board editor");
        return makeOrdinaryBoard(frequency);
    }

    /**
     * The length is counted in code points, not UTF-16 units. A missing key gives "". An
     * over-budget value throws, which fails the whole import.
     */
    private static String boundedProperty(Properties properties, String key, int maximum) {
        String value = properties.getProperty(key, "");
        if (value.codePointCount(0, value.length()) > maximum) throw new IllegalArgumentException(
                "Bridge property exceeds budget: " + key);
        return value;
    }

    /**
     * A null, malformed, NaN or infinite value gives the fallback.
     */
    private static double parseDouble(String value, double fallback) {
        try {
            double result = Double.parseDouble(value);
            return Double.isFinite(result) ? result : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A null port writes nothing, and a null kind is written as REAL. The key suffixes match the
     * ones importPort reads.
     */
    private static void exportPort(Properties properties, String prefix, BridgeScreenDraft.DraftPort port) {
        if (port == null) return;
        properties.setProperty(prefix + ".enabled", Boolean.toString(port.enabled));
        properties.setProperty(prefix + ".kind", (port.signalKind == null
                ? BridgeSnapshotPayload.SignalKind.REAL : port.signalKind).name());
        properties.setProperty(prefix + ".x", Integer.toString(port.x));
        properties.setProperty(prefix + ".y", Integer.toString(port.y));
    }

    /**
     * Each collection is cleared and then rebuilt from its count key. Counts are clamped to 0..112
     * bindings, 0..16 favorites and 0..8 chart components, so a missing or negative count yields
     * an empty list.
     */
    private static void importChannelCollections(Properties properties, String prefix,
                                                 BridgeScreenDraft.DraftChannel channel) {
        channel.redstoneBindings.clear();
        int bindingCount = Math.max(0, Math.min(112,
                BridgeScreenDraft.parseInt(properties.getProperty(prefix + "redstone.count"), 0)));
        for (int index = 0; index < bindingCount; index++) {
            String row = prefix + "redstone." + index + ".";
            channel.redstoneBindings.add(new BridgeScreenDraft.DraftRedstoneBinding(
                    properties.getProperty(row + "side", "all"),
                    Mth.clamp(BridgeScreenDraft.parseInt(properties.getProperty(row + "strength"), 0), 0, 15)));
        }
        channel.mapFavorites.clear();
        int favoriteCount = Math.max(0, Math.min(16,
                BridgeScreenDraft.parseInt(properties.getProperty(prefix + "favorite.count"), 0)));
        for (int index = 0; index < favoriteCount; index++) {
            String row = prefix + "favorite." + index + ".";
            channel.mapFavorites.add(new BridgeScreenDraft.DraftMapFavorite(
                    boundedProperty(properties, row + "name", 16),
                    boundedProperty(properties, row + "coordinates", 128),
                    Boolean.parseBoolean(properties.getProperty(row + "customName", "false"))));
        }
        channel.chartComponents.clear();
        int chartCount = Math.max(0, Math.min(8,
                BridgeScreenDraft.parseInt(properties.getProperty(prefix + "chart.count"), 0)));
        for (int index = 0; index < chartCount; index++) {
            String row = prefix + "chart." + index + ".";
            // A chart component without its own bounds inherits the channel's minimum and maximum.
            channel.chartComponents.add(new BridgeScreenDraft.DraftChartComponent(
                    boundedProperty(properties, row + "name", 16),
                    parseDouble(properties.getProperty(row + "minimum"), channel.minimum),
                    parseDouble(properties.getProperty(row + "maximum"),
                            channel.maximum)));
        }
        // The ports are updated in place rather than replaced. When the file has no keys for a
        // port, importPort returns the same object and the copy changes nothing.
        copyPort(channel.activation, importPort(properties, prefix + "activation",
                channel.activation, BridgeSnapshotPayload.SignalKind.REAL));
        copyPort(channel.receive, importPort(properties, prefix + "receivePort", channel.receive,
                channel.defaultSignalKind()));
        copyPort(channel.publish, importPort(properties, prefix + "publishPort", channel.publish,
                channel.defaultSignalKind()));
    }

    /**
     * If either side is null, nothing is copied.
     */
    private static void copyPort(BridgeScreenDraft.DraftPort target, BridgeScreenDraft.DraftPort source) {
        if (target == null || source == null) return;
        target.enabled = source.enabled; target.signalKind = source.signalKind;
        target.x = source.x; target.y = source.y;
    }

    private static BridgeScreenDraft.DraftPort importPort(Properties properties, String prefix,
                                                          BridgeScreenDraft.DraftPort fallback,
                                                          BridgeSnapshotPayload.SignalKind defaultKind) {
        // When none of the four keys exist, the current port is kept as is.
        if (!properties.containsKey(prefix + ".enabled") && !properties.containsKey(prefix + ".kind")
                && !properties.containsKey(prefix + ".x") && !properties.containsKey(prefix + ".y"))
            return fallback;
        BridgeSnapshotPayload.SignalKind kind = defaultKind == null ? BridgeSnapshotPayload.SignalKind.REAL : defaultKind;
        // An unknown kind keeps the default kind instead of failing.
        try { kind = BridgeSnapshotPayload.SignalKind.valueOf(properties.getProperty(prefix + ".kind", kind.name())); }
        catch (IllegalArgumentException ignored) {}
        // Once any key is present, a missing "enabled" means disabled. Coordinates default to the
        // fallback's and are clamped to 0..112.
        return new BridgeScreenDraft.DraftPort(Boolean.parseBoolean(properties.getProperty(prefix + ".enabled", "false")),
                kind,
                Mth.clamp(BridgeScreenDraft.parseInt(properties.getProperty(prefix + ".x"),
                        fallback == null ? 0 : fallback.x), 0, 112),
                Mth.clamp(BridgeScreenDraft.parseInt(properties.getProperty(prefix + ".y"),
                        fallback == null ? 0 : fallback.y), 0, 112));
    }

    /**
     * Applies a rule save or preview result from the server. A result is used only when it matches
     * this bridge position, the channel awaiting a result, and the exact request revision and
     * session token sent; stale or foreign replies are dropped untouched.
     */
    public void acceptRuleResult(BridgeRuleResultPayload result) {
        if (result == null || snapshot == null || !snapshot.pos().equals(result.pos())) {
            return;
        }
        String channelId = result.channelId().toString();
        if (!channelId.equals(pendingRuleChannelId) || result.requestRevision() != pendingRuleRequestRevision
                || result.sessionToken() != pendingRuleSessionToken) {
            return;
        }
        BridgeScreenDraft.DraftChannel channel = channel(channelId);
        // The pending request is cleared before the channel check, so a reply for a channel that
        // vanished still frees the pending slot.
        clearPendingRule();
        if (channel == null) {
            return;
        }
        // A revision conflict carries the server's current rule, so it overwrites the stored
        // output rule just like a committed save does.
        boolean authoritativeState = result.committed() || "message.create_afn.bridge.revision_conflict".equals(result.errorKey());
        if (authoritativeState) {
            channel.outputRuleSource = result.source();
            channel.outputRuleRevision = result.ruleRevision();
            channel.outputRuleDiagnostic = result.diagnostic();
            channel.outputRuleDetail = result.detail();
            channel.outputRulePreview = result.preview();
        }
        // Only a commit replaces the player's draft; on a conflict the draft text is kept so the
        // edit is not lost.
        if (result.committed()) {
            channel.ruleDraft = result.source();
            channel.ruleDraftDirty = false;
            channel.localRuleSyntaxValid = !result.source().isBlank() && result.diagnostic() == StructuredDiagnostic.NONE;
            channel.localRuleDiagnostic = result.diagnostic();
            channel.localRuleDetail = result.detail();
            channel.localRulePreview = result.preview();
            // Once this channel's imported source is saved, the next queued import, if any, is
            // submitted; the imports map keeps insertion order.
            importedRuleSources.remove(channelId);
            submitImportedRuleIfReady();
        }
        // An error key takes priority over the commit flag when choosing the status line; an
        // uncommitted result without a key still shows a generic save failure.
        if (!result.errorKey().isBlank()) {
            localStatus = Component.translatable(result.errorKey());
            localStatusWarning = true;
        } else if (result.committed()) {
            localStatus = Component.empty();
            localStatusWarning = false;
        } else {
            localStatus = Component.translatable("gui.create_afn.bridge.rule.save_failed");
            localStatusWarning = true;
        }
    }

    /**
     * True when both snapshots hold the same set of channel ids, ignoring order. Each update id
     * must remove a distinct baseline entry, so a duplicate id in the update makes the result
     * false.
     */
    private static boolean sameServerChannelStructure(BridgeSnapshotPayload previous, BridgeSnapshotPayload update) {
        if (update.channels().size() != previous.channels().size()) {
            return false;
        }
        Set<String> baseline = new HashSet<>();
        for (BridgeSnapshotPayload.ChannelView view : previous.channels()) {
            baseline.add(view.id());
        }
        for (BridgeSnapshotPayload.ChannelView view : update.channels()) {
            if (!baseline.remove(view.id())) {
                return false;
            }
        }
        return baseline.isEmpty();
    }

    /**
     * Folds server-side changes into the local draft without discarding edits. Channels that are
     * new in the update or absent from the draft are skipped.
     */
    private void mergeExternalInformation(BridgeSnapshotPayload previous, BridgeSnapshotPayload update) {
        Map<String, BridgeSnapshotPayload.ChannelView> baseline = new LinkedHashMap<>();
        for (BridgeSnapshotPayload.ChannelView view : previous.channels()) {
            baseline.put(view.id(), view);
        }
        for (BridgeSnapshotPayload.ChannelView live : update.channels()) {
            BridgeScreenDraft.DraftChannel local = channel(live.id());
            BridgeSnapshotPayload.ChannelView old = baseline.get(live.id());
            if (local == null || old == null) {
                continue;
            }
            // Runtime values are always accepted from the server.
            local.active = live.active();
            // A strength change only needs a new preview while some rule editor is open.
            if (local.strength != live.strength() && !ruleEditorChannelId.isEmpty()) {
                rulePreviewDirty = true;
            }
            local.strength = live.strength();
            // Keep a value the player is still editing.
            if (!local.valueDirty) {
                local.acceptServerValue(live);
            }
            // The flag marks a rule draft that is dirty, open in the editor or awaiting a result.
            local.acceptServerRule(live, local.ruleDraftDirty || local.id.equals(ruleEditorChannelId)
                    || local.id.equals(pendingRuleChannelId));
        }
    }

    /**
     * Whether a rule is open in the editor, awaiting a server result, or has unsaved changes.
     */
    private boolean hasLocalRuleState() {
        if (!ruleEditorChannelId.isEmpty() || !pendingRuleChannelId.isEmpty()) {
            return true;
        }
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            if (channel.ruleDraftDirty) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the whole draft from a server snapshot, discarding all unsaved edits, frequency
     * boards and long-signal credentials.
     */
    private void loadSnapshot(BridgeSnapshotPayload update) {
        String previousSelection = selectedId;
        draftFrequencyBoards.clear();
        longSignalCredentials.clear();
        frequencySlotsChannelId = "";
        menu.showFrequencyBoards(ItemStack.EMPTY, ItemStack.EMPTY);
        channels.clear();
        Minecraft client = Minecraft.getInstance();
        for (int index = 0; index < update.channels().size(); index++) {
            BridgeSnapshotPayload.ChannelView view = update.channels().get(index);
            BridgeScreenDraft.DraftChannel restored = BridgeScreenDraft.DraftChannel.from(view);
            UUID restoredId = parseChannelId(restored);
            // Screen colours fetched earlier are keyed by channel UUID and survive the reload; a
            // channel whose id does not parse keeps its snapshot colours.
            Map<BridgeScreenColorSlot, Integer> known = restoredId == null ? null : channelScreenColors.get(restoredId);
            if (known != null) {
                restored.screenColors = known;
            }
            channels.add(restored);
            if (update.frequencyBoards() != null && client.level != null) {
                // Frequency boards are matched to channels by list index, so the snapshot lists
                // are assumed to be parallel. Decoding the stacks needs registry access, which
                // exists only while a level is loaded.
                BridgeFrequencyBoards saved = update.frequencyBoards().get(index);
                if (saved != null) {
                    draftFrequencyBoards.put(view.id(), List.of(
                            saved.primary(client.level.registryAccess()),
                            saved.secondary(client.level.registryAccess())));
                }
            }
        }
        screenEnabled = update.screenEnabled();
        computerRead = update.computerRead();
        computerActivate = update.computerActivate();
        computerConfigure = update.computerConfigure();
        computerWhitelist.clear();
        // The whitelist is shown only to players allowed to manage computer access; otherwise it
        // stays empty.
        if (update.canManageComputer()) {
            computerWhitelist.addAll(update.computerWhitelist());
        }
        computerListOffset = Mth.clamp(computerListOffset, 0, maximumComputerListOffset());
        displayOrder.clear();
        Set<String> present = new HashSet<>();
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            present.add(channel.id);
        }
        // The display order follows the server's order, dropping unknown, hidden and repeated ids.
        // Displayed channels the server order left out are then appended in channel order.
        for (String id : update.displayOrder()) {
            BridgeScreenDraft.DraftChannel channel = channel(id);
            if (present.contains(id) && channel != null && channel.displayed && !displayOrder.contains(id)) {
                displayOrder.add(id);
            }
        }
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            if (channel.displayed && !displayOrder.contains(channel.id)) {
                displayOrder.add(channel.id);
            }
        }
        // If the previous selection is gone, the selection last remembered for this connection,
        // dimension and block position is tried. The list is scrolled so that channel is visible.
        if (channel(previousSelection) == null && Minecraft.getInstance().level != null) {
            String remembered = BridgeChannelSelectionMemory.recall(
                    Minecraft.getInstance().getConnection(),
                    Minecraft.getInstance().level.dimension().location().toString(),
                    update.pos().asLong());
            if (channel(remembered) != null) {
                previousSelection = remembered;
                listOffset = Mth.clamp(orderedChannels().indexOf(channel(remembered)), 0, maximumListOffset());
            }
        }
        // Falls back to the first channel, or to an empty id when there are no channels.
        selectedId = channel(previousSelection) != null
                ? previousSelection
                : channels.isEmpty() ? "" : channels.getFirst().id;
        listOffset = Mth.clamp(listOffset, 0, maximumListOffset());
        detailOffset = Mth.clamp(detailOffset, 0, maximumDetailOffset());
        // Every transient editing state is reset, so a snapshot closes any open rule editor and
        // drag.
        initializedDraft = true;
        dirty = false;
        screenLayoutDirty = false;
        draggedPort = BridgeScreenDraft.DraggedPort.NONE;
        draggedPortChannelId = "";
        ruleEditorChannelId = "";
        focusRuleEditorAfterRebuild = false;
        ruleEditorWasFocused = false;
        rulePreviewDirty = false;
        rulePreviewCooldown = 0;
        clearPendingKind();
    }

    @Override
    protected void init() {
        setWindowSize(476, 272);
        setWindowOffset(0, 0);
        super.init();
        // Shrinks the fixed 476 by 272 window to fit inside the screen with a 4 pixel margin on
        // each side, and never scales it up. For example, a 400 pixel wide screen gives a scale of
        // 392/476, about 0.82. A screen narrower than 8 pixels would give a non-positive scale, so
        // the scale falls back to 1.
        uiScale = Math.min(1.0f, Math.min((width - 8.0f) / imageWidth, (height - 8.0f) / imageHeight));
        if (uiScale <= 0.0f) {
            uiScale = 1.0f;
        }
        // The position is recomputed from the scaled size, replacing the one set by super.init().
        leftPos = Math.round((width - imageWidth * uiScale) / 2.0f);
        topPos = Math.round((height - imageHeight * uiScale) / 2.0f);
        screenTransform = new ScaledGuiTransform(leftPos, topPos, uiScale);
        // Only the first init loads the snapshot. Later inits, such as after a resize, keep the
        // player's unsaved draft.
        if (!initializedDraft) {
            loadSnapshot(menu.snapshot());
        }
        initPageWidgets();
        if (channelScreenColors.isEmpty()) {
            requestScreenColors();
        }
    }

    private int detailWidth() {
        return switch (page) {
            case CHANNELS -> 234;
            case DISPLAY, SYNAXIS -> 170;
            default -> 113;
        };
    }

    private int dividerX() {
        return page == BridgeScreenDraft.Page.CHANNELS || page == BridgeScreenDraft.Page.COMPUTER ? 336 : 276;
    }

    private int detailScrollX() {
        return dividerX() - 3;
    }

    private int inputWidth() {
        return columnInputWidth(detailWidth(), detailScrollX());
    }

    private static int columnInputWidth(int width, int scrollbarX) {
        // The column fits either the page's detail width minus an 8 pixel inset or the space
        // between the input start at 104 and the scrollbar, with 6 pixels of gap. For example, the
        // channels page gives min(226, 333 - 110) = 223.
        return Math.min(width - 8, scrollbarX - 104 - 4 - 2);
    }

    private int editorWidth() {
        return inputWidth() - 8;
    }

    private int receiveModeX() {
        return 104 + detailWidth() - 68;
    }

    private int displayVisibilityX() {
        return receiveModeX() + 16;
    }

    private int deleteX() {
        return receiveModeX() + 32;
    }

    private int infiniteRangeX() {
        return receiveModeX() + 48;
    }

    private int redstoneAddX() {
        return 108 + inputWidth() - 15;
    }

    private int bindingDirectionWidth() {
        // Leaves 15 pixels for the add button and 6 for gaps, then splits the rest evenly between
        // the direction and strength fields. For example, a width of 223 gives 101 pixels each.
        return (inputWidth() - 15 - 6) / 2;
    }

    private int bindingStrengthX() {
        return 108 + bindingDirectionWidth() + 3;
    }

    private int bindingStrengthWidth() {
        return bindingDirectionWidth();
    }
    private static final int COLOR_LIST_BUTTON_WIDTH = 62;

    /**
     * Pages are fixed at construction: Channels and Display always, Synaxis and Computer only when
     * those mods are loaded, in that order.
     */
    public BridgeScreen(BridgeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        ArrayList<BridgeScreenDraft.Page> pages = new ArrayList<>(4);
        pages.add(BridgeScreenDraft.Page.CHANNELS);
        pages.add(BridgeScreenDraft.Page.DISPLAY);
        if (synaxisAvailable) {
            pages.add(BridgeScreenDraft.Page.SYNAXIS);
        }
        if (computerCraftAvailable) {
            pages.add(BridgeScreenDraft.Page.COMPUTER);
        }
        visiblePages = List.copyOf(pages);
        // The first snapshot is loaded unconditionally because there is no draft yet to preserve.
        snapshot = menu.snapshot();
        loadSnapshot(snapshot);
        syncScreenLayoutFromMenu();
    }

    public boolean isFor(BridgeSnapshotPayload update) {
        return menu.isFor(update);
    }

    /**
     * Updates for another bridge are ignored.
     */
    public void acceptSnapshot(BridgeSnapshotPayload update) {
        if (!isFor(update)) {
            return;
        }
        BridgeSnapshotPayload previous = snapshot;
        // Captured before awaitingResponse is cleared, so a snapshot that arrives while a save is
        // pending is treated as that save's reply.
        boolean completedSave = awaitingResponse;
        // Keep the local draft when only routine information changed on the server.
        boolean preserveLocalDraft = (dirty || hasLocalRuleState() || screenLayoutEditor.dragging())
                && !awaitingResponse && update.statusKey().isEmpty() && sameServerChannelStructure(previous, update);
        menu.updateSnapshot(update);
        snapshot = update;
        // The layout is reloaded from the menu unless a preserved draft holds unsaved layout edits
        // or an active drag and the layout size is unchanged; a size change always reloads, since
        // placements made for the old grid cannot be kept.
        if (!preserveLocalDraft || !screenLayoutDirty && !screenLayoutEditor.dragging()
                || previous.layoutWidth() != update.layoutWidth() || previous.layoutHeight() != update.layoutHeight()) {
            syncScreenLayoutFromMenu();
            screenLayoutDirty = false;
        }
        if (preserveLocalDraft) {
            mergeExternalInformation(previous, update);
        } else {
            loadSnapshot(update);
        }
        // Whether the infinite range confirmation stays open is rechecked against the new data; if
        // the pending channel's credential is no longer ready, the confirmation is cancelled
        // rather than left over stale state.
        if (infiniteRangeConfirmationOpen() && !credentialReadyForInfiniteRange(channel(pendingInfiniteRangeChannelId))) {
            cancelInfiniteRangeConfirmation();
        }
        // The response wait is cleared on every accepted snapshot, whether or not it answers a
        // save.
        awaitingResponse = false;
        awaitingResponseTicks = 0;
        localStatus = update.statusKey().isEmpty() ? Component.empty() : Component.translatable(update.statusKey());
        localStatusWarning = !update.statusKey().isEmpty();
        // Widgets are rebuilt after the draft and status are final so editors show the merged or
        // reloaded values.
        rebuildWidgets();
        // Imported rule sources are sent only after a save completes without a status key, so a
        // failed save leaves them queued.
        if (completedSave && update.statusKey().isEmpty()) {
            submitImportedRuleIfReady();
        }
    }

    /**
     * Submits at most one imported rule per call: the first entry whose channel still exists
     * becomes that channel's dirty rule draft and is sent, and it stays in the map. Nothing is
     * sent while a rule request is pending or the screen is not editable.
     */
    private void submitImportedRuleIfReady() {
        // LinkedHashMap iteration keeps imports in insertion order.
        if (pendingRuleChannelId.isEmpty() && !importedRuleSources.isEmpty() && editable()) {
            Iterator<Map.Entry<String, String>> iterator = importedRuleSources.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                BridgeScreenDraft.DraftChannel channel = channel(entry.getKey());
                if (channel != null) {
                    // A null source is stored as an empty draft.
                    channel.ruleDraft = entry.getValue() == null ? "" : entry.getValue();
                    channel.ruleDraftDirty = true;
                    submitRule(channel);
                    return;
                }
                // Drop imports whose channel no longer exists.
                iterator.remove();
            }
        }
    }

    /**
     * Replaces the layout editor's state with the menu's current size and placements, discarding
     * local layout edits.
     */
    private void syncScreenLayoutFromMenu() {
        screenLayoutEditor.accept(menu.layoutWidth(), menu.layoutHeight(), menu.layoutPlacements());
    }
    private static final int SIDEBAR_WIDTH = 100;
    private static final int TAB_TOP = 28;
    private static final int COLOR_LIST_WIDTH = 150;
    private static final int COLOR_LIST_ROW_HEIGHT = 13;
    private static final int TEXT = 0xf0dfbf;
    private static final int MUTED = 0xbda58d;
    private static final int DISABLED = 0xc8b8a7;
    private static final int ERROR = 0xffb084;
    private static final int PANEL = 0x603c2926;
    private static final int SYNAXIS_ACTIVATION = 0xff8fd292;
    private static final int SYNAXIS_RECEIVE = 0xff78a1b2;
    private static final int SYNAXIS_PUBLISH = 0xffd2a45e;
    private static final int CONNECTION_PENDING = 0xff777777;

    private static final int MAX_WHITELIST_SIZE = 32;

    private static final int BRIDGE_CHECKBOX_BOX = 13;
    private static final int BRIDGE_LIST_ROW = 18;
    private static final int BRIDGE_LIST_ACTION_SIZE = 14;

}
