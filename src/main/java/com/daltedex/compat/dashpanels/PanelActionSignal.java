/*
 * Keeps two independent states for a panel action: a toggle flag, and a momentary hold owned by
 * one player that lasts while heartbeats arrive within HOLD_TIMEOUT_TICKS (20 ticks). Each method
 * takes the current game tick, and expire clears a lapsed hold or pulse, returning true only when
 * state actually changed.
 */
package com.daltedex.compat.dashpanels;

import java.util.Objects;
import java.util.UUID;

/**
 * Tracks a toggle state and leased player holds that expire without heartbeats.
 */
public final class PanelActionSignal {
    public static final int HEARTBEAT_TICKS = 5;
    public static final int HOLD_TIMEOUT_TICKS = HEARTBEAT_TICKS * 4;

    private boolean enabled;
    private UUID holder;
    private boolean holding;
    private long refreshedAt;
    private long pressedAt;
    private boolean linger;

    public void restore(boolean enabled) {
        this.enabled = enabled;
        resetHold();
    }

    public void toggle() {
        enabled = !enabled;
    }

    /**
     * Fails while any lease is live, even the same player's; an expired lease is cleared first so
     * another player can take over.
     */
    public boolean hold(java.util.UUID player, long now) {
        Objects.requireNonNull(player);
        if (holding && !leaseValid(now)) {
            resetHold();
        }
        if (holding) {
            return false;
        }
        holder = player;
        holding = true;
        linger = false;
        refreshedAt = now;
        pressedAt = now;
        return true;
    }

    public boolean heartbeat(java.util.UUID player, long now) {
        if (!heldBy(player) || !leaseValid(now)) {
            return false;
        }
        refreshedAt = now;
        return true;
    }

    /**
     * Releasing on the press tick or the next one leaves a linger, e.g. pressed at 50 and released
     * at 51 reads active at 51 but not at 52.
     */
    public boolean release(java.util.UUID player, long now) {
        if (!heldBy(player)) {
            return false;
        }
        holding = false;
        holder = null;
        linger = minimumPulse(now);
        return true;
    }

    public boolean resetHold() {
        boolean changed = holding || linger;
        linger = false;
        holding = false;
        holder = null;
        return changed;
    }

    public boolean active(long now, boolean toggle) {
        return toggle ? enabled : holding ? leaseValid(now) : linger && minimumPulse(now);
    }

    public boolean expire(long now) {
        return (holding && !leaseValid(now) || linger && !minimumPulse(now)) && resetHold();
    }

    /**
     * A lease refreshed at 100 holds through tick 119 and lapses at 120.
     */
    private boolean leaseValid(long now) {
        // The non-negative check guards against overflow of the difference.
        return now >= refreshedAt && now - refreshedAt >= 0L && now - refreshedAt < HOLD_TIMEOUT_TICKS;
    }

    private boolean minimumPulse(long now) {
        return now == pressedAt || pressedAt != Long.MAX_VALUE && now == pressedAt + 1L;
    }

    public UUID holder() {
        return holder;
    }

    public boolean heldBy(UUID player) {
        return holding && holder.equals(player);
    }

    public boolean enabled() {
        return enabled;
    }
}
