/*
 * Keeps the current strength (1 to 15) that each source contributes to one channel, keyed by
 * source kind and id, and answers queries for the strongest one. Writers set, pulse or toggle
 * leases, and readers ask for maxima, counts or snapshots. Every method that takes a tick first
 * calls expire, so leases whose deadline has passed are dropped before the answer is computed. The
 * map is a plain HashMap with no locking.
 */
package com.daltedex.bridge.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Strongest-source lease store for one bridge channel. Each source holds at most one lease, which is either
 * continuous or expires at an absolute tick.
 */
public final class ChannelLeases {
    /**
     * Capacity counts distinct keys, so replacing an existing source's lease never hits this cap,
     * while a 257th new key makes requireCapacity throw IllegalStateException.
     */
    public static final int MAX_SOURCES = 256;

    /**
     * Pulse durations are clamped into 1..MAX_PULSE_TICKS, so a request of 5000 ticks lasts 1200
     * and a request of 0 lasts 1.
     */
    public static final int MAX_PULSE_TICKS = 1200;
    public static final int MAX_SOURCE_ID_LENGTH = 128;

    /**
     * Each key maps to exactly one lease; a continuous lease carries Long.MAX_VALUE as its expiry.
     */
    private final Map<SourceKey, Lease> leases = new HashMap<>();

    /** A source-unique lease. Strength zero means that source no longer emits. */
    public boolean set(SourceKind kind, String sourceId, int strength) {
        SourceKey key = key(kind, sourceId);
        int normalized = normalizeStrength(strength);
        // Strength is clamped to 0..15 first, so 20 stores 15 and -3 counts as zero. Zero removes
        // the lease and reports whether one existed; because the capacity check comes later, a
        // removal never throws.
        if (normalized == 0) return leases.remove(key) != null;
        requireCapacity(key);
        Lease next = new Lease(key, normalized, Long.MAX_VALUE);
        // put returns the prior lease or null, so the result is true only when the stored record
        // changes; repeating an identical set returns false.
        return !next.equals(leases.put(key, next));
    }

    /** A time bounded lease. Calling again before expiry replaces its strength and extends or shortens the deadline. */
    public boolean pulse(SourceKind kind, String sourceId, int strength, long currentTick, int durationTicks) {
        SourceKey key = key(kind, sourceId);
        int normalized = normalizeStrength(strength);
        if (normalized == 0) return leases.remove(key) != null;
        requireCapacity(key);
        int duration = Math.max(1, Math.min(MAX_PULSE_TICKS, durationTicks));
        // With currentTick 100 and duration 20 the expiry is 120, and expiredAt drops the lease
        // once the tick reaches 120. A negative tick counts as 0, and an overflowing sum saturates
        // to Long.MAX_VALUE, which continuous() then reports as continuous.
        long expiry = saturatedAdd(Math.max(0L, currentTick), duration);
        Lease next = new Lease(key, normalized, expiry);
        return !next.equals(leases.put(key, next));
    }

    /** Toggle clears any existing value; otherwise it creates a continuous lease of the requested strength. */
    public boolean toggle(SourceKind kind, String sourceId, int strength, long currentTick) {
        SourceKey key = key(kind, sourceId);
        // Expiring first means a pulse that has already lapsed is not found by the remove below,
        // so the toggle creates a fresh continuous lease instead of only clearing.
        expire(currentTick);
        // A removal returns false, so the result tells whether the source is on after the toggle;
        // a zero strength also returns false and stores nothing.
        if (leases.remove(key) != null) return false;
        int normalized = normalizeStrength(strength);
        if (normalized == 0) return false;
        requireCapacity(key);
        leases.put(key, new Lease(key, normalized, Long.MAX_VALUE));
        return true;
    }

    /** Clears one exact source. */
    public boolean clear(SourceKind kind, String sourceId) {
        return leases.remove(key(kind, sourceId)) != null;
    }

    /** Removes every lease with this source id, whatever its kind. */
    public int clearSource(String sourceId) {
        // An invalid id throws IllegalArgumentException here, just as key construction does in the
        // other methods.
        validateSourceId(sourceId);
        int before = leases.size();
        leases.keySet().removeIf(key -> key.sourceId().equals(sourceId));
        return before - leases.size();
    }

    /** Whether one exact source currently holds an unexpired lease. */
    public boolean contains(SourceKind kind, String sourceId, long currentTick) {
        expire(currentTick);
        return leases.containsKey(key(kind, sourceId));
    }

    public int clearKind(SourceKind kind) {
        Objects.requireNonNull(kind, "Source kind");
        int before = leases.size();
        leases.keySet().removeIf(key -> key.kind() == kind);
        return before - leases.size();
    }

    /** Drops every lease. */
    public int clearAll() {
        int count = leases.size();
        leases.clear();
        return count;
    }

    /**
     * Continuous leases are never removed; a timed lease is removed once currentTick reaches its
     * expiry. Returns the number dropped.
     */
    public int expire(long currentTick) {
        int before = leases.size();
        leases.values().removeIf(lease -> lease.expiredAt(currentTick));
        return before - leases.size();
    }

    public boolean isActive(long currentTick) {
        expire(currentTick);
        return !leases.isEmpty();
    }

    /**
     * Zero means no active lease, because every stored lease has a strength of at least 1.
     */
    public int maxStrength(long currentTick) {
        expire(currentTick);
        int maximum = 0;
        for (Lease lease : leases.values()) maximum = Math.max(maximum, lease.strength());
        return maximum;
    }

    /** Maximum level excluding one source kind. */
    public int maxStrengthExcluding(SourceKind excluded, long currentTick) {
        expire(currentTick);
        int maximum = 0;
        for (Lease lease : leases.values()) {
            // A null excluded kind skips nothing, because every key has a non-null kind.
            if (lease.key().kind() == excluded) continue;
            maximum = Math.max(maximum, lease.strength());
        }
        return maximum;
    }

    /** Maximum level excluding two source kinds. */
    public int maxStrengthExcluding(SourceKind first, SourceKind second, long currentTick) {
        expire(currentTick);
        int maximum = 0;
        for (Lease lease : leases.values()) {
            if (lease.key().kind() != first && lease.key().kind() != second) {
                maximum = Math.max(maximum, lease.strength());
            }
        }
        return maximum;
    }

    public int size(long currentTick) {
        expire(currentTick);
        return leases.size();
    }

    public List<Lease> snapshot(long currentTick) {
        expire(currentTick);
        List<Lease> copy = new ArrayList<>(leases.values());
        // Sorting by the kind's natural order and then by id gives the same order whatever the
        // HashMap iteration order is; the returned list is immutable.
        copy.sort(Comparator.comparing((Lease lease) -> lease.key().kind())
                .thenComparing(lease -> lease.key().sourceId()));
        return List.copyOf(copy);
    }

    private static SourceKey key(SourceKind kind, String sourceId) {
        return new SourceKey(kind, sourceId);
    }

    private void requireCapacity(SourceKey key) {
        if (!leases.containsKey(key) && leases.size() >= MAX_SOURCES) {
            throw new IllegalStateException("A bridge channel cannot retain more than " + MAX_SOURCES
                    + " runtime sources");
        }
    }

    private static void validateSourceId(String sourceId) {
        // Reuse the validation performed by record construction.
        new SourceKey(SourceKind.ADAPTER, sourceId);
    }

    private static int normalizeStrength(int strength) {
        return Math.max(0, Math.min(15, strength));
    }

    private static long saturatedAdd(long left, long right) {
        // Callers pass a positive right operand; when left exceeds Long.MAX_VALUE - right, the sum
        // is pinned at Long.MAX_VALUE instead of wrapping negative.
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    public record SourceKey(SourceKind kind, String sourceId) {
        public SourceKey {
            Objects.requireNonNull(kind, "Source kind");
            // Length is counted in UTF-16 chars, so each supplementary character counts twice and
            // 65 of them already exceed 128.
            if (sourceId == null || sourceId.isBlank() || sourceId.length() > MAX_SOURCE_ID_LENGTH) {
                throw new IllegalArgumentException("Source id must contain 1 to " + MAX_SOURCE_ID_LENGTH + " characters");
            }
            // Walks by code point so a surrogate pair is checked as one character; ISO control and
            // Unicode format characters are rejected.
            for (int offset = 0; offset < sourceId.length();) {
                int codePoint = sourceId.codePointAt(offset);
                if (Character.isISOControl(codePoint) || Character.getType(codePoint) == Character.FORMAT) {
                    throw new IllegalArgumentException("Source id contains unsafe characters");
                }
                offset += Character.charCount(codePoint);
            }
        }
    }

    public record Lease(SourceKey key, int strength, long expiresAtTick) {
        public Lease {
            Objects.requireNonNull(key, "Source key");
            // A strength of zero is never stored, because the public methods remove the lease
            // instead.
            if (strength < 1 || strength > 15) throw new IllegalArgumentException("Lease strength must be between 1 and 15");
            if (expiresAtTick < 0) throw new IllegalArgumentException("Lease expiry cannot be negative");
        }

        public boolean continuous() {
            // An expiry of Long.MAX_VALUE marks a lease that expiredAt never drops.
            return expiresAtTick == Long.MAX_VALUE;
        }

        public boolean expiredAt(long currentTick) {
            return !continuous() && currentTick >= expiresAtTick;
        }
    }
}
