/*
 * `PanelLeverInput` runs on the sending side. `move` records the latest position, and `sample`
 * decides whether to emit a sequenced `Sample`, ending the session on release. `Receiver` keeps
 * one player and session at a time. It accepts only increasing sequence numbers, starts a session
 * only on a begin sample, and considers control live for a short tick lease after the last
 * accepted sample.
 */
package com.daltedex.compat.dashpanels;

import java.util.Objects;
import java.util.UUID;

/**
 * Buffers high-frequency 拉杆 input and sends at most one snapshot per frame after a moving pose, plus rare heartbeats.
 */
public final class PanelLeverInput {
    /**
     * About 16.7 ms between snapshots while the position is changing.
     */
    private static final long MOVE_INTERVAL_NANOS = 1_000_000_000L / 60L;
    /**
     * A 50 ms heartbeat interval while the position is unchanged.
     */
    private static final long HEARTBEAT_NANOS = 50_000_000L;

    public record Sample(UUID session, long sequence, double position, boolean first, boolean finished) {}

    private final UUID session;
    private double position;
    private double sentPosition;
    private long sequence;
    private long lastSample;
    private boolean sampled;
    private boolean finished;

    public PanelLeverInput(UUID session, double position) {
        this.session = Objects.requireNonNull(session);
        this.position = this.sentPosition = Math.clamp(Double.isFinite(position) ? position : 0, 0, 1);
    }

    public static double startPosition(double observed, double predicted, boolean pending, boolean stale) {
        // The predicted position is used only while a change is pending and not stale; otherwise
        // the observed value wins.
        double result = pending && !stale && Double.isFinite(predicted) ? predicted : observed;
        return Math.clamp(Double.isFinite(result) ? result : 0, 0, 1);
    }

    public void move(double value) {
        if(finished || !Double.isFinite(value)) return;
        position = Math.clamp(value, 0, 1);
    }

    public Sample sample(long now, boolean release) {
        return sample(now, release, false);
    }

    public Sample sample(long now, boolean release, boolean force) {
        if(finished) return null;
        // A release or a forced sample bypasses throttling, and the first sample is always sent.
        if(!release && !force && sampled) {
            boolean moved = Double.compare(position, sentPosition) != 0;
            long elapsed = now - lastSample;
            long interval = moved ? MOVE_INTERVAL_NANOS : HEARTBEAT_NANOS;
            // Negative elapsed time, meaning the clock went backwards, sends at once instead of
            // waiting.
            if(elapsed >= 0 && elapsed < interval) return null;
        }
        boolean first = sequence == 0;
        // Sequence numbers start at 1 and saturate at Long.MAX_VALUE rather than wrapping.
        if(sequence < Long.MAX_VALUE) ++sequence;
        sentPosition = position;
        lastSample = now;
        sampled = true;
        // After a release sample, `move` and `sample` do nothing for this instance.
        finished = release;
        return new Sample(session, sequence, position, first, release);
    }

    public static final class Receiver {
        private static final long LEASE_TICKS = 6;
        private UUID player;
        private UUID session;
        private long sequence;
        private long lastSampleTick;
        private boolean finished;

        public boolean accept(UUID player, UUID session, long sequence, boolean begin, boolean release) {
            return accept(player, session, sequence, begin, release, 0);
        }

        public boolean accept(UUID player, UUID session, long sequence, boolean begin, boolean release, long tick) {
            // Valid sequences start at 1, matching the sender.
            if(player == null || session == null || sequence < 1) return false;
            boolean current = player.equals(this.player) && session.equals(this.session);
            // For the current player and session, a sample is rejected once finished or when its
            // sequence does not increase. Any other player or session is accepted only with
            // `begin`, and it then replaces the previous one.
            if(current ? finished || sequence <= this.sequence : !begin) return false;
            this.player = player;
            this.session = session;
            this.sequence = sequence;
            finished = release;
            lastSampleTick = tick;
            return true;
        }

        public boolean active(long tick) {
            long age = tick - lastSampleTick;
            // Control stays active for at most 6 ticks after the last accepted sample, and is
            // inactive for earlier ticks. The five-argument `accept` records tick 0.
            return session != null && !finished && tick >= lastSampleTick && age >= 0 && age <= LEASE_TICKS;
        }

        public UUID session() { return session; }
        public long sequence() { return sequence; }
        public boolean finished() { return finished; }
    }
}
