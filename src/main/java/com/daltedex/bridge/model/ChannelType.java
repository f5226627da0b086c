package com.daltedex.bridge.model;

import java.util.Locale;
import java.util.Optional;

/** What a bridge channel carries: a wireless frequency or an information value. */
public enum ChannelType {
    /**
     * parse matches these names, not the constant names: "frequency" and " FREQUENCY " both give
     * FREQUENCY.
     */
    FREQUENCY("frequency"),
    INFORMATION("information");

    private final String serializedName;

    ChannelType(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    /** Accepts the serialized name in any case with surrounding whitespace; anything else is empty. */
    public static Optional<ChannelType> parse(String value) {
        // Null gives empty instead of throwing.
        if (value == null) return Optional.empty();
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (ChannelType type : values()) if (type.serializedName.equals(normalized)) return Optional.of(type);
        return Optional.empty();
    }
}
