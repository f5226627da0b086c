/*
 * Names the Synaxis value formats with their serialized names, component counts and defaults for
 * absent components, and parses names back regardless of case.
 */
package com.daltedex.bridge.model;

import java.util.Locale;
import java.util.Optional;

public enum SynaxisFormat {
    REAL("real"),
    BOOLEAN("boolean"),
    VEC3("vec3"),
    QUATERNION("quaternion"),
    POSE("pose"),
    TWIST("twist");

    private final String serializedName;

    SynaxisFormat(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    public boolean numeric() {
        return this != BOOLEAN;
    }

    public boolean configurable() {
        return this != POSE && this != TWIST;
    }

    /**
     * BOOLEAN has no numeric components, in line with numeric() being false only for it.
     */
    public int componentCount() {
        return switch (this) {
            case REAL -> 1;
            case BOOLEAN -> 0;
            case VEC3 -> 3;
            case QUATERNION -> 4;
            case POSE -> 7;
            case TWIST -> 6;
        };
    }

    /** Neutral default for a missing component: 1.0 for the last quaternion component, 0.0 otherwise. */
    public double missingComponent(int index) {
        // Index 6 of POSE also defaults to 1.0, as does quaternion index 3; every other index,
        // including out-of-range ones, gives 0.0.
        return (this == QUATERNION && index == 3) || (this == POSE && index == 6) ? 1.0 : 0.0;
    }

    public static Optional<SynaxisFormat> parse(String value) {
        if (value == null) return Optional.empty();
        // Example: " Vec3 " trims and lowercases to vec3, which yields VEC3.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (SynaxisFormat format : values()) if (format.serializedName.equals(normalized)) return Optional.of(format);
        return Optional.empty();
    }
}
