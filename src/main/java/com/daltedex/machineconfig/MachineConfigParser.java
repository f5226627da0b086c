/*
 * Turns a human-entered configuration command into a MachineConfigCommand that maps field ids to
 * typed values, or into a failure with a reason and a detail string. parse trims and bounds the
 * text, then sends text starting with "{" to parseJson and everything else to parseBare. Those
 * paths, and the helpers under them, report problems by throwing the private ParseFailure, which
 * parse catches and converts to Parsed.fail, unless a text primary field may take the whole
 * command literally. Bare shorthand tokens are wrapped as Gson elements so that both the bare and
 * the JSON paths reach readValue, which applies the per-type checks (ranges, lengths, world
 * bounds). putField rejects a field given twice. The MachineConfigFieldHost supplies the fields,
 * the limits and the feature switches for every step.
 */
package com.daltedex.machineconfig;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Parses human-entered machine configuration commands into field values. */
public final class MachineConfigParser {
    public static final int MAX_TEXT_CODE_POINTS = 512;
    public static final int MAX_JSON_DEPTH = 4;
    /**
     * Hard ceiling for the JSON nesting depth; depthLimit clamps whatever the host asks for into
     * [1, 8].
     */
    public static final int HARD_MAX_JSON_DEPTH = 8;
    public static final int MAX_FIELDS = 8;
    /**
     * Upper bound on the entries of a POSITIONS value; readValue lowers it further when the
     * field's max() is smaller.
     */
    public static final int MAX_POSITIONS = 64;
    /**
     * Hard ceiling applied by fieldLimit to the host's maxCommandFields, whether the command is
     * named shorthand or JSON.
     */
    public static final int HARD_MAX_FIELDS = 64;
    /**
     * Hard ceiling on command length in code points; parse clamps the host's limit into [1, 4096].
     */
    public static final int HARD_MAX_TEXT_CODE_POINTS = 4096;
    /**
     * Optional sign, then digits with an optional fraction ("2", "2.", "-2.5") or a fraction alone
     * (".5"); a lone "." and exponents do not match.
     */
    private static final String DECIMAL = "[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)";
    private static final Pattern NUMBER = Pattern.compile("^" + DECIMAL + "$");
    /**
     * Like NUMBER but also allows an exponent, so "1e3" matches REAL and not NUMBER; bare exponent
     * text is read only for DECIMAL primaries.
     */
    private static final Pattern REAL =
            Pattern.compile("^" + DECIMAL + "(?:[eE][+-]?\\d+)?$");
    /**
     * Three decimals separated by any run of whitespace and/or commas, e.g. "10, 64 -5" or
     * "10,64,-5"; exponents are not accepted here.
     */
    private static final Pattern COORDINATES = Pattern.compile(
            "^" + DECIMAL + "[\\s,]+" + DECIMAL + "[\\s,]+" + DECIMAL + "$");

    /**
     * Outcome of a parse: command is set only when ok is true, and the ok factory always fills
     * reason NONE and an empty detail.
     */
    public record Parsed(
            boolean ok,
            MachineConfigCommand command,
            MachineConfigResult.Reason reason,
            String detail) {
        public static Parsed ok(MachineConfigCommand command) {
            return new Parsed(true, command, MachineConfigResult.Reason.NONE, "");
        }

        public static Parsed fail(MachineConfigResult.Reason reason, String detail) {
            return new Parsed(false, null, reason, detail);
        }

        /**
         * Builds the rejected result from the stored reason and detail; for an ok Parsed these are
         * NONE and "".
         */
        public MachineConfigResult rejection() {
            return MachineConfigResult.rejected(reason, detail);
        }
    }

    private MachineConfigParser() {}

    public static Parsed parse(String rawText, MachineConfigFieldHost host) {
        // A null command is handled like an empty one, so it fails with MISSING_VALUE instead of
        // throwing.
        String text = rawText == null ? "" : rawText.trim();
        if (text.isEmpty()) return Parsed.fail(MachineConfigResult.Reason.MISSING_VALUE, "empty command");
        // A host limit of 0 or below still allows one code point, and a limit above 4096 is cut to
        // 4096, e.g. 10000 becomes 4096.
        int textLimit = Math.clamp(
                host.maxCommandCodePoints(),
                1,
                HARD_MAX_TEXT_CODE_POINTS);
        // Counts code points, not chars, so a character outside the Basic Multilingual Plane (a
        // surrogate pair) counts once toward the limit.
        if (text.codePointCount(0, text.length()) > textLimit) {
            return Parsed.fail(MachineConfigResult.Reason.OUT_OF_RANGE, "command_too_long>" + textLimit);
        }
        // The primary field may be null; each later use checks for that before reading its type.
        MachineConfigField primary = host.primaryField();
        try {
            // Only a leading "{" selects JSON; a leading "[" goes to parseBare, where
            // parsePositional may read it as an array.
            return text.startsWith("{") ? parseJson(text, host, primary) : parseBare(text, host, primary);
        } catch (ParseFailure failure) {
            if (host.allowsBareTextFallback()
                    && primary != null
                    && primary.type() == MachineConfigField.Type.TEXT
                    && (failure.reason == MachineConfigResult.Reason.UNKNOWN_FIELD
                    || failure.reason == MachineConfigResult.Reason.BAD_TYPE)) {
                // A text primary field takes the whole command literally when it
                // did not parse as known fields of the right type, so natural
                // text such as X=2 is not rejected as a malformed command.
                try {
                    // The literal fallback still respects the field's length limit, and a too-long
                    // command reports that failure instead of the original one.
                    checkTextLength(primary, text);
                    return Parsed.ok(single(text, primary, new MachineConfigValue.TextValue(text)));
                } catch (ParseFailure tooLong) {
                    return Parsed.fail(tooLong.reason, tooLong.getMessage());
                }
            }
            // Any other failure, including UNKNOWN_ENUM, OUT_OF_RANGE and BAD_JSON, is returned
            // unchanged, whether or not a text primary exists.
            return Parsed.fail(failure.reason, failure.getMessage());
        }
    }

    /**
     * Tries the bare forms in a fixed order, and the first one that matches wins: a lone boolean,
     * named shorthand, positional values, "enum number" pairs, coordinates, a bare number, a
     * boolean for a boolean primary, then an enum name or literal text.
     */
    private static Parsed parseBare(String text, MachineConfigFieldHost host,
                                    MachineConfigField primary) {
        // "true"/"false" (lowercase only) goes to the host's single BOOLEAN field; when two or
        // more exist, the loop clears booleanField and parsing continues below.
        if ((text.equals("true") || text.equals("false"))) {
            MachineConfigField booleanField = null;
            for (MachineConfigField candidate : host.fields()) {
                if (candidate.type() != MachineConfigField.Type.BOOLEAN) continue;
                if (booleanField != null) {
                    booleanField = null;
                    break;
                }
                booleanField = candidate;
            }
            if (booleanField != null) {
                return Parsed.ok(single(
                        text,
                        booleanField,
                        new MachineConfigValue.BooleanValue(Boolean.parseBoolean(text))));
            }
        }
        // Each helper returns null when the text is not in its form, so the next one can try it;
        // they throw only when the form is recognized but its values are bad.
        if (host.allowsNamedShorthand()) {
            Parsed named = parseNamed(text, host);
            if (named != null) return named;
            Parsed positional = parsePositional(text, host);
            if (positional != null) return positional;
        }
        // Without a primary field, none of the remaining bare forms has a target field.
        if (primary == null) {
            return Parsed.fail(MachineConfigResult.Reason.BAD_TYPE, "adapter_requires_json");
        }
        String[] tokens = text.split("\\s+");
        // An enum name followed by a number, e.g. "fast 20": the name sets the primary enum and
        // the number, truncated toward zero, goes to the first other number field.
        if (tokens.length == 2 && primary.isEnum() && NUMBER.matcher(tokens[1]).matches()) {
            int ordinal = primary.enumOrdinal(tokens[0]);
            if (ordinal < 0) {
                throw new ParseFailure(MachineConfigResult.Reason.UNKNOWN_ENUM,
                        "unknown_enum expected " + primary.enumHint());
            }
            MachineConfigField number = secondaryNumber(host, primary);
            if (number == null) {
                return Parsed.fail(MachineConfigResult.Reason.UNKNOWN_FIELD, "no_number_field");
            }
            long value = parseNumber(tokens[1], number);
            checkNumberRange(number, value);
            // LinkedHashMap keeps insertion order, so the primary field comes before the number in
            // the command.
            java.util.Map<String, MachineConfigValue> fields = new java.util.LinkedHashMap<>();
            fields.put(primary.id(), new MachineConfigValue.EnumValue(ordinal));
            fields.put(number.id(), new MachineConfigValue.NumberValue(value));
            return Parsed.ok(new MachineConfigCommand(text, null, fields));
        }
        // Each coordinate is truncated toward zero and checked against the world bounds, so the
        // int casts below cannot lose bits.
        if (COORDINATES.matcher(text).matches()) {
            if (!primary.isPosition()) {
                return Parsed.fail(MachineConfigResult.Reason.BAD_TYPE, "coordinates_only_for_position_fields");
            }
            String[] parts = text.split("[\\s,]+");
            long x = parseNumber(parts[0], primary);
            long y = parseNumber(parts[1], primary);
            long z = parseNumber(parts[2], primary);
            checkPositionRange(x, y, z);
            java.util.Map<String, MachineConfigValue> fields = new java.util.LinkedHashMap<>();
            fields.put(primary.id(), new MachineConfigValue.PositionValue((int) x, (int) y, (int) z));
            return Parsed.ok(new MachineConfigCommand(text, null, fields));
        }
        // A bare number is read according to the primary field's type.
        if (NUMBER.matcher(text).matches()
                || (primary.type() == MachineConfigField.Type.DECIMAL
                && REAL.matcher(text).matches())) {
            return switch (primary.type()) {
                case DECIMAL -> Parsed.ok(single(text, primary,
                        new MachineConfigValue.DecimalValue(parseDecimal(text, primary))));
                case NUMBER -> {
                    long value = parseNumber(text, primary);
                    checkNumberRange(primary, value);
                    yield Parsed.ok(single(text, primary, new MachineConfigValue.NumberValue(value)));
                }
                case ENUM -> {
                    // A bare number for an enum is an ordinal, truncated first, so "1.7" selects
                    // ordinal 1 when the enum has at least two names.
                    int ordinal = parseEnumOrdinal(text, primary);
                    yield Parsed.ok(single(text, primary, new MachineConfigValue.EnumValue(ordinal)));
                }
                case TEXT -> {
                    checkTextLength(primary, text);
                    yield Parsed.ok(single(text, primary, new MachineConfigValue.TextValue(text)));
                }
                case POSITION -> Parsed.fail(MachineConfigResult.Reason.UNKNOWN_VALUE, "position_requires_x_y_z");
                case POSITIONS -> Parsed.fail(MachineConfigResult.Reason.UNKNOWN_VALUE, "positions_require_json");
                case BOOLEAN -> Parsed.fail(MachineConfigResult.Reason.UNKNOWN_VALUE, "boolean_requires_json");
            };
        }
        // Reached only when the earlier boolean step did not assign the value, e.g. when several
        // boolean fields exist and the primary is one of them.
        if (primary.type() == MachineConfigField.Type.BOOLEAN && (text.equals("true") || text.equals("false"))) {
            return Parsed.ok(single(text, primary, new MachineConfigValue.BooleanValue(Boolean.parseBoolean(text))));
        }
        // Non-numeric text that fits no earlier form: enums match by name or direction sign, text
        // is literal, and other types fail.
        return switch (primary.type()) {
            case ENUM -> {
                // For a two-value enum, "+" selects the first value and "-"
                // the second; otherwise the text is matched by name.
                int direct = primary.enumNames().size() == 2
                        ? directionToken(text)
                        : -1;
                int ordinal = direct >= 0 ? direct : primary.enumOrdinal(text);
                if (ordinal < 0) {
                    throw new ParseFailure(MachineConfigResult.Reason.UNKNOWN_ENUM,
                            "unknown_enum expected " + primary.enumHint());
                }
                yield Parsed.ok(single(text, primary, new MachineConfigValue.EnumValue(ordinal)));
            }
            case TEXT -> {
                // Only an actual bare string field can be literal text here.
                // Multi-token natural sentences keep their existing spaces.
                checkTextLength(primary, text);
                yield Parsed.ok(single(text, primary, new MachineConfigValue.TextValue(text)));
            }
            // Names the expected type in lowercase, e.g. "expected number" for a NUMBER primary
            // given "abc"; Locale.ROOT keeps this independent of the default locale.
            default -> Parsed.fail(MachineConfigResult.Reason.UNKNOWN_VALUE,
                    "expected " + primary.type().name().toLowerCase(Locale.ROOT));
        };
    }

    /**
     * Returns the first field in host.fields() order, other than the primary, for which isNumber()
     * is true; the comparison is by reference.
     */
    private static MachineConfigField secondaryNumber(MachineConfigFieldHost host,
                                                      MachineConfigField primary) {
        for (MachineConfigField field : host.fields()) {
            if (field != primary && field.isNumber()) return field;
        }
        return null;
    }

    /**
     * Builds a one-field command that keeps the raw text and has no target adapter id.
     */
    private static MachineConfigCommand single(String rawText,
                                               MachineConfigField primary,
                                               MachineConfigValue value) {
        java.util.Map<String, MachineConfigValue> fields = new java.util.LinkedHashMap<>();
        fields.put(primary.id(), value);
        return new MachineConfigCommand(rawText, null, fields);
    }

    /**
     * Reads "key=value" and "key value" pairs, or a host shorthand group; the replaceAll first
     * closes gaps around "=", so "speed = 5, mode fast" becomes tokens ["speed=5", "mode",
     * "fast"].
     */
    private static Parsed parseNamed(String text, MachineConfigFieldHost host) {
        String[] tokens = text.replaceAll("\\s*=\\s*", "=").split("[\\s,]+");
        // Text made only of commas, such as ",,,", splits into no tokens at all.
        if (tokens.length == 0) return null;
        // A shorthand group maps its keyword to field ids in order, e.g. a group [r, g, b] turns
        // "rgb 1 2 3" into r=1, g=2, b=3, with exactly one value per id.
        List<String> group = host.shorthandGroups().get(tokens[0]);
        java.util.Map<String, MachineConfigValue> fields = new java.util.LinkedHashMap<>();
        if (group != null) {
            if (tokens.length != group.size() + 1) {
                throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE,
                        "shorthand_arity:" + tokens[0]);
            }
            for (int index = 0; index < group.size(); index++) {
                addNamed(fields, host, group.get(index), tokens[index + 1]);
            }
        } else {
            // A single word without "=" is not treated as named input, so the caller can try the
            // other bare forms.
            if (tokens.length == 1 && !tokens[0].contains("=")) return null;
            String firstKey = tokens[0].split("=", 2)[0];
            // When the first token has no "=", it must name a known field; otherwise the text is
            // returned as not named, which lets sentences reach the later forms.
            if (!tokens[0].contains("=")
                    && host.field(host.canonicalFieldId(firstKey)) == null) {
                return null;
            }
            for (int index = 0; index < tokens.length; index++) {
                String token = tokens[index];
                int equal = token.indexOf('=');
                if (equal >= 0) {
                    // An empty key or empty value, as in "=5" or "speed=", is rejected instead of
                    // being read as a key and value pair.
                    if (equal == 0 || equal == token.length() - 1) {
                        throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE, "shorthand_value_required");
                    }
                    addNamed(fields, host, token.substring(0, equal), token.substring(equal + 1));
                    continue;
                }
                // A key with no "=" as the last token has nothing left to read as its value.
                if (index + 1 >= tokens.length) {
                    throw new ParseFailure(MachineConfigResult.Reason.MISSING_VALUE,
                            "shorthand_value_required:" + token);
                }
                // The pre-increment consumes the value token so the loop does not read it again as
                // a key.
                addNamed(fields, host, token, tokens[++index]);
            }
        }
        // Checked after collecting every field; addNamed has already rejected repeated fields
        // through putField.
        if (fields.size() > fieldLimit(host)) {
            throw new ParseFailure(MachineConfigResult.Reason.OUT_OF_RANGE, "too_many_fields");
        }
        return Parsed.ok(new MachineConfigCommand(text, null, fields));
    }

    /**
     * Assigns values in the order of the host's "values" shorthand group; returns null when there
     * is no such group or the text is not a list of numbers.
     */
    private static Parsed parsePositional(String text, MachineConfigFieldHost host) {
        List<String> group = host.shorthandGroups().get("values");
        if (group == null || group.isEmpty()) return null;
        // JSON array form: nested arrays are flattened in order, so [[1,2],3] gives three values
        // for the first three group ids.
        if (text.startsWith("[") && host.allowsPositionalArrays()) {
            com.google.gson.JsonElement array;
            try {
                array = JsonParser.parseString(text);
            } catch (JsonParseException exception) {
                throw new ParseFailure(MachineConfigResult.Reason.BAD_JSON, "invalid_array");
            }
            if (!array.isJsonArray() || depth(array, depthLimit(host)) > depthLimit(host)) {
                throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE, "invalid_positional_array");
            }
            List<com.google.gson.JsonElement> values = new ArrayList<>();
            positionalValues(array, values, group.size());
            // The single-value rule is checked before the empty check, so a one-element array
            // fails here when single values are not allowed.
            if (values.size() == 1 && !host.allowsSinglePositionalValue()) {
                throw new ParseFailure(MachineConfigResult.Reason.MISSING_VALUE, "missing_positional_value");
            }
            if (values.isEmpty()) {
                throw new ParseFailure(MachineConfigResult.Reason.MISSING_VALUE, "empty_array");
            }
            java.util.Map<String, MachineConfigValue> fields = new java.util.LinkedHashMap<>();
            for (int index = 0; index < values.size(); index++) {
                // With sparse values allowed, a JSON null leaves that group field unset, e.g.
                // [1,null,3] sets only the first and third fields.
                if (values.get(index).isJsonNull() && host.allowsSparsePositionalValues()) continue;
                MachineConfigField field = host.field(group.get(index));
                if (field == null) {
                    throw new ParseFailure(MachineConfigResult.Reason.UNKNOWN_FIELD, group.get(index));
                }
                putField(fields, field, readValue(field, values.get(index)));
            }
            if (fields.isEmpty()) {
                throw new ParseFailure(MachineConfigResult.Reason.MISSING_VALUE, "no_fields");
            }
            return Parsed.ok(new MachineConfigCommand(text, null, fields));
        }
        // With sparse values allowed and a comma (ASCII or fullwidth) present, the text splits on
        // commas and keeps empty parts (limit -1), so "1,,3" skips the second field; otherwise any
        // run of whitespace or commas separates values.
        String[] tokens = host.allowsSparsePositionalValues()
                && (text.indexOf(',') >= 0 || text.indexOf('，') >= 0)
                ? text.trim().split("\\s*[,，]\\s*", -1)
                : text.trim().split("[\\s,，]+");
        if (tokens.length == 0 || (tokens.length == 1 && tokens[0].isEmpty())) return null;
        // A single value is positional only if the host allows it; otherwise the text falls
        // through to the other bare forms.
        if (tokens.length == 1 && !host.allowsSinglePositionalValue()) return null;
        if (tokens.length > group.size()) {
            throw new ParseFailure(MachineConfigResult.Reason.OUT_OF_RANGE,
                    "too_many_positional_values:" + group.size());
        }
        java.util.Map<String, MachineConfigValue> fields = new java.util.LinkedHashMap<>();
        for (int index = 0; index < tokens.length; index++) {
            // The blank check comes before the REAL check, so an empty slot is skipped when sparse
            // values are allowed instead of ending positional parsing.
            if (tokens[index].isBlank()) {
                if (host.allowsSparsePositionalValues()) continue;
                return null;
            }
            // Any token that is not a number returns null, so text such as "a b" can still be read
            // as an enum name or literal text.
            if (!REAL.matcher(tokens[index]).matches()) return null;
            addNamed(fields, host, group.get(index), tokens[index]);
        }
        // With only empty slots, e.g. ", ,", no field was set.
        if (fields.isEmpty()) {
            throw new ParseFailure(MachineConfigResult.Reason.MISSING_VALUE, "no_fields");
        }
        return Parsed.ok(new MachineConfigCommand(text, null, fields));
    }

    /**
     * Depth-first flattening: every non-array element, including objects and nulls, counts as one
     * value, and an empty array at any level fails.
     */
    private static void positionalValues(com.google.gson.JsonElement element,
                                         List<com.google.gson.JsonElement> values,
                                         int limit) {
        if (element.isJsonArray()) {
            if (element.getAsJsonArray().isEmpty()) {
                throw new ParseFailure(MachineConfigResult.Reason.MISSING_VALUE, "empty_array");
            }
            for (com.google.gson.JsonElement child : element.getAsJsonArray()) {
                positionalValues(child, values, limit);
            }
            return;
        }
        // The count is checked before each value is added, so the list never grows past the group
        // size.
        if (values.size() >= limit) {
            throw new ParseFailure(MachineConfigResult.Reason.OUT_OF_RANGE,
                    "too_many_positional_values:" + limit);
        }
        values.add(element);
    }

    /**
     * Wraps a shorthand token as the JSON element that readValue expects, so shorthand and JSON
     * values pass the same type and range checks.
     */
    private static void addNamed(java.util.Map<String, MachineConfigValue> fields,
                                 MachineConfigFieldHost host, String rawKey, String token) {
        MachineConfigField field = host.field(host.canonicalFieldId(rawKey));
        if (field == null) {
            throw new ParseFailure(MachineConfigResult.Reason.UNKNOWN_FIELD, "unknown_field:" + rawKey);
        }
        com.google.gson.JsonElement value = switch (field.type()) {
            case BOOLEAN -> {
                // Only the lowercase literals are booleans; "True" or "1" fails with BAD_TYPE.
                if (!token.equals("true") && !token.equals("false")) {
                    throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE,
                            "boolean_expected:" + field.id());
                }
                yield new JsonPrimitive(Boolean.parseBoolean(token));
            }
            case NUMBER, DECIMAL -> {
                if (!REAL.matcher(token).matches()) {
                    throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE,
                            "number_expected:" + field.id());
                }
                yield numericToken(token, field);
            }
            case TEXT -> new JsonPrimitive(token);
            // An enum token that looks numeric is an ordinal, otherwise it is matched by name,
            // e.g. "2" selects ordinal 2 while "fast" looks up the name.
            case ENUM -> REAL.matcher(token).matches()
                    ? numericToken(token, field)
                    : new JsonPrimitive(token);
            case POSITION, POSITIONS -> throw new ParseFailure(
                    MachineConfigResult.Reason.BAD_TYPE,
                    "shorthand_scalar_required:" + field.id());
        };
        putField(fields, field, readValue(field, value));
    }

    /**
     * new BigDecimal throws NumberFormatException when an exponent is too large for its int scale,
     * e.g. "1e99999999999", and that is reported as number_too_large.
     */
    private static JsonPrimitive numericToken(String token,
                                              MachineConfigField field) {
        try {
            return new JsonPrimitive(new BigDecimal(token));
        } catch (NumberFormatException exception) {
            throw new ParseFailure(
                    MachineConfigResult.Reason.OUT_OF_RANGE,
                    "number_too_large:" + field.id());
        }
    }

    /**
     * The first value for a field id wins; a second one for the same id throws with reason
     * UNKNOWN_FIELD and a duplicate_field detail.
     */
    private static void putField(java.util.Map<String, MachineConfigValue> fields,
                                 MachineConfigField field,
                                 MachineConfigValue value) {
        if (fields.putIfAbsent(field.id(), value) != null) {
            throw new ParseFailure(MachineConfigResult.Reason.UNKNOWN_FIELD,
                    "duplicate_field:" + field.id());
        }
    }

    /**
     * A host limit of 0 or below still allows one field, and anything above 64 is cut to 64.
     */
    private static int fieldLimit(MachineConfigFieldHost host) {
        return Math.clamp(host.maxCommandFields(), 1, HARD_MAX_FIELDS);
    }

    private static int directionToken(String text) {
        return switch (text) {
            case "+" -> 0;
            case "-" -> 1;
            default -> -1;
        };
    }

    /**
     * Reads a JSON object in flat form {"speed":5} or nested form
     * {"op":"write","target":"x","fields":{"speed":5}}; op and target are optional.
     */
    private static Parsed parseJson(String text, MachineConfigFieldHost host,
                                    MachineConfigField primary) {
        com.google.gson.JsonElement element;
        try {
            element = JsonParser.parseString(text);
        } catch (JsonParseException exception) {
            // Text that starts with "{" but is not valid JSON can still be literal text for a text
            // primary, subject to its length limit.
            if (primary != null && primary.isText()) {
                checkTextLength(primary, text);
                return Parsed.ok(single(text, primary, new MachineConfigValue.TextValue(text)));
            }
            throw new ParseFailure(MachineConfigResult.Reason.BAD_JSON, "invalid_json");
        }
        if (!element.isJsonObject()) {
            throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE, "json_object_required");
        }
        // The root object counts as depth 1, so {"p":[[1,2,3]]} has depth 4 (object, outer array,
        // inner array, numbers) and passes the default limit of 4.
        int depthLimit = depthLimit(host);
        if (depth(element, depthLimit) > depthLimit) {
            throw new ParseFailure(MachineConfigResult.Reason.OUT_OF_RANGE,
                    "json_depth>" + depthLimit);
        }
        JsonObject object = element.getAsJsonObject();
        // Runs before any field is read, so an op other than "write" fails even when the fields
        // themselves are valid.
        readOp(object);
        boolean hasFieldsMember = object.has("fields");
        java.util.Map<String, MachineConfigValue> fields = new java.util.LinkedHashMap<>();
        JsonObject fieldObject = object;
        int outerFieldCount = 0;
        if (hasFieldsMember) {
            // In nested form, an outer key that names a known field is rejected as mixing forms;
            // unknown outer keys are not read as fields but still count toward the field limit
            // below.
            for (String key : object.keySet()) {
                if (key.equals("op") || key.equals("target") || key.equals("fields")) continue;
                outerFieldCount++;
                if (host.field(host.canonicalFieldId(key)) != null) {
                    throw new ParseFailure(MachineConfigResult.Reason.UNKNOWN_FIELD,
                            "flat_and_nested_fields_mixed:" + key);
                }
            }
            com.google.gson.JsonElement nested = object.get("fields");
            if (!nested.isJsonObject()) {
                throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE, "fields_must_be_object");
            }
            fieldObject = nested.getAsJsonObject();
        }
        com.google.gson.JsonElement target = object.get("target");
        // In flat form, when the host has a field named "target" and the value is not a string,
        // e.g. {"target":[1,2,3]}, "target" is read as that field instead of as an adapter id.
        boolean targetField = !hasFieldsMember
                && target != null
                && host.field("target") != null
                && (!target.isJsonPrimitive() || !target.getAsJsonPrimitive().isString());
        // In nested form a "target" is always an adapter id, and readTarget rejects one that is
        // not a string.
        String targetAdapterId = targetField ? null : readTarget(object);
        int fieldLimit = fieldLimit(host);
        // In nested form the count is the inner object's size plus the unknown outer keys; in flat
        // form the reserved keys are left out of the count.
        int fieldCount = hasFieldsMember
                ? fieldObject.size() + outerFieldCount
                : (int) fieldObject.keySet().stream()
                .filter(key -> !isReservedKey(key, targetField))
                .count();
        if (fieldCount > fieldLimit) {
            throw new ParseFailure(MachineConfigResult.Reason.OUT_OF_RANGE,
                    "too_many_fields>" + fieldLimit);
        }
        // Canonical ids of everything supplied, given to the host so it can name fields to skip;
        // in nested form "op" and "target" inside "fields" are not treated as reserved.
        var suppliedFields = fieldObject.keySet().stream()
                .filter(key -> hasFieldsMember || !isReservedKey(key, targetField))
                .map(host::canonicalFieldId)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        Set<String> ignoredFields = host.ignoredJsonFields(suppliedFields);
        String firstUnknownField = null;
        for (java.util.Map.Entry<String, com.google.gson.JsonElement> entry : fieldObject.entrySet()) {
            if (!hasFieldsMember && isReservedKey(entry.getKey(), targetField)) continue;
            String fieldId = host.canonicalFieldId(entry.getKey());
            if (ignoredFields.contains(fieldId)) continue;
            MachineConfigField field = host.field(fieldId);
            if (field == null) {
                // Unknown keys are remembered but not fatal: the command succeeds if any known
                // field was read, and the first unknown key is reported only when none was.
                if (firstUnknownField == null) firstUnknownField = entry.getKey();
                continue;
            }
            com.google.gson.JsonElement value = entry.getValue();
            // For text fields the host lists as structured, an array or object value is stored as
            // its compact JSON string and length-checked like any text.
            if (field.type() == MachineConfigField.Type.TEXT
                    && host.structuredTextFields().contains(field.id())
                    && (value.isJsonArray() || value.isJsonObject())) {
                String structured = value.toString();
                checkTextLength(field, structured);
                putField(fields, field, new MachineConfigValue.TextValue(structured));
                continue;
            }
            // Fields the host lists as numeric text must be JSON numbers, and each is stored as
            // the number's string form instead of being converted.
            if (host.numericTextFields().contains(field.id())) {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                    throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE,
                            "number_expected:" + field.id());
                }
                String number = value.getAsString();
                checkTextLength(field, number);
                putField(fields, field, new MachineConfigValue.TextValue(number));
                continue;
            }
            putField(fields, field, readValue(field, value));
        }
        if (fields.isEmpty()) {
            if (firstUnknownField != null) {
                throw new ParseFailure(MachineConfigResult.Reason.UNKNOWN_FIELD,
                        "unknown_field:" + firstUnknownField);
            }
            throw new ParseFailure(MachineConfigResult.Reason.MISSING_VALUE, "no_fields");
        }
        // The target adapter id is null when none was given or when "target" was read as a field.
        return Parsed.ok(new MachineConfigCommand(text, targetAdapterId, fields));
    }

    /**
     * "op" is always reserved; "target" is reserved unless it was chosen to be read as a field.
     */
    private static boolean isReservedKey(String key, boolean targetField) {
        return key.equals("op") || (key.equals("target") && !targetField);
    }

    private static String readTarget(JsonObject object) {
        com.google.gson.JsonElement target = object.get("target");
        if (target == null) return null;
        if (!target.isJsonPrimitive() || !target.getAsJsonPrimitive().isString()) {
            throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE, "target_must_be_string");
        }
        return target.getAsString();
    }

    private static void readOp(JsonObject object) {
        com.google.gson.JsonElement op = object.get("op");
        if (op == null) return;
        if (!op.isJsonPrimitive() || !op.getAsJsonPrimitive().isString()) {
            throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE, "op_must_be_string");
        }
        // "write" is the only op accepted, and the match is case-sensitive.
        if (!"write".equals(op.getAsString())) {
            throw new ParseFailure(MachineConfigResult.Reason.UNSUPPORTED_OP, "op:" + op.getAsString());
        }
    }

    /**
     * Converts one JSON element to the field's value type; JSON keeps its types strictly, so the
     * string "5" is not a NUMBER and "true" is not a BOOLEAN.
     */
    private static MachineConfigValue readValue(MachineConfigField field,
                                                com.google.gson.JsonElement element) {
        return switch (field.type()) {
            case BOOLEAN -> {
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
                    throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE,
                            "boolean_expected:" + field.id());
                }
                yield new MachineConfigValue.BooleanValue(element.getAsBoolean());
            }
            case DECIMAL -> {
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                    throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE,
                            "number_expected:" + field.id());
                }
                // The number is re-read through its string form so that parseDecimal applies both
                // the finiteness check and the field's decimal bounds.
                yield new MachineConfigValue.DecimalValue(
                        parseDecimal(element.getAsString(), field));
            }
            case NUMBER -> {
                // Fractions are truncated toward zero before the range check, e.g. 2.9 becomes 2
                // and -2.9 becomes -2.
                long value = integral(element, field);
                checkNumberRange(field, value);
                yield new MachineConfigValue.NumberValue(value);
            }
            case ENUM -> {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                    // The number is truncated before the range check, so 1.5 selects ordinal 1.
                    int ordinal = enumOrdinal(integral(element, field), field);
                    yield new MachineConfigValue.EnumValue(ordinal);
                }
                // Numbers are ordinals; strings are matched by enum name.
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    int ordinal = field.enumOrdinal(element.getAsString());
                    if (ordinal < 0) {
                        throw new ParseFailure(MachineConfigResult.Reason.UNKNOWN_ENUM,
                                "unknown_enum expected " + field.enumHint());
                    }
                    yield new MachineConfigValue.EnumValue(ordinal);
                }
                throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE,
                        "enum_needs_number_or_name:" + field.id());
            }
            case TEXT -> {
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                    throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE,
                            "text_must_be_string:" + field.id());
                }
                String text = element.getAsString();
                checkTextLength(field, text);
                yield new MachineConfigValue.TextValue(text);
            }
            case POSITION -> {
                if (!element.isJsonArray()) {
                    throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE,
                            "position_must_be_array:" + field.id());
                }
                JsonArray array = element.getAsJsonArray();
                if (array.size() != 3) {
                    throw new ParseFailure(MachineConfigResult.Reason.BAD_GEOMETRY,
                            "position_needs_three_numbers");
                }
                long x = integral(array.get(0), field);
                long y = integral(array.get(1), field);
                long z = integral(array.get(2), field);
                checkPositionRange(x, y, z);
                yield new MachineConfigValue.PositionValue((int) x, (int) y, (int) z);
            }
            case POSITIONS -> {
                if (!element.isJsonArray()) {
                    throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE,
                            "positions_must_be_array:" + field.id());
                }
                JsonArray array = element.getAsJsonArray();
                // The limit is the smaller of MAX_POSITIONS and field.max(), e.g. a field whose
                // max is 4 accepts at most four positions.
                long maxPositions = Math.min(MAX_POSITIONS, field.max());
                if (array.size() > maxPositions) {
                    throw new ParseFailure(MachineConfigResult.Reason.OUT_OF_RANGE,
                            "too_many_positions:" + field.id());
                }
                java.util.List<MachineConfigValue.PositionValue> positions =
                        new java.util.ArrayList<>(array.size());
                for (com.google.gson.JsonElement position : array) {
                    if (!position.isJsonArray()) {
                        throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE,
                                "position_must_be_array:" + field.id());
                    }
                    JsonArray vector = position.getAsJsonArray();
                    if (vector.size() != 3) {
                        throw new ParseFailure(MachineConfigResult.Reason.BAD_GEOMETRY,
                                "position_needs_three_numbers");
                    }
                    long x = integral(vector.get(0), field);
                    long y = integral(vector.get(1), field);
                    long z = integral(vector.get(2), field);
                    checkPositionRange(x, y, z);
                    positions.add(new MachineConfigValue.PositionValue(
                            (int) x, (int) y, (int) z));
                }
                yield new MachineConfigValue.PositionsValue(positions);
            }
        };
    }

    /**
     * Accepts only JSON numbers; null, strings, booleans, arrays and objects all fail with
     * BAD_TYPE, and the value is then truncated to a long.
     */
    private static long integral(com.google.gson.JsonElement element,
                                 MachineConfigField field) {
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE,
                    "number_expected:" + field.id());
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (!primitive.isNumber()) {
            throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE,
                    "number_expected:" + field.id());
        }
        try {
            // A NumberFormatException from reading the number as a BigDecimal is reported as
            // number_not_finite, not as an overflow.
            return truncate(primitive.getAsBigDecimal(), field);
        } catch (NumberFormatException exception) {
            throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE,
                    "number_not_finite:" + field.id());
        }
    }

    /**
     * Used for bare text already matched by NUMBER or REAL; it truncates toward zero like
     * integral, so "20.9" gives 20.
     */
    private static long parseNumber(String text, MachineConfigField field) {
        try {
            return truncate(new BigDecimal(text), field);
        } catch (NumberFormatException exception) {
            throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE,
                    "number_expected:" + field.id());
        }
    }

    /**
     * Double.parseDouble turns a too-large value such as "1e400" into infinity, which the isFinite
     * test rejects as out of range.
     */
    private static double parseDecimal(String text, MachineConfigField field) {
        final double value;
        try {
            value = Double.parseDouble(text);
        } catch (NumberFormatException exception) {
            throw new ParseFailure(MachineConfigResult.Reason.BAD_TYPE,
                    "number_expected:" + field.id());
        }
        // The bounds are inclusive: a value equal to decimalMin() or decimalMax() is accepted.
        if (!Double.isFinite(value)
                || value < field.decimalMin()
                || value > field.decimalMax()) {
            throw new ParseFailure(MachineConfigResult.Reason.OUT_OF_RANGE,
                    "decimal_out_of_range:" + field.id());
        }
        return value;
    }

    /**
     * Converts a BigDecimal to a long by truncating toward zero; any overflow is reported as
     * OUT_OF_RANGE with a number_too_large detail.
     */
    private static long truncate(BigDecimal decimal, MachineConfigField field) {
        try {
            // Values below 1 in magnitude return 0 at once, even ones with a very large scale such
            // as 1e-999999, so setScale is never called on them.
            if (decimal.signum() == 0 || decimal.abs().compareTo(BigDecimal.ONE) < 0) {
                return 0L;
            }
            // precision minus scale is the number of integer digits when the magnitude is at least
            // 1, e.g. 123.45 gives 5 - 2 = 3 and 1e30 gives 1 - (-30) = 31.
            long magnitudeDigits = (long) decimal.precision() - decimal.scale();
            // Values with more integer digits than a long can hold are
            // rejected before a huge intermediate BigDecimal is built.
            if (magnitudeDigits > 19) throw new ArithmeticException("long overflow");
            // A 19-digit value can still be above Long.MAX_VALUE (about 9.2e18); longValueExact
            // then throws ArithmeticException, which is caught below.
            return decimal.setScale(0, java.math.RoundingMode.DOWN).longValueExact();
        } catch (ArithmeticException exception) {
            throw new ParseFailure(MachineConfigResult.Reason.OUT_OF_RANGE,
                    "number_too_large:" + field.id());
        }
    }

    /**
     * Reads bare text as an ordinal, e.g. "1.9" becomes 1; text that BigDecimal cannot read fails
     * as UNKNOWN_ENUM instead of BAD_TYPE.
     */
    private static int parseEnumOrdinal(String text, MachineConfigField field) {
        long ordinal;
        try {
            ordinal = truncate(new BigDecimal(text), field);
        } catch (NumberFormatException exception) {
            throw new ParseFailure(MachineConfigResult.Reason.UNKNOWN_ENUM,
                    "enum_ordinal_invalid:" + text);
        }
        return enumOrdinal(ordinal, field);
    }

    private static int enumOrdinal(long ordinal, MachineConfigField field) {
        // Valid ordinals run from 0 to size - 1, so a two-name enum accepts only 0 and 1.
        if (ordinal < 0 || ordinal >= field.enumNames().size()) {
            throw new ParseFailure(MachineConfigResult.Reason.UNKNOWN_ENUM,
                    "enum_ordinal_out_of_range:" + ordinal
                            + " expected " + field.enumHint());
        }
        return (int) ordinal;
    }

    private static void checkNumberRange(MachineConfigField field, long value) {
        // Both bounds are inclusive, and the detail shows the value and the allowed interval, e.g.
        // "speed=99 outside [0,20]".
        if (value < field.min() || value > field.max()) {
            throw new ParseFailure(MachineConfigResult.Reason.OUT_OF_RANGE,
                    field.id() + "=" + value
                            + " outside [" + field.min() + "," + field.max() + "]");
        }
    }

    private static void checkPositionRange(long x, long y, long z) {
        // Each axis must lie within ±30,000,000 inclusive; this also keeps the later int casts
        // exact.
        long limit = 30_000_000L;
        if (x < -limit || x > limit || y < -limit || y > limit
                || z < -limit || z > limit) {
            throw new ParseFailure(MachineConfigResult.Reason.OUT_OF_WORLD, "position_out_of_world");
        }
    }

    private static void checkTextLength(MachineConfigField field, String text) {
        // The field's max() serves as its length limit in code points, capped to
        // Integer.MAX_VALUE; a null text always passes.
        int limit = (int) Math.min(field.max(), Integer.MAX_VALUE);
        if (text != null && text.codePointCount(0, text.length()) > limit) {
            throw new ParseFailure(MachineConfigResult.Reason.OUT_OF_RANGE,
                    field.id() + "_too_long>" + limit);
        }
    }

    private static int depthLimit(MachineConfigFieldHost host) {
        // A host depth of 0 or below still allows depth 1, and anything above 8 is cut to 8.
        return Math.clamp(host.maxCommandDepth(), 1, HARD_MAX_JSON_DEPTH);
    }

    // Iterative scan so that deeply nested input cannot overflow the Java
    // stack; it returns as soon as the limit is exceeded.
    private static int depth(com.google.gson.JsonElement element, int limit) {
        // The depth of each element travels with it on an explicit stack instead of on the Java
        // call stack.
        record Node(com.google.gson.JsonElement value, int depth) {}
        ArrayDeque<Node> pending = new ArrayDeque<>();
        pending.push(new Node(element, 1));
        int max = 1;
        while (!pending.isEmpty()) {
            Node current = pending.pop();
            max = Math.max(max, current.depth());
            // Stops at the first element deeper than the limit, so the returned value is then
            // limit + 1, not the true depth of the whole tree.
            if (max > limit) break;
            com.google.gson.JsonElement value = current.value();
            if (value == null) continue;
            if (value.isJsonObject()) {
                for (com.google.gson.JsonElement child
                        : value.getAsJsonObject().asMap().values()) {
                    pending.push(new Node(child, current.depth() + 1));
                }
            } else if (value.isJsonArray()) {
                for (com.google.gson.JsonElement child : value.getAsJsonArray()) {
                    pending.push(new Node(child, current.depth() + 1));
                }
            }
        }
        return max;
    }

    /**
     * Carries a result reason along with its detail message; it is thrown from any helper and
     * caught only in parse.
     */
    private static final class ParseFailure extends RuntimeException {
        private final MachineConfigResult.Reason reason;

        private ParseFailure(MachineConfigResult.Reason reason, String detail) {
            // The stack trace is never captured and suppression is turned off, so these exceptions
            // are cheap to throw for ordinary bad input.
            super(detail, null, false, false);
            this.reason = reason;
        }
    }
}
