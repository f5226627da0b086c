/*
 * An immutable wireless datagram. Its compact constructor throws before any instance exists if an
 * origin id is null or zero, the revision is negative, or the value is null.
 */
package com.daltedex.network;

import java.util.Objects;
import java.util.UUID;

/**
 * Wireless datagram tagged with its non-zero origin bridge and channel ids.
 */
public record AFNWirelessPayload(
        UUID originBridgeId,
        UUID originChannelId,
        long revision,
        AFNWirelessValue value
) {
    private static final UUID ZERO_UUID = new UUID(0L, 0L);

    /**
     * Valid origins are returned unchanged, and revision zero is accepted.
     */
    public AFNWirelessPayload {
        originBridgeId = requireOrigin(originBridgeId, "bridge");
        originChannelId = requireOrigin(originChannelId, "channel");
        if (revision < 0L) {
            throw new IllegalArgumentException("AFN wireless payload revision cannot be negative");
        }
        value = Objects.requireNonNull(value, "AFN wireless payload value");
    }

    private static UUID requireOrigin(UUID value, String label) {
        if (value == null || ZERO_UUID.equals(value)) {
            throw new IllegalArgumentException("AFN wireless payload " + label + " origin must be a non-zero UUID");
        }
        return value;
    }
}
