/*
 * Plans a payment of one currency amount out of a list of carrier stacks: loose currency tickets
 * plus wallet or card holder items whose pocket balance is backed by known note denominations.
 * plan gathers candidate notes and sources. When nothing is prioritized it tries to pay from a
 * single loose denomination, and otherwise it runs a bounded depth-first Search over note counts
 * in integer units. Search.withdraw then builds copies of the carriers, with loose stacks shrunk
 * and wallet balances reduced, and the stacks to hand over; the input list itself is not changed.
 * lotStep separately derives the smallest purchase multiple the carriers' denominations allow.
 */
package com.daltedex.ticket;

import com.daltedex.AFNItems;
import com.daltedex.item.TicketCardHolderItem;
import com.daltedex.item.TicketItem;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class TicketCarrierPayment {
    private static final int MAX_NOTES = 3564;
    private static final int MAX_CANDIDATES = 256;
    private static final int MAX_STEPS = 16_000;

    private TicketCarrierPayment() {}

    /**
     * Folds the GCD of every matching loose ticket value and every wallet note not above its
     * pocket balance into step, then returns step / gcd(step, quantity), the smallest n for which
     * n * quantity is a multiple of step. Example: notes 5 and 10 give step 5; quantity 2 gives 5
     * / gcd(5, 2) = 5, and 5 * 2 = 10 is payable. If no note matches, step stays zero and the
     * result is Integer.MAX_VALUE; larger results are clamped to it.
     */
    public static int lotStep(List<ItemStack> carriers, TicketCurrency.Key currency, BigDecimal quantity) {
        BigDecimal step = BigDecimal.ZERO;
        for (ItemStack carrier : carriers)
            if (carrier.getItem() instanceof TicketItem) {
                TicketData ticket = TicketData.fromStack(carrier).orElse(null);
                if (ticket != null && ticket.type() == TicketType.CURRENCY
                    && currency.equals(TicketCurrency.Key.of(ticket)))
                    step = gcd(step, TicketType.amount(ticket.value()));
            } else if ((carrier.is(AFNItems.TICKET_WALLET.get()) || carrier.getItem() instanceof TicketCardHolderItem)) {
                TicketWalletData wallet = TicketWalletData.read(carrier);
                if (wallet == null) continue;
                int index = wallet.findCurrency(currency);
                if (index < 0) continue;
                TicketCurrency balance = wallet.get(index).currency();
                // Only denominations up to the pocket balance count, since a larger note can never
                // be drawn from that pocket.
                for (BigDecimal value : balance.notes().headMap(balance.balance(), true).keySet())
                    step = gcd(step, value);
            }
        if (step.signum() == 0) return Integer.MAX_VALUE;
        return step.divideToIntegralValue(gcd(step, quantity))
            .min(BigDecimal.valueOf(Integer.MAX_VALUE)).intValueExact();
    }

    /**
     * Brings both values to their common, larger scale so setScale never rounds, then takes the
     * GCD of the unscaled integers. Example: 0.5 and 0.75 become 50 and 75 at scale 2, whose GCD
     * is 25, giving 0.25; gcd(0, x) is x, which lets lotStep start from zero.
     */
    private static BigDecimal gcd(BigDecimal left, BigDecimal right) {
        int scale = Math.max(left.scale(), right.scale());
        BigInteger a = left.setScale(scale).unscaledValue();
        BigInteger b = right.setScale(scale).unscaledValue();
        return new BigDecimal(a.gcd(b), scale);
    }

    /**
     * Same as the four-argument form with no slot prioritized.
     */
    @Nullable
    public static Payment plan(List<ItemStack> carriers, TicketCurrency.Key currency, BigDecimal needed) {
        return plan(carriers, currency, needed, 0);
    }

    /**
     * Returns null for a negative amount or when no exact combination is found within the limits.
     * Zero returns the carriers untouched with no notes. Slots with an index below prioritize
     * count as preferred: their notes are tried first and they disable the single-denomination
     * shortcut.
     */
    @Nullable
    public static Payment plan(List<ItemStack> carriers, TicketCurrency.Key currency, BigDecimal needed, int prioritize) {
        if (needed.signum() < 0) return null;
        if (needed.signum() == 0)
            return new Payment(List.copyOf(carriers), List.of());

        List<Note> notes = new ArrayList<>();
        List<Source> sources = new ArrayList<>();
        // Loose ticket slots are grouped by denomination, largest first, with prioritized slots
        // kept in their own map.
        TreeMap<BigDecimal, List<Integer>> simple = new TreeMap<>(Comparator.reverseOrder());
        TreeMap<BigDecimal, List<Integer>> preset = new TreeMap<>(Comparator.reverseOrder());
        BigDecimal available = BigDecimal.ZERO;
        // Raised to the largest scale seen among the amount and all denominations, so Search can
        // use exact unscaled integers.
        int scale = needed.scale();

        for (int slot = 0; slot < carriers.size(); slot++) {
            ItemStack carrier = carriers.get(slot);
            if (carrier.getItem() instanceof TicketItem) {
                TicketData ticket = TicketData.fromStack(carrier).orElse(null);
                if (ticket == null || ticket.type() != TicketType.CURRENCY
                    || !currency.equals(TicketCurrency.Key.of(ticket))) continue;
                BigDecimal value = TicketType.amount(ticket.value());
                // A loose ticket worth more than the amount is skipped, since the plan never gives
                // change; wallets are cut the same way below by needed.min(balance).
                if (value.compareTo(needed) > 0) continue;
                (slot < prioritize ? preset : simple).computeIfAbsent(value, key -> new ArrayList<>()).add(slot);
                scale = Math.max(scale, value.scale());
            } else if ((carrier.is(AFNItems.TICKET_WALLET.get()) || carrier.getItem() instanceof TicketCardHolderItem)) {
                TicketWalletData wallet = TicketWalletData.read(carrier);
                if (wallet == null) continue;
                int index = wallet.findCurrency(currency);
                if (index < 0) continue;
                TicketCurrency balance = wallet.get(index).currency();
                NavigableMap<BigDecimal, TicketData> values = balance.notes().headMap(needed.min(balance.balance()), true);
                if (values.isEmpty()) continue;
                for (Map.Entry<BigDecimal, TicketData> entry : values.entrySet()) {
                    // sources.size() is read before this wallet's Source is added at the end of
                    // the loop, so every note of this wallet points at that Source.
                    notes.add(new Note(sources.size(), entry.getKey(), MAX_NOTES,
                        TicketWalletData.stack(entry.getValue(), false)));
                    scale = Math.max(scale, entry.getKey().scale());
                }
                sources.add(new Source(slot, balance.balance(), wallet, index, List.of(), slot < prioritize));
                available = available.add(balance.balance());
            }
        }

        // Preset groups come before simple ones, and each map is already in descending value
        // order.
        List<Map.Entry<BigDecimal, List<Integer>>> groups = new ArrayList<>(preset.entrySet());
        groups.addAll(simple.entrySet());
        boolean presetFirst = !preset.isEmpty() || sources.stream().anyMatch(Source::preferred);
        for (Map.Entry<BigDecimal, List<Integer>> group : groups) {
            BigDecimal value = group.getKey();
            int count = 0;
            for (int slot : group.getValue()) {
                // Sums the stack counts of this denomination's slots, never exceeding MAX_NOTES.
                count += Math.min(MAX_NOTES - count, carriers.get(slot).getCount());
                if (count == MAX_NOTES) break;
            }
            BigDecimal[] division = needed.divideAndRemainder(value);
            // Shortcut: if the amount is an exact multiple of this value and enough tickets exist,
            // pay only with it; descending order makes this the largest such value. Example:
            // needed 30 with groups 20 (one ticket) and 10 (five): 30 / 20 leaves 10, so it is
            // skipped, then 30 / 10 = 3 with remainder zero and 3 <= 5, so three 10s are paid.
            if (!presetFirst && division[1].signum() == 0 && division[0].compareTo(BigDecimal.valueOf(count)) <= 0) {
                List<ItemStack> updated = new ArrayList<>(carriers);
                List<ItemStack> payment = new ArrayList<>();
                withdrawLoose(updated, payment, group.getValue(), division[0].intValueExact());
                return new Payment(List.copyOf(updated), List.copyOf(payment));
            }

            BigDecimal total = value.multiply(BigDecimal.valueOf(count));
            // A loose group becomes one note capped at its ticket count, with an empty sample and
            // a walletless Source whose balance is value times count.
            notes.add(new Note(sources.size(), value, count, ItemStack.EMPTY));
            sources.add(new Source(-1, total, null, -1, group.getValue(),
                group.getValue().getFirst() < prioritize));
            available = available.add(total);
        }

        // Also gives up when there are more than MAX_CANDIDATES notes to search.
        if (notes.isEmpty() || notes.size() > MAX_CANDIDATES || available.compareTo(needed) < 0) return null;
        // Preferred sources sort first; within that order, larger values come first, so Search
        // tries big notes early.
        notes.sort(Comparator.comparing((Note note) -> sources.get(note.source()).preferred()).reversed()
            .thenComparing(Note::value, Comparator.reverseOrder()));
        Search search = new Search(notes, sources, scale);
        // The amount becomes an integer at the common scale, and the total note count is capped at
        // MAX_NOTES.
        if (!search.solve(0, needed.setScale(scale).unscaledValue(), MAX_NOTES)) return null;
        return search.withdraw(carriers, sources);
    }

    /**
     * Takes count tickets from the candidate slots in order, putting a copy of each taken part
     * into payment and a reduced copy into carriers. A fully used slot gets a zero-count copy, and
     * the loop stops once count reaches zero.
     */
    private static void withdrawLoose(List<ItemStack> carriers, List<ItemStack> payment,
        List<Integer> candidates, int count) {
        for (int slot : candidates) {
            ItemStack carrier = carriers.get(slot);
            int amount = Math.min(count, carrier.getCount());
            payment.add(carrier.copyWithCount(amount));
            carriers.set(slot, carrier.copyWithCount(carrier.getCount() - amount));
            count -= amount;
            if (count == 0) return;
        }
    }

    /**
     * A loose group uses slot -1 and a null wallet and lists its slots; a wallet source keeps its
     * slot and pocket index, with no loose slots.
     */
    private record Source(int slot, BigDecimal balance, @Nullable TicketWalletData wallet, int pocket,
        List<Integer> looseSlots, boolean preferred) {}

    /**
     * source indexes the sources list; cap is the most notes of this value that may be used;
     * sample is the stack copied when paying from a wallet.
     */
    private record Note(int source, BigDecimal value, int cap, ItemStack sample) {}

    /**
     * values holds each note in integer units, suffix[i] the GCD and suffixTop[i] the largest of
     * values[i..end], balances what each source has left, and counts the chosen count per note.
     * steps is one budget shared by recursion and loop iterations.
     */
    private static final class Search {
        private final List<Note> notes;
        private final BigInteger[] values;
        private final BigInteger[] suffix;
        private final BigInteger[] suffixTop;
        private final BigInteger[] balances;
        private final int[] counts;
        private int steps;

        Search(List<Note> notes, List<Source> sources, int scale) {
            this.notes = notes;
            this.values = new BigInteger[notes.size()];
            this.suffix = new BigInteger[notes.size() + 1];
            this.suffixTop = new BigInteger[notes.size() + 1];
            // Wallet balances are truncated to the common scale, never rounded up. Example: 12.345
            // at scale 2 becomes 1234.
            this.balances = sources.stream().map(source -> source.balance()
                    .setScale(Math.max(scale, source.balance().scale()))
                    .movePointRight(scale).toBigInteger())
                .toArray(BigInteger[]::new);
            this.counts = new int[notes.size()];
            // The zero sentinel makes the GCD at the last index equal that note's own value.
            suffix[notes.size()] = BigInteger.ZERO;
            suffixTop[notes.size()] = BigInteger.ZERO;
            for (int index = notes.size() - 1; index >= 0; index--) {
                values[index] = notes.get(index).value().setScale(scale).unscaledValue();
                suffix[index] = values[index].gcd(suffix[index + 1]);
                suffixTop[index] = values[index].max(suffixTop[index + 1]);
            }
        }

        /**
         * Prunes a branch when notes or the count run out, the step budget is spent, the remainder
         * is not a multiple of the GCD of the notes left (values 5 and 10 can never reach 12), or
         * even the largest note used every remaining time falls short.
         */
        private boolean solve(int index, BigInteger remaining, int remainingCount) {
            if (remaining.signum() == 0) return true;
            if (index == notes.size() || remainingCount <= 0 || ++steps > MAX_STEPS
                || remaining.remainder(suffix[index]).signum() != 0
                || suffixTop[index].multiply(BigInteger.valueOf(remainingCount)).compareTo(remaining) < 0)
                return false;
            Note note = notes.get(index);
            BigInteger value = values[index];
            BigInteger balance = balances[note.source()];
            // The count is limited by the source's remaining balance, the remainder, the remaining
            // count and the note's cap.
            int max = balance.min(remaining).divide(value).min(BigInteger.valueOf(Math.min(remainingCount, note.cap())))
                .intValueExact();
            // The last note has to cover the remainder exactly with its largest allowed count.
            if (index == notes.size() - 1) {
                if (!value.multiply(BigInteger.valueOf(max)).equals(remaining)) return false;
                counts[index] = max;
                return true;
            }
            // Tries the largest count first and charges it to the shared source balance, so
            // several notes from one wallet cannot overdraw it. counts is written only on the way
            // back from success, so untouched notes keep zero.
            for (int count = max; count >= 0 && steps++ <= MAX_STEPS; count--) {
                BigInteger price = value.multiply(BigInteger.valueOf(count));
                balances[note.source()] = balance.subtract(price);
                if (solve(index + 1, remaining.subtract(price), remainingCount - count)) {
                    counts[index] = count;
                    return true;
                }
            }
            // Restores the source balance before reporting failure to the caller.
            balances[note.source()] = balance;
            return false;
        }

        @Nullable
        Payment withdraw(List<ItemStack> originals, List<Source> sources) {
            List<ItemStack> updated = new ArrayList<>(originals);
            List<ItemStack> payment = new ArrayList<>();
            BigDecimal[] withdrawn = new BigDecimal[sources.size()];
            for (int index = 0; index < counts.length; index++) {
                int count = counts[index];
                if (count == 0) continue;
                Note note = notes.get(index);
                Source source = sources.get(note.source());
                ItemStack sample = note.sample();
                if (source.wallet() == null) withdrawLoose(updated, payment, source.looseSlots(), count);
                else {
                    BigDecimal value = note.value().multiply(BigDecimal.valueOf(count));
                    BigDecimal total = withdrawn[note.source()];
                    withdrawn[note.source()] = total == null ? value : total.add(value);
                    for (int remaining = count; remaining > 0; remaining -= sample.getMaxStackSize())
                        payment.add(sample.copyWithCount(Math.min(remaining, sample.getMaxStackSize())));
                }
            }
            for (int index = 0; index < withdrawn.length; index++) {
                if (withdrawn[index] == null) continue;
                Source source = sources.get(index);
                TicketCurrency balance = source.wallet().get(source.pocket()).currency();
                source.wallet().setCurrency(source.pocket(),
                    balance.withBalance(balance.balance().subtract(withdrawn[index])));
                ItemStack updatedWallet = originals.get(source.slot()).copy();
                if (!source.wallet().save(updatedWallet)) return null;
                updated.set(source.slot(), updatedWallet);
            }
            return new Payment(List.copyOf(updated), List.copyOf(payment));
        }
    }

    /**
     * carriers are the updated copies of the input stacks; notes are the stacks handed over as
     * payment.
     */
    public record Payment(List<ItemStack> carriers, List<ItemStack> notes) {}
}
