/*
 * Compiled matching key for a pair of link frequencies, deciding whether a receiver accepts a
 * transmitter. compile turns each frequency into a slot, either a plain frequency or a board with
 * compiled path expressions, and the constructor computes activity, indexed expressions and
 * authentication data once. accepts requires both keys active, the slots to match in order or,
 * when a board is present, crosswise, and the receiver's authentication locks to admit one owner
 * of the transmitter.
 */
package com.daltedex.network;

import com.daltedex.AFNItems;
import com.daltedex.data.BoardData;
import com.daltedex.data.FrequencyMatchMode;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.item.ItemStack;

public final class AFNKey {
    /**
     * Always two slots: index 0 from the first frequency of the couple, index 1 from the second.
     */
    private final Slot[] slots;
    private final boolean containsBoard;
    private final boolean active;
    private final List<IndexedExpression> indexedExpressions;
    /**
     * Board data of authenticated board slots; an empty list means the key imposes no ownership
     * requirement.
     */
    private final List<BoardData> authenticationLocks;
    private final List<UUID> authenticationOwners;

    private AFNKey(Slot first, Slot second) {
        this.slots = new Slot[] { first, second };
        this.containsBoard = first instanceof BoardSlot || second instanceof BoardSlot;
        // Starts false for a key with no board, so two plain frequencies never form an active key;
        // a board slot with no active paths also switches it off. Example: a board with one path
        // plus a plain frequency is active, while two boards where one has no paths is not.
        boolean active = this.containsBoard;
        List<IndexedExpression> indexed = new ArrayList<>();
        List<BoardData> locks = new ArrayList<>(2);
        List<UUID> owners = new ArrayList<>(2);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] instanceof BoardSlot board) {
                if (board.expressions.isEmpty())
                    active = false;
                for (FrequencyExpression.Compiled expression : board.expressions)
                    indexed.add(new IndexedExpression(i, expression, board.data.crossLayer()));
                if (board.authenticated) {
                    locks.add(board.data);
                    // Owners are de-duplicated, so two authenticated boards with the same owner
                    // contribute one entry.
                    board.data.owner().ifPresent(owner -> {
                        if (!owners.contains(owner)) owners.add(owner);
                    });
                }
            }
        }
        this.active = active;
        this.indexedExpressions = List.copyOf(indexed);
        this.authenticationLocks = List.copyOf(locks);
        this.authenticationOwners = List.copyOf(owners);
    }

    public static AFNKey compile(Couple<RedstoneLinkNetworkHandler.Frequency> frequencies) {
        return new AFNKey(
                compileSlot(frequencies.get(true)),
                compileSlot(frequencies.get(false))
        );
    }

    private static Slot compileSlot(RedstoneLinkNetworkHandler.Frequency frequency) {
        ItemStack stack = frequency.getStack();
        if (!AFNItems.isBoard(stack))
            return new VanillaSlot(frequency);
        BoardData data = BoardData.from(stack);
        // Paths that compile to an inactive expression are dropped here, so a board whose paths
        // are all inactive makes the key inactive.
        List<FrequencyExpression.Compiled> paths = data.settings().activePaths().stream()
                .map(FrequencyExpression::compile)
                .filter(FrequencyExpression.Compiled::active)
                .toList();
        return new BoardSlot(paths, data, AFNItems.isAuthBoard(stack));
    }

    public boolean containsBoard() { return containsBoard; }
    public boolean active() { return active; }
    public List<IndexedExpression> indexedExpressions() { return indexedExpressions; }

    public boolean accepts(AFNKey transmitter) {
        if (!active() || !transmitter.active())
            return false;

        return slotPairsAccept(
                slots[0], slots[1],
                transmitter.slots[0], transmitter.slots[1],
                containsBoard, transmitter.containsBoard, Slot::accepts
        ) && authenticationAllows(transmitter);
    }

    static <T> boolean slotPairsAccept(
            T receiverA, T receiverB,
            T transmitterA, T transmitterB,
            boolean receiverBoard,
            boolean transmitterBoard,
            BiPredicate<T, T> slotAccepts
    ) {
        if (slotAccepts.test(receiverA, transmitterA)
                && slotAccepts.test(receiverB, transmitterB))
            return true;
        // The swapped pairing is tried only when either side has a board. Example: receiver
        // (board, F) and transmitter (F, board) fail straight but pass swapped if the boards match
        // and both F are equal.
        return (receiverBoard || transmitterBoard)
                && slotAccepts.test(receiverA, transmitterB)
                && slotAccepts.test(receiverB, transmitterA);
    }

    private boolean authenticationAllows(AFNKey transmitter) {
        return authenticationSetsAccept(
                authenticationLocks,
                transmitter.authenticationOwners,
                BoardData::admitsTransmitterOwner
        );
    }

    /**
     * Passes if no locks exist; otherwise a single sender owner must be admitted by every lock.
     * Example: locks L1 and L2 with owners A and B, where L2 rejects A but both admit B, gives
     * true; a sender with no owners fails against any lock.
     */
    static <L, I> boolean authenticationSetsAccept(
            List<L> receiverLocks, List<I> senderOwners,
            BiPredicate<L, I> admits
    ) {
        if (receiverLocks.isEmpty())
            return true;
        for (I senderOwner : senderOwners) {
            boolean everyLockAdmitsSender = true;
            for (L lock : receiverLocks) {
                if (!admits.test(lock, senderOwner)) {
                    everyLockAdmitsSender = false;
                    break;
                }
            }
            if (everyLockAdmitsSender)
                return true;
        }
        return false;
    }

    public List<UUID> authOwners() { return authenticationOwners; }

    /**
     * Checks each receiver path against all transmitter paths, using the receiver's mode and
     * cross-layer setting.
     */
    static boolean boardPathsAccept(
            List<FrequencyExpression.Compiled> receiverPaths,
            FrequencyMatchMode receiverMode,
            boolean crossLayer,
            List<FrequencyExpression.Compiled> transmitterPaths
    ) {
        // Either side having no paths never matches, whatever the mode.
        if (receiverPaths.isEmpty() || transmitterPaths.isEmpty())
            return false;
        // A missing mode behaves as OR.
        FrequencyMatchMode mode = receiverMode == null ? FrequencyMatchMode.OR : receiverMode;
        for (FrequencyExpression.Compiled receiverPath : receiverPaths) {
            boolean pathAccepted = false;
            for (FrequencyExpression.Compiled transmitterPath : transmitterPaths) {
                if (receiverPath.matchesTransmitter(transmitterPath, crossLayer)) {
                    pathAccepted = true;
                    break;
                }
            }
            // OR returns on the first receiver path that any transmitter path matches; AND returns
            // false on the first that none matches. Example: receiver paths p1 and p2 where only
            // p1 matches gives true under OR and false under AND.
            if (mode == FrequencyMatchMode.OR && pathAccepted)
                return true;
            if (mode == FrequencyMatchMode.AND && !pathAccepted)
                return false;
        }
        // Reaching here means no OR match was found or every AND path matched, so the result is
        // true only for AND.
        return mode == FrequencyMatchMode.AND;
    }

    /**
     * Sealed so accepts only has to handle the two slot kinds.
     */
    private sealed interface Slot permits VanillaSlot, BoardSlot {
        boolean accepts(Slot transmitter);
    }

    /**
     * A plain slot matches only another plain slot with an equal frequency, never a board.
     */
    private record VanillaSlot(RedstoneLinkNetworkHandler.Frequency frequency) implements Slot {
        @Override public boolean accepts(Slot transmitter) {
            return transmitter instanceof VanillaSlot vanilla
                    && frequency.equals(vanilla.frequency);
        }
    }

    private record BoardSlot(
            List<FrequencyExpression.Compiled> expressions,
            BoardData data,
            boolean authenticated
    ) implements Slot {
        /**
         * Holds an unmodifiable list, so the caller cannot change the expressions after
         * compilation.
         */
        private BoardSlot {
            expressions = List.copyOf(expressions);
        }

        /**
         * Uses this receiver's match mode and cross-layer flag; the transmitter board's settings
         * are not consulted.
         */
        @Override public boolean accepts(Slot transmitter) {
            if (!(transmitter instanceof BoardSlot board))
                return false;
            return boardPathsAccept(
                    expressions, data.matchMode(), data.crossLayer(), board.expressions
            );
        }
    }

    /**
     * slot is the index (0 or 1) of the board the expression came from, and crossLayer is that
     * board's own setting.
     */
    public record IndexedExpression(
            int slot,
            FrequencyExpression.Compiled expression,
            boolean crossLayer
    ) {}
}
