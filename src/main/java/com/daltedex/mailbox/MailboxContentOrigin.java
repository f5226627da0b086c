package com.daltedex.mailbox;

import com.daltedex.network.AFNWirelessValue;

public enum MailboxContentOrigin {
    LOCAL,
    WIRELESS,
    /** Pre-origin saves and unusual persisted values cannot prove a local user edit. */
    LEGACY_UNKNOWN;

    /**
     * A mailbox that cannot receive may always emit; one that can receive emits derived values
     * only for local content, so received content is not sent back out.
     */
    public boolean allowsDerivedWirelessEmission(boolean canReceive) {
        return !canReceive || this == LOCAL;
    }

    public AFNWirelessValue filterDerivedWirelessEmission(boolean canReceive,
                                                          AFNWirelessValue value) {
        return allowsDerivedWirelessEmission(canReceive) ? value : null;
    }

    public MailboxContentOrigin afterManualSave(boolean contentChanged) {
        // Re-committing an unchanged payload keeps a known origin; anything else becomes local.
        if (!contentChanged && this != LEGACY_UNKNOWN) return this;
        return LOCAL;
    }

    public static MailboxContentOrigin fromStoredName(String name) {
        // Null and unknown names fall back to LEGACY_UNKNOWN, which never permits derived emission
        // while receiving.
        return switch (name == null ? "" : name) {
            case "LOCAL" -> LOCAL;
            case "WIRELESS" -> WIRELESS;
            default -> LEGACY_UNKNOWN;
        };
    }
}
