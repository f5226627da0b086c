/*
 * Handles the client side of opening a board that sits in a slot of an open container menu.
 * request sends an open payload to the server and records a single Pending entry. accept matches
 * the server's reply by request id and then opens a ContainerFrequencyScreen over the container
 * screen, schedules a retry, or shows a status message. tick must run regularly: it fires
 * scheduled retries and drops requests that time out or whose screen or menu has gone. Only one
 * request is tracked at a time, so a new request replaces the old one and a late reply carrying
 * the old id is ignored.
 */
package com.daltedex.client;

import com.daltedex.AFNItems;
import com.daltedex.client.screen.ContainerFrequencyScreen;
import com.daltedex.network.BoardMenuOpenPayload;
import com.daltedex.network.BoardMenuViewPayload;
import com.daltedex.network.BoardTarget;
import com.daltedex.network.MenuBoardSessions;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ContainerBoardScreenController {
    /**
     * Seeded from the clock rather than from zero, and incrementAndGet gives each request a fresh
     * id.
     */
    private static final AtomicLong REQUEST_IDS = new AtomicLong(System.nanoTime());
    private static final long REQUEST_TIMEOUT_MS = 3_000L;
    private static final long SYNC_RETRY_DELAY_MS = 120L;
    private static final long THROTTLE_RETRY_DELAY_MS = 250L;
    private static final int MAX_SYNC_RETRIES = 5;
    private static final int MAX_THROTTLE_RETRIES = 4;

    /**
     * The one outstanding request, or null. It is replaced whole, never changed in place. A
     * retryAt of 0 means it is waiting for a reply; a positive retryAt is the time at which to
     * resend.
     */
    private static Pending pending;

    private ContainerBoardScreenController() {
    }

    public static boolean request(AbstractContainerScreen<?> screen, int menuSlot) {
        return request(screen, menuSlot, 0);
    }

    /**
     * Acts only when the given screen is the current screen and its menu is the player's open
     * container, so a screen that is no longer showing cannot send.
     */
    private static boolean request(AbstractContainerScreen<?> screen, int menuSlot, int retryCount) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getConnection() == null || minecraft.screen != screen
                || minecraft.player.containerMenu != screen.getMenu()) return false;
        AbstractContainerMenu menu = screen.getMenu();
        ItemStack visibleBoard = visibleBoard(menu, menuSlot);
        if (!AFNItems.isBoard(visibleBoard)) return false;

        long now = Util.getMillis();
        // A repeated request for the same screen, menu and slot returns true without sending while
        // a retry is scheduled or the earlier send is under 3000 ms old; for example, a second
        // click 500 ms after the first is absorbed.
        if (pending != null && pending.screen == screen && pending.menu == menu
                && pending.menuSlot == menuSlot
                && (pending.retryAt > 0L || now - pending.startedAt < REQUEST_TIMEOUT_MS)) return true;

        screen.setFocused(null);
        // The copy is the snapshot that later checks compare with the slot and with the server's
        // board.
        ItemStack requestedBoard = visibleBoard.copy();
        // Only authenticated boards can make isCheckingPermission report true.
        boolean authenticated = AFNItems.isAuthBoard(requestedBoard);
        long requestId = REQUEST_IDS.incrementAndGet();
        pending = new Pending(requestId, screen, menu, menuSlot, requestedBoard,
                authenticated, now, retryCount, 0L);
        PacketDistributor.sendToServer(new BoardMenuOpenPayload(
                menu.containerId, menuSlot, requestId, requestedBoard));
        return true;
    }

    public static void accept(BoardMenuViewPayload payload) {
        Pending request = pending;
        // A reply with a different id is dropped. A matching reply clears pending before any other
        // check, so it is handled only once.
        if (request == null || request.requestId != payload.requestId()) return;
        pending = null;

        Minecraft minecraft = Minecraft.getInstance();
        // If the player has switched screen or menu since sending, the reply is discarded with no
        // message.
        if (minecraft.player == null || minecraft.screen != request.screen
                || minecraft.player.containerMenu != request.menu
                || request.menu.containerId != request.screen.getMenu().containerId) return;

        if (payload.result() != MenuBoardSessions.Result.OK) {
            // INVALID is retried 120 ms later while retryCount is below 5 and the slot still holds
            // a stack equal to the snapshot.
            if (payload.result() == MenuBoardSessions.Result.INVALID
                    && request.retryCount < MAX_SYNC_RETRIES
                    && sameBoard(request.board, visibleBoard(request.menu, request.menuSlot))) {
                retryLater(request, SYNC_RETRY_DELAY_MS);
                return;
            }
            // THROTTLED is retried 250 ms later while retryCount is below 4.
            if (payload.result() == MenuBoardSessions.Result.THROTTLED
                    && request.retryCount < MAX_THROTTLE_RETRIES) {
                retryLater(request, THROTTLE_RETRY_DELAY_MS);
                return;
            }
            // When no retry applies, an action-bar message is shown: DENIED maps to
            // terminal_locked, THROTTLED to rate_limited, and every other result to
            // invalid_target.
            minecraft.player.displayClientMessage(Component.translatable(
                    payload.result() == MenuBoardSessions.Result.DENIED
                            ? "message.create_afn.terminal_locked"
                            : payload.result() == MenuBoardSessions.Result.THROTTLED
                            ? "message.create_afn.rate_limited"
                            : "message.create_afn.invalid_target"), true);
            return;
        }

        BoardTarget target = payload.target();
        // The target must name an in-range menu slot of this same container and carry a nonzero
        // session token, and the returned stack must be a board; otherwise the reply is silently
        // dropped.
        if (target == null || target.kind() != BoardTarget.Kind.MENU
                || target.containerId() != request.menu.containerId
                || target.menuSlot() < 0 || target.menuSlot() >= request.menu.slots.size()
                || target.sessionToken() == 0L || !AFNItems.isBoard(payload.board())) return;
        ItemStack visibleBoard = visibleBoard(request.menu, request.menuSlot);
        // On any mismatch a retry is scheduled while the slot holds some board, but that retry
        // only resends if the slot again equals the snapshot.
        if (!sameBoard(request.board, visibleBoard)
                || !sameBoard(request.board, payload.board())) {
            if (AFNItems.isBoard(visibleBoard) && request.retryCount < MAX_SYNC_RETRIES) {
                retryLater(request, SYNC_RETRY_DELAY_MS);
            }
            return;
        }
        minecraft.pushGuiLayer(new ContainerFrequencyScreen(request.screen, request.menu, target,
                payload.board(), payload.editable()));
    }

    public static void clear() {
        pending = null;
    }

    /**
     * The request id stays the same, so a late reply to the earlier send still matches. retryCount
     * is raised only when the resend actually happens.
     */
    private static void retryLater(Pending request, long delayMs) {
        pending = new Pending(request.requestId, request.screen, request.menu, request.menuSlot,
                request.board, request.authenticated, Util.getMillis(),
                request.retryCount, Util.getMillis() + delayMs);
    }

    public static void tick() {
        Pending request = pending;
        if (request == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Closing the screen, switching menu, or losing the player or connection abandons the
        // request.
        if (minecraft.player == null || minecraft.getConnection() == null
                || minecraft.screen != request.screen
                || minecraft.player.containerMenu != request.menu) {
            pending = null;
            return;
        }
        long now = Util.getMillis();
        // A scheduled retry resends once its time arrives. A plain 3000 ms timeout with no reply
        // resends only on the first attempt (retryCount 0); later attempts are simply dropped.
        if (request.retryAt > 0L && now >= request.retryAt) {
            pending = null;
            retrySameVisibleBoard(request);
        } else if (request.retryAt == 0L && now - request.startedAt >= REQUEST_TIMEOUT_MS) {
            pending = null;
            if (request.retryCount == 0) retrySameVisibleBoard(request);
        }
    }

    /**
     * True only while an authenticated request for this screen waits for a reply with no retry
     * scheduled, between 120 ms and 3000 ms after sending; for example, 50 ms gives false and 500
     * ms gives true.
     */
    public static boolean isCheckingPermission(AbstractContainerScreen<?> screen) {
        Pending request = pending;
        if (request == null || request.screen != screen) return false;
        long elapsed = Util.getMillis() - request.startedAt;
        return request.retryAt <= 0L && elapsed < REQUEST_TIMEOUT_MS
                && request.authenticated && elapsed >= SYNC_RETRY_DELAY_MS;
    }

    public static boolean canOpen(AbstractContainerScreen<?> screen, int menuSlot,
                                  ItemStack stack) {
        return AFNItems.isBoard(stack)
                && sameBoard(stack, visibleBoard(screen.getMenu(), menuSlot))
                && Minecraft.getInstance().player != null;
    }

    private static boolean sameBoard(ItemStack first, ItemStack second) {
        // Needs the same item, the same components and the same count; null on either side gives
        // false.
        return first != null && second != null && first.getCount() == second.getCount()
                && ItemStack.isSameItemSameComponents(first, second);
    }

    private static ItemStack visibleBoard(AbstractContainerMenu menu, int menuSlot) {
        // A null menu or an out-of-range slot yields ItemStack.EMPTY instead of throwing.
        return menu != null && menuSlot >= 0 && menuSlot < menu.slots.size()
                ? menu.slots.get(menuSlot).getItem() : ItemStack.EMPTY;
    }

    private static void retrySameVisibleBoard(Pending request) {
        ItemStack current = visibleBoard(request.menu, request.menuSlot);
        // Resends with retryCount + 1 only if the slot still holds the snapshot, otherwise the
        // request ends quietly; request may still refuse, for example if the screen is no longer
        // current.
        if (sameBoard(request.board, current)) {
            request(request.screen, request.menuSlot, request.retryCount + 1);
        }
    }

    private record Pending(long requestId, AbstractContainerScreen<?> screen,
                           AbstractContainerMenu menu, int menuSlot, ItemStack board,
                           boolean authenticated, long startedAt,
                           int retryCount, long retryAt) {
        private Pending {
            // Copies the board so that each record keeps its own stack.
            board = board.copy();
        }
    }
}
