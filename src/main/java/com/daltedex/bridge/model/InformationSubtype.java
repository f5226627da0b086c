package com.daltedex.bridge.model;

import java.util.Locale;
import java.util.Optional;

/** The kind of an information value; InformationValue switches over every constant. */
public enum InformationSubtype {
    REAL("real"),
    TEXT("text"),
    BOOLEAN("boolean"),
    COORDINATE("coordinate"),
    PLAYER("player");

    private final String serializedName;

    InformationSubtype(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    /**
     * COORDINATE and PLAYER values are kept and shown but are read only: no screen, computer or
     * preset can write them.
     */
    public boolean configurable() {
        // Written as an exclusion, so a new constant is configurable unless it is added here.
        return this != COORDINATE && this != PLAYER;
    }

    /** Accepts the serialized name in any case with surrounding whitespace; anything else is empty. */
    public static Optional<InformationSubtype> parse(String value) {
        if (value == null) return Optional.empty();
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // " Text " gives TEXT, while "txt" and blank text give empty.
        for (InformationSubtype subtype : values()) {
            if (subtype.serializedName.equals(normalized)) return Optional.of(subtype);
        }
        return Optional.empty();
    }
}
