/*
 * Defines the three kinds of value a wireless Frequency can carry: a vector of finite reals, a
 * piece of text or a boolean. It also turns any of them into text. Each record checks its input in
 * its constructor, so an existing value is already within bounds. asText picks the text form by
 * the value's type, and REAL vectors go through formatReal and joinDecimals, which try plain
 * decimal notation before exponent notation.
 */
package com.daltedex.network;

import com.daltedex.api.channel.ChannelTextLimits;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;

/**
 * One compact runtime value carried by an AFN wireless Frequency.
 */
public sealed interface AFNWirelessValue permits AFNWirelessValue.Real, AFNWirelessValue.Text, AFNWirelessValue.Bool {
    /** Upper bound for a REAL vector. */
    int MAX_REAL_COMPONENTS = 128;
    /** Envelope for the decimal text projection of a REAL value. */
    int MAX_TEXT_CODE_POINTS = 1_024;
    /**
     * The code-point and byte limits both apply to the plain REAL projection; the exponent
     * fallback is checked against the byte limit only.
     */
    int MAX_TEXT_UTF8_BYTES = 4_096;

    Kind kind();

    /**
     * Projects any complete DATA value into its TEXT form.
     *
     * <p>REAL vectors keep every component, joined by commas. Real values first serialize without
     * scientific notation; if that exceeds the text envelope, their Java shortest round-trip
     * representation is used.</p>
     */
    static String asText(AFNWirelessValue value) {
        Objects.requireNonNull(value, "AFN wireless value");
        return switch (value) {
            case Text text -> text.value();
            case Bool bool -> Boolean.toString(bool.value());
            case Real real -> formatReal(real.components());
        };
    }

    /**
     * Each double goes through BigDecimal.valueOf, which uses its Double.toString form, and then
     * loses trailing zeros, so 100.0 becomes 1E+2: the plain form prints it as 100 and the
     * fallback as 1E+2. The fallback only matters when plain digits grow large, as with 1e300,
     * which prints as 301 characters in plain form.
     */
    private static String formatReal(List<Double> components) {
        List<BigDecimal> decimals = components.stream()
                .map(BigDecimal::valueOf)
                .map(BigDecimal::stripTrailingZeros)
                .toList();
        String plain = joinDecimals(decimals, true);
        if (plain.codePointCount(0, plain.length()) <= MAX_TEXT_CODE_POINTS
                && plain.getBytes(StandardCharsets.UTF_8).length <= MAX_TEXT_UTF8_BYTES) {
            return plain;
        }

        String compact = joinDecimals(decimals, false);
        // If even the exponent form is over the byte limit, asText fails with
        // IllegalStateException rather than returning longer text.
        if (compact.getBytes(StandardCharsets.UTF_8).length > MAX_TEXT_UTF8_BYTES) {
            throw new IllegalStateException("AFN wireless REAL projection exceeded its byte envelope");
        }
        return compact;
    }

    private static String joinDecimals(List<BigDecimal> values, boolean plain) {
        StringBuilder result = new StringBuilder(values.size() * 8);
        for (int index = 0; index < values.size(); index++) {
            if (index > 0) {
                result.append(',');
            }
            result.append(plain ? values.get(index).toPlainString() : values.get(index).toString());
        }
        return result.toString();
    }

    enum Kind { REAL, TEXT, BOOLEAN }

    record Real(List<Double> components) implements AFNWirelessValue {
        public Real {
            // Null, empty and over-128-component lists are rejected before the element loop, so
            // the loop and List.copyOf always see 1 to 128 entries.
            if (components == null || components.isEmpty() || components.size() > MAX_REAL_COMPONENTS) {
                throw new IllegalArgumentException("AFN wireless real value must contain 1 to "
                        + MAX_REAL_COMPONENTS + " components");
            }

            // Copying element by element lets each one be checked for null and for NaN or
            // infinity. List.copyOf then stores an unmodifiable list, so later changes to the
            // caller's list do not reach the record.
            List<Double> copy = new ArrayList<>(components.size());
            for (Double component : components) {
                if (component == null || !Double.isFinite(component)) {
                    throw new IllegalArgumentException("AFN wireless real components must be finite");
                }
                copy.add(component);
            }
            components = List.copyOf(copy);
        }

        public Real(double component) {
            this(List.of(component));
        }

        @Override
        public Kind kind() {
            return Kind.REAL;
        }
    }

    record Text(String value) implements AFNWirelessValue {
        public Text {
            Objects.requireNonNull(value, "AFN wireless text");
            if (!ChannelTextLimits.validTransport(value)) {
                throw new IllegalArgumentException("AFN wireless text is too long");
            }
            // Walks the string by code point rather than by char, so a surrogate pair is checked
            // as one character. An unpaired surrogate comes back from codePointAt as itself and is
            // caught by the SURROGATE test.
            for (int offset = 0; offset < value.length(); offset += Character.charCount(value.codePointAt(offset))) {
                int codePoint = value.codePointAt(offset);
                // Rejected characters are the formatting prefix, every ISO control character
                // except newline (so tab and carriage return fail), and format-category characters
                // such as zero-width joiners.
                if (codePoint == ChatFormatting.PREFIX_CODE
                        || (Character.isISOControl(codePoint) && codePoint != '\n')
                        || Character.getType(codePoint) == Character.FORMAT
                        || Character.getType(codePoint) == Character.SURROGATE) {
                    throw new IllegalArgumentException("AFN wireless text contains unsafe characters");
                }
            }
        }

        @Override
        public Kind kind() {
            return Kind.TEXT;
        }
    }

    record Bool(boolean value) implements AFNWirelessValue {
        @Override
        public Kind kind() {
            return Kind.BOOLEAN;
        }
    }
}
