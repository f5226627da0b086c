/*
 * Immutable description of one port: its channel, key, label, direction, format and face position.
 * The compact constructor validates and normalises every field. As a result, each instance has a
 * non-blank, length-bounded key and label free of control and format characters, and a non-null
 * position. An ACTIVATE port must be REAL or BOOLEAN. sourceId exposes the key as the port's
 * identity.
 */
package com.daltedex.bridge.synaxis;

import com.daltedex.bridge.model.PortPosition;
import com.daltedex.bridge.model.SynaxisFormat;

import java.util.Objects;
import java.util.UUID;

/** Immutable description of a Synaxis layout port. */
public record SynaxisPortDescriptor(
        UUID channelId,
        String key,
        String label,
        SynaxisPortDirection direction,
        SynaxisFormat format,
        PortPosition position
) {
    /**
     * Limits are counted in UTF-16 chars by String.length, so a character outside the Basic
     * Multilingual Plane uses two of them.
     */
    public static final int MAX_KEY_LENGTH = 96;
    public static final int MAX_LABEL_LENGTH = 64;

    public SynaxisPortDescriptor {
        java.util.Objects.requireNonNull(channelId, "Channel id");
        key = requireSafe(key, MAX_KEY_LENGTH, "port key");
        label = requireSafe(label, MAX_LABEL_LENGTH, "port label");
        java.util.Objects.requireNonNull(direction, "Port direction");
        java.util.Objects.requireNonNull(format, "Port format");
        if (direction == SynaxisPortDirection.ACTIVATE
                && format != SynaxisFormat.REAL
                && format != SynaxisFormat.BOOLEAN) {
            throw new IllegalArgumentException("A Synaxis activation port must use real or boolean");
        }
        // A null position falls back to the face centre, so callers can omit placement.
        position = java.util.Objects.requireNonNullElse(position, PortPosition.CENTRE);
    }

    /** The source identity of this port, which is its key. */
    public String sourceId() {
        return key;
    }

    private static String requireSafe(final String value, final int maximumLength, final String label) {
        // Null, whitespace-only or over-long text is rejected; accepted text is returned
        // unchanged, not trimmed.
        if (value == null || value.isBlank() || value.length() > maximumLength) {
            throw new IllegalArgumentException("Invalid Synaxis " + label);
        }
        // The loop steps by code point so a surrogate pair is checked as one character. It rejects
        // ISO control characters and Unicode format characters such as zero-width or bidirectional
        // marks.
        for (int i = 0; i < value.length(); ) {
            final int codePoint = value.codePointAt(i);
            if (Character.isISOControl(codePoint) || Character.getType(codePoint) == Character.FORMAT) {
                throw new IllegalArgumentException("Unsafe Synaxis " + label);
            }
            i += Character.charCount(codePoint);
        }
        return value;
    }
}
