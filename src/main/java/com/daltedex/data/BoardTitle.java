/*
 * Title rules for boards: validate trims the input and checks its length and characters, and
 * canonicalize turns any invalid title into an empty one. effectiveTitle falls back to the last
 * segment of the frequency's positive path when no valid custom title is set.
 */
package com.daltedex.data;

import com.daltedex.network.FrequencyExpression;

public final class BoardTitle {
    public static final int MAX_LENGTH = 64;

    private BoardTitle() {
    }

    public static Validation validate(String input) {
        String normalized = normalize(input);
        // Length is measured in UTF-16 units after trimming, so a character outside the basic
        // plane counts twice.
        if (normalized.length() > MAX_LENGTH)
            return Validation.invalid("too_long");

        // Walks code points, so a surrogate pair is checked as one character; ISO control and
        // format characters are rejected.
        for (int offset = 0; offset < normalized.length();) {
            int codePoint = normalized.codePointAt(offset);
            if (Character.isISOControl(codePoint)
                    || Character.getType(codePoint) == Character.FORMAT)
                return Validation.invalid("invalid_character");

            offset += Character.charCount(codePoint);
        }

        return Validation.valid(normalized);
    }

    public static String canonicalize(String input) {
        Validation validation = validate(input);
        return validation.valid() ? validation.normalized() : "";
    }

    public static String defaultTitle(String frequency) {
        String normalized = FrequencyExpression.positivePath(frequency);
        if (normalized.isEmpty())
            return "";

        // Takes the text after the last dot, or the whole path when it has no dot, so "base.sub"
        // gives "sub".
        int separator = normalized.lastIndexOf('.');
        return normalized.substring(separator + 1);
    }

    public static String effectiveTitle(String frequency, String customTitle) {
        String custom = canonicalize(customTitle);
        return custom.isEmpty() ? defaultTitle(frequency) : custom;
    }

    private static String normalize(String input) {
        return input == null ? "" : input.trim();
    }

    public record Validation(boolean valid, String normalized, String error) {
        private static Validation valid(String normalized) {
            return new Validation(true, normalized, "");
        }

        private static Validation invalid(String error) {
            return new Validation(false, "", error);
        }
    }
}
