/*
 * Describes the result of a configuration write: it applied, changed nothing, or was refused. Each
 * result carries a reason code, free-text detail and the id of the handling adapter. The compact
 * constructor replaces a null outcome, reason or detail, so summary can always format them.
 * adapterId may stay null, and callers fill it in later with withAdapter.
 */
package com.daltedex.machineconfig;

import java.util.Locale;

public record MachineConfigResult(Outcome outcome,
                                   Reason reason,
                                   String detail,
                                   String adapterId) {

    public enum Outcome {
        ACCEPTED,
        UNCHANGED,
        REJECTED
    }

    public enum Reason {
        NONE,
        MISSING_VALUE,
        BAD_JSON,
        UNKNOWN_FIELD,
        BAD_TYPE,
        OUT_OF_RANGE,
        UNKNOWN_ENUM,
        UNKNOWN_VALUE,
        BAD_GEOMETRY,
        OUT_OF_WORLD,
        AMBIGUOUS_TARGET,
        UNSUPPORTED_TARGET,
        UNSUPPORTED_OP,
        TARGET_NOT_FOUND,
        FORBIDDEN_TARGET,
        BUSY,
        CORRUPT_STATE,
        UNSAFE_DIRECTION,
        INTERNAL_ERROR;

        /**
         * Lowercases the constant name, so OUT_OF_RANGE gives "out_of_range".
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * A null outcome counts as REJECTED, so a result built without an outcome is treated as a
     * refusal.
     */
    public MachineConfigResult {
        outcome = outcome == null ? Outcome.REJECTED : outcome;
        reason = reason == null ? Reason.NONE : reason;
        detail = detail == null ? "" : detail;
    }

    public static MachineConfigResult accepted(String adapterId) {
        return new MachineConfigResult(Outcome.ACCEPTED, Reason.NONE, "", adapterId);
    }

    public static MachineConfigResult accepted(String adapterId, String detail) {
        return new MachineConfigResult(Outcome.ACCEPTED, Reason.NONE, detail, adapterId);
    }

    public static MachineConfigResult unchanged(String adapterId) {
        return new MachineConfigResult(Outcome.UNCHANGED, Reason.NONE, "", adapterId);
    }

    public static MachineConfigResult unchanged(String adapterId, String detail) {
        return new MachineConfigResult(Outcome.UNCHANGED, Reason.NONE, detail, adapterId);
    }

    /**
     * Leaves adapterId null. The write path attaches the host id through withAdapter.
     */
    public static MachineConfigResult rejected(Reason reason, String detail) {
        return new MachineConfigResult(Outcome.REJECTED, reason, detail, null);
    }

    public static MachineConfigResult rejected(String adapterId, Reason reason, String detail) {
        return new MachineConfigResult(Outcome.REJECTED, reason, detail, adapterId);
    }

    /**
     * Returns this same instance when the id is null or already set to that value, so a null
     * argument never clears an id.
     */
    public MachineConfigResult withAdapter(String adapterId) {
        if (adapterId == null || adapterId.equals(this.adapterId)) return this;
        return new MachineConfigResult(outcome, reason, detail, adapterId);
    }

    public boolean isAccepted() {
        return outcome == Outcome.ACCEPTED;
    }

    /**
     * Uses the same test as isAccepted. The write path uses it to decide whether to run
     * afterWrite.
     */
    public boolean isWrite() {
        return outcome == Outcome.ACCEPTED;
    }

    /**
     * For example, REJECTED with OUT_OF_RANGE and detail "speed" gives "rejected: out_of_range
     * (speed)". A blank detail drops the parentheses.
     */
    public String summary() {
        return switch (outcome) {
            case ACCEPTED -> "applied";
            case UNCHANGED -> "unchanged";
            case REJECTED -> "rejected: " + reason.id() + (detail.isBlank() ? "" : " (" + detail + ")");
        };
    }
}
