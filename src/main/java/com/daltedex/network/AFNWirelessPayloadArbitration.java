/*
 * Chooses one wireless payload from competing sources by a fixed precedence. Higher strength wins,
 * then the lower origin bridge id, then the lower channel id, then the higher revision, then the
 * smaller value. select applies that rule across a list of candidates. selectValid first drops any
 * snapshot stronger than what its side actually received, then applies the same rule to the two
 * that survive. Only a full tie leaves the earlier incumbent in place.
 */
package com.daltedex.network;

import java.util.List;

// AFN payload arbitration selects a deterministic datagram; it is not authorization by channel owner.
public final class AFNWirelessPayloadArbitration {
    private AFNWirelessPayloadArbitration() {
    }

    /**
     * Strength is checked against 0..15 at construction; zero passes here but select skips it.
     */
    record Candidate(int strength, AFNWirelessPayload payload) {
        Candidate {
            if (strength < 0 || strength > 15) {
                throw new IllegalArgumentException(
                        "AFN contribution strength must be between 0 and 15");
            }
        }
    }

    static AFNWirelessPayloadSnapshot select(Iterable<Candidate> candidates) {
        // Starting from strength 0 and no payload means that when nothing qualifies, the snapshot
        // is built from null and 0.
        int bestStrength = 0;
        AFNWirelessPayload best = null;
        if (candidates != null) {
            for (Candidate candidate : candidates) {
                if (candidate == null
                        || candidate.strength() <= 0
                        || candidate.payload() == null) {
                    continue;
                }
                if (preferred(
                        candidate.strength(),
                        candidate.payload(),
                        bestStrength,
                        best)) {
                    bestStrength = candidate.strength();
                    best = candidate.payload();
                }
            }
        }
        return AFNWirelessPayloadSnapshot.of(best, bestStrength);
    }

    /**
     * Drops a snapshot whose source strength exceeds the received strength clamped to 0..15.
     */
    public static AFNWirelessPayloadSnapshot validAtReceivedStrength(
            AFNWirelessPayloadSnapshot snapshot,
            int receivedStrength
    ) {
        AFNWirelessPayloadSnapshot safe = snapshot == null
                ? AFNWirelessPayloadSnapshot.empty() : snapshot;
        // Example: a snapshot with source strength 12 survives a received strength of 20, which is
        // clamped to 15, but is dropped at a received strength of 9.
        int boundedStrength = Math.max(0, Math.min(15, receivedStrength));
        return safe.present() && safe.sourceStrength() > boundedStrength
                ? AFNWirelessPayloadSnapshot.empty() : safe;
    }

    public static AFNWirelessPayloadSnapshot selectValid(
            int firstReceivedStrength,
            AFNWirelessPayloadSnapshot first,
            int secondReceivedStrength,
            AFNWirelessPayloadSnapshot second
    ) {
        AFNWirelessPayloadSnapshot validFirst = validAtReceivedStrength(first, firstReceivedStrength);
        AFNWirelessPayloadSnapshot validSecond = validAtReceivedStrength(second, secondReceivedStrength);
        // When both survive, the second replaces the first only if it is strictly preferred, so a
        // complete tie returns the first.
        if (!validSecond.present()) return validFirst;
        if (!validFirst.present()) return validSecond;
        return preferred(
                validSecond.sourceStrength(),
                validSecond.payload(),
                validFirst.sourceStrength(),
                validFirst.payload()
        ) ? validSecond : validFirst;
    }

    public static boolean preferred(
            int candidateStrength,
            AFNWirelessPayload candidate,
            int incumbentStrength,
            AFNWirelessPayload incumbent
    ) {
        // A null candidate or one with strength 0 or less never wins, and any valid candidate
        // beats an absent incumbent.
        if (candidate == null || candidateStrength <= 0) return false;
        if (incumbent == null) return true;
        if (candidateStrength != incumbentStrength) {
            return candidateStrength > incumbentStrength;
        }
        // Equal strengths fall back to UUID.compareTo order with lower ids first. For example, at
        // equal strength 7 the payload with the smaller bridge id wins whatever its revision.
        int comparison = candidate.originBridgeId().compareTo(incumbent.originBridgeId());
        if (comparison != 0) return comparison < 0;
        comparison = candidate.originChannelId().compareTo(incumbent.originChannelId());
        if (comparison != 0) return comparison < 0;
        if (candidate.revision() != incumbent.revision()) {
            return candidate.revision() > incumbent.revision();
        }
        return compareValue(candidate.value(), incumbent.value()) < 0;
    }

    /**
     * Orders by kind first, then inside matching Real, Text or Bool values, and any other pairing
     * compares equal. Real components compare pairwise with Double.compare, and a shorter list
     * that is a prefix comes first, so [1.0, 2.0] precedes [1.0, 2.0, 0.0]. Text uses
     * String.compareTo, and Bool puts false before true.
     */
    private static int compareValue(AFNWirelessValue first, AFNWirelessValue second) {
        int comparison = first.kind().compareTo(second.kind());
        if (comparison != 0) return comparison;
        if (first instanceof AFNWirelessValue.Real left
                && second instanceof AFNWirelessValue.Real right) {
            List<Double> leftValues = left.components();
            List<Double> rightValues = right.components();
            int common = Math.min(leftValues.size(), rightValues.size());
            for (int index = 0; index < common; index++) {
                comparison = Double.compare(
                        leftValues.get(index).doubleValue(),
                        rightValues.get(index).doubleValue());
                if (comparison != 0) return comparison;
            }
            return Integer.compare(leftValues.size(), rightValues.size());
        }
        if (first instanceof AFNWirelessValue.Text left
                && second instanceof AFNWirelessValue.Text right) {
            return left.value().compareTo(right.value());
        }
        if (first instanceof AFNWirelessValue.Bool left
                && second instanceof AFNWirelessValue.Bool right) {
            return Boolean.compare(left.value(), right.value());
        }
        return 0;
    }
}
