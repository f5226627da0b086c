/*
 * Defines a typed channel value as one of three immutable records: REAL vectors of finite doubles,
 * TEXT strings and BOOLEAN flags, each validated when built. The static factories build them, and
 * text also applies the configured length limit. asText converts any value into a string, writing
 * REAL components as comma-joined decimals.
 */
package com.daltedex.api.channel;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Minecraft-independent typed AFN value. */
public sealed interface ChannelValue {
    int MAX_REAL_COMPONENTS = 128;
    /**
     * These text limits are fixed at the default 1024 code points and 4096 bytes, not at the
     * configured maximum, and are used when formatting REAL values.
     */
    int MAX_TEXT_CODE_POINTS = ChannelTextLimits.DEFAULT_CODE_POINTS;
    int MAX_TEXT_UTF8_BYTES = ChannelTextLimits.UTF8_BYTES;

    Kind kind();

    enum Kind { REAL, TEXT, BOOLEAN }

    record Real(List<Double> components) implements ChannelValue {
        public Real(List<Double> components) {
            if (components == null || components.isEmpty() || components.size() > MAX_REAL_COMPONENTS)
                throw new IllegalArgumentException("AFN real value must contain 1 to " + MAX_REAL_COMPONENTS + " components");
            ArrayList<Double> copy = new ArrayList<>(components.size());
            for (Double component : components) {
                if (component == null || !Double.isFinite(component))
                    throw new IllegalArgumentException("AFN real components must be finite");
                copy.add(component);
            }
            // The list is rebuilt as an unmodifiable copy, so later changes to the caller's list
            // do not reach the value.
            components = List.copyOf(copy);
            this.components = components;
        }

        public Real(double value) {
            this(List.of(value));
        }

        @Override
        public Kind kind() {
            return Kind.REAL;
        }

        /**
         * True for exactly three components, each within 3.0E7 in magnitude; (10, 64, -20)
         * qualifies, while (0, 0) and (4.0E7, 0, 0) do not.
         */
        public boolean isLocation() {
            if (components.size() != 3) return false;
            for (double component : components) if (Math.abs(component) > 3.0E7) return false;
            return true;
        }
    }

    record Text(String value) implements ChannelValue {
        /**
         * Only character content is checked here; the configured length limit is applied by the
         * text factory.
         */
        public Text {
            Objects.requireNonNull(value, "value");
            if (!ChannelTextLimits.validTransport(value))
                throw new IllegalArgumentException("AFN text value is too long");
            int index = 0;
            while (index < value.length()) {
                int point = value.codePointAt(index);
                // codePointAt returns a lone surrogate half as itself, so unpaired surrogates fail
                // the SURROGATE test while valid pairs pass as one code point; newline is the only
                // control character allowed.
                if (point == '\u00A7'
                        || (Character.isISOControl(point) && point != '\n')
                        || Character.getType(point) == Character.FORMAT
                        || Character.getType(point) == Character.SURROGATE)
                    throw new IllegalArgumentException("AFN text contains unsafe characters");
                index += Character.charCount(point);
            }
        }

        @Override
        public Kind kind() {
            return Kind.TEXT;
        }
    }

    record Bool(boolean value) implements ChannelValue {
        @Override
        public Kind kind() {
            return Kind.BOOLEAN;
        }
    }

    static Real real(double value) {
        return new Real(value);
    }

    /** Copies the given components into a REAL value. */
    static Real real(double... values) {
        Objects.requireNonNull(values, "values");
        // The count is checked here and finiteness in the Real constructor, so real() with NaN or
        // with no arguments throws IllegalArgumentException.
        if (values.length < 1 || values.length > MAX_REAL_COMPONENTS)
            throw new IllegalArgumentException("AFN real value must contain 1 to " + MAX_REAL_COMPONENTS + " components");
        ArrayList<Double> copy = new ArrayList<>(values.length);
        for (double component : values) copy.add(component);
        return new Real(copy);
    }

    /**
     * No range check is made here, so a location beyond 3.0E7 still builds but returns false from
     * isLocation.
     */
    static Real location(double x, double y, double z) {
        return real(x, y, z);
    }

    /** Validates a consumer-supplied string against the configured text limit. */
    static Text text(String value) {
        if (!ChannelTextLimits.accepts(value))
            throw new IllegalArgumentException("AFN text exceeds the configured limit");
        return new Text(value);
    }

    static Bool bool(boolean value) {
        return new Bool(value);
    }

    static String asText(ChannelValue value) {
        Objects.requireNonNull(value, "value");
        return switch (value) {
            case Text text -> text.value();
            case Bool bool -> Boolean.toString(bool.value());
            case Real real -> formatReal(real.components());
        };
    }

    /**
     * Each double goes through BigDecimal.valueOf and stripTrailingZeros, so 2.50 prints as 2.5,
     * and 100.0 prints as 100 in plain form but as 1E+2 in scientific form.
     */
    private static String formatReal(List<Double> components) {
        List<BigDecimal> values = components.stream()
                .map(BigDecimal::valueOf)
                .map(BigDecimal::stripTrailingZeros)
                .toList();
        String plain = joinDecimals(values, true);
        if (plain.codePointCount(0, plain.length()) <= MAX_TEXT_CODE_POINTS
                && plain.getBytes(StandardCharsets.UTF_8).length <= MAX_TEXT_UTF8_BYTES) {
            return plain;
        }

        // Fall back to scientific notation when the plain form exceeds the text limits.
        String compact = joinDecimals(values, false);
        if (compact.getBytes(StandardCharsets.UTF_8).length > MAX_TEXT_UTF8_BYTES) {
            throw new IllegalStateException("AFN REAL projection exceeded its byte envelope");
        }
        return compact;
    }

    private static String joinDecimals(List<BigDecimal> values, boolean plain) {
        StringBuilder builder = new StringBuilder(values.size() * 8);
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) builder.append(',');
            builder.append(plain ? values.get(i).toPlainString() : values.get(i).toString());
        }
        return builder.toString();
    }
}
