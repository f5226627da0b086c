/*
 * Turns editor text into a validated list of one-line presets and back. It enforces an item count,
 * a per-item code-point limit and a total budget. fromEditor normalises line endings and splits,
 * validate checks every item and returns an unmodifiable copy, and toEditor validates before
 * joining with newlines.
 */
package com.daltedex.bridge.model;

import java.util.List;
import java.util.Objects;

/** Validates bridge screen presets, which are edited as one preset per line. */
public final class BridgeDisplayPresets {
    public static final int MAX_ITEMS = 32;
    public static final int MAX_CODE_POINTS = 1024;
    public static final int MAX_LOGISTICS_CODE_POINTS = 8192;

    private BridgeDisplayPresets() {
    }

    public static List<String> fromEditor(final String source) {
        return fromEditor(source, "default");
    }

    public static List<String> fromEditor(final String source, final String appearance) {
        final var normalized = source == null
                ? ""
                : source.replace("\r\n", "\n").replace('\r', '\n');
        // Empty text gives no presets. split with limit -1 keeps empty and trailing lines, so a
        // followed by a newline gives two items, a and the empty string.
        if (normalized.isEmpty()) {
            return List.of();
        }
        return validate(List.of(normalized.split("\n", -1)), appearance);
    }

    public static String toEditor(final List<String> items) {
        return String.join("\n", validate(items));
    }

    public static String toEditor(final List<String> items, final String appearance) {
        return String.join("\n", validate(items, appearance));
    }

    public static int budget(final String appearance) {
        return MAX_LOGISTICS_CODE_POINTS;
    }

    public static List<String> validate(final List<String> items) {
        return validate(items, "default");
    }

    public static List<String> validate(final List<String> items, final String appearance) {
        if (items == null || items.isEmpty()) {
            return List.of();
        }
        if (items.size() > MAX_ITEMS) {
            throw new IllegalArgumentException("Too many bridge screen presets");
        }
        // Line separators between presets count towards the budget.
        var codePoints = items.size() - 1;
        for (final var item : items) {
            // A null item throws NullPointerException rather than IllegalArgumentException.
            final var clean = Objects.requireNonNull(item, "Null bridge screen preset");
            if (clean.indexOf('\n') >= 0 || clean.indexOf('\r') >= 0) {
                throw new IllegalArgumentException(
                        "A bridge screen preset must fit on one editor line");
            }
            for (var offset = 0; offset < clean.length();) {
                final var codePoint = clean.codePointAt(offset);
                offset += Character.charCount(codePoint);
                // codePointAt returns an unpaired surrogate as itself, so only lone surrogates
                // match here; valid pairs become supplementary code points.
                if (Character.getType(codePoint) == Character.SURROGATE) {
                    throw new IllegalArgumentException(
                            "Malformed Unicode bridge screen preset");
                }
            }
            final var itemCodePoints = clean.codePointCount(0, clean.length());
            if (itemCodePoints > MAX_CODE_POINTS) {
                throw new IllegalArgumentException(
                        "A bridge preset exceeds the channel text budget");
            }
            codePoints += itemCodePoints;
            // Example: 32 items of 256 code points total 8192, plus 31 separators, so this check
            // fails on the last item at 8223.
            if (codePoints > budget(appearance)) {
                throw new IllegalArgumentException(
                        "Bridge screen presets exceed the text budget");
            }
        }
        return List.copyOf(items);
    }

    /** Moves a preset index by delta, wrapping within count entries. */
    public static int nextIndex(final int current, final int delta, final int count) {
        // The inner floorMod folds an out-of-range current into 0..count-1. Example: current 0,
        // delta -1 and count 3 give 2; a count of zero or less gives 0.
        return count <= 0 ? 0 : Math.floorMod(Math.floorMod(current, count) + delta, count);
    }
}
