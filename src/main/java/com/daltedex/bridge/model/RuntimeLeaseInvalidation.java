/*
 * Grades which remote endpoint leases go stale when a channel's configuration changes. A different
 * id or operation (frequencies, secondary mode, frequency boards) stales everything. Otherwise,
 * changes to Synaxis receive, Synaxis publish or the cached information value's shape stale only
 * Synaxis leases.
 */
package com.daltedex.bridge.model;

import java.util.Objects;

/** Describes which remote endpoint leases become stale between two channel configurations. */
public enum RuntimeLeaseInvalidation {
    /** Keep all endpoint leases unchanged. */
    NONE,
    /** Only Synaxis-backed endpoint leases are stale. */
    SYNAXIS,
    /** Every endpoint lease is stale. */
    ALL;

    public static RuntimeLeaseInvalidation between(BridgeChannel previous, BridgeChannel next) {
        Objects.requireNonNull(previous, "Previous channel");
        Objects.requireNonNull(next, "Next channel");
        if (!previous.id().equals(next.id()) || !sameOperation(previous, next)) return ALL;
        // Toggling receive counts. While receive stays on, a format or boolean strength change
        // also counts; && binds tighter than ||, so that part applies only when both
        // configurations receive.
        boolean receiveSubscriptionChanged = previous.synaxisReceive() != next.synaxisReceive()
                || previous.synaxisReceive() && next.synaxisReceive()
                && (previous.synaxisReceiveFormat() != next.synaxisReceiveFormat()
                || previous.booleanStrength() != next.booleanStrength());
        boolean publishSourceChanged = previous.synaxisPublish() != next.synaxisPublish()
                || previous.synaxisPublish() && next.synaxisPublish()
                && previous.synaxisPublishFormat() != next.synaxisPublishFormat();
        boolean cachedValueShapeChanged = previous.hasInformationValue() != next.hasInformationValue()
                || previous.hasInformationValue() && next.hasInformationValue()
                && previous.informationSubtype() != next.informationSubtype();
        return receiveSubscriptionChanged || publishSourceChanged || cachedValueShapeChanged
                ? SYNAXIS : NONE;
    }

    private static boolean sameOperation(BridgeChannel previous, BridgeChannel next) {
        // Boards are compared with Objects.equals, so two null board values count as equal.
        return previous.primaryFrequency().equals(next.primaryFrequency())
                && previous.secondaryMode() == next.secondaryMode()
                && previous.secondaryFrequency().equals(next.secondaryFrequency())
                && Objects.equals(previous.frequencyBoards(), next.frequencyBoards());
    }
}
