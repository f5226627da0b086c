/*
 * Pairs a wireless payload with the strength of its source, and keeps one shared instance for "no
 * payload". The constructor ties the two fields together: no payload means strength 0, and a
 * payload needs a strength from 1 to 15.
 */
package com.daltedex.network;

/** Immutable strength-aware payload view. */
public record AFNWirelessPayloadSnapshot(AFNWirelessPayload payload, int sourceStrength) {
    private static final AFNWirelessPayloadSnapshot EMPTY = new AFNWirelessPayloadSnapshot(null, 0);

    public AFNWirelessPayloadSnapshot {
        if (payload == null) {
            if (sourceStrength != 0) {
                throw new IllegalArgumentException("An empty AFN payload snapshot has zero strength");
            }
        } else if (sourceStrength < 1 || sourceStrength > 15) {
            throw new IllegalArgumentException("AFN payload source strength must be between 1 and 15");
        }
    }

    public static AFNWirelessPayloadSnapshot empty() {
        return EMPTY;
    }

    /**
     * A null payload yields the shared empty snapshot whatever strength is passed, so of(null, 7)
     * does not throw where the constructor would.
     */
    public static AFNWirelessPayloadSnapshot of(AFNWirelessPayload payload, int sourceStrength) {
        return payload == null ? EMPTY : new AFNWirelessPayloadSnapshot(payload, sourceStrength);
    }

    public boolean present() {
        return payload != null;
    }
}
