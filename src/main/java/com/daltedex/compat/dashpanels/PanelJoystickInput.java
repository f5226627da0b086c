/*
 * Holds the latest clamped stick position and trigger flag for one session. Callers feed move and
 * setTriggered freely and poll sample with a nanosecond clock, which returns a Sample only when
 * one is due and null otherwise. The disconnect sample is the last one ever returned.
 */
package com.daltedex.compat.dashpanels;

import java.util.Objects;
import java.util.UUID;

/** Coalesces joystick movement and trigger state into rate-limited, sequenced samples. */
public final class PanelJoystickInput {
    private static final long MOVE_NANOS = 1_000_000_000L / 60L;
    private static final long HEARTBEAT_NANOS = 1_000_000_000L / 20L;
    private final UUID session;
    private double x, y;
    private double sentX, sentY;
    private long sequence, lastSample;
    private boolean sampled, finished, triggered, sentTrigger;

    public record Sample(UUID session, long sequence, double x, double y, boolean triggered,
                         boolean first, boolean finished) {}

    public PanelJoystickInput(UUID session, double x, double y) {
        this.session = Objects.requireNonNull(session);
        // sentX/sentY start at the initial position, so it does not count as movement; a
        // non-finite start is ignored by move and leaves the position at 0, 0.
        move(x, y);
        sentX = this.x;
        sentY = this.y;
    }

    public void move(double x, double y) {
        if (finished || !Double.isFinite(x) || !Double.isFinite(y)) return;
        this.x = Math.clamp(x, 0.0D, 1.0D);
        this.y = Math.clamp(y, 0.0D, 1.0D);
    }

    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    public boolean triggered() {
        return triggered;
    }

    public Sample sample(long now, boolean disconnect) {
        if (finished) return null;
        if (disconnect) triggered = false;
        // A trigger change, a disconnect or the very first sample is sent at once. Otherwise a
        // moved stick waits about 1/60 s and a still one about 1/20 s between samples, and a clock
        // that went backwards sends immediately.
        if (!disconnect && sampled && triggered == sentTrigger) {
            long elapsed = now - lastSample;
            boolean position = x != sentX || y != sentY;
            if (elapsed >= 0L && elapsed < (position ? MOVE_NANOS : HEARTBEAT_NANOS)) return null;
        }
        boolean first = sequence == 0L;
        // The sequence stops at Long.MAX_VALUE instead of wrapping, and first is true only for the
        // sample numbered 1.
        if (sequence < Long.MAX_VALUE) sequence++;
        sentX = x; sentY = y; lastSample = now;
        sampled = true; sentTrigger = triggered; finished = disconnect;
        return new Sample(session, sequence, x, y, triggered, first, disconnect);
    }
}
