/*
 * Runs the blueprint editor's container menu on both sides. On the server it holds the loaded
 * BlueprintDocument, projects its frequency groups into seven two-slot ghost rows and pushes
 * snapshots; on the client it mirrors those rows from the newest snapshot. broadcastChanges
 * watches the source slot, and any change of item, components or count resets all per-document
 * state and hands the stack to BlueprintEditorService.load. Search requests, device collapse and
 * paging feed the cached visibleGroupIndexes projection, which drives both the ghost slots and the
 * MenuBoardHost board edits. Authorization-board ACL edits are applied to a copy of the document,
 * which replaces it only if every change applies.
 */
package com.daltedex.blueprint;

import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.data.AccessLevel;
import com.daltedex.data.BoardData;
import com.daltedex.network.MenuBoardHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

public final class BlueprintEditorMenu extends AbstractContainerMenu implements MenuBoardHost {
    /**
     * aclPlayers stops creating candidate rows once this many ids are collected, because candidate
     * returns null at the cap; ids already present still get updated.
     */
    static final int MAX_ACL_CANDIDATES = 1000;
    /**
     * Applied through Stream.limit before the ".dat" filter, so every directory entry counts
     * toward this cap, not only player files.
     */
    private static final int MAX_ACL_PLAYERDATA_FILES = 4096;
    /**
     * aclPlayers returns its cached list while the current game time is less than this many ticks
     * past the time it was built.
     */
    private static final long ACL_CANDIDATE_REFRESH_TICKS = 40L;

    public static final int WIDTH = 476;
    public static final int HEIGHT = 272;
    /**
     * Seven rows of two sides give the 14 entries of groupSlots, which appear as menu slots 1 to
     * 14.
     */
    public static final int PAGE_SIZE = 7;

    final BlueprintEditorBlockEntity editor;
    final Player player;
    final BlockPos pos;
    /**
     * Drawn with an exclusive upper bound and a lower bound of 1, so it is never 0; sessionToken
     * uses 0 to mean that no snapshot has arrived.
     */
    final long token;
    /**
     * Cleared together with names whenever the source stack changes in broadcastChanges.
     */
    final Map<UUID, AccessLevel> acl = new LinkedHashMap<>();
    final Map<UUID, String> names = new LinkedHashMap<>();
    /**
     * Devices the player has collapsed; visibleGroupIndexes drops any device that has one or no
     * configured groups.
     */
    private final Set<String> collapsedDevices = new HashSet<>();
    /**
     * Projection cache, valid only for this exact document instance and a collapsed set equal to
     * visibleCacheCollapsed.
     */
    private BlueprintDocument visibleCacheDocument;
    private Set<String> visibleCacheCollapsed = Set.of();
    private List<Integer> visibleCache = List.of();
    private Set<Integer> visibleDeviceStarts = Set.of();
    private Map<String, Integer> configuredGroupCounts = Map.of();
    /**
     * The search index is rebuilt only when the document instance changes; a new query alone keeps
     * it.
     */
    private BlueprintDocument searchIndexDocument;
    private BlueprintFrequencySearch.Index searchIndex;
    private String searchQuery = "";
    private String normalizedSearchQuery = "";
    /**
     * Highest accepted search request id; applySearch accepts only ids strictly above it.
     */
    private int searchRequestId;
    private BitSet matchedItemIds = new BitSet();
    private BitSet matchedBlockIds = new BitSet();
    /**
     * Holds copies of the visible rows' stacks, written by syncGroupSlots on the server and
     * restoreClientGroupSlots on the client, at position row * 2 + side.
     */
    final SimpleContainer groupSlots = new SimpleContainer(14);
    private boolean clientFrequencyPage = true;
    private boolean clientSearchPending;

    boolean locked;
    boolean busy;
    boolean saved;
    boolean closed;
    BlueprintDocument document;
    ItemStack observed = ItemStack.EMPTY;
    int page;
    /**
     * Bumped when the source stack changes and when the menu closes; ACL handles are valid only
     * for the generation they were issued in.
     */
    long generation;
    int aclOffset;
    String aclStatus = "";
    private final Map<Long, UUID> aclHandles = new LinkedHashMap<>();
    private long aclHandleGeneration = -1L;
    private List<AclPlayer> aclPlayersCache;
    private long aclPlayersCacheTick = Long.MIN_VALUE;
    String status = "";
    boolean uploadRequested;
    String uploadFilename = "";
    ByteArrayOutputStream uploadBuffer;
    UUID uploadTransfer;
    int uploadTotal;
    long actionTick;
    int actions;
    boolean initialSync;
    BlueprintEditorSnapshotPayload snapshot;
    /**
     * removed passes pendingProofGeneration to BlueprintEditorService.discardPendingProof before
     * it bumps generation.
     */
    CompoundTag pendingProof;
    ServerLevel pendingProofLevel;
    long pendingProofGeneration;

    /**
     * Client-side constructor: only the block position arrives, so there is no block entity and
     * the source slot is backed by a private one-slot container.
     */
    public BlueprintEditorMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(id, inventory, null, buffer.readBlockPos());
    }

    public BlueprintEditorMenu(int id, Inventory inventory, BlueprintEditorBlockEntity editor) {
        this(id, inventory, editor, editor.getBlockPos());
    }

    /**
     * Slot order is fixed: slot 0 is the source, 1 to 14 are ghost rows, 15 to 41 the main
     * inventory and 42 to 50 the hotbar; isGroupMenuSlot, ghostSlotIndex and quickMoveStack's
     * playerStart of 15 all depend on it.
     */
    private BlueprintEditorMenu(int id, Inventory inventory, BlueprintEditorBlockEntity editor, BlockPos pos) {
        super(AFNMenus.BLUEPRINT_EDITOR.get(), id);
        this.editor = editor;
        this.player = inventory.player;
        this.pos = pos;
        this.token = ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);
        var source = editor == null ? new SimpleContainer(1) : editor.inventory();
        addSlot(new Slot(source, 0, BlueprintEditorLayout.SOURCE_SLOT.x(), BlueprintEditorLayout.SOURCE_SLOT.y()) {
            // The source holds a single accepted item, and it can be neither filled nor emptied
            // while a load or action is busy.
            @Override public boolean mayPlace(ItemStack stack) {
                return !busy && BlueprintEditorService.accepts(stack);
            }
            @Override public boolean mayPickup(Player actor) { return !busy; }
            @Override public int getMaxStackSize() { return 1; }
        });
        for (int row = 0; row < PAGE_SIZE; row++)
            for (int side = 0; side < 2; side++) {
                // For example, row 3's right side gives relative slot 7, which is menu slot 8.
                int relativeSlot = row * 2 + side;
                var bounds = BlueprintEditorLayout.frequencySlot(row, side == 1);
                addSlot(new Slot(groupSlots, relativeSlot, bounds.x(), bounds.y()) {
                    @Override public boolean mayPlace(ItemStack stack) {
                        return acceptsGroupStack(relativeSlot, stack);
                    }
                    // Ghost slots never hand out their item; clicked routes every edit through
                    // afnSetBoard instead.
                    @Override public boolean mayPickup(Player actor) { return false; }
                    @Override public int getMaxStackSize() { return 1; }
                    @Override public boolean isActive() { return groupSlotActive(relativeSlot); }
                });
            }
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++) {
                var bounds = BlueprintEditorLayout.inventorySlot(row * 9 + column);
                // Inventory indexes 9 to 35 are the main grid; the hotbar, indexes 0 to 8, is
                // added afterwards at layout positions 27 to 35.
                addSlot(new Slot(inventory, column + row * 9 + 9, bounds.x(), bounds.y()));
            }
        for (int i = 0; i < 9; i++) {
            var bounds = BlueprintEditorLayout.inventorySlot(27 + i);
            addSlot(new Slot(inventory, i, bounds.x(), bounds.y()));
        }
    }

    /**
     * Server only. The first call sends an initial snapshot. Later calls compare the source stack
     * by item, components and count, and any difference discards the document, ACL, collapse,
     * paging and handle state before reloading.
     */
    @Override public void broadcastChanges() {
        super.broadcastChanges();
        if (!(player instanceof ServerPlayer serverPlayer) || closed) return;
        ItemStack current = slots.getFirst().getItem();
        if (!initialSync) { initialSync = true; send(); }
        if (!ItemStack.isSameItemSameComponents(current, observed) || current.getCount() != observed.getCount()) {
            observed = current.copy();
            // Bumping the generation and recording it in aclHandleGeneration below invalidates
            // every handle issued for the previous stack.
            generation++;
            document = null;
            invalidateFrequencyPresentation();
            saved = false;
            acl.clear();
            names.clear();
            collapsedDevices.clear();
            locked = false;
            page = 0;
            aclOffset = 0;
            aclStatus = "";
            aclHandles.clear();
            aclHandleGeneration = generation;
            invalidateAclPlayers();
            // With an empty source there is nothing to load, so busy is cleared and the empty
            // state is sent at once; otherwise load receives a copy detached from the slot.
            if (current.isEmpty()) { busy = false; status = ""; send(); }
            else BlueprintEditorService.load(serverPlayer, this, current.copy());
        }
    }

    /**
     * Clamps the page so that, where possible, the last page is full: with 10 visible groups the
     * page stays within 0 to 3. Ghost slots are refreshed before the packet goes out.
     */
    void send() {
        if (!(player instanceof ServerPlayer serverPlayer) || closed) return;
        int total = visibleGroupIndexes().size();
        page = Math.clamp(page, 0, Math.max(0, total - PAGE_SIZE));
        syncGroupSlots(serverPlayer);
        BlueprintEditorPackets.send(serverPlayer, this);
    }

    public BlueprintEditorSnapshotPayload snapshot() { return snapshot; }

    /**
     * Client side. Snapshots for other container ids are ignored. A snapshot replaces the current
     * one if none exists yet, if its token differs (a new session), or if its search request id is
     * not older, so a late reply to an earlier search in the same session is dropped.
     */
    public void accept(BlueprintEditorSnapshotPayload update) {
        if (update.menuId() != containerId) return;
        if (snapshot == null || snapshot.token() != update.token() || update.searchRequestId() >= snapshot.searchRequestId()) {
            snapshot = update;
            page = update.page();
            restoreClientGroupSlots();
        }
    }
    /** Client-local flag telling whether the frequency page is currently shown. */
    public void clientSetFrequencyPage(boolean frequencyPage) {
        clientFrequencyPage = frequencyPage;
    }

    /** Blocks ghost frequency slots while a search request is in flight. */
    public void clientSetSearchPending(boolean pending) {
        clientSearchPending = pending;
    }
    public int searchRequestId() { return searchRequestId; }
    public String searchQuery() { return searchQuery; }

    /**
     * Applies one strictly newer search request for this menu session; stale or
     * foreign requests are rejected.
     */
    public boolean applySearch(BlueprintEditorSearchPayload request) {
        if (closed || request.menuId() != containerId || request.token() != token
            || request.requestId() <= searchRequestId) return false;
        searchRequestId = request.requestId();
        var requestedItems = request.matchedItemIds();
        var requestedBlocks = request.matchedBlockIds();
        if (searchQuery.equals(request.query()) && matchedItemIds.equals(requestedItems)
            && matchedBlockIds.equals(requestedBlocks)) return true;
        searchQuery = request.query();
        normalizedSearchQuery = BlueprintFrequencySearch.normalize(searchQuery);
        matchedItemIds = requestedItems;
        matchedBlockIds = requestedBlocks;
        page = 0;
        visibleCacheDocument = null;
        return true;
    }

    /**
     * Ghost frequencies are usable only once a non-busy document is available:
     * on the client a snapshot with no search in flight, on the server a loaded
     * document in an open menu.
     */
    public boolean ghostRowsReady() {
        return player.level().isClientSide
            ? snapshot != null && !snapshot.busy() && !clientSearchPending
            : document != null && !busy && !closed;
    }

    /**
     * Row is relative / 2 and side is relative & 1. On the server a collapsed device's start row
     * stays in the visible list, but its slots are inactive because isDeviceCollapsed is true for
     * that device.
     */
    private boolean groupSlotActive(int relative) {
        if (relative < 0 || relative >= 14 || !ghostRowsReady()) return false;
        int row = relative / 2;
        int side = relative & 1;
        if (player.level().isClientSide)
            return clientFrequencyPage && row < snapshot.rows().size()
                && snapshot.rows().get(row).contentsVisible() && side < snapshot.rows().get(row).slotCount();
        var group = groupAtVisibleIndex(page + row);
        return group != null && !isDeviceCollapsed(group.device()) && side < group.slotCount();
    }

    /**
     * After the same activity test, the client accepts empty stacks, any board, or anything when
     * the row accepts native items. The server defers to the frequency group's own acceptsStack
     * for the group at page + row.
     */
    private boolean acceptsGroupStack(int relative, ItemStack stack) {
        if (!isActiveGroupSlot(relative)) return false;
        if (player.level().isClientSide) {
            int row = relative / 2;
            var entry = snapshot.rows().get(row);
            return stack == null || stack.isEmpty() || entry.acceptsNative() || AFNItems.isBoard(stack);
        }
        int group = visibleGroupIndex(page + relative / 2);
        var frequencyGroup = document == null ? null : document.frequencyGroup(group);
        return frequencyGroup != null && frequencyGroup.acceptsStack(stack);
    }

    private boolean isActiveGroupSlot(int relative) {
        if (relative < 0 || relative >= 14 || !ghostRowsReady()) return false;
        int row = relative / 2;
        int side = relative & 1;
        if (player.level().isClientSide)
            return clientFrequencyPage && row < snapshot.rows().size()
                && snapshot.rows().get(row).contentsVisible() && side < snapshot.rows().get(row).slotCount();
        var group = groupAtVisibleIndex(page + row);
        return group != null && !isDeviceCollapsed(group.device()) && side < group.slotCount();
    }

    /**
     * On the client, server slot updates to ghost slots are overwritten from the snapshot, so
     * ghost contents shown always follow the latest snapshot.
     */
    @Override public void setItem(int slotId, int stateId, net.minecraft.world.item.ItemStack stack) {
        super.setItem(slotId, stateId, stack);
        if (isGroupMenuSlot(slotId)) restoreClientGroupSlots();
    }

    @Override public void initializeContents(int stateId, List<net.minecraft.world.item.ItemStack> items,
                                            net.minecraft.world.item.ItemStack carried) {
        super.initializeContents(stateId, items, carried);
        restoreClientGroupSlots();
    }

    /**
     * Client only. All 14 slots are cleared first, so rows missing from the snapshot or with
     * hidden contents show nothing; a single-slot row gets an empty second side.
     */
    private void restoreClientGroupSlots() {
        if (!player.level().isClientSide || snapshot == null) return;
        groupSlots.clearContent();
        for (int row = 0; row < snapshot.rows().size() && row < PAGE_SIZE; row++) {
            var entry = snapshot.rows().get(row);
            if (!entry.contentsVisible()) continue;
            groupSlots.setItem(row * 2, entry.first().copy());
            groupSlots.setItem(row * 2 + 1, entry.slotCount() > 1 ? entry.second().copy() : ItemStack.EMPTY);
        }
    }

    /**
     * Menu slots 1 to 14 are the ghost slots; slot 0 is the source.
     */
    private static boolean isGroupMenuSlot(int menuSlot) {
        return menuSlot >= 1 && menuSlot < 15;
    }

    /** Menu slot index of one side of a ghost row, or -1. */
    public int ghostSlotIndex(int row, boolean second) {
        // For example, row 2's second side maps to 1 + 4 + 1 = 6.
        return row >= 0 && row < PAGE_SIZE ? 1 + row * 2 + (second ? 1 : 0) : -1;
    }

    /**
     * Returns the global frequency group index, not the visible position, or -1 for inactive
     * slots. The client reads it from the snapshot row; the server maps page + row through the
     * projection.
     */
    private int groupIndexForMenuSlot(int menuSlot) {
        int relative = menuSlot - 1;
        if (!groupSlotActive(relative)) return -1;
        int row = relative / 2;
        if (player.level().isClientSide) return snapshot.rows().get(row).index();
        return visibleGroupIndex(page + row);
    }

    /**
     * Even relative slots are the first side, odd ones the second; anything outside 1 to 14 gives
     * -1.
     */
    private int sideForMenuSlot(int menuSlot) {
        int relative = menuSlot - 1;
        return relative >= 0 && relative < 14 ? relative & 1 : -1;
    }

    /**
     * Row size comes from the snapshot on the client and from the document's group on the server.
     */
    @Override public BoardGroup afnBoardGroup(int menuSlot) {
        int group = groupIndexForMenuSlot(menuSlot);
        if (group < 0) return null;
        if (player.level().isClientSide) {
            int row = (menuSlot - 1) / 2;
            return new BoardGroup(group, snapshot.rows().get(row).slotCount());
        }
        return new BoardGroup(group, document.frequencyGroup(group).slotCount());
    }

    /**
     * Reads the stacks from groupSlots, so the result reflects the last sync rather than the
     * document directly.
     */
    @Override public List<ItemStack> afnBoardGroupStacks(int menuSlot) {
        BoardGroup group = afnBoardGroup(menuSlot);
        if (group == null) return List.of();
        int row = (menuSlot - 1) / 2;
        if (row < 0 || row >= PAGE_SIZE) return List.of();
        ItemStack first = groupSlots.getItem(row * 2).copy();
        ItemStack second = group.size() > 1 ? groupSlots.getItem(row * 2 + 1).copy() : ItemStack.EMPTY;
        return group.size() > 1 ? List.of(first, second) : List.of(first);
    }

    /**
     * If the slot does not hold an authorization board, any actor who may build can edit it. If it
     * does, the actor needs write access to every authorization board in the row, on both sides.
     */
    @Override public boolean afnCanEditBoard(int menuSlot, Player actor) {
        if (afnBoardGroup(menuSlot) == null || actor == null
            || !actor.mayBuild() || actor.isSpectator() || !stillValid(actor)) return false;
        if (!AFNItems.isAuthBoard(slots.get(menuSlot).getItem())) return true;
        for (ItemStack stack : afnBoardGroupStacks(menuSlot))
            if (AFNItems.isAuthBoard(stack) && !BoardData.from(stack).canWrite(actor.getUUID())) return false;
        return true;
    }

    /**
     * Server only. Rejects inactive slots, stacks the group refuses, authorization boards the
     * actor cannot write, and changes to an installation-locked item's kind. The document stores a
     * single-item copy and never takes from the caller's stack. The projection and ACL candidates
     * are then invalidated, since configured groups and authorization boards may have changed.
     */
    @Override public boolean afnSetBoard(int menuSlot, ItemStack updated, Player actor) {
        int group = groupIndexForMenuSlot(menuSlot);
        int side = sideForMenuSlot(menuSlot);
        if (group < 0 || side < 0 || updated == null
            || !(actor instanceof ServerPlayer serverPlayer)
            || !updated.isEmpty() && !document.frequencyGroup(group).acceptsStack(updated)
            || !afnCanEditBoard(menuSlot, actor)) return false;
        if (AFNItems.isAuthBoard(updated) && !BoardData.from(updated).canWrite(actor.getUUID())) return false;
        ItemStack before = slots.get(menuSlot).getItem();
        if (BoardData.isInstallationLocked(before) && !ItemStack.isSameItem(before, updated)) return false;
        if (!document.setGroupStack(group, side, updated.copyWithCount(1), serverPlayer.serverLevel().registryAccess())) return false;
        invalidateFrequencyPresentation();
        invalidateAclPlayers();
        syncGroupSlots(serverPlayer);
        send();
        return true;
    }

    /**
     * Fills rows from page onward and stops at the first visible position past the end of the
     * list. Rows of collapsed devices stay empty, matching groupSlotActive.
     */
    void syncGroupSlots(ServerPlayer serverPlayer) {
        groupSlots.clearContent();
        if (document == null) return;
        var groups = document.frequencyGroups();
        for (int row = 0; row < PAGE_SIZE; row++) {
            int index = visibleGroupIndex(page + row);
            if (index < 0 || index >= groups.size()) break;
            var group = groups.get(index);
            if (isDeviceCollapsed(group.device())) continue;
            groupSlots.setItem(row * 2, group.first(serverPlayer.serverLevel().registryAccess()));
            groupSlots.setItem(row * 2 + 1, group.slotCount() > 1
                ? group.second(serverPlayer.serverLevel().registryAccess()) : ItemStack.EMPTY);
        }
    }

    /**
     * Ghost-slot clicks never reach the vanilla handling. Only a plain pickup or a shift-click
     * acts: a pickup writes a copy of the carried stack (empty clears the side), and a shift-click
     * always clears it. The carried stack is left as it is. An installation-locked item ignores
     * the click entirely.
     */
    @Override public void clicked(int slotId, int button, net.minecraft.world.inventory.ClickType clickType, Player actor) {
        if (isGroupMenuSlot(slotId)) {
            if (groupIndexForMenuSlot(slotId) < 0) return;
            if (clickType != net.minecraft.world.inventory.ClickType.PICKUP
                && clickType != net.minecraft.world.inventory.ClickType.QUICK_MOVE) return;
            ItemStack carried = clickType == net.minecraft.world.inventory.ClickType.QUICK_MOVE
                ? ItemStack.EMPTY : getCarried();
            if (!carried.isEmpty() && !acceptsGroupStack(slotId - 1, carried)) return;
            if (!BoardData.isInstallationLocked(getSlot(slotId).getItem())) afnSetBoard(slotId, carried, actor);
            return;
        }
        super.clicked(slotId, button, clickType, actor);
    }

    /**
     * Keeps drag-splitting and double-click collecting away from the ghost slots.
     */
    @Override public boolean canDragTo(Slot slot) {
        return slot.container != groupSlots && super.canDragTo(slot);
    }

    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return slot.container != groupSlots && super.canTakeItemForPickAll(stack, slot);
    }
    /**
     * 0 means no snapshot yet, since real tokens start at 1.
     */
    public long sessionToken() { return snapshot == null ? 0L : snapshot.token(); }

    /**
     * Walks groups in order and each group's sides in order; this order defines the board indexes
     * AclAccumulator expects.
     */
    List<AuthBoardRef> authBoardRefs() {
        if (document == null || !(player instanceof ServerPlayer serverPlayer)) return List.of();
        RegistryAccess registries = serverPlayer.serverLevel().registryAccess();
        List<AuthBoardRef> result = new ArrayList<>();
        var groups = document.frequencyGroups();
        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            var group = groups.get(groupIndex);
            for (int side = 0; side < group.slotCount(); side++) {
                ItemStack stack = side == 0 ? group.first(registries) : group.second(registries);
                if (AFNItems.isAuthBoard(stack)) result.add(new AuthBoardRef(groupIndex, side, stack));
            }
        }
        return result;
    }

    /**
     * Candidates for the shared ACL view: entries of every board the player manages,
     * online players and cached offline profiles, briefly cached per game tick window.
     */
    List<AclPlayer> aclPlayers(ServerPlayer serverPlayer) {
        long now = serverPlayer.serverLevel().getGameTime();
        // The cache is also cleared explicitly when the source, a board or an ACL changes.
        if (aclPlayersCache != null && now - aclPlayersCacheTick < ACL_CANDIDATE_REFRESH_TICKS) return aclPlayersCache;
        Map<UUID, AclAccumulator> players = new LinkedHashMap<>();
        List<BoardData> boards = authBoardRefs().stream().map(ref -> BoardData.from(ref.stack()))
            .filter(board -> board.canManageAcl(serverPlayer.getUUID())).toList();
        for (int boardIndex = 0; boardIndex < boards.size(); boardIndex++) {
            BoardData board = boards.get(boardIndex);
            for (Map.Entry<UUID, AccessLevel> entry : board.acl().entrySet()) {
                AclAccumulator row = candidate(players, entry.getKey());
                if (row == null) continue;
                row.observeAt(boardIndex, entry.getValue());
                String name = board.aclName(entry.getKey());
                if (!name.isBlank()) row.name = name;
            }
        }
        for (ServerPlayer online : serverPlayer.server.getPlayerList().getPlayers()) {
            AclAccumulator row = candidate(players, online.getUUID());
            if (row != null) row.setName(online.getGameProfile().getName(), true);
        }
        GameProfileCache cache = serverPlayer.server.getProfileCache();
        if (cache != null && players.size() < MAX_ACL_CANDIDATES) {
            Path playerData = serverPlayer.server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
            try (Stream<Path> paths = Files.list(playerData)) {
                paths.limit(MAX_ACL_PLAYERDATA_FILES)
                    .map(path -> path.getFileName().toString())
                    .filter(file -> file.endsWith(".dat"))
                    .map(file -> parsePlayerDataId(file.substring(0, file.length() - 4)))
                    .flatMap(Optional::stream)
                    .takeWhile(ignored -> players.size() < MAX_ACL_CANDIDATES)
                    .forEach(id -> cache.get(id).ifPresent(profile -> {
                        AclAccumulator row = candidate(players, profile.getId());
                        if (row != null) row.setName(profile.getName(), false);
                    }));
            } catch (IOException ignored) {
                // Offline candidates are optional.
            }
        }
        List<AclPlayer> result = new ArrayList<>(players.size());
        players.values().forEach(row -> row.finish(boards.size()));
        // Removed only after aggregation, so the actor's own row still counts toward the candidate
        // cap.
        players.remove(serverPlayer.getUUID());
        players.forEach((id, row) -> {
            ServerPlayer online = serverPlayer.server.getPlayerList().getPlayer(id);
            String name = online != null ? online.getGameProfile().getName()
                : row.name.isBlank() ? BlueprintText.message("offline_player") : row.name;
            result.add(new AclPlayer(id, name, row.permission(), online != null));
        });
        // Sorts case-insensitively, so "alice" and "Bob" list alphabetically regardless of case.
        result.sort(Comparator.comparing(AclPlayer::name, String.CASE_INSENSITIVE_ORDER));
        aclPlayersCache = List.copyOf(result);
        aclPlayersCacheTick = now;
        return aclPlayersCache;
    }

    /**
     * Existing rows are returned even at the cap; only new ids are refused, as are null ids.
     */
    private static AclAccumulator candidate(Map<UUID, AclAccumulator> players, UUID id) {
        if (id == null) return null;
        AclAccumulator existing = players.get(id);
        if (existing != null) return existing;
        if (players.size() >= MAX_ACL_CANDIDATES) return null;
        AclAccumulator created = new AclAccumulator();
        players.put(id, created);
        return created;
    }

    /**
     * File names that are not UUIDs yield empty and are skipped.
     */
    private static Optional<UUID> parsePlayerDataId(String value) {
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private void invalidateAclPlayers() {
        aclPlayersCache = null;
        aclPlayersCacheTick = Long.MIN_VALUE;
    }

    /** Random non-zero handle standing in for a player id on the client, stable within one generation. */
    long aclHandle(UUID playerId) {
        if (aclHandleGeneration != generation) {
            aclHandles.clear();
            aclHandleGeneration = generation;
        }
        for (Map.Entry<Long, UUID> entry : aclHandles.entrySet())
            if (entry.getValue().equals(playerId)) return entry.getKey();
        long handle;
        do {
            handle = ThreadLocalRandom.current().nextLong();
        } while (handle == 0L || aclHandles.containsKey(handle));
        aclHandles.put(handle, playerId);
        return handle;
    }

    void resetAclHandles() {
        aclHandles.clear();
        aclHandleGeneration = generation;
    }

    /**
     * Each snapshot starts a fresh handle table, so handles from the previous snapshot stop
     * resolving.
     */
    void beginAclSnapshot() {
        resetAclHandles();
    }

    /**
     * Returns null for unknown handles and for any handle from an older generation.
     */
    UUID resolveAclHandle(long handle) {
        return aclHandleGeneration == generation ? aclHandles.get(handle) : null;
    }

    /** Applies one permission to the target on every managed authorization board, or throws without changes. */
    int setAuthAcl(ServerPlayer actor, UUID target, String permission) {
        AccessLevel level = switch (permission) {
            case "read" -> AccessLevel.READ;
            case "write" -> AccessLevel.WRITE;
            case "none" -> null;
            default -> throw new IllegalArgumentException(BlueprintText.message("invalid_permission"));
        };
        // The target name is empty when the target is not a candidate or only has the offline
        // placeholder name.
        String targetName = aclPlayers(actor).stream().filter(row -> row.id().equals(target))
            .map(AclPlayer::name).filter(name -> !name.equals(BlueprintText.message("offline_player")))
            .findFirst().orElse("");
        List<AuthBoardRef> managed = authBoardRefs().stream()
            .filter(ref -> BoardData.from(ref.stack()).canManageAcl(actor.getUUID())).toList();
        if (managed.isEmpty())
            throw new IllegalArgumentException(BlueprintText.message("no_authorization_boards_you_can_manage"));
        if (managed.size() != authBoardRefs().size())
            throw new IllegalArgumentException(BlueprintText.message("blueprint_contains_another_player_s_authorization"));
        if (managed.stream().anyMatch(ref -> BoardData.from(ref.stack()).owner().isEmpty()))
            throw new IllegalArgumentException(BlueprintText.message("authorize_the_boards_before_setting_player"));
        List<AuthBoardChange> changes = new ArrayList<>();
        for (AuthBoardRef ref : managed) {
            BoardData before = BoardData.from(ref.stack());
            if (level != null && before.owner().isPresent() && !before.owner().get().equals(target)
                && before.acl().size() >= 64 && !before.acl().containsKey(target))
                throw new IllegalArgumentException(BlueprintText.message("at_least_one_board_has_reached"));
            BoardData after = level == null ? before.withoutAcl(target) : before.withAcl(target, targetName, level);
            if (!after.equals(before)) changes.add(new AuthBoardChange(ref.group(), ref.side(), ref.stack(), after));
        }
        if (changes.isEmpty())
            throw new IllegalArgumentException(BlueprintText.message("no_managed_board_permissions_changed"));
        BlueprintDocument staged = new BlueprintDocument(document.export());
        RegistryAccess registries = actor.serverLevel().registryAccess();
        for (AuthBoardChange change : changes)
            if (!staged.setGroupStack(change.group(), change.side(), change.after().applyTo(change.before()), registries))
                throw new IllegalArgumentException(BlueprintText.message("invalid_authorization_board_no_access_changes"));
        document = staged;
        visibleCacheDocument = null;
        invalidateAclPlayers();
        aclStatus = BlueprintText.message("access_updated", changes.size());
        // Handles are reset after the change, so the client must use the handles from the next
        // snapshot.
        resetAclHandles();
        return changes.size();
    }

    /** Binds every authorization board not yet bound to the actor under the actor's current name. */
    int bindAuthBoards(ServerPlayer actor) {
        List<AuthBoardRef> boards = authBoardRefs();
        if (boards.isEmpty())
            throw new IllegalArgumentException(BlueprintText.message("no_authorization_frequency_boards_in_this"));
        BlueprintDocument staged = new BlueprintDocument(document.export());
        int changed = 0;
        RegistryAccess registries = actor.serverLevel().registryAccess();
        for (AuthBoardRef ref : boards) {
            BoardData before = BoardData.from(ref.stack());
            if (before.owner().filter(actor.getUUID()::equals).isPresent()
                && before.ownerName().equals(actor.getGameProfile().getName())) continue;
            BoardData bound = before.rebind(actor.getUUID(), actor.getGameProfile().getName());
            if (!bound.equals(before)
                && staged.setGroupStack(ref.group(), ref.side(), bound.applyTo(ref.stack()), registries)) {
                changed++;
                continue;
            }
            if (!bound.equals(before))
                throw new IllegalArgumentException(BlueprintText.message("invalid_authorization_board_no_bindings_applied"));
        }
        if (changed > 0) {
            document = staged;
            visibleCacheDocument = null;
        }
        aclStatus = changed == 0 ? BlueprintText.message("no_unbound_authorization_boards")
            : BlueprintText.message("boards_bound", changed);
        invalidateAclPlayers();
        resetAclHandles();
        return changed;
    }

    void syncAuthBoardSlots(ServerPlayer actor) {
        syncGroupSlots(actor);
    }

    /** One contained authorization board by frequency group and side. */
    record AuthBoardRef(int group, int side, ItemStack stack) {}

    /** ACL row aggregated across every managed authorization board in frequency order. */
    record AclPlayer(UUID id, String name, BlueprintEditorSnapshotPayload.Permission permission, boolean online) {}

    /** Mutable aggregate for one candidate across the manager's board authority set. */
    static final class AclAccumulator {
        private AccessLevel level;
        private String name = "";
        private boolean mixed;
        private boolean observed;
        private int nextBoard;

        /** Boards that do not contain the target make the aggregate mixed but do not erase its name. */
        void observeAt(int boardIndex, AccessLevel next) {
            if (boardIndex < nextBoard) throw new IllegalArgumentException("ACL boards must be observed in order");
            if (boardIndex > nextBoard) observe(null);
            nextBoard = boardIndex + 1;
            observe(next);
        }

        void finish(int boardCount) {
            if (nextBoard < boardCount) observe(null);
            nextBoard = boardCount;
        }

        /**
         * The first observation fixes the level; any later different value, including absence
         * (null), makes the result mixed, and it stays mixed.
         */
        private void observe(AccessLevel next) {
            if (!observed) { observed = true; level = next; }
            else if (level != next) mixed = true;
        }

        /**
         * An unmixed absence (null level) reports NONE.
         */
        BlueprintEditorSnapshotPayload.Permission permission() {
            if (mixed) return BlueprintEditorSnapshotPayload.Permission.MIXED;
            return level == AccessLevel.WRITE ? BlueprintEditorSnapshotPayload.Permission.WRITE
                : level == AccessLevel.READ ? BlueprintEditorSnapshotPayload.Permission.READ
                : BlueprintEditorSnapshotPayload.Permission.NONE;
        }

        /** Online names always replace the stored name; other names only fill a blank one. */
        void setName(String next, boolean online) {
            if (next != null && !next.isBlank() && (name.isBlank() || online)) name = next;
        }
    }

    /** Staged permission change for one authorization board. */
    private record AuthBoardChange(int group, int side, ItemStack before, BoardData after) {}

    /**
     * A cache hit needs the same document instance and an equal collapsed set. Collapse is ignored
     * while a search is active. After projecting, collapsed devices with one or no groups in the
     * search index are pruned, and the pruned copy is stored so the next call hits the cache.
     */
    List<Integer> visibleGroupIndexes() {
        if (document == null) return List.of();
        if (visibleCacheDocument == document && visibleCacheCollapsed.equals(collapsedDevices))
            return visibleCache;
        ensureSearchIndex();
        var groups = document.frequencyGroups();
        var matches = BlueprintFrequencySearch.matchingIndices(
            searchIndex, normalizedSearchQuery, matchedItemIds, matchedBlockIds);
        var presentation = frequencyPresentation(groups, matches,
            isSearchActive() ? Set.of() : collapsedDevices);
        if (!isSearchActive()) collapsedDevices.removeIf(device -> searchIndex.groupCounts().getOrDefault(device, 0) <= 1);
        visibleCacheDocument = document;
        visibleCacheCollapsed = Set.copyOf(collapsedDevices);
        visibleCache = presentation.visibleIndexes();
        visibleDeviceStarts = presentation.deviceStarts();
        configuredGroupCounts = presentation.groupCounts();
        return visibleCache;
    }

    /** Projects configured groups while preserving each row's global frequency identity. */
    static FrequencyPresentation frequencyPresentation(
        List<BlueprintDocument.FrequencyGroup> groups,
        HolderLookup.Provider registries, Set<String> collapsed
    ) {
        List<Integer> configured = new ArrayList<>();
        for (var group : groups) {
            if (group.first(registries).isEmpty()
                && (!group.hasSecond() || group.second(registries).isEmpty())) continue;
            configured.add(group.index());
        }
        return frequencyPresentation(groups, configured, collapsed);
    }

    /**
     * The first configured group of each device is that device's start. A collapsed device with
     * more than one group keeps only its start. For example, configured [2, 3, 5] on devices A, A,
     * B with both collapsed gives starts {2, 5}, counts A=2 and B=1, and visible [2, 5].
     */
    static FrequencyPresentation frequencyPresentation(
        List<BlueprintDocument.FrequencyGroup> groups, List<Integer> configured,
        Set<String> collapsed
    ) {
        Set<Integer> starts = new HashSet<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int index : configured) {
            var group = groups.get(index);
            if (!counts.containsKey(group.device())) starts.add(index);
            counts.merge(group.device(), 1, Integer::sum);
        }
        List<Integer> visible = new ArrayList<>(configured.size());
        for (int index : configured) {
            var group = groups.get(index);
            if (collapsed.contains(group.device()) && counts.get(group.device()) > 1
                && !starts.contains(index)) continue;
            visible.add(index);
        }
        return new FrequencyPresentation(List.copyOf(visible), Set.copyOf(starts), Map.copyOf(counts));
    }

    record FrequencyPresentation(List<Integer> visibleIndexes, Set<Integer> deviceStarts,
                                 Map<String, Integer> groupCounts) {}

    /**
     * Clears both caches, so the next projection rebuilds the search index as well.
     */
    void invalidateFrequencyPresentation() {
        visibleCacheDocument = null;
        searchIndexDocument = null;
        searchIndex = null;
    }

    /**
     * Uses the player's level registries, so it works on both the client and the server.
     */
    private void ensureSearchIndex() {
        if (document == null) return;
        if (searchIndexDocument == document && searchIndex != null) return;
        searchIndex = BlueprintFrequencySearch.index(document.frequencyGroups(), player.level().registryAccess());
        searchIndexDocument = document;
    }

    public boolean isSearchActive() { return !normalizedSearchQuery.isEmpty(); }
    /**
     * Counts the configured groups held in the search index, independent of search and collapse.
     */
    int configuredGroupCount() {
        if (document == null) return 0;
        ensureSearchIndex();
        return searchIndex.entries().size();
    }

    /**
     * A collapsed device's start row stands for all of its configured groups: four configured
     * groups on a collapsed device return 4. Every other row returns 1.
     */
    int hiddenGroupCount(int visibleIndex) {
        int start = visibleGroupIndex(visibleIndex);
        return start >= 0 && isDeviceCollapsible(start)
            && isDeviceCollapsed(document.frequencyGroup(start).device())
            ? configuredGroupCounts.getOrDefault(document.frequencyGroup(start).device(), 1) : 1;
    }

    /**
     * Returns -1 for any position outside the current projection.
     */
    int visibleGroupIndex(int visibleIndex) {
        var indexes = visibleGroupIndexes();
        return visibleIndex >= 0 && visibleIndex < indexes.size() ? indexes.get(visibleIndex) : -1;
    }

    private BlueprintDocument.FrequencyGroup groupAtVisibleIndex(int visibleIndex) {
        int index = visibleGroupIndex(visibleIndex);
        return index < 0 ? null : document.frequencyGroup(index);
    }

    /**
     * The projection call refreshes visibleDeviceStarts before it is read.
     */
    boolean isDeviceStart(int groupIndex) {
        if (document == null || groupIndex < 0 || groupIndex >= document.frequencyGroups().size())
            return false;
        visibleGroupIndexes();
        return visibleDeviceStarts.contains(groupIndex);
    }

    /** A blueprint-wide device accordion is available only while no filter owns the projection. */
    boolean isDeviceCollapsible(int groupIndex) {
        if (isSearchActive()) return false;
        if (document == null || groupIndex < 0 || groupIndex >= document.frequencyGroups().size())
            return false;
        visibleGroupIndexes();
        String device = document.frequencyGroup(groupIndex).device();
        return configuredGroupCounts.getOrDefault(device, 0) > 1;
    }

    boolean isDeviceCollapsed(String device) {
        return !isSearchActive() && collapsedDevices.contains(device);
    }

    /** Per-menu collapse state of a device's frequency groups. */
    void setDeviceCollapsed(String device, boolean collapsed) {
        if (isSearchActive()) return;
        if (device == null || device.isBlank() || device.length() > 192) return;
        visibleGroupIndexes();
        if (document == null || configuredGroupCounts.getOrDefault(device, 0) <= 1) return;
        if (collapsed) collapsedDevices.add(device); else collapsedDevices.remove(device);
        visibleCacheDocument = null;
        page = Math.min(page, Math.max(0, visibleGroupIndexes().size() - PAGE_SIZE));
    }

    void toggleDeviceCollapsed(String device) {
        setDeviceCollapsed(device, !collapsedDevices.contains(device));
    }

    /**
     * Also requires that the actor's open menu is this instance and not closed, on top of the
     * build, spectator and distance checks.
     */
    public boolean valid(ServerPlayer actor) {
        return !closed && actor.containerMenu == this && actor.mayBuild()
            && !actor.isSpectator() && stillValid(actor);
    }

    /**
     * Client menus have no block entity and always pass. On the server the block entity must still
     * sit at pos in the actor's level, within 8 blocks (64 is 8 squared) of the block centre.
     */
    @Override public boolean stillValid(Player actor) {
        return editor == null || !editor.isRemoved() && editor.getLevel() == actor.level()
            && actor.level().getBlockEntity(pos) == editor && actor.distanceToSqr(pos.getCenter()) <= 64.0;
    }

    /**
     * Shift-clicks on ghost slots do nothing. The source slot moves to the player inventory,
     * filling from the end; player slots move into the source only if the service accepts the
     * stack. Returns a copy of the original stack, or empty once nothing moved, which ends the
     * vanilla repeat loop.
     */
    @Override public ItemStack quickMoveStack(Player actor, int index) {
        if (busy || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        int playerStart = 15;
        if (index >= 1 && index < playerStart) return ItemStack.EMPTY;
        Slot source = slots.get(index);
        if (!source.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = source.getItem();
        ItemStack before = stack.copy();
        boolean moved = index == 0
            ? moveItemStackTo(stack, playerStart, slots.size(), true)
            : BlueprintEditorService.accepts(stack) && moveItemStackTo(stack, 0, 1, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) source.setByPlayer(ItemStack.EMPTY);
        else source.setChanged();
        return before;
    }

    /**
     * The pending proof is discarded using its own generation before the bump. closed then stops
     * broadcastChanges and send from doing anything further.
     */
    @Override public void removed(Player actor) {
        BlueprintEditorService.discardPendingProof(this, pendingProofGeneration);
        closed = true;
        generation++;
        document = null;
        uploadBuffer = null;
        aclHandles.clear();
        invalidateFrequencyPresentation();
        super.removed(actor);
    }

}
