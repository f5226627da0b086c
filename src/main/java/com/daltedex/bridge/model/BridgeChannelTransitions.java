package com.daltedex.bridge.model;

import java.util.Objects;

/** Explicit policy facts for changing a bridge channel's type or information subtype. */
public final class BridgeChannelTransitions {
    private BridgeChannelTransitions() {
    }

    /** Whether every open Synaxis port keeps a format that the target type and subtype support. */
    public static boolean openSynaxisPortsCompatible(final BridgeChannel current,
            final ChannelType targetType, final InformationSubtype targetSubtype) {
        Objects.requireNonNull(current, "Current channel");
        Objects.requireNonNull(targetType, "Target channel type");
        // Only Information channels carry a subtype; other types are checked as if TEXT, so a null
        // subtype is allowed for them.
        final var subtype = targetType == ChannelType.INFORMATION
                ? Objects.requireNonNull(targetSubtype, "Target information subtype")
                : InformationSubtype.TEXT;
        // With no open Synaxis ports any transition passes; otherwise each enabled direction must
        // keep a supported format, and a disabled direction is ignored.
        return current.openSynaxisPortCount() == 0
                || (!current.synaxisReceive() || BridgeChannel.supportsSynaxis(
                        targetType, subtype, current.synaxisReceiveFormat()))
                && (!current.synaxisPublish() || BridgeChannel.supportsSynaxis(
                        targetType, subtype, current.synaxisPublishFormat()));
    }

    /** Conversion must choose the replacement payload unless the current value already has the target subtype. */
    public static InformationValue informationValue(final BridgeChannel current,
            final InformationSubtype targetSubtype, final InformationValue replacement,
            final boolean replacementSpecified) {
        Objects.requireNonNull(current, "Current channel");
        Objects.requireNonNull(targetSubtype, "Target information subtype");
        // An explicit replacement always wins, but it must already carry the target subtype, so a
        // null or mismatched replacement is rejected.
        if (replacementSpecified) {
            if (replacement == null || replacement.subtype() != targetSubtype) {
                throw new IllegalArgumentException(
                        "Information replacement does not match target subtype");
            }
            return replacement;
        }
        // Without a replacement the current value is only kept when it exists and already has the
        // target subtype.
        if (!current.hasInformationValue()
                || current.informationSubtype() != targetSubtype) {
            throw new IllegalArgumentException(
                    "An explicit information replacement is required for this transition");
        }
        return current.informationValue();
    }

    /** Any payload change is a mutation and advances the revision; an equal payload keeps it. */
    public static long informationRevision(final BridgeChannel current,
            final InformationValue next) {
        Objects.requireNonNull(current, "Current channel");
        Objects.requireNonNull(next, "Next information value");
        // An equal payload keeps the stored revision unchanged, even if that revision is negative.
        if (current.hasInformationValue() && current.informationValue().equals(next)) {
            return current.informationRevision();
        }
        // Negative revisions restart from zero, so -5 becomes 1; the increment saturates at
        // Long.MAX_VALUE instead of wrapping.
        final var base = Math.max(0L, current.informationRevision());
        return base == Long.MAX_VALUE ? Long.MAX_VALUE : base + 1L;
    }
}
