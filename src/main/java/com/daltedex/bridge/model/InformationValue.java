/*
 * Defines the five kinds of values a bridge can carry: real arrays, text, booleans, dimension
 * coordinates and players. Each is an immutable type that validates its fields when constructed.
 * External input enters through initialFromExternal or parseExternal, which build only real, text
 * and boolean values, while saved data enters through fromTag, which turns any missing or
 * malformed field into an empty Optional. Each value writes itself with toTag, using the same keys
 * that fromTag reads, and real components always pass through truncate, so at most three decimals
 * are stored.
 */
package com.daltedex.bridge.model;

import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.data.ChannelTextStorage;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** A typed bridge information value. */
public sealed interface InformationValue permits InformationValue.RealValue,
        InformationValue.TextValue, InformationValue.BooleanValue,
        InformationValue.CoordinateValue, InformationValue.PlayerValue {

    int MAX_TEXT_LENGTH = 1024;

    /**
     * Caps the UTF-8 size of asText output; a REAL array whose encoding is longer makes asText
     * throw IllegalStateException.
     */
    int MAX_TEXT_UTF8_BYTES = 4_096;
    int MAX_PLAYER_NAME_LENGTH = 64;
    /**
     * Shared by every REAL entry point: parsed text, iterables, maps, arrays, stored tags and the
     * constructors all reject more than 128 components.
     */
    int MAX_REAL_COMPONENTS = 128;
    /**
     * Limits REAL input text before splitting and decides when asDisplayText falls back to asText;
     * measured in UTF-16 chars.
     */
    int MAX_REAL_TEXT_LENGTH = 4_096;
    /** REAL retains a fixed three-decimal truncation profile; integers use scale zero. */
    int REAL_DECIMAL_SCALE = 3;

    InformationSubtype subtype();

    CompoundTag toTag();

    /** Returns a canonical inert default for the subtype; a null subtype falls back to TEXT. */
    static InformationValue defaultFor(InformationSubtype subtype) {
        return switch (subtype == null ? InformationSubtype.TEXT : subtype) {
            case REAL -> new RealValue(0.0D);
            case TEXT -> new TextValue("");
            case BOOLEAN -> new BooleanValue(false);
            case COORDINATE -> new CoordinateValue("minecraft:overworld", 0.0D, 0.0D, 0.0D);
            case PLAYER -> new PlayerValue(new UUID(0L, 0L), "");
        };
    }

    /**
     * Creates the first value of a configurable subtype from external input. A null input yields the
     * subtype's default value.
     */
    static InformationValue initialFromExternal(InformationSubtype subtype, Object raw) {
        if (subtype == null) throw new IllegalArgumentException("Bridge information subtype is required");
        // The configurable check runs before the null test, so a subtype that is not configurable
        // cannot get even a default this way.
        if (!subtype.configurable()) {
            throw new IllegalArgumentException("Bridge information subtype is retired and read only");
        }
        return raw == null ? defaultFor(subtype) : parseExternal(subtype, raw);
    }

    /**
     * Unlike fromTag, every failure on this path throws IllegalArgumentException; COORDINATE and
     * PLAYER values can only come from stored tags or direct construction.
     */
    static InformationValue parseExternal(InformationSubtype subtype, Object raw) {
        if (subtype == null) throw new IllegalArgumentException("Bridge information subtype is required");
        if (raw == null) throw new IllegalArgumentException("Bridge information value is required");
        return switch (subtype) {
            case REAL -> RealValue.fromExternal(raw);
            case TEXT -> {
                // TextValue checks only characters, so any length bound on external text comes
                // from ChannelTextLimits.accepts; a non-string such as a number is refused, not
                // converted.
                if (raw instanceof String text && ChannelTextLimits.accepts(text)) {
                    yield new TextValue(text);
                }
                throw new IllegalArgumentException("Bridge text information requires a string");
            }
            case BOOLEAN -> {
                if (raw instanceof Boolean value) {
                    yield new BooleanValue(value);
                }
                throw new IllegalArgumentException("Bridge boolean information requires a boolean");
            }
            case COORDINATE, PLAYER -> throw new IllegalArgumentException(
                    "Bridge information subtype is read only");
        };
    }

    /** Fail-safe load path: missing or malformed data yields an empty result. */
    static Optional<InformationValue> fromTag(InformationSubtype subtype, CompoundTag tag) {
        if (subtype == null || tag == null) return Optional.empty();
        try {
            return switch (subtype) {
                case REAL -> realFromTag(tag);
                case TEXT -> ChannelTextStorage.contains(tag, "value")
                        ? optionalText(ChannelTextStorage.get(tag, "value")) : Optional.empty();
                case BOOLEAN -> tag.contains("value", Tag.TAG_BYTE)
                        ? Optional.of(new BooleanValue(tag.getBoolean("value"))) : Optional.empty();
                case COORDINATE -> coordinateFromTag(tag);
                case PLAYER -> playerFromTag(tag);
            };
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<InformationValue> optionalText(String value) {
        try {
            return Optional.of(new TextValue(value));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<InformationValue> realFromTag(CompoundTag tag) {
        if (tag.contains("values", Tag.TAG_LIST)) {
            // getList with an element type returns an empty list when the stored list holds other
            // tag types, so such a list fails the isEmpty check.
            ListTag encoded = tag.getList("values", Tag.TAG_DOUBLE);
            if (encoded.isEmpty() || encoded.size() > MAX_REAL_COMPONENTS) return Optional.empty();
            List<Double> values = new ArrayList<>(encoded.size());
            for (int index = 0; index < encoded.size(); index++) {
                double value = encoded.getDouble(index);
                if (!Double.isFinite(value)) return Optional.empty();
                values.add(value);
            }
            return Optional.of(new RealValue(values));
        }
        // Tags that hold only a single numeric value still load as a one-component REAL; NaN or
        // infinity yields empty.
        return tag.contains("value", Tag.TAG_ANY_NUMERIC) && Double.isFinite(tag.getDouble("value"))
                ? Optional.of(new RealValue(tag.getDouble("value"))) : Optional.empty();
    }

    private static Optional<InformationValue> coordinateFromTag(CompoundTag tag) {
        if (!tag.contains("dimension", Tag.TAG_STRING) || !tag.contains("x", Tag.TAG_ANY_NUMERIC)
                || !tag.contains("y", Tag.TAG_ANY_NUMERIC) || !tag.contains("z", Tag.TAG_ANY_NUMERIC)) {
            return Optional.empty();
        }
        String dimension = tag.getString("dimension");
        double x = tag.getDouble("x");
        double y = tag.getDouble("y");
        double z = tag.getDouble("z");
        // The dimension and axes are checked here as well as in the constructor, so bad data
        // returns empty without raising an exception.
        return ResourceLocation.tryParse(dimension) == null
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                ? Optional.empty() : Optional.of(new CoordinateValue(dimension, x, y, z));
    }

    private static Optional<InformationValue> playerFromTag(CompoundTag tag) {
        // Name length and character rules are enforced by the constructor; a violation there
        // becomes empty.
        if (!tag.hasUUID("uuid") || !tag.contains("name", Tag.TAG_STRING)) return Optional.empty();
        try {
            return Optional.of(new PlayerValue(tag.getUUID("uuid"), tag.getString("name")));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /** REAL retains 1 to 128 finite components, each truncated to at most three decimals. */
    final class RealValue implements InformationValue {
        /**
         * Unmodifiable list of 1 to 128 finite components, each already truncated, with negative
         * zero stored as 0.0.
         */
        private final List<Double> values;

        public RealValue(double value) { this(List.of(value)); }

        public RealValue(List<? extends Number> values) {
            this.values = validateNumbers(values);
        }

        /**
         * Lets quantized pass its chosen scale through validateNumbers.
         */
        private RealValue(List<? extends Number> values, int decimalScale) {
            this.values = validateNumbers(values, decimalScale);
        }

        /** Truncates toward zero to the given number of decimal digits (clamped to 0..3). */
        public static double truncate(double value, int decimalScale) {
            // NaN and infinities are returned unchanged; format later maps them to "0".
            if (!Double.isFinite(value)) return value;
            int scale = Math.max(0, Math.min(REAL_DECIMAL_SCALE, decimalScale));
            // Scaled values within one ulp of an integer snap to it to absorb binary representation error;
            // values too large for a long are truncated through BigDecimal instead.
            double factor = switch (scale) {
                case 0 -> 1.0d;
                case 1 -> 10.0d;
                case 2 -> 100.0d;
                default -> 1_000.0d;
            };
            double scaled = value * factor;
            double result;
            // Beyond 2^63 the long cast would clamp, so magnitudes that large, and products that
            // overflow to infinity, are truncated with BigDecimal and RoundingMode.DOWN.
            if (!Double.isFinite(scaled) || Math.abs(scaled) > 9_223_372_036_854_775_808.0d) {
                result = BigDecimal.valueOf(value).setScale(scale, RoundingMode.DOWN).doubleValue();
            } else {
                // At scale 3, 1.23456 scales to 1234.56, which is not within an ulp of 1235, so
                // the cast keeps 1234 and gives 1.234; -1.2345 gives -1.234 because the cast
                // truncates toward zero. At scale 2, 0.29 scales to 28.999999999999996, within one
                // ulp of 29, so it snaps to 0.29 instead of dropping to 0.28.
                double nearest = Math.rint(scaled);
                if (Math.abs(scaled - nearest) <= Math.ulp(scaled)) {
                    result = nearest / factor;
                } else {
                    result = (long) scaled / factor;
                }
            }
            // -0.0 compares equal to 0.0 and is replaced by positive zero; Double.equals tells the
            // two apart, so keeping -0.0 would make equal-looking RealValues unequal.
            return result == 0.0D ? 0.0D : result;
        }

        public static double truncate(double value) { return truncate(value, REAL_DECIMAL_SCALE); }

        /** Truncates every component to whole numbers or to three decimals. */
        public RealValue quantized(boolean integer) {
            // With integer true, 2.9 becomes 2.0 and -2.9 becomes -2.0.
            int scale = integer ? 0 : REAL_DECIMAL_SCALE;
            List<Double> result = new ArrayList<>(values.size());
            for (double value : values) result.add(truncate(value, scale));
            return new RealValue(result, scale);
        }

        /**
         * The first component, which toTag also writes as the scalar value key.
         */
        public double value() { return values.getFirst(); }
        public List<Double> values() { return values; }

        public String asText() {
            // format may use exponent form, for example 1e10 as 1E+10; components are joined by
            // commas with no spaces.
            String encoded = values.stream().map(RealValue::format)
                    .collect(Collectors.joining(","));
            if (encoded.getBytes(StandardCharsets.UTF_8).length > MAX_TEXT_UTF8_BYTES) {
                throw new IllegalStateException("Bridge REAL projection exceeded its byte envelope");
            }
            return encoded;
        }

        /** Plain decimal form for display; falls back to {@link #asText()} when it is too long. */
        public String asDisplayText() {
            String displayed = values.stream().map(RealValue::formatDisplay)
                    .collect(Collectors.joining(","));
            // Display text keeps every digit, for example 10000000000 for 1e10; past
            // MAX_REAL_TEXT_LENGTH chars it uses the shorter exponent form, and that path can
            // throw like asText.
            return displayed.length() <= MAX_REAL_TEXT_LENGTH ? displayed : asText();
        }

        public static String format(double value) {
            double normalized = truncate(value);
            if (!Double.isFinite(normalized)) return "0";
            // stripTrailingZeros turns 2.0 into 2 and 1.50 into 1.5; BigDecimal.valueOf starts
            // from the double's shortest decimal string, so no long binary-expansion digits
            // appear.
            return BigDecimal.valueOf(normalized).stripTrailingZeros().toString();
        }

        /** Decimal-expanded, trailing zeros removed, never exponent form. */
        public static String formatDisplay(double value) {
            double normalized = truncate(value);
            if (!Double.isFinite(normalized)) return "0";
            return BigDecimal.valueOf(normalized).stripTrailingZeros().toPlainString();
        }

        public static RealValue parseText(String input) {
            // A full-width comma is accepted as a separator; null is read as empty and then
            // rejected.
            String normalized = input == null ? "" : input.strip().replace('，', ',');
            if (normalized.isEmpty() || normalized.length() > MAX_REAL_TEXT_LENGTH) {
                throw new IllegalArgumentException("Bridge real array is empty or too long");
            }
            // The -1 limit keeps trailing empty parts, so "1,2," fails on its empty component
            // instead of quietly parsing two numbers.
            String[] parts = normalized.split(",", -1);
            if (parts.length == 0 || parts.length > MAX_REAL_COMPONENTS) {
                throw new IllegalArgumentException("Bridge real array has an invalid component count");
            }
            List<Double> parsed = new ArrayList<>(parts.length);
            for (String part : parts) {
                String token = part.strip();
                if (token.isEmpty()) {
                    throw new IllegalArgumentException("Bridge real array contains an empty component");
                }
                try {
                    double value = Double.parseDouble(token);
                    // Double.parseDouble accepts NaN and Infinity, so finiteness is checked
                    // separately; this IllegalArgumentException is not caught by the
                    // NumberFormatException handler below.
                    if (!Double.isFinite(value)) {
                        throw new IllegalArgumentException("Bridge real array must be finite");
                    }
                    parsed.add(value);
                } catch (NumberFormatException exception) {
                    throw new IllegalArgumentException("Bridge real array contains an invalid number", exception);
                }
            }
            return new RealValue(parsed);
        }

        static RealValue fromExternal(Object raw) {
            if (raw instanceof Number number) return new RealValue(number.doubleValue());
            if (raw instanceof String text) return parseText(text);
            // Maps are tested before Iterable so that table-like input is read by index keys.
            if (raw instanceof Map<?, ?> table) return fromSequentialMap(table);
            if (raw instanceof Iterable<?> iterable) {
                List<Number> values = new ArrayList<>();
                for (Object element : iterable) {
                    if (!(element instanceof Number number)) {
                        throw new IllegalArgumentException("Bridge real array requires finite numbers");
                    }
                    values.add(number);
                    // Checking size while iterating stops an oversized or unbounded iterable at
                    // its 129th element instead of reading it all.
                    if (values.size() > MAX_REAL_COMPONENTS) {
                        throw new IllegalArgumentException("Bridge real array is too long");
                    }
                }
                return new RealValue(values);
            }
            if (raw != null && raw.getClass().isArray()) {
                int length = Array.getLength(raw);
                if (length < 1 || length > MAX_REAL_COMPONENTS) {
                    throw new IllegalArgumentException("Bridge real array has an invalid component count");
                }
                List<Number> values = new ArrayList<>(length);
                for (int index = 0; index < length; index++) {
                    // Array.get boxes primitive elements, so int[] or double[] input works as well
                    // as Number[].
                    Object element = Array.get(raw, index);
                    if (!(element instanceof Number number)) {
                        throw new IllegalArgumentException("Bridge real array requires finite numbers");
                    }
                    values.add(number);
                }
                return new RealValue(values);
            }
            throw new IllegalArgumentException(
                    "Bridge real array requires a number or a sequence of finite numbers");
        }

        private static RealValue fromSequentialMap(Map<?, ?> table) {
            if (table.isEmpty() || table.size() > MAX_REAL_COMPONENTS) {
                throw new IllegalArgumentException("Bridge real array has an invalid component count");
            }
            List<Number> values = new ArrayList<>(table.size());
            // Keys must run 1..size with no gaps and are tried as Integer, Long, Double, then
            // String; {1=4, 2=5} gives [4.0, 5.0], while {1=4, 3=5} fails because key 2 is
            // missing.
            for (int index = 1; index <= table.size(); index++) {
                Object value = table.get(index);
                if (value == null) value = table.get((long) index);
                if (value == null) value = table.get((double) index);
                if (value == null) value = table.get(Integer.toString(index));
                if (!(value instanceof Number number)) {
                    throw new IllegalArgumentException("Bridge real array requires a contiguous numeric sequence");
                }
                values.add(number);
            }
            return new RealValue(values);
        }

        @Override public InformationSubtype subtype() { return InformationSubtype.REAL; }
        @Override public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            // Both the first component and the full list are written; realFromTag reads the list
            // first.
            tag.putDouble("value", value());
            ListTag encoded = new ListTag();
            values.forEach(value -> encoded.add(DoubleTag.valueOf(value)));
            tag.put("values", encoded);
            return tag;
        }
        @Override public boolean equals(Object other) {
            // Equality and hashing follow the truncated list, so values that truncate alike, such
            // as 1.2345 and 1.2349, are equal.
            return other instanceof RealValue value && values.equals(value.values);
        }
        @Override public int hashCode() { return Objects.hash(values); }
        @Override public String toString() { return "RealValue" + values; }

        private static List<Double> validateNumbers(List<? extends Number> source) {
            return validateNumbers(source, REAL_DECIMAL_SCALE);
        }

        private static List<Double> validateNumbers(List<? extends Number> source, int decimalScale) {
            if (source == null || source.isEmpty() || source.size() > MAX_REAL_COMPONENTS) {
                throw new IllegalArgumentException(
                        "Bridge real array must contain 1 to " + MAX_REAL_COMPONENTS + " components");
            }
            List<Double> copy = new ArrayList<>(source.size());
            for (Number number : source) {
                // Null elements and non-finite values are rejected before truncation; the returned
                // copy is unmodifiable.
                if (number == null || !Double.isFinite(number.doubleValue())) {
                    throw new IllegalArgumentException("Bridge real array must be finite");
                }
                copy.add(truncate(number.doubleValue(), decimalScale));
            }
            return List.copyOf(copy);
        }
    }

    record TextValue(String value) implements InformationValue {
        /**
         * Passing Integer.MAX_VALUE switches off both length checks in requireSafeText, so only
         * its character rules apply.
         */
        public TextValue { value = requireSafeText(value, Integer.MAX_VALUE,
                Integer.MAX_VALUE, "Bridge text information"); }

        @Override public InformationSubtype subtype() { return InformationSubtype.TEXT; }
        @Override public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            ChannelTextStorage.put(tag, "value", value);
            return tag;
        }
    }

    record BooleanValue(boolean value) implements InformationValue {
        @Override public InformationSubtype subtype() { return InformationSubtype.BOOLEAN; }
        @Override public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("value", value);
            return tag;
        }
    }

    record CoordinateValue(String dimension, double x, double y, double z) implements InformationValue {
        public CoordinateValue {
            // ResourceLocation.tryParse returns null for an id it cannot parse, so a malformed
            // dimension is refused.
            if (dimension == null || ResourceLocation.tryParse(dimension) == null) {
                throw new IllegalArgumentException("Invalid bridge coordinate dimension");
            }
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("Bridge coordinates must be finite");
            }
        }

        @Override public InformationSubtype subtype() { return InformationSubtype.COORDINATE; }
        @Override public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("dimension", dimension);
            tag.putDouble("x", x);
            tag.putDouble("y", y);
            tag.putDouble("z", z);
            return tag;
        }
    }

    record PlayerValue(UUID uuid, String cachedName) implements InformationValue {
        public PlayerValue {
            if (uuid == null) throw new IllegalArgumentException("Bridge player UUID is required");
            // The name is limited to 64 code points and 256 UTF-8 bytes, and must pass the same
            // character rules.
            cachedName = requireSafeText(cachedName, MAX_PLAYER_NAME_LENGTH,
                    256, "Bridge player name");
        }

        @Override public InformationSubtype subtype() { return InformationSubtype.PLAYER; }
        @Override public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("uuid", uuid);
            tag.putString("name", cachedName);
            return tag;
        }
    }

    private static String requireSafeText(String value, int maximumCodePoints,
            int maximumUtf8Bytes, String label) {
        // Integer.MAX_VALUE switches a bound off, which also skips counting code points or
        // encoding bytes for it.
        if (value == null
                || maximumCodePoints < Integer.MAX_VALUE && value.codePointCount(0, value.length()) > maximumCodePoints
                || maximumUtf8Bytes < Integer.MAX_VALUE
                        && value.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > maximumUtf8Bytes) {
            throw new IllegalArgumentException(label + " is too long or null");
        }
        for (int offset = 0; offset < value.length();) {
            int codePoint = value.codePointAt(offset);
            // Because && binds tighter than ||, the newline exemption applies only to the control
            // check. Rejected are the section sign that Minecraft uses for formatting codes,
            // controls other than newline, unpaired surrogates (codePointAt returns a lone
            // surrogate as itself) and format characters.
            if (codePoint == '\u00A7' || Character.isISOControl(codePoint) && codePoint != '\n'
                    || Character.getType(codePoint) == Character.SURROGATE
                    || Character.getType(codePoint) == Character.FORMAT) {
                throw new IllegalArgumentException(label + " contains unsafe characters");
            }
            offset += Character.charCount(codePoint);
        }
        return value;
    }
}
