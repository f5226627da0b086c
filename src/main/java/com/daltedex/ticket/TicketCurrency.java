/*
 * Holds one currency pocket as an immutable value: a sample ticket, a decimal balance and a sorted
 * map from each denomination to a representative ticket. The update methods return new instances,
 * and the map is copied into an unmodifiable sorted view on construction. Static helpers parse,
 * format and compare amounts. Key identifies a currency by issuer plus an unordered pair of
 * frequency slots.
 */
package com.daltedex.ticket;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

public record TicketCurrency(TicketData sample, BigDecimal balance, NavigableMap<BigDecimal, TicketData> notes) {
    public static final int MAX_AMOUNT_LENGTH = 12296;
    public static final String SYMBOL = "\u0024";

    public TicketCurrency {
        // TreeMap orders by compareTo, so keys such as 5 and 5.00 share one entry.
        notes = Collections.unmodifiableNavigableMap(new TreeMap<>(notes));
    }

    static TicketCurrency empty(TicketData sample) {
        return new TicketCurrency(sample, BigDecimal.ZERO, new TreeMap<>());
    }

    /**
     * Stores the ticket as the example for its stripped value, so 5.00 becomes key 5, replacing
     * any earlier ticket of that value; the balance is unchanged.
     */
    TicketCurrency learn(TicketData ticket) {
        TreeMap<BigDecimal, TicketData> updated = new TreeMap<>(notes);
        updated.put(TicketType.amount(ticket.value()).stripTrailingZeros(), ticket);
        return new TicketCurrency(sample, balance, updated);
    }

    /**
     * Adds the balances; on equal denominations the source's ticket replaces this one's.
     */
    TicketCurrency credit(TicketCurrency source) {
        TreeMap<BigDecimal, TicketData> updated = new TreeMap<>(notes);
        updated.putAll(source.notes);
        return new TicketCurrency(sample, balance.add(source.balance), updated);
    }

    TicketCurrency withBalance(BigDecimal updated) {
        return new TicketCurrency(sample, updated.stripTrailingZeros(), notes);
    }

    /**
     * Returns the largest denomination not above the balance, or null if there is none. Example:
     * notes 1, 5 and 20 with balance 12 give 5.
     */
    public Map.Entry<BigDecimal, TicketData> largestAffordableNote() {
        return notes.floorEntry(balance);
    }

    /**
     * toPlainString undoes the exponent form that stripping can create: 100 strips to 1E+2 but
     * prints as 100.
     */
    public static String format(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    public static String withSymbol(String amount) {
        return amount + SYMBOL;
    }

    /**
     * Accepts only unsigned digits with an optional fraction, up to MAX_AMOUNT_LENGTH characters;
     * "007.50" parses to 7.5.
     */
    public static BigDecimal parseAmount(String input) {
        if (input.isEmpty() || input.length() > MAX_AMOUNT_LENGTH || !input.matches("[0-9]+(?:\\.[0-9]+)?"))
            throw new IllegalArgumentException("Invalid amount");
        return new BigDecimal(input).stripTrailingZeros();
    }

    /**
     * Values are compared with compareTo, so 5 and 5.00 count as the same denomination.
     */
    public static boolean sameDenomination(TicketData first, TicketData second) {
        return first.type() == TicketType.CURRENCY && second.type() == TicketType.CURRENCY
            && Key.of(first).equals(Key.of(second))
            && TicketType.amount(first.value()).compareTo(TicketType.amount(second.value())) == 0;
    }

    public record Key(UUID issuer, TicketData.TicketFrequency first, TicketData.TicketFrequency second) {
        public static Key of(TicketData ticket) {
            return new Key(ticket.owner(), ticket.first(), ticket.second());
        }

        /**
         * The two frequency slots form an unordered pair: (A, B) equals (B, A) for the same
         * issuer.
         */
        @Override
        public boolean equals(Object object) {
            return object instanceof Key(UUID otherIssuer, TicketData.TicketFrequency otherFirst, TicketData.TicketFrequency otherSecond)
                && (issuer.equals(otherIssuer) && (Objects.equals(first, otherFirst) && Objects.equals(second, otherSecond)
                    || Objects.equals(first, otherSecond) && Objects.equals(second, otherFirst)));
        }

        /**
         * Summing the hashes keeps swapped pairs on the same hash, consistent with equals.
         */
        @Override
        public int hashCode() {
            return issuer.hashCode() + Objects.hashCode(first) + Objects.hashCode(second);
        }
    }
}
