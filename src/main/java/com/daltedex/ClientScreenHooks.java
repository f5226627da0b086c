/*
 * Holds replaceable static callbacks that other code calls to open screens or deliver received
 * payloads without referring to the handling code directly. Each slot starts as a no-op lambda, so
 * any call made before the matching install method runs is silently dropped. Install methods
 * overwrite a slot. The open, request and handle methods forward their arguments to whatever
 * callback is installed at the moment of the call.
 */
package com.daltedex;

import com.daltedex.network.BoardBoundPayload;
import com.daltedex.network.BoardMenuViewPayload;
import com.daltedex.network.BoardTarget;
import com.daltedex.network.hidden.HiddenTerminalFacesPayload;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public final class ClientScreenHooks {
    /**
     * Volatile, so a callback written by an install call on one thread is seen by a later forward
     * call on another thread without locking.
     */
    private static volatile Consumer<InteractionHand> heldOpener = ignored -> {};
    private static volatile BlockOpener blockOpener = (target, stack, editable) -> {};
    private static Consumer<BoardTarget> propulsionBoardRequester = target -> {};
    private static volatile Consumer<ItemStack> embeddedOpener = ignored -> {};
    private static volatile Consumer<BoardMenuViewPayload> menuBoardHandler = ignored -> {};
    private static volatile Consumer<BoardBoundPayload> boardBoundHandler = ignored -> {};
    private static volatile Consumer<HiddenTerminalFacesPayload> hiddenTerminalFacesHandler = ignored -> {};
    private static volatile Consumer<Boolean> hiddenTerminalCopyStatusHandler = ignored -> {};
    private static BiConsumer<BlockPos, String> wirelessTitleOpener = (pos, title) -> {};

    public static void installWirelessTitle(BiConsumer<BlockPos, String> opener) {
        wirelessTitleOpener = opener;
    }

    public static void openWirelessTitle(BlockPos pos, String title) {
        wirelessTitleOpener.accept(pos, title);
    }

    private static java.util.function.Consumer<BlockPos> throttleGrip = pos -> {};
    public static void installThrottleGrip(java.util.function.Consumer<BlockPos> start) {
        throttleGrip = start;
    }
    public static void startThrottleGrip(BlockPos pos) {
        throttleGrip.accept(pos);
    }

    private ClientScreenHooks() {
    }

    /**
     * Replaces only these four slots; the slots with their own installers keep their current
     * callbacks. Each argument must be non-null, because it is stored unchecked and invoked
     * directly by the matching forward method.
     */
    public static void install(Consumer<InteractionHand> held, BlockOpener block, Consumer<ItemStack> embedded,
            Consumer<BoardMenuViewPayload> menuBoard) {
        heldOpener = held;
        blockOpener = block;
        embeddedOpener = embedded;
        menuBoardHandler = menuBoard;
    }

    public static void openHeld(InteractionHand hand) {
        heldOpener.accept(hand);
    }

    public static void openBlock(BoardTarget target, ItemStack stack, boolean editable) {
        blockOpener.open(target, stack, editable);
    }

    public static void installPropulsionBoardRequester(Consumer<BoardTarget> requester) {
        propulsionBoardRequester = requester;
    }

    public static void requestPropulsionBoard(BoardTarget target) {
        propulsionBoardRequester.accept(target);
    }

    // The opener receives a copy of the stack, not the caller's instance.
    public static void openEmbedded(ItemStack stack) {
        // A null stack fails here with NullPointerException before the opener runs.
        embeddedOpener.accept(stack.copy());
    }

    public static void handleMenuBoardView(BoardMenuViewPayload payload) {
        menuBoardHandler.accept(payload);
    }

    public static void installBoardBound(Consumer<BoardBoundPayload> handler) {
        boardBoundHandler = handler;
    }

    public static void handleBoardBound(BoardBoundPayload payload) {
        boardBoundHandler.accept(payload);
    }

    public static void installHiddenTerminalFaces(Consumer<HiddenTerminalFacesPayload> handler) {
        // A null handler resets the slot to a no-op, so later payloads are dropped rather than
        // throwing.
        hiddenTerminalFacesHandler = handler == null ? ignored -> {} : handler;
    }

    public static void handleHiddenTerminalFaces(HiddenTerminalFacesPayload payload) {
        hiddenTerminalFacesHandler.accept(payload);
    }

    public static void installHiddenTerminalCopyStatus(Consumer<Boolean> handler) {
        hiddenTerminalCopyStatusHandler = handler == null ? ignored -> {} : handler;
    }

    public static void handleHiddenTerminalCopyStatus(boolean active) {
        // The primitive flag is autoboxed to Boolean to fit the Consumer slot.
        hiddenTerminalCopyStatusHandler.accept(active);
    }

    /**
     * A dedicated interface is needed because three arguments do not fit Consumer or BiConsumer;
     * the annotation makes the compiler reject a second abstract method, which keeps lambdas such
     * as the default in blockOpener valid.
     */
    @FunctionalInterface
    public interface BlockOpener {
        void open(BoardTarget target, ItemStack stack, boolean editable);
    }
}
