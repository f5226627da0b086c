/*
 * Snapshot of what an endpoint hears: a strength from 0 to 15, an optional received value and a
 * non-negative change counter.
 */
package com.daltedex.api.channel;

import java.util.Objects;
import java.util.Optional;

/** Snapshot of the current reception for this endpoint. */
public record ChannelReception(int strength, Optional<ChannelReceivedValue> value, long changeVersion) {
    public ChannelReception {
        if (strength < 0 || strength > 15) {
            throw new IllegalArgumentException("AFN received strength must be between 0 and 15");
        }
        value = Objects.requireNonNull(value, "value");
        if (changeVersion < 0) {
            throw new IllegalArgumentException("AFN reception version cannot be negative");
        }
        // A value's source strength is at least 1, so this check also means any reception holding
        // a value is powered; a strength of 5 with a source strength of 7 throws.
        if (value.isPresent() && value.get().sourceStrength() > strength) {
            throw new IllegalArgumentException("AFN value source strength cannot exceed received strength");
        }
    }

    public boolean powered() {
        return strength > 0;
    }

    public boolean hasValue() {
        return value.isPresent();
    }
}
