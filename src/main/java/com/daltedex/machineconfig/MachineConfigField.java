/*
 * Describes one adapter setting as an immutable value: its id, value type, primary flag, integer
 * bounds, enum names with aliases, and decimal bounds. The factories fill the bounds to suit each
 * type: code-point limits for text, ordinal ranges for enums, 0..1 for booleans and
 * ±POSITION_LIMIT for positions. The compact constructor rejects malformed ids, alias lists and
 * bounds, and it copies the lists. normalizeToken and enumOrdinal let typed names match enum
 * entries regardless of case and of underscore, hyphen or whitespace separators.
 */
package com.daltedex.machineconfig;

import java.util.List;
import java.util.Locale;

/**
 * One machine-level setting exposed by a config adapter.
 */
public record MachineConfigField(
        String id,
        Type type,
        boolean primary,
        long min,
        long max,
        List<String> enumNames,
        List<List<String>> enumAliases,
        double decimalMin,
        double decimalMax) {
    public static final long POSITION_LIMIT = 30000000L;

    /** Builds a field whose decimal bounds equal its integer bounds. */
    public MachineConfigField(
            String id, Type type, boolean primary, long minimum,
            long maximum, List<String> names, List<List<String>> aliases) {
        // For example, a number field from 0 to 10 gets decimalMin 0.0 and decimalMax 10.0.
        this(id, type, primary, minimum, maximum, names, aliases, minimum, maximum);
    }

    public enum Type {
        NUMBER,
        DECIMAL,
        ENUM,
        TEXT,
        POSITION,
        POSITIONS,
        BOOLEAN
    }

    /** Compact constructor validates and freezes one field descriptor. */
    public MachineConfigField {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("field id must not be blank");
        }
        // Only the space character is rejected; other whitespace such as a tab passes this check.
        if (id.contains(" ")) {
            throw new IllegalArgumentException("field id must be snake_case without spaces: " + id);
        }
        // A null list becomes empty; otherwise the lists are copied, and List.copyOf throws on
        // null elements, including a null alias list.
        enumNames = enumNames == null ? List.of() : List.copyOf(enumNames);
        enumAliases = enumAliases == null
                ? List.of()
                : enumAliases.stream().map(List::copyOf).toList();
        // Aliases may be left out entirely; if any are given, there must be exactly one alias list
        // per name.
        if (enumAliases.size() != enumNames.size() && !enumAliases.isEmpty()) {
            throw new IllegalArgumentException("enum aliases must be parallel to enum names: " + id);
        }
        if (type == Type.ENUM && enumNames.isEmpty()) {
            throw new IllegalArgumentException("enum field needs at least one name: " + id);
        }
        // Decimal bounds are validated only for DECIMAL fields; other types may carry any values
        // there.
        if (type == Type.DECIMAL && (!Double.isFinite(decimalMin) || !Double.isFinite(decimalMax)
                || decimalMin > decimalMax)) {
            throw new IllegalArgumentException("invalid decimal bounds: " + id);
        }
    }

    /** Declares a reported and commandable integer setting with inclusive bounds. */
    public static MachineConfigField number(String id, long min, long max) {
        return new MachineConfigField(id, Type.NUMBER, false, min, max, List.of(), List.of());
    }

    public static MachineConfigField primaryNumber(String id, long min, long max) {
        return new MachineConfigField(id, Type.NUMBER, true, min, max, List.of(), List.of());
    }

    /** Declares a reported and commandable finite decimal setting with inclusive bounds. */
    public static MachineConfigField decimal(String id, double min, double max) {
        // The integer bounds widen to enclose the decimal range, so -0.5..2.5 stores min -1 and
        // max 3.
        return new MachineConfigField(id, Type.DECIMAL, false,
                (long) Math.floor(min), (long) Math.ceil(max), List.of(), List.of(), min, max);
    }

    /** Declares the primary decimal field. */
    public static MachineConfigField primaryDecimal(String id, double min, double max) {
        return new MachineConfigField(id, Type.DECIMAL, true,
                (long) Math.floor(min), (long) Math.ceil(max), List.of(), List.of(), min, max);
    }

    /** Declares an enum field; names define ordinals and aliases add command-only tokens. */
    public static MachineConfigField enumField(String id, List<String> names,
            List<List<String>> aliases) {
        // Ordinals run from 0 to size-1, so three names give max 2. An empty list gives max -1 and
        // is then rejected by the constructor, while a null list throws at names.size().
        return new MachineConfigField(id, Type.ENUM, false, 0, names.size() - 1L, names, aliases);
    }

    /** Declares the primary enum field. */
    public static MachineConfigField primaryEnum(String id, List<String> names,
            List<List<String>> aliases) {
        return new MachineConfigField(id, Type.ENUM, true, 0, names.size() - 1L, names, aliases);
    }

    /** Declares a string setting of at most maxCodePoints code points. */
    public static MachineConfigField text(String id, int maxCodePoints) {
        return new MachineConfigField(id, Type.TEXT, false, 0, maxCodePoints, List.of(), List.of());
    }

    public static MachineConfigField primaryText(String id, int maxCodePoints) {
        return new MachineConfigField(id, Type.TEXT, true, 0, maxCodePoints, List.of(), List.of());
    }

    /** Declares an absolute world, region, or multiblock coordinate. */
    public static MachineConfigField position(String id) {
        return new MachineConfigField(id, Type.POSITION, false,
                -POSITION_LIMIT, POSITION_LIMIT,
                List.of(), List.of());
    }

    public static MachineConfigField primaryPosition(String id) {
        return new MachineConfigField(id, Type.POSITION, true,
                -POSITION_LIMIT, POSITION_LIMIT,
                List.of(), List.of());
    }

    /** Declares an ordered finite list of absolute coordinates. */
    public static MachineConfigField positions(String id) {
        // The 0..64 integer bounds are the only limit this descriptor carries for the list.
        return new MachineConfigField(id, Type.POSITIONS, false, 0, 64, List.of(), List.of());
    }

    /** Declares a true/false setting. */
    public static MachineConfigField bool(String id) {
        return new MachineConfigField(id, Type.BOOLEAN, false, 0, 1, List.of(), List.of());
    }

    public boolean isEnum() {
        return type == Type.ENUM;
    }

    public boolean isText() {
        return type == Type.TEXT;
    }

    public boolean isNumber() {
        return type == Type.NUMBER;
    }

    public boolean isPosition() {
        return type == Type.POSITION;
    }

    public boolean isPositions() {
        return type == Type.POSITIONS;
    }

    public String enumName(int ordinal) {
        // An out-of-range ordinal yields "?" instead of throwing.
        return ordinal >= 0 && ordinal < enumNames.size() ? enumNames.get(ordinal) : "?";
    }

    /** Normalizes user names to a single-space, case-insensitive token string. */
    public static String normalizeToken(String token) {
        if (token == null) {
            return "";
        }
        String lower = token.trim().toLowerCase(Locale.ROOT);
        StringBuilder normalized = new StringBuilder(lower.length());
        // Starting as pending drops leading separators and collapses each run into one space. For
        // example, "Fast__Mode-" becomes "fast mode", and the loop below removes the trailing
        // space.
        boolean separatorPending = true;
        for (int index = 0; index < lower.length(); index++) {
            char character = lower.charAt(index);
            if (character == '_' || character == '-' || Character.isWhitespace(character)) {
                if (!separatorPending) {
                    normalized.append(' ');
                    separatorPending = true;
                }
                continue;
            }
            normalized.append(character);
            separatorPending = false;
        }
        int end = normalized.length();
        while (end > 0 && normalized.charAt(end - 1) == ' ') {
            end--;
        }
        normalized.setLength(end);
        return normalized.toString();
    }

    /** Returns the canonical enum ordinal for a normalized name or accepted alias, or -1. */
    public int enumOrdinal(String token) {
        String needle = normalizeToken(token);
        // A blank token never matches, even if a name is itself blank after normalizing.
        if (needle.isEmpty()) {
            return -1;
        }
        // The name is checked before that ordinal's aliases, and the lowest ordinal wins when two
        // entries normalize alike.
        for (int ordinal = 0; ordinal < enumNames.size(); ordinal++) {
            if (normalizeToken(enumNames.get(ordinal)).equals(needle)) {
                return ordinal;
            }
            if (ordinal < enumAliases.size()) {
                for (String alias : enumAliases.get(ordinal)) {
                    if (normalizeToken(alias).equals(needle)) {
                        return ordinal;
                    }
                }
            }
        }
        return -1;
    }

    /** Renders accepted enum values as "ordinal=name" for parser diagnostics. */
    public String enumHint() {
        // For the names [off, on] this gives "0=off, 1=on"; aliases are not shown.
        StringBuilder hint = new StringBuilder();
        for (int ordinal = 0; ordinal < enumNames.size(); ordinal++) {
            if (ordinal > 0) {
                hint.append(", ");
            }
            hint.append(ordinal).append('=').append(enumNames.get(ordinal));
        }
        return hint.toString();
    }
}
