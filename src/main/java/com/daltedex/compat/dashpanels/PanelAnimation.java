package com.daltedex.compat.dashpanels;

/** Advances a visual in fixed simulation ticks instead of frame-dependent updates. */
public final class PanelAnimation {
    private final double rate;
    private double previous;
    private double current;
    private long lastTick;
    private boolean initialized;

    public PanelAnimation(double rate) {
        // Rate must be in (0, 1]; 1 jumps to the target in one tick.
        if (!Double.isFinite(rate) || rate <= 0 || rate > 1) {
            throw new IllegalArgumentException("Invalid chase rate");
        }
        this.rate = rate;
    }

    /** Applies the target once per game tick and remembers enough history for frame interpolation. */
    public void tick(double target, long gameTime) {
        if (!Double.isFinite(target)) {
            return;
        }
        target = Math.clamp(target, 0, 1);
        // The first tick, or time going backwards, snaps to the target with no animation.
        if (!initialized || gameTime < lastTick) {
            current = target;
            previous = target;
            lastTick = gameTime;
            initialized = true;
            return;
        }
        if (gameTime == lastTick) {
            return;
        }
        long elapsed = gameTime - lastTick;
        // Gaps over 256 ticks snap, since the remaining distance is negligible and pow would only
        // lose precision.
        if (elapsed <= 0 || elapsed > 256) {
            current = target;
            previous = target;
        } else {
            // Skipped ticks are applied in closed form: with rate 0.5 and elapsed 3, previous sits
            // at a quarter of the old gap, then current moves halfway further to an eighth.
            previous = elapsed == 1 ? current
                    : target + (current - target) * Math.pow(1 - rate, elapsed - 1);
            current = previous + (target - previous) * rate;
            // Snapping the last tiny gap lets the value reach the target exactly.
            if (Math.abs(current - target) < 1.0e-7) {
                current = target;
            }
        }
        lastTick = gameTime;
    }

    /** Samples only for display; movement still happens once per tick. */
    public double sample(float partialTick) {
        // Non-finite partial ticks sample the previous value.
        double factor = Float.isFinite(partialTick) ? Math.clamp(partialTick, 0f, 1f) : 0.0;
        return previous + (current - previous) * factor;
    }

    /** Jumps directly to the target without animating. */
    public void snap(double target, long gameTime) {
        if (!Double.isFinite(target)) {
            return;
        }
        current = previous = Math.clamp(target, 0, 1);
        lastTick = gameTime;
        initialized = true;
    }
}
