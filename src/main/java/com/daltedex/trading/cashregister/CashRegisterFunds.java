/*
 * Keeps a cash register's stock of currency notes, the one currency they share and their running
 * total, and works out whether a purchase can be paid and what change comes back. Notes enter
 * through deposit, which merges them by denomination and adds their face value to the balance.
 * plan returns a Payment, and accept, called afterwards with the same price, replaces the stored
 * notes with that Payment's notes and adds the price. write and read round-trip the notes and
 * currency, and the balance is rebuilt from the notes on load.
 */
package com.daltedex.trading.cashregister;

import com.daltedex.AFNItems;
import com.daltedex.compat.create.TableClothPrices;
import com.daltedex.item.TicketCardHolderItem;
import com.daltedex.ticket.TicketCarrierPayment;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

final class CashRegisterFunds {
    private final List<ItemStack> notes = new ArrayList<>();
    /**
     * Set from the most recently deposited note and null until the first deposit; it stays set
     * when the notes run out, so later deposits must still match it.
     */
    @Nullable private TicketData currency;
    /**
     * Sum of face value times count over the stored notes, kept in step by deposit, accept and
     * removeFirst.
     */
    private BigDecimal balance = BigDecimal.ZERO;

    BigDecimal balance() { return balance; }
    ItemStack sample() { return notes.isEmpty() ? ItemStack.EMPTY : notes.getFirst().copyWithCount(1); }
    ItemStack first() { return notes.isEmpty() ? ItemStack.EMPTY : notes.getFirst().copy(); }
    static boolean canPresent(final ItemStack stack) { return TableClothPrices.currency(stack) != null || stack.is(AFNItems.TICKET_WALLET.get()) || stack.getItem() instanceof TicketCardHolderItem; }

    /**
     * Only items with currency data qualify, and once a currency is set the item's currency key
     * must equal it; the denomination may differ.
     */
    boolean accepts(final ItemStack stack) {
        final TicketData item = TableClothPrices.currency(stack);
        return item != null && (currency == null || TicketCurrency.Key.of(currency).equals(TicketCurrency.Key.of(item)));
    }

    boolean deposit(final ItemStack stack) {
        if (!accepts(stack) || stack.isEmpty()) return false;
        add(notes, stack);
        currency = TableClothPrices.currency(stack);
        balance = balance.add(value(stack));
        return true;
    }

    /**
     * Returns null when the register has no currency yet, nothing is held, the tender is in
     * another currency, or no note count lets the register make exact change.
     */
    @Nullable Payment plan(final ItemStack held, final BigDecimal price) {
        if (currency == null || held.isEmpty()) return null;
        final TicketCurrency.Key key = TicketCurrency.Key.of(currency);
        final TicketData tender = TableClothPrices.currency(held);
        if (tender != null) {
            if (!key.equals(TicketCurrency.Key.of(tender))) return null;
            final BigDecimal face = TicketType.amount(tender.value());
            // At most one maximum-size stack of the held notes is offered at once.
            final BigDecimal offered = BigDecimal.valueOf(Math.min(held.getCount(), held.getMaxStackSize()));
            // Example: price 7, face 5, balance 10 and 3 notes held give minimum ceil(7/5) = 2 and
            // limit min(floor(17/5), 3) = 3, so counts 2 and 3 are tried with change 3 and 8; the
            // limit keeps the change at or below the balance.
            final BigDecimal minimum = price.divide(face, 0, RoundingMode.CEILING);
            if (minimum.compareTo(offered) > 0) return null;
            final int limit = price.add(balance).divideToIntegralValue(face).min(offered).intValueExact();
            // Try note counts from the minimum upward until the register can make change.
            for (int count = minimum.intValueExact(); count <= limit; count++) {
                final BigDecimal change = face.multiply(BigDecimal.valueOf(count)).subtract(price);
                // Change is planned from the register's own notes; a null result means that amount
                // can't be formed, so the next count is tried.
                final TicketCarrierPayment.Payment payout = TicketCarrierPayment.plan(notes, key, change);
                if (payout == null) continue;
                // The register's remaining notes plus the tendered notes become its new contents.
                final List<ItemStack> received = new ArrayList<>(payout.carriers());
                add(received, held.copyWithCount(count));
                // rest stays in the player's hand, change goes to the player, and notes replaces
                // the register's contents in accept.
                return new Payment(held.copyWithCount(held.getCount() - count), payout.notes(), received);
            }
            return null;
        }
        // Wallets and card holders pay the full price from their own funds, so no change is given
        // and the debited notes join the register's current notes.
        if (!canPresent(held)) return null;
        final TicketCarrierPayment.Payment debit = TicketCarrierPayment.plan(List.of(held), key, price);
        if (debit == null) return null;
        final List<ItemStack> received = new ArrayList<>(notes);
        debit.notes().forEach(note -> add(received, note));
        return new Payment(debit.carriers().getFirst(), List.of(), received);
    }

    /**
     * Expects a Payment from plan for the same price; the stored notes are replaced rather than
     * merged, and empty stacks are dropped.
     */
    void accept(final Payment payment, final BigDecimal price) {
        notes.clear();
        for (ItemStack note : payment.notes()) if (!note.isEmpty()) notes.add(note);
        balance = balance.add(price);
    }

    List<ItemStack> notes() { return List.copyOf(notes); }
    /**
     * Needs at least one stored stack and count no larger than its size; the balance drops by
     * count times that stack's face value.
     */
    void removeFirst(final int count) {
        final ItemStack first = notes.getFirst();
        balance = balance.subtract(value(first.copyWithCount(count)));
        if (count == first.getCount()) notes.removeFirst();
        else notes.set(0, first.copyWithCount(first.getCount() - count));
    }

    /**
     * Merges offered into stacks of the same denomination, letting a stored count grow up to
     * Integer.MAX_VALUE, and appends what is left as a new stack, so stored counts can exceed an
     * item's normal stack size.
     */
    private static void add(final List<ItemStack> notes, final ItemStack offered) {
        final TicketData incoming = TableClothPrices.currency(offered);
        int remaining = offered.getCount();
        for (int i = 0; i < notes.size() && remaining > 0; i++) {
            final ItemStack stored = notes.get(i);
            final TicketData current = TableClothPrices.currency(stored);
            if (current == null || !TicketCurrency.sameDenomination(current, incoming)) continue;
            final int moved = Math.min(remaining, Integer.MAX_VALUE - stored.getCount());
            if (moved > 0) notes.set(i, offered.copyWithCount(stored.getCount() + moved));
            remaining -= moved;
        }
        if (remaining > 0) notes.add(offered.copyWithCount(remaining));
    }

    /**
     * Each stack is saved as a one-count item plus a separate Count so counts beyond the item's
     * stack limit survive; the balance is not saved.
     */
    void write(final CompoundTag tag, final HolderLookup.Provider registries) {
        if (currency != null) tag.put("Currency", currency.toTag());
        final ListTag contents = new ListTag();
        for (ItemStack note : notes) {
            final CompoundTag entry = new CompoundTag();
            entry.put("Note", note.copyWithCount(1).save(registries));
            entry.putInt("Count", note.getCount());
            contents.add(entry);
        }
        if (!contents.isEmpty()) tag.put("Cash", contents);
    }

    void read(final CompoundTag tag, final HolderLookup.Provider registries) {
        notes.clear();
        balance = BigDecimal.ZERO;
        // A missing or non-currency Currency tag leaves the currency unset, so the first loaded
        // note sets it.
        currency = TicketData.parse(tag.getCompound("Currency")).filter(data -> data.type() == TicketType.CURRENCY).orElse(null);
        for (Tag raw : tag.getList("Cash", Tag.TAG_COMPOUND)) {
            final CompoundTag entry = (CompoundTag) raw;
            final ItemStack note = ItemStack.parseOptional(registries, entry.getCompound("Note"));
            final int count = entry.getInt("Count");
            // Going through deposit drops entries with no count or another currency and rebuilds
            // the balance from face values.
            if (count > 0 && accepts(note)) deposit(note.copyWithCount(count));
        }
    }

    /**
     * The stack must carry currency data; callers pass stored or accepted notes.
     */
    private static BigDecimal value(final ItemStack notes) {
        return TicketType.amount(TableClothPrices.currency(notes).value())
            .multiply(BigDecimal.valueOf(notes.getCount()));
    }

    record Payment(ItemStack rest, List<ItemStack> change, List<ItemStack> notes) {}
}
