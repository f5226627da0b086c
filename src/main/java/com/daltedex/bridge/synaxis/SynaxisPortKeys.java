/*
 * Checks whether a key has the shape channel_<uuid>_<suffix> and reports which direction the
 * suffix names. isInternal is true exactly when direction finds a match.
 */
package com.daltedex.bridge.synaxis;

import java.util.Optional;
import java.util.UUID;

/** Recognises generated internal Synaxis channel keys of the form channel_&lt;uuid&gt;_&lt;direction&gt;. */
public final class SynaxisPortKeys {
    private static final String PREFIX = "channel_";

    private SynaxisPortKeys() {
    }

    /**
     * Directions are tried in declaration order, and the first suffix the key ends with decides
     * the result, even when its UUID part then fails.
     */
    public static Optional<SynaxisPortDirection> direction(final String key) {
        if (key == null || !key.startsWith(PREFIX)) {
            return Optional.empty();
        }
        for (final SynaxisPortDirection direction : SynaxisPortDirection.values()) {
            final String suffix = suffix(direction);
            if (key.endsWith(suffix)) {
                // Takes the text between the prefix and the matched suffix; for "channel_" + id +
                // "_publish", this is just the id.
                final String encodedId = key.substring(
                        PREFIX.length(),
                        key.length() - suffix.length()
                );
                try {
                    final UUID parsed = UUID.fromString(encodedId);
                    // UUID.fromString also accepts short groups such as "1-2-3-4-5", so a round
                    // trip through toString admits only the canonical 36-character form, in either
                    // case.
                    if (!parsed.toString().equalsIgnoreCase(encodedId)) {
                        return Optional.empty();
                    }
                    return Optional.of(direction);
                } catch (final IllegalArgumentException ignored) {
                    return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }

    public static boolean isInternal(final String key) {
        return direction(key).isPresent();
    }

    private static String suffix(final SynaxisPortDirection direction) {
        return switch (direction) {
            case RECEIVE -> "_receive";
            case ACTIVATE -> "_activate";
            case PUBLISH -> "_publish";
        };
    }
}
