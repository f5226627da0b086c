/*
 * Container menu for a bridge block. The server builds it with the block entity, while the client
 * builds it from a snapshot decoded from the open buffer, with bridge set to null. It holds the 36
 * player inventory slots plus two ghost slots that show count-one reference copies of frequency
 * boards; clicks on those slots never move real items. Sixty-four data slots keep channel
 * strengths in sync. A board reference is accepted only if it matches a board the menu already
 * knows, from saved channel pairs or from earlier clicks and edits. A snapshot update resets
 * channel activity, layout, cached pairs and authentication context.
 */
package com.daltedex.bridge;

import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeFrequencyBoards;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.SecondaryMode;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.network.MenuBoardHost;
import com.daltedex.network.bridge.BridgePackets;
import com.daltedex.network.bridge.BridgeSnapshotPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class BridgeMenu extends AbstractContainerMenu implements MenuBoardHost {
    public static final int PLAYER_SLOT_COUNT = 36;
    public static final int PRIMARY_BOARD_SLOT = 36;
    public static final int SECONDARY_BOARD_SLOT = 37;
    public static final int INVENTORY_X = 360;
    public static final int INVENTORY_Y = 52;
    public static final int INVENTORY_PITCH = 20;
    public static final int PRIMARY_BOARD_X = 108;
    public static final int SECONDARY_BOARD_X = 132;
    public static final int BOARD_Y = 86;

    private final BridgeBlockEntity bridge;
    /**
     * Index 0 is the primary reference and index 1 the secondary; menu slots 36 and 37 map to them
     * by subtracting PRIMARY_BOARD_SLOT.
     */
    private final SimpleContainer boardReferences = new SimpleContainer(2);
    /**
     * Cap shared by selectedBoards and boardEdits; once either list reaches it, further
     * remembering or editing is refused.
     */
    private static final int MAX_SELECTED_BOARDS = 512;
    /**
     * Distinct count-one boards seen through the initial pair, clicks and edits;
     * resolveFrequencyBoard accepts a request that matches one of these.
     */
    private final List<ItemStack> selectedBoards = new ArrayList<>();
    /**
     * Ordered log read by wasEditedInPlace to follow chains of edits.
     */
    private final List<BoardEdit> boardEdits = new ArrayList<>();
    /**
     * Board pairs cached per channel index; cleared on each snapshot update so they are rebuilt
     * from the new data.
     */
    private final Map<Integer, List<ItemStack>> savedBoardPairs = new HashMap<>();
    /**
     * Authentication boards added after the two references in afnBoardGroupStacks; emptied
     * whenever a click or a fallback resolve replaces a reference.
     */
    private List<ItemStack> frequencyAuthenticationContext = List.of();
    /**
     * Client-side copies that are put back into the ghost slots after server slot sync overwrites
     * them.
     */
    private List<ItemStack> clientFrequencyBoardPresentation;
    private BridgeSnapshotPayload snapshot;
    /**
     * One entry per data slot, indexed like the snapshot's channel list.
     */
    private final int[] channelStrengths = new int[64];
    private final List<UUID> activityChannelIds = new ArrayList<>();
    private final Map<String, Integer> activityChannelIndices = new HashMap<>();
    private boolean slotsActive = true;
    private boolean frequencySlotsActive = true;
    private int layoutWidth = 1;
    private int layoutHeight = 1;
    private long layoutRevision;
    private List<BridgeScreenPlacement> layoutPlacements = List.of();

    public BridgeMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // Client constructor: with no bridge, data slots read the local array and stillValid
        // always passes.
        this(containerId, inventory, null, BridgeSnapshotPayload.STREAM_CODEC.decode(buffer));
    }

    public BridgeMenu(
        int containerId,
        Inventory inventory,
        BridgeBlockEntity bridge,
        BridgeSnapshotPayload snapshot
    ) {
        super(AFNMenus.BRIDGE.get(), containerId);
        this.bridge = bridge;
        this.snapshot = snapshot;
        // Fills the channel IDs and starting strengths before the data slots begin reading them.
        initializeChannelActivity();
        for (int i = 0; i < channelStrengths.length; i++) {
            final int channelIndex = i;
            addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    // On the server this reports the live strength of the channel at this index,
                    // or 0 past the end of the channel list; on the client it returns the last
                    // synced value.
                    return bridge == null
                        ? channelStrengths[channelIndex]
                        : channelIndex < activityChannelIds.size()
                        ? bridge.channelStrength(activityChannelIds.get(channelIndex))
                        : 0;
                }

                @Override
                public void set(int value) {
                    // Synced values are clamped, so 20 is stored as 15 and -3 as 0.
                    channelStrengths[channelIndex] = Math.clamp(value, 0, 15);
                }
            });
        }
        layoutRevision = snapshot.revision();
        layoutWidth = snapshot.layoutWidth();
        layoutHeight = snapshot.layoutHeight();
        layoutPlacements = snapshot.screenPlacements();
        // On the server, the block entity's current layout replaces the snapshot's, and the first
        // channel's saved boards are put in the ghost slots.
        if (bridge != null) {
            layoutWidth = bridge.adaptiveScreenWidth();
            layoutHeight = bridge.adaptiveScreenHeight();
            layoutPlacements = List.copyOf(bridge.screenPlacements());
            initializeSavedFrequencyBoards();
        }
        // Inventory rows are laid out sideways: the row moves x and the column moves y, so
        // inventory indices 9..35 become menu slots 0..26 in three vertical columns.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new EditorSlot(
                    inventory,
                    column + row * 9 + 9,
                    INVENTORY_X + row * INVENTORY_PITCH,
                    INVENTORY_Y + column * INVENTORY_PITCH,
                    false
                ));
            }
        }
        // The hotbar (inventory 0..8) becomes menu slots 27..35 in a fourth column at x 360 + 3 *
        // 20 = 420.
        for (int column = 0; column < 9; column++) {
            addSlot(new EditorSlot(
                inventory,
                column,
                INVENTORY_X + 3 * INVENTORY_PITCH,
                INVENTORY_Y + column * INVENTORY_PITCH,
                false
            ));
        }
        // Added last, so these are menu slots 36 and 37, matching PRIMARY_BOARD_SLOT and
        // SECONDARY_BOARD_SLOT.
        addSlot(new EditorSlot(boardReferences, 0, PRIMARY_BOARD_X, BOARD_Y, true));
        addSlot(new EditorSlot(boardReferences, 1, SECONDARY_BOARD_X, BOARD_Y, true));
    }

    public BridgeSnapshotPayload snapshot() {
        return snapshot;
    }

    public void updateSnapshot(BridgeSnapshotPayload update) {
        // Snapshots for a different bridge position are ignored; remembered boards and the edit
        // log are kept across updates.
        if (isFor(update)) {
            snapshot = update;
            initializeChannelActivity();
            layoutRevision = update.revision();
            layoutWidth = update.layoutWidth();
            layoutHeight = update.layoutHeight();
            layoutPlacements = update.screenPlacements();
            savedBoardPairs.clear();
            frequencyAuthenticationContext = List.of();
        }
    }

    public boolean isFor(BridgeSnapshotPayload update) {
        return snapshot.pos().equals(update.pos());
    }

    private void initializeChannelActivity() {
        activityChannelIds.clear();
        activityChannelIndices.clear();
        Arrays.fill(channelStrengths, 0);
        for (int index = 0; index < snapshot.channels().size(); index++) {
            BridgeSnapshotPayload.ChannelView channel = snapshot.channels().get(index);
            // Channel IDs must be UUID strings, because UUID.fromString throws on anything else.
            activityChannelIds.add(UUID.fromString(channel.id()));
            activityChannelIndices.put(channel.id(), index);
            channelStrengths[index] = channel.strength();
        }
    }

    public int runtimeStrength(String channelId) {
        Integer index = activityChannelIndices.get(channelId);
        // An unknown channel ID reads as strength 0.
        return index == null ? 0 : channelStrengths[index];
    }

    public int layoutWidth() {
        return layoutWidth;
    }

    public int layoutHeight() {
        return layoutHeight;
    }

    public long layoutRevision() {
        return layoutRevision;
    }

    public List<BridgeScreenPlacement> layoutPlacements() {
        return layoutPlacements;
    }

    public void setEditorSlotsActive(boolean active) {
        slotsActive = active;
    }

    public void setFrequencySlotsVisible(boolean visible, int relativeY) {
        frequencySlotsActive = visible;
        // Both ghost slots move to the same y and keep their x.
        moveFrequencySlot(PRIMARY_BOARD_SLOT, relativeY);
        moveFrequencySlot(SECONDARY_BOARD_SLOT, relativeY);
    }

    public int frequencySlotX(int index) {
        return frequencySlot(index).x;
    }

    public int frequencySlotY(int index) {
        return frequencySlot(index).y;
    }

    public int primaryFrequencySlotX() { return frequencySlotX(0); }
    public int primaryFrequencySlotY() { return frequencySlotY(0); }
    public int secondaryFrequencySlotX() { return frequencySlotX(1); }
    public int secondaryFrequencySlotY() { return frequencySlotY(1); }

    public boolean frequencySlotActive(int index) {
        return frequencySlot(index).isActive();
    }

    public ItemStack frequencyBoard(int index) {
        // An index outside 0..1 yields an empty stack instead of throwing.
        return index < 0 || index >= 2 ? ItemStack.EMPTY : boardReferences.getItem(index);
    }

    public List<ItemStack> quotaFrequencyBoards(String channelId) {
        return quotaFrequencyBoards(channelId, null);
    }

    public List<ItemStack> quotaFrequencyBoards(String channelId, BridgeFrequencyBoards boardHints) {
        // Null means no answer: on the client, before the block entity has a level, or when the ID
        // is not a UUID.
        if (bridge == null || bridge.getLevel() == null) {
            return null;
        }
        UUID id;
        try {
            id = UUID.fromString(channelId);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return null;
        }
        // Linear search of the bridge's channels by UUID.
        BridgeChannel channel = bridge.afn$synaxisChannels().stream()
            .filter(candidate -> candidate.id().equals(id))
            .findFirst()
            .orElse(null);
        if (channel == null) {
            if (boardHints == null) {
                return null;
            }
            RegistryAccess registries = bridge.getLevel().registryAccess();
            ItemStack primary = resolveFrequencyBoard(boardHints.primary(registries));
            ItemStack secondary = resolveFrequencyBoard(boardHints.secondary(registries));
            return primary == null || secondary == null || !primary.isEmpty() || !secondary.isEmpty()
                ? null
                : List.of(primary, secondary);
        }
        // A known channel's boards come from the block entity, resolved against the level's
        // registries.
        BridgeFrequencyBoards boards = bridge.frequencyBoardsFor(channel);
        return List.of(
            boards.primary(bridge.getLevel().registryAccess()),
            boards.secondary(bridge.getLevel().registryAccess())
        );
    }

    /** Shows trusted board objects directly, including auth boards. */
    public void showFrequencyBoards(ItemStack primary, ItemStack secondary) {
        // The client keeps full copies so restoreClientFrequencyBoardPresentation can reapply them
        // later.
        if (bridge == null) clientFrequencyBoardPresentation = List.of(primary.copy(), secondary.copy());
        // Each slot gets a count-one copy; an empty stack keeps count 0 and stays empty.
        boardReferences.setItem(0, primary.copyWithCount(primary.isEmpty() ? 0 : 1));
        boardReferences.setItem(1, secondary.copyWithCount(secondary.isEmpty() ? 0 : 1));
    }

    @Override
    public void setItem(int slotId, int stateId, ItemStack stack) {
        super.setItem(slotId, stateId, stack);
        // After the server writes a ghost slot, the client presentation is put back on top of it.
        if (slotId == PRIMARY_BOARD_SLOT || slotId == SECONDARY_BOARD_SLOT) {
            restoreClientFrequencyBoardPresentation();
        }
    }

    @Override
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        super.initializeContents(stateId, items, carried);
        // A full content sync from the server replaces every slot, so the presentation is
        // reapplied afterward.
        restoreClientFrequencyBoardPresentation();
    }

    private void restoreClientFrequencyBoardPresentation() {
        if (bridge == null && clientFrequencyBoardPresentation != null) {
            for (int index = 0; index < 2; index++) {
                ItemStack displayed = clientFrequencyBoardPresentation.get(index);
                boardReferences.setItem(index, displayed.copyWithCount(displayed.isEmpty() ? 0 : 1));
            }
            return;
        }
    }

    private void initializeSavedFrequencyBoards() {
        // Only channel 0's pair is shown at first, and both boards are remembered so later
        // requests for them resolve.
        if (snapshot.channels().isEmpty()) return;
        List<ItemStack> saved = savedFrequencyBoards(0);
        ItemStack primary = saved.get(0);
        ItemStack secondary = saved.get(1);
        showFrequencyBoards(primary, secondary);
        rememberBoard(primary);
        rememberBoard(secondary);
    }

    /** Accepts displayed and trusted saved boards. */
    public boolean prepareFrequencyBoardForOpen(int menuSlot, ItemStack requested) {
        // Only the server handles this, only for the two ghost slots, and only for a non-empty
        // board.
        if (bridge == null || (menuSlot != PRIMARY_BOARD_SLOT && menuSlot != SECONDARY_BOARD_SLOT)
            || requested == null || requested.isEmpty() || !AFNItems.isBoard(requested)) return false;
        int index = menuSlot - PRIMARY_BOARD_SLOT;
        List<ItemStack> selectedPair = null;
        List<ItemStack> authenticationContext = new ArrayList<>();
        // Scans every channel's saved pair for one whose board at this index matches the request,
        // collecting authentication boards from each matching pair without duplicates.
        for (int channelIndex = 0; channelIndex < snapshot.channels().size(); channelIndex++) {
            List<ItemStack> pair = savedFrequencyBoards(channelIndex);
            if (!sameBoard(pair.get(index), requested)) continue;
            // The first match is kept unless a later match also agrees with the board currently
            // shown in the other slot. Example: for slot 37 (index 1), a pair whose primary equals
            // the shown primary wins.
            if (selectedPair == null || sameBoard(pair.get(1 - index), boardReferences.getItem(1 - index))) selectedPair = pair;
            for (ItemStack stack : pair) {
                if (AFNItems.isAuthBoard(stack)
                    && authenticationContext.stream().noneMatch(other -> sameBoard(other, stack)))
                    authenticationContext.add(stack.copy());
            }
        }
        if (selectedPair != null) {
            showFrequencyBoards(selectedPair.get(0), selectedPair.get(1));
            frequencyAuthenticationContext = List.copyOf(authenticationContext);
        } else {
            // With no saved pair matching, only the one slot changes, and only to a known board.
            ItemStack trusted = resolveFrequencyBoard(requested);
            if (trusted == null) return false;
            boardReferences.setItem(index, trusted);
            frequencyAuthenticationContext = List.of();
        }
        // Pushes the new references to the client.
        broadcastChanges();
        return true;
    }

    private boolean rememberBoard(ItemStack stack) {
        // An empty stack counts as accepted; a non-board is refused.
        if (stack == null || stack.isEmpty()) return true;
        if (!AFNItems.isBoard(stack)) return false;
        ItemStack copy = stack.copyWithCount(1);
        // Boards are compared with their count, so a board already known is accepted without
        // adding a second copy.
        if (selectedBoards.stream().anyMatch(saved -> sameBoard(saved, copy))) return true;
        if (selectedBoards.size() >= MAX_SELECTED_BOARDS) return false;
        selectedBoards.add(copy);
        return true;
    }

    private List<ItemStack> savedFrequencyBoards(int channelIndex) {
        List<ItemStack> cached = savedBoardPairs.get(channelIndex);
        if (cached != null) return cached;
        // The snapshot may carry no frequency-board list at all, in which case the pair is built
        // from the channel's frequency strings.
        BridgeFrequencyBoards saved = snapshot.frequencyBoards() == null
            ? null
            : snapshot.frequencyBoards().get(channelIndex);
        List<ItemStack> pair;
        if (saved != null && bridge != null && bridge.getLevel() != null) {
            pair = List.of(
                saved.primary(bridge.getLevel().registryAccess()),
                saved.secondary(bridge.getLevel().registryAccess())
            );
        } else {
            BridgeSnapshotPayload.ChannelView channel = snapshot.channels().get(channelIndex);
            pair = List.of(
                ordinaryBoard(channel.primaryFrequency()),
                channel.secondaryMode() == SecondaryMode.MANUAL
                    ? ordinaryBoard(channel.secondaryFrequency())
                    : ItemStack.EMPTY
            );
        }
        savedBoardPairs.put(channelIndex, pair);
        return pair;
    }

    private static boolean sameBoard(ItemStack first, ItemStack second) {
        // The count takes part in the match, so a stack of two never equals a single board with
        // the same components.
        return first.getCount() == second.getCount()
            && ItemStack.isSameItemSameComponents(first, second);
    }

    /**
     * Follows the edit log forward from before: each edit whose before matches a version reached
     * so far adds its after. Example: with edits A→B and B→C, asking about A and C reaches B, then
     * matches C and returns true. The log is read in order, so an edit recorded before its
     * predecessor is not chained.
     */
    boolean wasEditedInPlace(ItemStack before, ItemStack after) {
        List<ItemStack> versions = new ArrayList<>();
        versions.add(before);
        for (BoardEdit edit : boardEdits) {
            if (!versions.stream().anyMatch(stack -> sameBoard(stack, edit.before()))) continue;
            if (sameBoard(edit.after(), after)) return true;
            versions.add(edit.after());
        }
        return false;
    }

    private record BoardEdit(ItemStack before, ItemStack after) {}

    public ItemStack resolveFrequencyBoard(ItemStack requested) {
        // Null means refused; an empty request resolves to empty.
        if (requested == null) return null;
        if (requested.isEmpty()) return ItemStack.EMPTY;
        // Only single boards that do not hide their configuration are considered, and the result
        // is a copy of the stack the menu already knows.
        if (!AFNItems.isBoard(requested) || requested.getCount() != 1
            || BoardData.from(requested).hiddenConfiguration()) return null;
        for (ItemStack saved : selectedBoards) {
            if (sameBoard(saved, requested)) return saved.copy();
        }
        for (int index = 0; index < snapshot.channels().size(); index++) {
            for (ItemStack saved : savedFrequencyBoards(index)) {
                if (sameBoard(saved, requested)) return saved.copy();
            }
        }
        return null;
    }

    private static ItemStack ordinaryBoard(String frequency) {
        // A blank or invalid frequency gives an empty stack rather than a board.
        if (frequency == null || frequency.isBlank()) return ItemStack.EMPTY;
        BoardSettings.Validation validation = BoardSettings.validate(frequency, false, List.of());
        if (!validation.valid()) return ItemStack.EMPTY;
        ItemStack board = new ItemStack(AFNItems.FREQUENCY_BOARD.get());
        return BoardData.empty().withSettings(validation.settings()).applyTo(board);
    }

    @Override
    public BoardGroup afnBoardGroup(int menuSlot) {
        // Both ghost slots share one board group; every other slot has none.
        return menuSlot == PRIMARY_BOARD_SLOT || menuSlot == SECONDARY_BOARD_SLOT
            ? new BoardGroup(0, 2)
            : null;
    }

    @Override
    public List<ItemStack> afnBoardGroupStacks(int menuSlot) {
        if (afnBoardGroup(menuSlot) == null) return List.of();
        List<ItemStack> group = new ArrayList<>();
        // Order is primary, secondary, then the authentication context.
        group.add(boardReferences.getItem(0).copy());
        group.add(boardReferences.getItem(1).copy());
        group.addAll(frequencyAuthenticationContext);
        return List.copyOf(group);
    }

    @Override
    public boolean afnCanEditBoard(int menuSlot, Player player) {
        // Editing needs a player who may build and a snapshot with write permission;
        // authentication boards also need write access for that player in their board data.
        if (afnBoardGroup(menuSlot) == null || player == null || !player.mayBuild()
            || !snapshot.canWrite()) return false;
        ItemStack board = boardReferences.getItem(menuSlot - PRIMARY_BOARD_SLOT);
        return !AFNItems.isAuthBoard(board)
            || BoardData.from(board).canWrite(player.getUUID());
    }

    @Override
    public boolean afnSetBoard(int menuSlot, ItemStack updated, Player player) {
        // An unchanged board succeeds without logging. A change is refused once the edit log is
        // full or the board cannot be remembered.
        if (!afnCanEditBoard(menuSlot, player) || !AFNItems.isBoard(updated)) return false;
        int index = menuSlot - PRIMARY_BOARD_SLOT;
        if (index < 0 || index >= 2) return false;
        ItemStack copy = updated.copyWithCount(1);
        ItemStack before = boardReferences.getItem(index);
        if (sameBoard(before, copy)) return true;
        if (boardEdits.size() >= MAX_SELECTED_BOARDS || !rememberBoard(copy)) return false;
        boardEdits.add(new BoardEdit(before.copy(), copy.copy()));
        boardReferences.setItem(index, copy);
        broadcastChanges();
        return true;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Player inventory slots keep the normal click handling.
        if (slotId != PRIMARY_BOARD_SLOT && slotId != SECONDARY_BOARD_SLOT) {
            super.clicked(slotId, button, clickType, player);
            return;
        }
        // Ghost slots take only pickup and shift-click, and only from a player who may build and
        // still has the menu open.
        if (!stillValid(player) || !snapshot.canWrite() || player.isSpectator() || !player.mayBuild()
            || (clickType != ClickType.PICKUP && clickType != ClickType.QUICK_MOVE)) return;
        // Shift-click clears the reference; pickup copies the carried board as a count-one
        // reference and leaves the carried stack untouched.
        ItemStack carried = clickType == ClickType.QUICK_MOVE ? ItemStack.EMPTY : getCarried();
        if (!carried.isEmpty() && !AFNItems.isBoard(carried)) return;
        ItemStack reference = carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1);
        if (!rememberBoard(reference)) return;
        frequencyAuthenticationContext = List.of();
        boardReferences.setItem(slotId - PRIMARY_BOARD_SLOT, reference);
        broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click transfer moves nothing from any slot.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canDragTo(net.minecraft.world.inventory.Slot slot) {
        // Drag-splitting reaches only the 36 player slots.
        return slot != null && slot.index < PLAYER_SLOT_COUNT && super.canDragTo(slot);
    }

    @Override
    public boolean stillValid(Player player) {
        // The client always reports valid. The server needs the block entity to be present, in the
        // player's level, still at its position, and within interaction range.
        if (bridge == null) return true;
        return !bridge.isRemoved()
            && bridge.getLevel() == player.level()
            && player.level().getBlockEntity(bridge.getBlockPos()) == bridge
            && BridgePackets.withinInteractionRange(player, bridge);
    }

    private net.minecraft.world.inventory.Slot frequencySlot(int index) {
        if (index < 0 || index >= 2) throw new IndexOutOfBoundsException(index);
        return slots.get(PRIMARY_BOARD_SLOT + index);
    }

    /**
     * A slot's position is fixed at construction, so moving a ghost slot swaps in a new slot that
     * has the same container index and menu index.
     */
    private void moveFrequencySlot(int menuSlot, int relativeY) {
        net.minecraft.world.inventory.Slot previous = slots.get(menuSlot);
        if (previous.y == relativeY) return;
        EditorSlot replacement = new EditorSlot(
            boardReferences,
            previous.getContainerSlot(),
            previous.x,
            relativeY,
            true
        );
        replacement.index = previous.index;
        slots.set(menuSlot, replacement);
    }

    /**
     * Ghost slots hold reference copies only: players can place boards into them but never take
     * them out.
     */
    private final class EditorSlot extends net.minecraft.world.inventory.Slot {
        private final boolean ghost;

        EditorSlot(Container container, int slot, int x, int y, boolean ghost) {
            super(container, slot, x, y);
            this.ghost = ghost;
        }

        @Override
        public boolean isActive() {
            // Turning the editor slots off hides all 38 slots; ghost slots also depend on
            // frequencySlotsActive.
            return slotsActive && (!ghost || frequencySlotsActive);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return !ghost || (snapshot.canWrite() && AFNItems.isBoard(stack));
        }

        @Override
        public boolean mayPickup(Player player) {
            return !ghost;
        }

        @Override
        public int getMaxStackSize() {
            // A ghost slot holds at most one board.
            return ghost ? 1 : super.getMaxStackSize();
        }
    }
}
