/*
 * Chooses how many notes of each denomination to hand out so their values add up to a payout
 * exactly and fit in the inventory, then inserts them. payout scales every amount to whole numbers
 * and builds a solver over the notes not above the amount, largest first. The solver runs a
 * depth-first search that prunes by gcd divisibility and by an upper bound on the value still
 * reachable. solve leaves its answer in counts for place to insert, and one step counter for the
 * whole solver aborts the search through SearchLimit.
 */
package com.daltedex.ticket;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import net.minecraft.world.item.ItemStack;

final class TicketNoteSolver {
    /** Search step budget before the payout search gives up. */
    private static final int MAX_STEPS = 16_000;

    private final List<Note> notes;
    private final BigInteger[] divisors;
    private final BigInteger[] maximum;
    private final SearchStep[] strides;
    private final int[] counts;
    private int steps;

    /**
     * Precomputes three arrays indexed by note i. divisors[i] is the gcd of all values from i on,
     * and maximum[i] is the value that fits in existing partial stacks from i on. strides[i] says
     * how counts for note i must step so the remainder stays divisible by divisors[i+1]. For
     * example, values 5 and 3 give gcds 1 and 3, a stride of 3 and an inverse of 2, since 5 × 2 =
     * 10 ≡ 1 mod 3.
     */
    private TicketNoteSolver(List<Note> notes) {
        this.notes = notes;
        counts = new int[notes.size()];
        strides = new SearchStep[notes.size()];
        divisors = new BigInteger[notes.size() + 1];
        maximum = new BigInteger[notes.size() + 1];
        // These zero sentinels make gcd(v, 0) = v for the last note and give the empty suffix zero
        // capacity.
        divisors[notes.size()] = BigInteger.ZERO;
        maximum[notes.size()] = BigInteger.ZERO;
        for (int i = notes.size() - 1; i >= 0; i--) {
            Note note = notes.get(i);
            divisors[i] = note.value.gcd(divisors[i + 1]);
            maximum[i] = maximum[i + 1].add(note.value.multiply(BigInteger.valueOf(note.room)));
            if (i + 1 < notes.size()) {
                BigInteger divisor = divisors[i], stride = divisors[i + 1].divide(divisor);
                BigInteger inverse = stride.equals(BigInteger.ONE) ? BigInteger.ZERO
                        : note.value.divide(divisor).modInverse(stride);
                strides[i] = new SearchStep(divisor, stride, inverse);
            }
        }
    }

    static TicketStorageTransfer.Status payout(TicketCurrency ledger, BigDecimal amount,
            TicketStorageInventory inventory, int committedSlot) {
        return payout(ledger, amount, inventory, committedSlot, false);
    }

    static TicketStorageTransfer.Status payout(TicketCurrency ledger, BigDecimal amount,
            TicketStorageInventory inventory, int committedSlot, boolean hotbarLinear) {
        NavigableMap<BigDecimal, TicketData> available = ledger.notes()
                .headMap(amount, true)
                .descendingMap();
        if (available.isEmpty()) return TicketStorageTransfer.Status.INEXACT;
        // A common scale turns decimals into whole numbers: paying 2.5 with notes 1 and 0.5
        // becomes target 25 with values 10 and 5.
        int scale = Math.max(amount.scale(), available.keySet().stream()
                .mapToInt(BigDecimal::scale).max().orElse(0));
        BigInteger target = amount.setScale(scale).unscaledValue();
        List<Note> candidates = new ArrayList<>();
        for (var entry : available.entrySet()) {
            ItemStack stack = TicketWalletData.stack(entry.getValue(), false);
            candidates.add(new Note(entry.getKey().setScale(scale).unscaledValue(),
                    stack, inventory.existingRoom(stack)));
        }
        TicketNoteSolver solver = new TicketNoteSolver(candidates);
        try {
            if (!solver.solve(0, target, inventory.freeSlots())) {
                // When the free slots are not enough, the result is INVENTORY_FULL if the target
                // exceeds the largest note times 99 × 36, or if the search succeeds with 36 free
                // slots. Only otherwise is it INEXACT. This second search keeps counting from the
                // first search's steps.
                if (target.compareTo(candidates.getFirst().value.multiply(BigInteger.valueOf(99L * 36L))) > 0
                        || solver.solve(0, target, 36)) {
                    return TicketStorageTransfer.Status.INVENTORY_FULL;
                }
                return TicketStorageTransfer.Status.INEXACT;
            }
        } catch (SearchLimit ignored) {
            return TicketStorageTransfer.Status.SEARCH_LIMIT;
        }
        // Preferred placement runs on a copy and is committed with use only if every note fits, so
        // a failed attempt changes nothing before the plain placement.
        if (committedSlot >= 0 || hotbarLinear) {
            TicketStorageInventory preferred = inventory.copy();
            if (solver.place(preferred, committedSlot, hotbarLinear)) {
                inventory.use(preferred);
                return TicketStorageTransfer.Status.OK;
            }
        }
        if (!solver.place(inventory, -1, false)) return TicketStorageTransfer.Status.INVENTORY_FULL;
        return TicketStorageTransfer.Status.OK;
    }

    private boolean solve(int index, BigInteger remaining, int freeSlots) {
        // Later counts are zeroed so notes the search never reached are not placed with stale
        // values.
        if (remaining.signum() == 0) {
            Arrays.fill(counts, index, counts.length, 0);
            return true;
        }
        if (index == notes.size()) return false;
        if (++steps > MAX_STEPS) throw new SearchLimit();
        Note note = notes.get(index);
        // Prunes when even filling every free slot cannot reach the remainder, or when the
        // remainder is not a multiple of the gcd of the remaining values.
        if (remaining.compareTo(upperBound(index, freeSlots)) > 0
                || !remaining.remainder(divisors[index]).equals(BigInteger.ZERO)) return false;
        int slotCapacity = note.stack.getMaxStackSize();
        int availableItems = note.room + freeSlots * slotCapacity;
        // The largest usable count, limited by the remainder and by how many items fit in partial
        // stacks plus free slots.
        int maximum = remaining.divide(note.value).min(BigInteger.valueOf(availableItems)).intValueExact();
        if (index + 1 == notes.size()) {
            if (maximum == 0) return false;
            if (note.value.multiply(BigInteger.valueOf(maximum)).equals(remaining)) {
                counts[index] = maximum;
                return true;
            }
            return false;
        }
        SearchStep step = strides[index];
        // Picks the largest count up to maximum that leaves a remainder divisible by the next gcd.
        // With values 5 and 3 and remainder 14, maximum is 2 and 14 × 2 mod 3 = 1. That gives
        // count 2 − ((2 − 1) mod 3) = 1, leaving 9 for three 3s.
        BigInteger count = step.stride.equals(BigInteger.ONE)
                ? BigInteger.valueOf(maximum)
                : BigInteger.valueOf(maximum).subtract(BigInteger.valueOf(maximum).subtract(
                remaining.divide(step.factor).multiply(step.inverse).mod(step.stride)).mod(step.stride));
        // A negative count means no count up to maximum has the needed residue.
        if (count.signum() < 0) return false;
        // Capping the step at maximum + 1 makes the loop run only once when the stride exceeds
        // every usable count.
        int strideValue = step.stride.min(BigInteger.valueOf(maximum + 1L)).intValueExact();
        for (int value = count.intValueExact(); value >= 0; value -= strideValue) {
            if (++steps > MAX_STEPS) throw new SearchLimit();
            BigInteger next = remaining.subtract(note.value.multiply(BigInteger.valueOf(value)));
            // Only items beyond the note's partial-stack room need new slots. With room 10, 100
            // items and a stack size of 64, this is ceil(90 / 64) = 2 slots.
            int used = Math.ceilDiv(Math.max(0, value - note.room), slotCapacity);
            if (next.compareTo(upperBound(index + 1, freeSlots - used)) <= 0
                    && solve(index + 1, next, freeSlots - used)) {
                counts[index] = value;
                return true;
            }
        }
        return false;
    }

    private BigInteger upperBound(int index, int freeSlots) {
        Note note = notes.get(index);
        // Adds what the free slots would hold if filled with this note, the largest value left, to
        // the partial-stack capacity from this note on.
        return maximum[index].add(note.value.multiply(BigInteger.valueOf(
                (long) freeSlots * note.stack.getMaxStackSize())));
    }

    private boolean place(TicketStorageInventory inventory, int preferredSlot, boolean preferHotbar) {
        for (int i = 0; i < counts.length; i++) {
            // Stops at the first insert that fails and reports that the counts do not fit.
            if (counts[i] > 0 && !inventory.insert(notes.get(i).stack, counts[i], -1,
                    preferredSlot, preferHotbar)) return false;
        }
        return true;
    }

    private record Note(BigInteger value, ItemStack stack, int room) {
    }

    private static final class SearchLimit extends RuntimeException {
        SearchLimit() {
            // With no message, cause, suppression or stack trace the throw stays cheap; it only
            // unwinds the search.
            super(null, null, false, false);
        }
    }

    /**
     * factor is the gcd at this note, and stride is the next gcd divided by it. inverse is the
     * value divided by factor, inverted mod stride, or zero when stride is 1.
     */
    private record SearchStep(BigInteger factor, BigInteger stride, BigInteger inverse) {
    }
}
