package com.daltedex.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;
import java.util.Optional;

/**
 * How a receiver's frequency paths combine: OR accepts when any path matches, AND only when every
 * path matches. OR is the default. The ordinal is the network id, so the order must not change.
 */
public enum FrequencyMatchMode {
    OR("or"),
    AND("and");

    /** Persists the mode by its serialized name ("or" or "and"); an unknown name is an error. */
    public static final Codec<FrequencyMatchMode> CODEC = Codec.STRING.comapFlatMap(
            name -> parse(name).map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown frequency match mode: " + name)),
            FrequencyMatchMode::serializedName);

    private final String serializedName;

    FrequencyMatchMode(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    /** An id outside the known range, for example from a newer or corrupt peer, reads as OR. */
    public static FrequencyMatchMode fromNetworkId(int id) {
        FrequencyMatchMode[] modes = values();
        return id >= 0 && id < modes.length ? modes[id] : OR;
    }

    private static Optional<FrequencyMatchMode> parse(String value) {
        // A null name counts as unknown, so the codec reports an error instead of throwing.
        if (value == null) return Optional.empty();
        // Trimmed and lower-cased with the root locale, so " OR " and "Or" both read as OR
        // whatever the system locale is.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (FrequencyMatchMode mode : values()) if (mode.serializedName.equals(normalized)) return Optional.of(mode);
        return Optional.empty();
    }
}
