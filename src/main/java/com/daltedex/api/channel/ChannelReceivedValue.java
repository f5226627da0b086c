/*
 * Value received from another endpoint, tagged with the sender's device and channel ids, a
 * revision and the strength it was sent with. The constructor rejects null or zero ids, a negative
 * revision, a strength outside 1 to 15 and a null value.
 */
package com.daltedex.api.channel;

import java.util.Objects;
import java.util.UUID;

/** Bounded decoded payload received from an origin channel. */
public record ChannelReceivedValue(UUID originDeviceId, UUID originChannelId,
        long revision, int sourceStrength, ChannelValue value) {
    private static final UUID NIL = new UUID(0L, 0L);

    public ChannelReceivedValue {
        if (originDeviceId == null || NIL.equals(originDeviceId)
                || originChannelId == null || NIL.equals(originChannelId)) {
            throw new IllegalArgumentException("AFN received value requires non-zero origin ids");
        }
        if (revision < 0) {
            throw new IllegalArgumentException("AFN received value revision cannot be negative");
        }
        if (sourceStrength < 1 || sourceStrength > 15) {
            throw new IllegalArgumentException("AFN received value source strength must be between 1 and 15");
        }
        value = Objects.requireNonNull(value, "value");
    }
}
