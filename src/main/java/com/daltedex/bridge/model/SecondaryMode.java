package com.daltedex.bridge.model;

import java.util.Locale;
import java.util.Optional;

/**
 * A channel's secondary frequency: none, one entered by hand, or the auth board's. The ordinal
 * goes on the wire, so the order must not change.
 */
public enum SecondaryMode {
    NONE("none"),
    MANUAL("manual"),
    AUTH("auth");

    private final String serializedName;

    SecondaryMode(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    /** Accepts the serialized name in any case with surrounding whitespace; anything else is empty. */
    public static Optional<SecondaryMode> parse(String value) {
        if (value == null) return Optional.empty();
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // Null, blank or unknown text gives empty, and " Auth " gives AUTH.
        for (SecondaryMode mode : values()) if (mode.serializedName.equals(normalized)) return Optional.of(mode);
        return Optional.empty();
    }
}
