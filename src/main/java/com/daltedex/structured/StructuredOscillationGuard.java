package com.daltedex.structured;

import java.util.ArrayDeque;
import java.util.Objects;

/**
 * Counts one rule's semantic signal changes within a window and latches once the threshold is reached.
 */
public final class StructuredOscillationGuard {
    /**
     * Bump when the saved latch form changes.
     */
    public static final int STATE_VERSION = 3;

    /** Result of one observation. */
    public record Observation(boolean semanticChange, boolean newlyLatched, boolean latched) {}

    /**
     * Holds the distinct ticks of recent changes, oldest first, at most the threshold in count.
     */
    private final ArrayDeque<Long> changeTicks = new ArrayDeque<>();
    private boolean latched;
    private String latchedFingerprint = "";
    private String activeFingerprint = "";
    /**
     * Long.MIN_VALUE means no activity has been seen yet, so canReset refuses.
     */
    private long lastActivityTick = Long.MIN_VALUE;

    public boolean latched() { return latched; }
    public String latchedFingerprint() { return latchedFingerprint; }

    /** Restores the saved latch state; the change history starts empty. */
    public void restore(boolean storedLatch, String fingerprint, long now) {
        // Old change ticks would not be comparable after a reload, so history restarts while the
        // latch survives.
        changeTicks.clear();
        latched = storedLatch;
        latchedFingerprint = cleanFingerprint(fingerprint);
        activeFingerprint = latchedFingerprint;
        lastActivityTick = now;
    }

    /** Clears the change history and records activity at {@code now}. */
    public void activity(long now) {
        changeTicks.clear();
        recordActivity(now);
    }

    private void recordActivity(long now) {
        // If the clock goes backwards, stored ticks could count against a later window, so the
        // history is dropped.
        if (lastActivityTick != Long.MIN_VALUE && now < lastActivityTick) changeTicks.clear();
        lastActivityTick = now;
    }

    /** Restarts the change history when the fingerprint differs from the active one. */
    public void configurationChanged(String fingerprint, long now) {
        String safe = cleanFingerprint(fingerprint);
        // An equal fingerprint leaves the history in place, so calling this on every observation
        // is cheap.
        if (Objects.equals(activeFingerprint, safe)) return;
        activeFingerprint = safe;
        changeTicks.clear();
        activity(now);
    }

    /**
     * Records one semantic change and latches when the policy's threshold is reached within its window.
     */
    public Observation observe(long now, boolean semanticChange, String fingerprint,
                               StructuredRulesConfig.OscillationPolicy policy) {
        Objects.requireNonNull(policy, "oscillation policy");
        configurationChanged(fingerprint, now);
        // While latched, changes are not counted, and a latched guard never latches again.
        if (latched || !semanticChange) return new Observation(semanticChange, false, latched);

        recordActivity(now);
        // Example: with a window of 20 and now 100, ticks from 81 to 100 count.
        long oldest = now - policy.windowTicks() + 1L;
        while (!changeTicks.isEmpty() && changeTicks.peekFirst() < oldest) changeTicks.removeFirst();

        // Several changes in the same tick count once, so a single tick cannot latch alone.
        if (changeTicks.isEmpty() || changeTicks.peekLast() != now) changeTicks.addLast(now);
        while (changeTicks.size() > policy.changeThreshold()) changeTicks.removeFirst();

        // Example: with a threshold of 3, changes at ticks 5, 9 and 12 in a window of 10 latch on
        // the third.
        if (changeTicks.size() < policy.changeThreshold()) return new Observation(true, false, false);
        latched = true;
        latchedFingerprint = activeFingerprint;
        changeTicks.clear();
        return new Observation(true, true, true);
    }

    /** True only after the requested quiet interval ends inclusively. */
    public boolean canReset(long now, int stableTicks) {
        // A threshold below one, no recorded activity, or a clock earlier than the last activity
        // never allows a reset.
        if (!latched || stableTicks < 1 || lastActivityTick == Long.MIN_VALUE || now < lastActivityTick) return false;
        // Example: activity at 50 and 20 stable ticks allow a reset from tick 70 on.
        return now - lastActivityTick >= stableTicks;
    }

    public boolean resetExplicit(long now, String fingerprint, int stableTicks) {
        if (!canReset(now, stableTicks)) return false;
        latched = false;
        latchedFingerprint = "";
        activeFingerprint = cleanFingerprint(fingerprint);
        changeTicks.clear();
        lastActivityTick = now;
        return true;
    }

    /** Drops all state, including the latch. */
    public void clear() {
        changeTicks.clear();
        latched = false;
        latchedFingerprint = "";
        activeFingerprint = "";
        lastActivityTick = Long.MIN_VALUE;
    }

    private static String cleanFingerprint(String fingerprint) {
        // Blank or null fingerprints all map to the empty string, and longer ones are cut to 128
        // chars, so values sharing a 128-char prefix compare equal.
        return fingerprint == null || fingerprint.isBlank() ? "" :
            fingerprint.length() <= 128 ? fingerprint : fingerprint.substring(0, 128);
    }
}
