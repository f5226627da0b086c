/*
 * Turns wireless values, information values, plain text and JSON text into StructuredValue trees
 * inside a StructuredResolution, and encodes such trees back into canonical JSON text, checking
 * StructuredLimits budgets at every step. The view methods dispatch on the value variant. Text
 * goes through one of three routes: the strict JSON parser, a comma-separated compatibility split,
 * or a single-element string array. JsonParser and JsonWriter share number validation through
 * parseNumber and string checks through safeString and utf8Length. Both signal failure by throwing
 * ParseFailure, which parseJson and stableJson turn into error results; LazyView defers a view
 * until its first get and then reuses the result.
 */
package com.daltedex.structured;

import com.daltedex.bridge.model.InformationValue;
import com.daltedex.network.AFNWirelessValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class StructuredValueCodec {
    private StructuredValueCodec() {
    }

    /**
     * Memoizes a view supplier: the first get runs the parser and stores its result, and later
     * calls return the stored result without calling the parser again.
     */
    public static final class LazyView implements Supplier<StructuredResolution> {
        private final Supplier<StructuredResolution> parser;
        private boolean resolved;
        private StructuredResolution cached;

        public LazyView(Supplier<StructuredResolution> parser) {
            this.parser = Objects.requireNonNull(parser, "structured view parser");
        }

        @Override
        public StructuredResolution get() {
            // The flag is set only after the result is stored, so if the parser throws, the next
            // get runs it again instead of returning an unset value.
            if (!this.resolved) {
                StructuredResolution parsed = this.parser.get();
                // A null from the parser is replaced with absent, so get never returns null once
                // it completes.
                this.cached = parsed == null ? StructuredResolution.absent() : parsed;
                this.resolved = true;
            }
            return this.cached;
        }
    }

    public record Encoding(String text, StructuredDiagnostic diagnostic, String detail) {
        /**
         * The compact constructor replaces null text and detail with "" and a null diagnostic with
         * NONE, so callers never see a null field.
         */
        public Encoding {
            text = text == null ? "" : text;
            diagnostic = diagnostic == null ? StructuredDiagnostic.NONE : diagnostic;
            detail = detail == null ? "" : detail;
        }

        public boolean valid() {
            return this.diagnostic == StructuredDiagnostic.NONE;
        }
    }

    /**
     * Only captures the arguments; the null check on limits in viewWireless is deferred until the
     * first get.
     */
    public static LazyView lazyWireless(AFNWirelessValue value, StructuredLimits limits) {
        return new LazyView(() -> viewWireless(value, limits));
    }

    /**
     * A null value yields absent rather than an error, while a null limits throws at once. Each
     * variant maps to one of the shared builders: Real to viewReal, Text to viewText and Bool to
     * viewBoolean.
     */
    public static StructuredResolution viewWireless(AFNWirelessValue value, StructuredLimits limits) {
        Objects.requireNonNull(limits, "structured limits");
        if (value == null) {
            return StructuredResolution.absent();
        }
        return switch (value) {
            case AFNWirelessValue.Real real -> viewReal(real.components(), limits);
            case AFNWirelessValue.Text text -> viewText(text.value(), limits);
            case AFNWirelessValue.Bool bool -> viewBoolean(bool.value());
        };
    }

    /**
     * Like lazyWireless, nothing is validated until the first get.
     */
    public static LazyView lazyInformation(InformationValue value, StructuredLimits limits) {
        return new LazyView(() -> viewInformation(value, limits));
    }

    /**
     * Real, text and boolean variants reuse the same builders as the wireless path. Coordinates
     * and players become JSON-style objects and, unlike the other variants, are not wrapped in a
     * one-element array.
     */
    public static StructuredResolution viewInformation(InformationValue value, StructuredLimits limits) {
        Objects.requireNonNull(limits, "structured limits");
        if (value == null) {
            return StructuredResolution.absent();
        }
        return switch (value) {
            case InformationValue.RealValue real -> viewReal(real.values(), limits);
            case InformationValue.TextValue text -> viewText(text.value(), limits);
            case InformationValue.BooleanValue bool -> viewBoolean(bool.value());
            case InformationValue.CoordinateValue coordinate -> {
                // LinkedHashMap keeps the insertion order in the tree itself; stableJson sorts
                // keys when encoding, so this order does not affect the encoded text.
                Map<String, StructuredValue> object = new LinkedHashMap<>();
                object.put("dimension", new StructuredValue.StringValue(coordinate.dimension()));
                object.put("x", new StructuredValue.NumberValue(BigDecimal.valueOf(coordinate.x())));
                object.put("y", new StructuredValue.NumberValue(BigDecimal.valueOf(coordinate.y())));
                object.put("z", new StructuredValue.NumberValue(BigDecimal.valueOf(coordinate.z())));
                yield StructuredResolution.value(new StructuredValue.ObjectValue(object));
            }
            case InformationValue.PlayerValue player -> {
                Map<String, StructuredValue> object = new LinkedHashMap<>();
                // The UUID is stored in its standard string form so the object holds only strings
                // and numbers.
                object.put("uuid", new StructuredValue.StringValue(player.uuid().toString()));
                object.put("name", new StructuredValue.StringValue(player.cachedName()));
                yield StructuredResolution.value(new StructuredValue.ObjectValue(object));
            }
        };
    }

    /**
     * Cases are checked in a fixed order: the size budget, then JSON if the trimmed text starts
     * with a brace or bracket, then a safety check, then the comma-number case, then a comma list,
     * and finally a plain string wrapped in a one-element array.
     */
    public static StructuredResolution viewText(String input, StructuredLimits limits) {
        Objects.requireNonNull(limits, "structured limits");
        if (input == null) {
            return StructuredResolution.absent();
        }
        // Both budgets are checked on the raw input before any stripping or splitting, so
        // oversized text is rejected without further work.
        if (utf8Length(input) > limits.maxInputUtf8Bytes()
                || input.codePointCount(0, input.length()) > limits.maxInputCodePoints()) {
            return StructuredResolution.error(
                    StructuredDiagnostic.BUDGET_EXCEEDED, "text input exceeds the configured limit");
        }
        String stripped = input.strip();
        // Only the stripped text is parsed, so leading and trailing whitespace around a JSON
        // document is ignored; text starting with any other character never reaches the JSON
        // parser.
        if (!stripped.isEmpty() && (stripped.charAt(0) == '{' || stripped.charAt(0) == '[')) {
            StructuredResolution parsed = parseJson(stripped, limits);
            // Parse errors are returned as is, keeping the parser's diagnostic and position
            // detail.
            if (!parsed.hasValue()) {
                return parsed;
            }
            StructuredValue value = parsed.value();
            if (value instanceof StructuredValue.ArrayValue || value instanceof StructuredValue.ObjectValue) {
                return parsed;
            }
            return StructuredResolution.error(
                    StructuredDiagnostic.INVALID_JSON, "structured TEXT must begin with an object or array");
        }
        // The check covers the whole original input, including its surrounding whitespace, because
        // that untrimmed string is what the later scalar branches store.
        if (!safeString(input)) {
            return StructuredResolution.error(
                    StructuredDiagnostic.INVALID_JSON, "text contains an unsafe Unicode character");
        }

        // When StructuredTextConversions reports a comma-number token, the comma split below is
        // skipped and the whole untrimmed input is kept as one string.
        if (stripped.indexOf(',') >= 0
                && StructuredTextConversions.containsCommaNumberToken(stripped)) {
            if (utf8Length(input) > limits.maxStringLiteralUtf8Bytes()) {
                return StructuredResolution.error(
                        StructuredDiagnostic.BUDGET_EXCEEDED, "text scalar exceeds the configured string limit");
            }
            return StructuredResolution.value(new StructuredValue.ArrayValue(
                    List.of(new StructuredValue.StringValue(input))
            ));
        }
        if (stripped.indexOf(',') >= 0) {
            // The split limit of maxArrayLength + 1 stops splitting early. With a limit of 3,
            // "a,b,c,d,e" yields four parts, the last being "d,e", and four exceeds three, so it
            // is rejected. A positive limit also keeps trailing empty parts, so "a,b," produces an
            // empty last item that the check below rejects.
            String[] parts = stripped.split(",", limits.maxArrayLength() + 1);
            if (parts.length > limits.maxArrayLength()) {
                return StructuredResolution.error(
                        StructuredDiagnostic.BUDGET_EXCEEDED, "compatibility list is too long");
            }
            ArrayList<StructuredValue> values = new ArrayList<>(parts.length);
            // Starts at 1 to count the enclosing array, matching how the JSON parser counts the
            // outer container as a node.
            int nodes = 1;
            for (String part : parts) {
                String token = part.strip();
                if (token.isEmpty()) {
                    return StructuredResolution.error(
                            StructuredDiagnostic.INVALID_JSON, "compatibility list contains an empty item");
                }
                nodes++;
                if (nodes > limits.maxJsonNodes()) {
                    return StructuredResolution.error(
                            StructuredDiagnostic.BUDGET_EXCEEDED, "compatibility list exceeds the node limit");
                }
                // Tokens are typed in order: JSON number first, then the exact words true and
                // false, then null, else string. For example, "1, true, x" becomes [1, true, "x"],
                // and "True" stays a string because the comparison is case-sensitive.
                ParsedNumber number = parseNumber(token, limits);
                if (number.valid()) {
                    values.add(new StructuredValue.NumberValue(number.value()));
                } else if (token.equals("true") || token.equals("false")) {
                    values.add(new StructuredValue.BooleanValue(Boolean.parseBoolean(token)));
                } else if (token.equals("null")) {
                    values.add(StructuredValue.NullValue.INSTANCE);
                } else {
                    // Each string item is checked on its own even though the whole input passed
                    // safeString; a failure here reports BUDGET_EXCEEDED.
                    if (!safeString(token) || utf8Length(token) > limits.maxStringLiteralUtf8Bytes()) {
                        return StructuredResolution.error(
                                StructuredDiagnostic.BUDGET_EXCEEDED, "compatibility string exceeds the configured limit");
                    }
                    values.add(new StructuredValue.StringValue(token));
                }
            }
            return StructuredResolution.value(new StructuredValue.ArrayValue(values));
        }
        // A plain scalar keeps the original untrimmed input as its only string element.
        if (utf8Length(input) > limits.maxStringLiteralUtf8Bytes()) {
            return StructuredResolution.error(
                    StructuredDiagnostic.BUDGET_EXCEEDED, "text scalar exceeds the configured string limit");
        }
        return StructuredResolution.value(new StructuredValue.ArrayValue(
                List.of(new StructuredValue.StringValue(input))
        ));
    }

    /**
     * A null list is absent, but an empty list or one longer than maxArrayLength is a budget
     * error. Every element must be non-null and finite, and any NaN or infinity rejects the whole
     * list.
     */
    public static StructuredResolution viewReal(List<Double> components, StructuredLimits limits) {
        Objects.requireNonNull(limits, "structured limits");
        if (components == null) {
            return StructuredResolution.absent();
        }
        if (components.isEmpty() || components.size() > limits.maxArrayLength()) {
            return StructuredResolution.error(
                    StructuredDiagnostic.BUDGET_EXCEEDED, "numeric view has an invalid component count");
        }
        ArrayList<StructuredValue> values = new ArrayList<>(components.size());
        for (Double component : components) {
            if (component == null || !Double.isFinite(component)) {
                return StructuredResolution.error(
                        StructuredDiagnostic.NON_FINITE_NUMBER, "numeric input must be finite");
            }
            // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 becomes exactly
            // 0.1 rather than the binary expansion.
            values.add(new StructuredValue.NumberValue(BigDecimal.valueOf(component)));
        }
        StructuredValue.ArrayValue array = new StructuredValue.ArrayValue(values);
        // A one-component list is marked as a native scalar, while longer lists are plain values;
        // both hold an array.
        return values.size() == 1 ? StructuredResolution.nativeScalar(array) : StructuredResolution.value(array);
    }

    /**
     * Booleans are always wrapped in a one-element array, matching how scalar text is represented.
     */
    public static StructuredResolution viewBoolean(boolean value) {
        return StructuredResolution.value(new StructuredValue.ArrayValue(
                List.of(new StructuredValue.BooleanValue(value))
        ));
    }

    /**
     * Unlike the view methods, null input is an INVALID_JSON error rather than absent. The input
     * budgets are checked before the parser is built.
     */
    public static StructuredResolution parseJson(String source, StructuredLimits limits) {
        Objects.requireNonNull(limits, "structured limits");
        if (source == null) {
            return StructuredResolution.error(StructuredDiagnostic.INVALID_JSON, "JSON is null");
        }
        if (utf8Length(source) > limits.maxInputUtf8Bytes()
                || source.codePointCount(0, source.length()) > limits.maxInputCodePoints()) {
            return StructuredResolution.error(
                    StructuredDiagnostic.BUDGET_EXCEEDED, "JSON input exceeds the configured limit");
        }
        try {
            JsonParser parser = new JsonParser(source, limits);
            // The top-level value is depth 1, so maxJsonDepth counts the outermost container.
            StructuredValue value = parser.parseValue(1);
            // Whitespace after the value is allowed, but anything else left over fails, so "[1]
            // [2]" is rejected.
            parser.skipWhitespace();
            if (!parser.atEnd()) {
                parser.fail("unexpected trailing JSON data");
            }
            return StructuredResolution.value(value);
        } catch (ParseFailure failure) {
            return StructuredResolution.error(failure.diagnostic, failure.getMessage());
        }
    }

    /**
     * When wrapScalar is set, any non-container value is wrapped, so true encodes as "[true]"
     * while arrays and objects encode unchanged. Writer failures come back as an Encoding with
     * empty text and the failure's diagnostic and message.
     */
    public static Encoding stableJson(StructuredValue value, StructuredLimits limits, boolean wrapScalar) {
        Objects.requireNonNull(value, "structured value");
        Objects.requireNonNull(limits, "structured limits");
        StructuredValue encoded = wrapScalar
                && !(value instanceof StructuredValue.ArrayValue)
                && !(value instanceof StructuredValue.ObjectValue)
                ? new StructuredValue.ArrayValue(List.of(value))
                : value;
        try {
            JsonWriter writer = new JsonWriter(limits);
            writer.write(encoded, 1);
            return new Encoding(writer.result(), StructuredDiagnostic.NONE, "");
        } catch (ParseFailure failure) {
            return new Encoding("", failure.diagnostic, failure.getMessage());
        }
    }

    /**
     * All zeros are special-cased so that values such as 0.000 or 0E+5 render as "0". Other values
     * drop trailing zeros and avoid exponent notation, so 1.2300 becomes "1.23" and 1E+3 becomes
     * "1000".
     */
    static String stableNumber(BigDecimal number) {
        if (number.signum() == 0) {
            return "0";
        }
        return number.stripTrailingZeros().toPlainString();
    }

    /**
     * Value is null whenever the diagnostic is not NONE.
     */
    record ParsedNumber(BigDecimal value, StructuredDiagnostic diagnostic, String detail) {
        boolean valid() {
            return this.diagnostic == StructuredDiagnostic.NONE;
        }
    }

    /**
     * Scans the token against the JSON number grammar before calling BigDecimal, because
     * BigDecimal also accepts forms JSON forbids such as "+1", ".5", "1." and "01". The length
     * check is on characters, and any non-ASCII character fails the grammar scan.
     */
    static ParsedNumber parseNumber(String token, StructuredLimits limits) {
        if (token == null || token.isEmpty() || token.length() > limits.maxNumberTokenUtf8Bytes()) {
            return new ParsedNumber(null, StructuredDiagnostic.INVALID_JSON, "number token is empty or too long");
        }
        int index = 0;
        // A lone "-" is rejected here, before the digit check indexes past the end.
        if (token.charAt(index) == '-') {
            index++;
            if (index == token.length()) {
                return invalidNumber();
            }
        }
        // A leading zero may not be followed by another digit, so "0" and "0.5" pass but "007" and
        // "-01" fail.
        if (token.charAt(index) == '0') {
            index++;
            if (index < token.length() && Character.isDigit(token.charAt(index))) {
                return invalidNumber();
            }
        } else if (token.charAt(index) >= '1' && token.charAt(index) <= '9') {
            while (index < token.length() && Character.isDigit(token.charAt(index))) {
                index++;
            }
        } else {
            return invalidNumber();
        }
        if (index < token.length() && token.charAt(index) == '.') {
            index++;
            int fraction = index;
            while (index < token.length() && Character.isDigit(token.charAt(index))) {
                index++;
            }
            // A decimal point needs at least one digit after it, so "1." fails.
            if (fraction == index) {
                return invalidNumber();
            }
        }
        int exponent = 0;
        if (index < token.length() && (token.charAt(index) == 'e' || token.charAt(index) == 'E')) {
            index++;
            boolean negative = false;
            if (index < token.length() && (token.charAt(index) == '+' || token.charAt(index) == '-')) {
                negative = token.charAt(index++) == '-';
            }
            int exponentStart = index;
            while (index < token.length() && Character.isDigit(token.charAt(index))) {
                int digit = token.charAt(index++) - '0';
                // Digits stop being accumulated once the value passes the limit plus one. This
                // keeps the value near ten times the limit however many digits follow, and it
                // still fails the range check below.
                if (exponent <= limits.maxAbsoluteExponent() + 1) {
                    exponent = (exponent * 10) + digit;
                }
            }
            // Rejects "1e" and "1e+" (no digits) and any written exponent above the limit. The
            // adjusted exponent is checked again after parsing.
            if (exponentStart == index || exponent > limits.maxAbsoluteExponent()) {
                return invalidNumber();
            }
            if (negative) {
                exponent = -exponent;
            }
        }
        if (index != token.length()) {
            return invalidNumber();
        }
        try {
            BigDecimal parsed = new BigDecimal(token);
            // Precision counts significant digits of the unscaled value, so "1.500" has precision
            // 4; trailing zeros count.
            if (parsed.precision() > limits.maxNumberSignificantDigits()) {
                return new ParsedNumber(
                        null,
                        StructuredDiagnostic.NUMBER_OUT_OF_RANGE,
                        "number has too many significant digits"
                );
            }
            // The adjusted exponent is the power of ten of the leading digit. "12.5" has precision
            // 3 and scale 1, giving 1; "1e5" has precision 1 and scale -5, giving 5; "0.001" has
            // precision 1 and scale 3, giving -3.
            int adjusted = parsed.signum() == 0 ? 0 : parsed.precision() - parsed.scale() - 1;
            if (Math.abs(adjusted) > limits.maxAbsoluteExponent()) {
                return new ParsedNumber(
                        null,
                        StructuredDiagnostic.NUMBER_OUT_OF_RANGE,
                        "number exponent is outside the configured range"
                );
            }
            // Any zero, such as "-0" or "0.000", is normalized to BigDecimal.ZERO so later
            // comparisons and output do not depend on its scale.
            return new ParsedNumber(parsed.signum() == 0 ? BigDecimal.ZERO : parsed, StructuredDiagnostic.NONE, "");
        } catch (NumberFormatException exception) {
            return invalidNumber();
        }
    }

    private static ParsedNumber invalidNumber() {
        return new ParsedNumber(null, StructuredDiagnostic.INVALID_JSON, "invalid JSON number");
    }

    /**
     * Walks the string by code point and returns false for null. A high surrogate must be followed
     * by a low surrogate, and a low surrogate must never appear first.
     */
    static boolean safeString(String value) {
        if (value == null) {
            return false;
        }
        for (int offset = 0; offset < value.length(); ) {
            char first = value.charAt(offset);
            // Pairing is checked before codePointAt, because codePointAt returns a lone surrogate
            // as its own value instead of failing.
            if (Character.isHighSurrogate(first)) {
                if (offset + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(offset + 1))) {
                    return false;
                }
            } else if (Character.isLowSurrogate(first)) {
                return false;
            }
            int codePoint = value.codePointAt(offset);
            // Rejects the section sign, control characters other than newline, format and surrogate characters.
            if (codePoint == 0x00A7
                    || (Character.isISOControl(codePoint) && codePoint != '\n')
                    || Character.getType(codePoint) == Character.FORMAT
                    || Character.getType(codePoint) == Character.SURROGATE) {
                return false;
            }
            offset += Character.charCount(codePoint);
        }
        return true;
    }

    /**
     * Counts UTF-8 bytes without encoding the string. A valid surrogate pair counts as 4 bytes and
     * skips its second char.
     */
    static int utf8Length(String value) {
        long bytes = 0L;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character <= 0x7F) {
                bytes++;
            } else if (character <= 0x7FF) {
                bytes += 2;
            } else if (Character.isHighSurrogate(character)
                    && i + 1 < value.length()
                    && Character.isLowSurrogate(value.charAt(i + 1))) {
                bytes += 4;
                i++;
            } else {
                // A surrogate that is not part of a valid pair counts as one byte; other chars
                // from U+0800 up count as three.
                bytes += Character.isSurrogate(character) ? 1 : 3;
            }
        }
        // The count is kept in a long and clamped, so very long strings compare as
        // Integer.MAX_VALUE instead of overflowing negative.
        return (int) Math.min(Integer.MAX_VALUE, bytes);
    }

    /**
     * Recursive-descent parser over one source string. It keeps a single read position shared by
     * all its methods and a node count for the whole document. Every error is thrown as
     * ParseFailure and caught by parseJson.
     */
    private static final class JsonParser {
        private final String source;
        private final StructuredLimits limits;
        /**
         * Index of the next unread char; each parse method leaves it just after what it consumed.
         */
        private int offset;
        /**
         * Counts every value parsed, including nested ones, across the whole document.
         */
        private int nodes;

        private JsonParser(String source, StructuredLimits limits) {
            this.source = source;
            this.limits = limits;
        }

        /**
         * The depth and node budgets are checked before any input is read, so each nested value,
         * including empty arrays and objects, counts toward both limits.
         */
        private StructuredValue parseValue(int depth) {
            if (depth > this.limits.maxJsonDepth()) {
                budget("JSON nesting is too deep");
            }
            this.nodes++;
            if (this.nodes > this.limits.maxJsonNodes()) {
                budget("JSON has too many nodes");
            }
            skipWhitespace();
            if (atEnd()) {
                fail("expected a JSON value");
            }
            // The first char selects the value kind. Literals must match exactly, and anything
            // else is tried as a number.
            return switch (this.source.charAt(this.offset)) {
                case '{' -> parseObject(depth);
                case '[' -> parseArray(depth);
                case '"' -> new StructuredValue.StringValue(parseString());
                case 't' -> {
                    expect("true");
                    yield new StructuredValue.BooleanValue(true);
                }
                case 'f' -> {
                    expect("false");
                    yield new StructuredValue.BooleanValue(false);
                }
                case 'n' -> {
                    expect("null");
                    yield StructuredValue.NullValue.INSTANCE;
                }
                default -> parseNumericValue();
            };
        }

        /**
         * Greedily takes every char that can appear in a number, including '+' in any position,
         * and then leaves the grammar check to parseNumber. For example, "1+2" is taken as one
         * token and then rejected as invalid.
         */
        private StructuredValue parseNumericValue() {
            int start = this.offset;
            while (this.offset < this.source.length()) {
                char character = this.source.charAt(this.offset);
                if (character != '-' && character != '+' && character != '.'
                        && character != 'e' && character != 'E'
                        && (character < '0' || character > '9')) {
                    break;
                }
                this.offset++;
            }
            if (start == this.offset) {
                fail("expected a JSON value");
            }
            ParsedNumber parsed = StructuredValueCodec.parseNumber(this.source.substring(start, this.offset), this.limits);
            if (!parsed.valid()) {
                throw new ParseFailure(parsed.diagnostic(), parsed.detail());
            }
            return new StructuredValue.NumberValue(parsed.value());
        }

        /**
         * Called with the position on '['. The length check runs before each element is added, so
         * exactly maxArrayLength elements are allowed and one more fails.
         */
        private StructuredValue parseArray(int depth) {
            this.offset++;
            skipWhitespace();
            ArrayList<StructuredValue> values = new ArrayList<>();
            if (consume(']')) {
                return new StructuredValue.ArrayValue(values);
            }
            while (true) {
                if (values.size() >= this.limits.maxArrayLength()) {
                    budget("JSON array is too long");
                }
                values.add(parseValue(depth + 1));
                skipWhitespace();
                if (consume(']')) {
                    return new StructuredValue.ArrayValue(values);
                }
                if (!consume(',')) {
                    fail("expected ',' or ']' in JSON array");
                }
                skipWhitespace();
                // A comma followed directly by ']' is rejected, so "[1,]" fails instead of closing
                // the array.
                if (!atEnd() && this.source.charAt(this.offset) == ']') {
                    fail("trailing array comma");
                }
            }
        }

        /**
         * Keys must be quoted strings. Members are kept in input order, and the member count is
         * checked before each new key, as with arrays.
         */
        private StructuredValue parseObject(int depth) {
            this.offset++;
            skipWhitespace();
            LinkedHashMap<String, StructuredValue> values = new LinkedHashMap<>();
            if (consume('}')) {
                return new StructuredValue.ObjectValue(values);
            }
            while (true) {
                if (values.size() >= this.limits.maxObjectMembers()) {
                    budget("JSON object has too many members");
                }
                if (atEnd() || this.source.charAt(this.offset) != '"') {
                    fail("expected a quoted JSON object key");
                }
                String key = parseString();
                if (values.containsKey(key)) {
                    fail("duplicate JSON object key");
                }
                skipWhitespace();
                if (!consume(':')) {
                    fail("expected ':' after JSON object key");
                }
                values.put(key, parseValue(depth + 1));
                skipWhitespace();
                if (consume('}')) {
                    return new StructuredValue.ObjectValue(values);
                }
                if (!consume(',')) {
                    fail("expected ',' or '}' in JSON object");
                }
                skipWhitespace();
                if (!atEnd() && this.source.charAt(this.offset) == '}') {
                    fail("trailing object comma");
                }
            }
        }

        /**
         * Called with the position on the opening quote, which the first step skips.
         */
        private String parseString() {
            this.offset++;
            StringBuilder result = new StringBuilder();
            while (this.offset < this.source.length()) {
                char character = this.source.charAt(this.offset++);
                if (character == '"') {
                    String value = result.toString();
                    if (!StructuredValueCodec.safeString(value)) {
                        fail("unsafe Unicode in JSON string");
                    }
                    if (StructuredValueCodec.utf8Length(value) > this.limits.maxStringLiteralUtf8Bytes()) {
                        budget("JSON string is too long");
                    }
                    return value;
                }
                // Raw chars below space must be escaped in JSON; this includes a literal newline
                // inside the quotes.
                if (character < ' ') {
                    fail("unescaped control character in JSON string");
                }
                if (character == '\\') {
                    if (this.offset >= this.source.length()) {
                        fail("unfinished JSON escape");
                    }
                    char escaped = this.source.charAt(this.offset++);
                    switch (escaped) {
                        case '"', '\\', '/' -> result.append(escaped);
                        case 'b' -> result.append('\b');
                        case 'f' -> result.append('\f');
                        case 'n' -> result.append('\n');
                        case 'r' -> result.append('\r');
                        case 't' -> result.append('\t');
                        case 'u' -> appendUnicodeEscape(result);
                        default -> fail("unknown JSON escape");
                    }
                } else if (Character.isHighSurrogate(character)) {
                    if (this.offset >= this.source.length() || !Character.isLowSurrogate(this.source.charAt(this.offset))) {
                        fail("isolated high surrogate in JSON string");
                    }
                    result.append(character).append(this.source.charAt(this.offset++));
                } else if (Character.isLowSurrogate(character)) {
                    fail("isolated low surrogate in JSON string");
                } else {
                    result.append(character);
                }
                // Each char is at least one UTF-8 byte, so once the char count passes the byte
                // limit, the exact check at the closing quote would fail anyway; stopping here
                // bounds the work on long strings.
                if (result.length() > this.limits.maxStringLiteralUtf8Bytes()) {
                    budget("JSON string is too long");
                }
            }
            fail("unterminated JSON string");
            // Never reached because fail always throws; the return is needed only because fail is
            // declared void.
            return "";
        }

        private void appendUnicodeEscape(StringBuilder result) {
            char first = (char) parseHex4();
            if (Character.isHighSurrogate(first)) {
                // Six chars must remain: the backslash, the 'u' and four hex digits.
                if (this.offset + 6 > this.source.length()
                        || this.source.charAt(this.offset) != '\\'
                        || this.source.charAt(this.offset + 1) != 'u') {
                    fail("high surrogate must be followed by a low surrogate escape");
                }
                this.offset += 2;
                char second = (char) parseHex4();
                if (!Character.isLowSurrogate(second)) {
                    fail("invalid low surrogate escape");
                }
                result.append(first).append(second);
            } else if (Character.isLowSurrogate(first)) {
                fail("isolated low surrogate escape");
            } else {
                result.append(first);
            }
        }

        /**
         * Reads exactly four hex digits starting at the position and advances past them; too few
         * remaining chars fail before any are read.
         */
        private int parseHex4() {
            if (this.offset + 4 > this.source.length()) {
                fail("unfinished Unicode escape");
            }
            int value = 0;
            for (int count = 0; count < 4; count++) {
                int digit = Character.digit(this.source.charAt(this.offset++), 16);
                if (digit < 0) {
                    fail("invalid Unicode escape");
                }
                value = (value * 16) + digit;
            }
            return value;
        }

        /**
         * Matches the whole literal at the position. Characters after it are not checked here, so
         * "truex" fails later as trailing data or a missing separator.
         */
        private void expect(String expected) {
            if (!this.source.startsWith(expected, this.offset)) {
                fail("invalid JSON literal");
            }
            this.offset += expected.length();
        }

        private boolean consume(char expected) {
            if (!atEnd() && this.source.charAt(this.offset) == expected) {
                this.offset++;
                return true;
            }
            return false;
        }

        /**
         * Skips only the four JSON whitespace chars; other Unicode spaces stop the scan and then
         * fail as unexpected input.
         */
        private void skipWhitespace() {
            while (!atEnd()) {
                char character = this.source.charAt(this.offset);
                if (character != ' ' && character != '\n' && character != '\r' && character != '\t') {
                    break;
                }
                this.offset++;
            }
        }

        private boolean atEnd() {
            return this.offset >= this.source.length();
        }

        /**
         * INVALID_JSON messages include the current position so the failing char can be located;
         * budget failures below carry no position.
         */
        private void fail(String message) {
            throw new ParseFailure(StructuredDiagnostic.INVALID_JSON, message + " at character " + this.offset);
        }

        private void budget(String message) {
            throw new ParseFailure(StructuredDiagnostic.BUDGET_EXCEEDED, message);
        }
    }

    /**
     * Serializes a tree into compact JSON with object keys sorted. It re-checks the depth, node,
     * container size and number limits on output, and counts bytes and code points as it appends
     * so it can stop as soon as a size limit is crossed.
     */
    private static final class JsonWriter {
        /**
         * Orders keys by Unicode code point rather than by UTF-16 char. For example, U+FF61 sorts
         * before U+1F600 here, although String.compareTo would put the emoji first because its
         * high surrogate is smaller.
         */
        private static final Comparator<String> UNICODE_ORDER = (left, right) -> {
            int leftOffset = 0;
            int rightOffset = 0;
            while (leftOffset < left.length() && rightOffset < right.length()) {
                int leftPoint = left.codePointAt(leftOffset);
                int rightPoint = right.codePointAt(rightOffset);
                if (leftPoint != rightPoint) {
                    return Integer.compare(leftPoint, rightPoint);
                }
                leftOffset += Character.charCount(leftPoint);
                rightOffset += Character.charCount(rightPoint);
            }
            // When one key is a prefix of the other, the shorter key has fewer chars left and
            // sorts first.
            return Integer.compare(left.length() - leftOffset, right.length() - rightOffset);
        };

        private final StructuredLimits limits;
        private final StringBuilder output = new StringBuilder();
        private int bytes;
        private int codePoints;
        private int nodes;

        private JsonWriter(StructuredLimits limits) {
            this.limits = limits;
        }

        /**
         * Numbers are re-validated here because trees may be built outside the parser; a double
         * from viewReal such as 1e300 can exceed the configured exponent range.
         */
        private void write(StructuredValue value, int depth) {
            if (depth > this.limits.maxJsonDepth()) {
                budget("output JSON nesting is too deep");
            }
            nodes++;
            // The node limit here is maxIntermediateNodes, not the maxJsonNodes used when parsing.
            if (this.nodes > this.limits.maxIntermediateNodes()) {
                budget("output JSON has too many nodes");
            }
            switch (value) {
                case StructuredValue.NullValue ignored -> appendAscii("null");
                case StructuredValue.BooleanValue bool -> appendAscii(Boolean.toString(bool.value()));
                case StructuredValue.NumberValue number -> {
                    BigDecimal decimal = number.value();
                    int adjusted = decimal.signum() == 0 ? 0 : decimal.precision() - decimal.scale() - 1;
                    if (decimal.precision() > this.limits.maxNumberSignificantDigits()
                            || Math.abs(adjusted) > this.limits.maxAbsoluteExponent()) {
                        throw new ParseFailure(
                                StructuredDiagnostic.NUMBER_OUT_OF_RANGE,
                                "output number exceeds the configured decimal range"
                        );
                    }
                    appendAscii(StructuredValueCodec.stableNumber(decimal));
                }
                case StructuredValue.StringValue string -> writeString(string.value());
                case StructuredValue.ArrayValue array -> {
                    if (array.values().size() > this.limits.maxArrayLength()) {
                        budget("output array is too long");
                    }
                    appendAscii("[");
                    for (int index = 0; index < array.values().size(); index++) {
                        if (index > 0) {
                            appendAscii(",");
                        }
                        write(array.values().get(index), depth + 1);
                    }
                    appendAscii("]");
                }
                case StructuredValue.ObjectValue object -> {
                    if (object.values().size() > this.limits.maxObjectMembers()) {
                        budget("output object is too large");
                    }
                    appendAscii("{");
                    // Sorting makes the output independent of map insertion order, so equal
                    // objects always encode to the same text.
                    List<String> keys = object.values().keySet().stream().sorted(UNICODE_ORDER).toList();
                    for (int index = 0; index < keys.size(); index++) {
                        if (index > 0) {
                            appendAscii(",");
                        }
                        String key = keys.get(index);
                        writeString(key);
                        appendAscii(":");
                        write(object.values().get(key), depth + 1);
                    }
                    appendAscii("}");
                }
            }
        }

        /**
         * Only quote, backslash and the listed control chars are escaped; every other code point
         * is written raw and counted by its UTF-8 width.
         */
        private void writeString(String value) {
            if (!StructuredValueCodec.safeString(value)) {
                throw new ParseFailure(StructuredDiagnostic.INVALID_JSON, "output contains unsafe Unicode");
            }
            appendAscii("\"");
            for (int offset = 0; offset < value.length(); ) {
                int codePoint = value.codePointAt(offset);
                switch (codePoint) {
                    case '"' -> appendAscii("\\\"");
                    case '\\' -> appendAscii("\\\\");
                    case '\b' -> appendAscii("\\b");
                    case '\f' -> appendAscii("\\f");
                    case '\n' -> appendAscii("\\n");
                    case '\r' -> appendAscii("\\r");
                    case '\t' -> appendAscii("\\t");
                    default -> appendCodePoint(codePoint);
                }
                offset += Character.charCount(codePoint);
            }
            appendAscii("\"");
        }

        /**
         * Counts one byte and one code point per char, so callers pass only ASCII: the literals
         * here, Boolean.toString output, and stableNumber's digits, sign and decimal point.
         */
        private void appendAscii(String value) {
            this.output.append(value);
            this.bytes += value.length();
            this.codePoints += value.length();
            checkSize();
        }

        private void appendCodePoint(int codePoint) {
            this.output.appendCodePoint(codePoint);
            // UTF-8 width by range; for example, U+00E9 counts 2 bytes and U+1F600 counts 4.
            this.bytes += codePoint <= 0x7F ? 1 : codePoint <= 0x7FF ? 2 : codePoint <= 0xFFFF ? 3 : 4;
            this.codePoints++;
            checkSize();
        }

        private void checkSize() {
            // The byte ceiling is the smaller of the output and intermediate limits, and it is
            // checked after every append.
            int byteLimit = Math.min(this.limits.maxOutputUtf8Bytes(), this.limits.maxIntermediateUtf8Bytes());
            if (this.bytes > byteLimit || this.codePoints > this.limits.maxOutputCodePoints()) {
                throw new ParseFailure(
                        StructuredDiagnostic.OUTPUT_TOO_LARGE,
                        "structured output exceeds the configured text boundary"
                );
            }
        }

        private void budget(String message) {
            throw new ParseFailure(StructuredDiagnostic.BUDGET_EXCEEDED, message);
        }

        private String result() {
            return this.output.toString();
        }
    }

    /**
     * Carries a StructuredDiagnostic so that parseJson and stableJson can return the failure as a
     * value instead of throwing it to callers.
     */
    private static final class ParseFailure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final StructuredDiagnostic diagnostic;

        private ParseFailure(StructuredDiagnostic diagnostic, String message) {
            super(message);
            this.diagnostic = diagnostic;
        }
    }
}
