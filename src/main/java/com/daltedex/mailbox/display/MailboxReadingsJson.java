/*
 * Collects named readings into one JSON object for a mailbox channel. addReading derives a unique
 * key for each reading and stores its raw text in the caller's map. combine then turns each raw
 * string into a boolean, number, parsed JSON value or plain string and serializes the object in
 * the map's iteration order. The result is replaced by an error object if it would exceed the
 * channel limits.
 */
package com.daltedex.mailbox.display;

import com.daltedex.api.channel.ChannelTextLimits;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Builds a JSON object from named Mailbox readings. */
public final class MailboxReadingsJson {
    /**
     * One adapter is reused for every nested JSON value parsed below.
     */
    private static final TypeAdapter<JsonElement> JSON = new Gson().getAdapter(JsonElement.class);

    private MailboxReadingsJson() {}

    /** Adds a generically-normalized reading key while preserving uniqueness across producer/field namespaces. */
    public static void addReading(Map<String, String> values, String producerId, String fieldId, String raw) {
        // A blank field id falls back to the producer id as the key source.
        var base = key(fieldId == null || fieldId.isBlank() ? producerId : fieldId);
        var created = base;
        // With "speed" taken, producer "create:kinetic_speed" and field "speed" give
        // "create_kinetic_speed_speed", then "create_kinetic_speed_speed_2" if that is also taken.
        if (values.containsKey(created)) {
            // A taken key is qualified with the producer, then numbered until it is unique.
            created = key(producerId) + "_" + base;
            int count = 2;
            var qualifiedBase = created;
            while (values.containsKey(created)) {
                created = qualifiedBase + "_" + count++;
            }
        }
        values.put(created, raw);
    }

    /**
     * Keeps letters, digits and underscores, collapses each run of other characters into one
     * underscore and drops leading and trailing separators. "12 RPM!" becomes "_12_RPM", since a
     * leading digit gains an underscore, and input with nothing usable becomes "value".
     */
    private static String key(String raw) {
        var out = new StringBuilder();
        if (raw != null) {
            for (int i = 0; i < raw.length(); ) {
                int codePoint = raw.codePointAt(i);
                i += Character.charCount(codePoint);
                if (Character.isLetterOrDigit(codePoint) || codePoint == '_') {
                    if (out.isEmpty() && Character.isDigit(codePoint)) {
                        out.append('_');
                    }
                    out.appendCodePoint(codePoint);
                } else if (!out.isEmpty() && out.charAt(out.length() - 1) != '_') {
                    out.append('_');
                }
            }
        }
        while (!out.isEmpty() && out.charAt(out.length() - 1) == '_') {
            out.setLength(out.length() - 1);
        }
        return out.isEmpty() ? "value" : out.toString();
    }

    /** Returns an error object when the combined JSON exceeds the channel limits. */
    public static String combine(Map<String, String> values) {
        var object = new JsonObject();
        values.forEach((key, value) -> object.add(key, value(value)));
        var json = object.toString();
        if (json.codePointCount(0, json.length()) > ChannelTextLimits.maximumCodePoints()
                || json.getBytes(StandardCharsets.UTF_8).length
                        > ChannelTextLimits.maximumUtf8Bytes()) {
            return "{\"error\":\"content_limit\"}";
        }
        return json;
    }

    private static JsonElement value(String raw) {
        var source = raw == null ? "" : raw;
        var trimmed = source.strip();
        if (trimmed.equals("true") || trimmed.equals("false")) {
            return new JsonPrimitive(Boolean.parseBoolean(trimmed));
        }
        try {
            // Only strict JSON number syntax becomes a BigDecimal, which keeps the exact digits;
            // "+5", "007" and ".5" stay strings.
            if (trimmed.matches("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")) {
                return new JsonPrimitive(new BigDecimal(trimmed));
            }
            if (trimmed.startsWith("{") && trimmed.endsWith("}")
                    || trimmed.startsWith("[") && trimmed.endsWith("]")) {
                try (var reader = new JsonReader(new StringReader(trimmed))) {
                    reader.setLenient(false);
                    var parsed = JSON.read(reader);
                    // Content after the first value keeps this branch from returning, so "{} {}"
                    // ends up as a string.
                    if (reader.peek() == JsonToken.END_DOCUMENT) {
                        return parsed;
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Malformed input is kept as a plain string.
        }
        // The unstripped source is kept, so surrounding whitespace survives in string values.
        return new JsonPrimitive(source);
    }
}
