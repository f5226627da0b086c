/*
 * Decides the outcome of an edit to a channel's Information value. merge compares the caller's
 * expected revision with the current one and either echoes the current state, reports a conflict
 * or returns the new value with the next revision. The Result it builds can then be written onto a
 * channel builder through apply, which refuses rejected merges.
 */
package com.daltedex.bridge.model;

import java.util.Objects;
import java.util.Optional;

/** Merges an Information value edit into a channel using an optimistic revision check. */
public final class BridgeChannelValueMerge {
    private BridgeChannelValueMerge() {
    }

    public enum Status {
        OK,
        REVISION_CONFLICT
    }

    /**
     * Absence is an explicit state, and the caller must prove optimistic concurrency for real edits.
     */
    public record Result(Status status, boolean present, InformationValue value,
            long revision, boolean changed) {
        /**
         * Present requires a value and absent forbids one. A negative revision is clamped to 0,
         * and a conflict result cannot claim a change.
         */
        public Result {
            status = Objects.requireNonNull(status, "Value merge status");
            if (present) {
                value = Objects.requireNonNull(value, "Present channel value");
            } else if (value != null) {
                throw new IllegalArgumentException("An absent merged value cannot carry data");
            }
            revision = Math.max(0L, revision);
            if (status != Status.OK && changed) {
                throw new IllegalArgumentException("A rejected merge cannot be changed");
            }
        }

        public Optional<InformationValue> optional() {
            return present ? Optional.of(value) : Optional.empty();
        }

        public boolean accepted() {
            return status == Status.OK;
        }

        /**
         * A present value is set and an absent one is cleared. The revision is then set in every
         * accepted case, even when nothing changed.
         */
        public BridgeChannel.Builder apply(final BridgeChannel.Builder builder) {
            Objects.requireNonNull(builder, "Channel builder");
            if (!accepted()) {
                throw new IllegalStateException("Cannot apply a rejected value merge");
            }
            if (present) {
                builder.informationValue(value);
            } else {
                builder.clearInformationValue();
            }
            return builder.informationRevision(revision);
        }
    }

    public static Result merge(final BridgeChannel current, final boolean valueDirty,
            final long expectedRevision, final boolean requestedPresent,
            final InformationValue requestedValue) {
        final var currentPresent = current != null && current.hasInformationValue();
        final var currentValue = currentPresent ? current.informationValue() : null;
        final var currentRevision = current == null ? 0L : current.informationRevision();
        // An untouched value skips the revision check and echoes the current state. A null current
        // channel counts as no value at revision 0.
        if (!valueDirty) {
            return new Result(Status.OK, currentPresent, currentValue, currentRevision, false);
        }
        // The request's shape is checked before the revision, so a malformed request throws even
        // when it is also stale.
        if (requestedPresent) {
            Objects.requireNonNull(requestedValue, "Requested channel value");
            if (!requestedValue.subtype().configurable()) {
                throw new IllegalArgumentException("Retired channel values are read only");
            }
        } else if (requestedValue != null) {
            throw new IllegalArgumentException("An absent requested value cannot carry data");
        }
        // A negative expected revision is clamped to 0. Example: with current revision 4, an
        // expected revision of 3 gives a conflict that still reports 4, while an expected 4 with a
        // new value gives 5.
        if (Math.max(0L, expectedRevision) != currentRevision) {
            return new Result(Status.REVISION_CONFLICT, currentPresent, currentValue,
                    currentRevision, false);
        }
        // Re-submitting the current state is accepted without advancing the revision.
        final var same = currentPresent == requestedPresent
                && (!currentPresent || currentValue.equals(requestedValue));
        if (same) {
            return new Result(Status.OK, currentPresent, currentValue, currentRevision, false);
        }
        // The revision saturates at Long.MAX_VALUE instead of wrapping.
        return new Result(Status.OK, requestedPresent, requestedValue,
                currentRevision == Long.MAX_VALUE ? Long.MAX_VALUE : currentRevision + 1L,
                true);
    }
}
