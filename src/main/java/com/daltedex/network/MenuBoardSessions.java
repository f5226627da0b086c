/*
 * Issues short-lived, per-player tokens that let a client address a board item in a slot of the
 * container menu it has open, and checks those tokens again before each later use. open checks the
 * menu, slot, requested board and read permission, then stores one Session per player, so a new
 * open replaces the old one. It returns the token inside a menu BoardTarget together with a copy
 * of the stack. resolve requires the same token, container id, slot, menu object and unchanged
 * board contents, then pushes the expiry forward. Resolution.update writes through and refreshes
 * the stored state, while close or any failed check drops the session.
 */
package com.daltedex.network;

import com.daltedex.AFNItems;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.data.BoardData;
import com.simibubi.create.content.trains.schedule.ScheduleMenu;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class MenuBoardSessions {
    /**
     * Lifetime in game ticks, renewed by each successful resolve or update; at the standard 20
     * ticks per second, 6000 is five minutes.
     */
    private static final long SESSION_TTL_TICKS = 6000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Weak keys let a player's entry disappear once the player object is no longer referenced; the
     * map is synchronized, but compound get-then-remove steps below still lock on it so no other
     * thread acts in between.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = Collections.synchronizedMap(new WeakHashMap<>());

    private MenuBoardSessions() {
    }

    public enum Result {
        OK,
        INVALID,
        DENIED,
        THROTTLED
    }

    public record OpenResult(Result result, BoardTarget target, ItemStack stack, boolean editable) {
        static OpenResult ok(BoardTarget target, ItemStack stack, boolean editable) {
            return new OpenResult(Result.OK, target, stack, editable);
        }

        static OpenResult invalid() {
            return new OpenResult(Result.INVALID, null, ItemStack.EMPTY, false);
        }

        static OpenResult denied() {
            return new OpenResult(Result.DENIED, null, ItemStack.EMPTY, false);
        }
    }

    public static OpenResult open(ServerPlayer player, int containerId, int menuSlot) {
        return open(player, containerId, menuSlot, ItemStack.EMPTY);
    }

    /**
     * A non-empty requestedBoard must match the resolved slot's stack in item, components and
     * count, so a client acting on an out-of-date view is refused instead of opening whatever now
     * sits there.
     */
    public static OpenResult open(ServerPlayer player, int containerId, int menuSlot, ItemStack requestedBoard) {
        if (player.isSpectator()) {
            return OpenResult.denied();
        }
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != containerId || !stillValid(menu, player)) {
            return OpenResult.invalid();
        }
        // For a bridge slot that belongs to a frequency board group, the bridge is first asked to
        // prepare the requested board; if it refuses, the open fails before the slot is resolved.
        if (menu instanceof BridgeMenu bridge && bridge.afnBoardGroup(menuSlot) != null
                && requestedBoard != null && !requestedBoard.isEmpty()
                && !bridge.prepareFrequencyBoardForOpen(menuSlot, requestedBoard)) {
            return OpenResult.invalid();
        }
        MenuBoardAccess.SlotInfo info = MenuBoardAccess.resolveWithBoard(menu, menuSlot);
        if (info == null) {
            return OpenResult.invalid();
        }
        if (requestedBoard != null && !requestedBoard.isEmpty() && !sameBoard(requestedBoard, info.stack())) {
            return OpenResult.invalid();
        }
        MenuBoardAccess.GroupPermissions permissions = MenuBoardAccess.permissions(menu, info, player.getUUID());
        if (!permissions.canRead()) {
            return OpenResult.denied();
        }
        boolean authenticated = AFNItems.isAuthBoard(info.stack());
        boolean hostEditable = info.canEdit(player);
        long token;

        // Zero is reserved: resolve rejects a zero token and close treats zero as any session, so
        // the loop draws again until the value is nonzero.
        do {
            token = RANDOM.nextLong();
        } while (token == 0L);
        // The slot reported by the resolved info is the one stored and returned, and it may differ
        // from the menuSlot the client sent; later requests must carry this value to match the
        // session.
        int canonicalMenuSlot = info.menuSlot();
        Session session = new Session(
                menu,
                containerId,
                canonicalMenuSlot,
                info,
                snapshot(info),
                token,
                player.serverLevel().getGameTime() + SESSION_TTL_TICKS
        );
        synchronized (SESSIONS) {
            SESSIONS.put(player, session);
        }
        // Plain boards are editable whenever the host slot allows edits; authenticated boards also
        // need bind permission when the board has no owner yet, or write permission once it has
        // one. Example: host editable, authenticated board with an owner, canWrite false gives
        // false.
        boolean editable = !authenticated
                ? hostEditable
                : hostEditable
                && (BoardData.from(info.stack()).owner().isEmpty() ? permissions.canBind() : permissions.canWrite());
        return OpenResult.ok(BoardTarget.menu(containerId, canonicalMenuSlot, token), info.stack().copy(), editable);
    }

    public static Resolution resolve(ServerPlayer player, BoardTarget target) {
        if (target == null || target.kind() != BoardTarget.Kind.MENU || target.sessionToken() == 0L
                || player.isSpectator()) {
            return null;
        }
        Session session;
        synchronized (SESSIONS) {
            session = SESSIONS.get(player);
            if (session == null
                    || session.token != target.sessionToken()
                    || session.containerId != target.containerId()
                    || session.menuSlot != target.menuSlot()
                    || expired(session, player)) {
                // Only a request carrying the current token may evict the session; a wrong token
                // just fails and leaves the player's live session in place, while an expired
                // session or a slot or container mismatch with the right token is removed.
                if (session != null && session.token == target.sessionToken()) {
                    SESSIONS.remove(player);
                }
                return null;
            }
        }

        AbstractContainerMenu menu = player.containerMenu;
        // The menu is compared by identity, so a different menu object that reuses the same
        // container id is still rejected.
        if (menu != session.menu || menu.containerId != session.containerId || !stillValid(menu, player)) {
            invalidate(player, session);
            return null;
        }
        MenuBoardAccess.SlotInfo current = MenuBoardAccess.resolveWithBoard(menu, session.menuSlot);
        // Any change to the board, or for authenticated boards to any stack in its group, made
        // outside Resolution.update makes the snapshots differ, and the token is dropped so the
        // client must open again.
        if (current == null || !current.sameGroup(session.info) || !sameSnapshot(session.snapshot, snapshot(current))) {
            invalidate(player, session);
            return null;
        }
        MenuBoardAccess.GroupPermissions permissions = MenuBoardAccess.permissions(menu, current, player.getUUID());
        if (!permissions.canRead()) {
            invalidate(player, session);
            return null;
        }
        // The snapshot was just found equal, so this only swaps in fresh copies; the expiry slides
        // forward by the full TTL from the current tick.
        session.info = current;
        session.snapshot = snapshot(current);
        session.expiresAt = player.serverLevel().getGameTime() + SESSION_TTL_TICKS;
        return new Resolution(player, target, session, current, permissions);
    }

    /**
     * Token zero closes whatever session the player has; a nonzero token closes only the matching
     * session, so a late close from an earlier screen cannot end a newer one.
     */
    public static void close(ServerPlayer player, long token) {
        synchronized (SESSIONS) {
            Session session = SESSIONS.get(player);
            if (session != null && (token == 0L || session.token == token)) {
                SESSIONS.remove(player);
            }
        }
    }

    /**
     * A validity check that throws counts as invalid, so open and resolve reject instead of
     * passing the exception on.
     */
    private static boolean stillValid(AbstractContainerMenu menu, ServerPlayer player) {
        try {
            return menu.stillValid(player);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Strictly greater, so the session is still usable on the exact tick stored in expiresAt.
     */
    private static boolean expired(Session session, ServerPlayer player) {
        return player.serverLevel().getGameTime() > session.expiresAt;
    }

    /**
     * Removes the entry only if it is still this session, so a session that another open call
     * stored in the meantime survives.
     */
    private static void invalidate(ServerPlayer player, Session session) {
        synchronized (SESSIONS) {
            if (SESSIONS.get(player) == session) {
                SESSIONS.remove(player);
            }
        }
    }

    /**
     * Authenticated boards snapshot their whole group and plain boards only their single stack;
     * the copies keep later in-place edits to the live stacks from changing the recorded state.
     */
    private static List<ItemStack> snapshot(MenuBoardAccess.SlotInfo info) {
        List<ItemStack> stacks = AFNItems.isAuthBoard(info.stack()) ? info.groupStacks() : List.of(info.stack());
        return stacks.stream().map(ItemStack::copy).toList();
    }

    /**
     * Order-sensitive: the same stacks in a different order count as a change.
     */
    private static boolean sameSnapshot(List<ItemStack> expected, List<ItemStack> actual) {
        if (expected.size() != actual.size()) {
            return false;
        }
        for (int index = 0; index < expected.size(); index++) {
            ItemStack left = expected.get(index);
            ItemStack right = actual.get(index);
            if (left.getCount() != right.getCount() || !ItemStack.isSameItemSameComponents(left, right)) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameBoard(ItemStack first, ItemStack second) {
        return first != null && second != null
                && first.getCount() == second.getCount()
                && ItemStack.isSameItemSameComponents(first, second);
    }

    public record Resolution(
            ServerPlayer player,
            BoardTarget target,
            Session session,
            MenuBoardAccess.SlotInfo info,
            MenuBoardAccess.GroupPermissions permissions
    ) {
        public ItemStack stack() {
            return info.stack();
        }

        public boolean canRead() {
            return permissions.canRead();
        }

        public boolean canWrite() {
            return info.canEdit(player) && permissions.canWrite();
        }

        public boolean canBind() {
            return info.canEdit(player) && permissions.canBind();
        }

        /**
         * Rejects non-board stacks, a switch between authenticated and plain boards, and hosts
         * that forbid editing. After the write, the session snapshot is rebuilt from the updated
         * info so the next resolve does not treat this write as an outside change.
         */
        public void update(ItemStack stack) {
            if (!AFNItems.isBoard(stack) || (AFNItems.isAuthBoard(info.stack()) != AFNItems.isAuthBoard(stack))
                    || !info.canEdit(player)) {
                throw new IllegalArgumentException("Invalid AFN menu board update");
            }
            ItemStack before = info.stack();
            info.set(stack, player);
            if (info.menu() instanceof ScheduleMenu schedule) {
                ScheduleBoardEdits.record(schedule, player, before, stack);
            }
            session.info = info;
            session.snapshot = MenuBoardSessions.snapshot(info);
            session.expiresAt = player.serverLevel().getGameTime() + SESSION_TTL_TICKS;
        }
    }

    /**
     * menu, containerId, menuSlot and token stay fixed for the session's life, while info,
     * snapshot and expiresAt are replaced on each successful resolve or update.
     */
    private static final class Session {
        private final AbstractContainerMenu menu;
        private final int containerId;
        private final int menuSlot;
        private MenuBoardAccess.SlotInfo info;
        private List<ItemStack> snapshot;
        private final long token;
        private long expiresAt;

        private Session(
                AbstractContainerMenu menu,
                int containerId,
                int menuSlot,
                MenuBoardAccess.SlotInfo info,
                List<ItemStack> snapshot,
                long token,
                long expiresAt
        ) {
            this.menu = menu;
            this.containerId = containerId;
            this.menuSlot = menuSlot;
            this.info = info;
            this.snapshot = snapshot;
            this.token = token;
            this.expiresAt = expiresAt;
        }

    }
}
