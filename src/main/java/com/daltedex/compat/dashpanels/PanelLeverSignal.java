/*
 * `update` is called with the current tick and returns the redstone strength to emit. A value
 * change, or the end of a controlling period, starts a pulse that lasts two ticks, but only when
 * `resetOnChange` is set. A tick earlier than the previous update clears both the pulse and the
 * controlling state.
 */
package com.daltedex.compat.dashpanels;

/** Tracks the lever's redstone output, including a short pulse when its value changes or control ends. */
public final class PanelLeverSignal {
    private boolean initialized;
    private boolean pulse;
    private boolean controlling;
    private long lastUpdate;
    private long pulseStarted;

    public int update(long tick, boolean activating, boolean resetOnChange, boolean changedValue, int configuredStrength) {
        return update(tick, activating, resetOnChange, changedValue, false, configuredStrength);
    }

    public int update(long tick, boolean activating, boolean resetOnChange, boolean changedValue, boolean controlling, int configuredStrength) {
        // Detects a tick that is earlier than the last update.
        boolean movedBack = initialized && tick < lastUpdate;
        // A pulse ends when the tick goes backwards, when `resetOnChange` is off, or after it has
        // lasted two ticks.
        if(movedBack || !resetOnChange || pulse && elapsed(tick)) pulse = false;
        initialized = true;
        lastUpdate = tick;
        boolean nextControlling = !movedBack && resetOnChange && controlling;
        // A new pulse starts on a value change, or when the previous update was controlling and
        // this one is not.
        if(!movedBack && resetOnChange && (changedValue || (this.controlling && !nextControlling))) {
            pulse = true;
            pulseStarted = tick;
        }
        this.controlling = nextControlling;
        // Any of the activating, pulse or controlling states emits the configured strength clamped
        // to 0..15; otherwise the output is 0.
        return activating || pulse || this.controlling ? Math.clamp(configuredStrength, 0, 15) : 0;
    }

    public boolean expired(long tick) {
        return initialized && pulse && (tick < lastUpdate || elapsed(tick));
    }

    public boolean initialized() { return initialized; }

    public void reset() {
        initialized = false;
        controlling = false;
        pulse = false;
        lastUpdate = 0;
        pulseStarted = 0;
    }

    private boolean elapsed(long tick) {
        long age = tick - pulseStarted;
        // A pulse started at tick 100 is live at ticks 100 and 101 and has elapsed at 102. A tick
        // earlier than the start also counts as elapsed.
        return tick < pulseStarted || age < 0 || age >= 2;
    }
}
