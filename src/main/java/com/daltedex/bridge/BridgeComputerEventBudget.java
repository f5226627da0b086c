package com.daltedex.bridge;

import java.util.HashSet;
import java.util.Set;

/**
 * Per-tick limiter for computer events. It is not synchronized, so callers must use it from one
 * thread.
 */
final class BridgeComputerEventBudget {
    private final int maximum;
    private final Set<String> seen = new HashSet<>();
    private long tick = Long.MIN_VALUE;

    BridgeComputerEventBudget(int maximum) {
        this.maximum = maximum;
    }

    // Allows each key once per tick, up to maximum distinct keys; the set resets when the tick changes.
    boolean reserve(long now, String key) {
        if (tick != now) {
            tick = now;
            seen.clear();
        }
        // A duplicate key or a full set both return false. A maximum of 0 or less rejects
        // everything.
        return seen.size() < maximum && seen.add(key);
    }
}
