/*
 * Reads an InformationValue as one or more on/off switch components. A real list uses its numbers,
 * where nonzero means on, when its width is renderable. A boolean is a single component. Text is
 * parsed as a comma-separated list of true/false tokens, optionally in brackets. valid,
 * componentCount and on all read through components, and toggle flips one component and returns a
 * value of the same kind, or a BooleanValue for single-component cases.
 */
package com.daltedex.bridge.model;

import com.daltedex.bridge.BridgeScreenValuePolicy;

import java.util.ArrayList;
import java.util.List;

/** Switch-component semantics for boolean, real and boolean-list text values. */
public final class BridgeSwitchValue {
    private BridgeSwitchValue() {}

    public static boolean valid(InformationValue value) {
        if (value instanceof InformationValue.RealValue real) {
            // Which widths are acceptable is decided by BridgeScreenValuePolicy.
            return BridgeScreenValuePolicy.isRenderableRealWidth(real.values().size());
        }
        if (value instanceof InformationValue.BooleanValue) return true;
        if (value instanceof InformationValue.TextValue text) return !textComponents(text.value()).isEmpty();
        return false;
    }

    public static List<Double> components(InformationValue value) {
        // Unrenderable reals, booleans and other kinds all yield an empty list.
        if (value instanceof InformationValue.RealValue real && valid(real)) return real.values();
        return value instanceof InformationValue.TextValue text ? textComponents(text.value()) : List.of();
    }

    public static int componentCount(InformationValue value) {
        List<Double> values = components(value);
        // A value with no components, such as a boolean, still counts as one switch.
        return values.isEmpty() ? 1 : values.size();
    }

    public static boolean on(InformationValue value, int index) {
        List<Double> values = components(value);
        if (!values.isEmpty()) return index >= 0 && index < values.size()
            && values.get(index) != 0.0d;
        // Only index 0 exists without components, and it reads on only for a true boolean.
        if (index != 0) return false;
        return value instanceof InformationValue.BooleanValue bool && bool.value();
    }

    /** Replaces only the addressed component, retaining the rest of the same value shape. */
    public static InformationValue toggle(InformationValue value, int index) {
        List<Double> values = components(value);
        int count = values.isEmpty() ? 1 : values.size();
        // Text that looks like a list but fails to parse, e.g. "true,maybe", is refused rather
        // than turned into a boolean.
        boolean malformedArray = value instanceof InformationValue.TextValue text
            && (values.isEmpty() && isArrayText(text.value()));
        if (index < 0 || index >= count || malformedArray
            || value instanceof InformationValue.RealValue && values.isEmpty()) {
            // Out-of-range indices, malformed lists and unrenderable reals cannot be toggled.
            throw new IllegalArgumentException("Invalid bridge switch component");
        }
        if (value instanceof InformationValue.RealValue real) {
            List<Double> result = new ArrayList<>(real.values());
            result.set(index, result.get(index) != 0.0d ? 0.0d : 1.0d);
            return new InformationValue.RealValue(result);
        }
        if (value instanceof InformationValue.TextValue text && !values.isEmpty() && isArrayText(text.value())) {
            // Rebuilds the list in canonical form; e.g. " [TRUE, false] " toggled at 1 becomes
            // "[true,true]". Brackets are kept only when the stripped source starts with one, and
            // full-width commas become plain commas.
            boolean bracketed = text.value().strip().startsWith("[");
            StringBuilder result = new StringBuilder(values.size() * 6 + 2);
            if (bracketed) result.append('[');
            for (int component = 0; component < values.size(); component++) {
                if (component > 0) result.append(',');
                boolean active = values.get(component) != 0.0d;
                result.append(component == index ? !active : active);
            }
            if (bracketed) result.append(']');
            return new InformationValue.TextValue(result.toString());
        }
        // Reached by booleans and by text without list markers; e.g. text "true" becomes
        // BooleanValue false, and unparsable plain text becomes BooleanValue true.
        return new InformationValue.BooleanValue(!on(value, index));
    }

    private static boolean isArrayText(String source) {
        // Full-width commas count as list markers, just as they split tokens in textComponents.
        return source.indexOf(',') >= 0 || source.indexOf('，') >= 0
            || source.indexOf('[') >= 0 || source.indexOf(']') >= 0;
    }

    private static List<Double> textComponents(String source) {
        String literal = source.strip();
        // Only a matching pair of outer brackets is removed; a lone bracket stays in a token and
        // makes that token fail to parse.
        if (literal.startsWith("[") && literal.endsWith("]")) {
            literal = literal.substring(1, literal.length() - 1).strip();
        }
        List<Double> values = new ArrayList<>();
        // The <= bound makes a trailing separator produce a final empty token, which fails the
        // true/false check; an empty string likewise yields an empty list.
        for (int start = 0; start <= literal.length();) {
            int end = start;
            while (end < literal.length() && literal.charAt(end) != ',' && literal.charAt(end) != '，') {
                end++;
            }
            String token = literal.substring(start, end).strip();
            if (token.equalsIgnoreCase("true")) values.add(1.0d);
            else if (token.equalsIgnoreCase("false")) values.add(0.0d);
            else return List.of();
            // Parsing stops as soon as the count is no longer a renderable width.
            if (!BridgeScreenValuePolicy.isRenderableRealWidth(values.size())) return List.of();
            if (end == literal.length()) return List.copyOf(values);
            start = end + 1;
        }
        return List.of();
    }
}
