/*
 * Turns stock text into at most 32 display entries, each a label, a non-negative amount and an
 * icon id resolved through DisplayItemResolver. parse rejects empty or oversized text and consults
 * a shared least-recently-used cache before decoding. Decoding reads a JSON object, either with an
 * items array or as a label-to-count map, and falls back to name,amount rows when parsing throws.
 * Results are immutable lists, so one cached list can be returned to every caller.
 */
package com.daltedex.bridge.model;

import com.daltedex.logistics.DisplayItemResolver;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/**
 * Parser/normalizer for stock text.
 * It accepts JSON text and a compact comma-sequence fallback, and enforces size and entry limits.
 */
public final class StockDisplayPayload {
    public static final int MAX_ENTRIES = 32;
    public static final int MAX_ID_LENGTH = 256;
    public static final long MAX_AMOUNT = Long.MAX_VALUE;

    public record Entry(String item, long amount, String itemId) {
        public Entry(String item, long amount) {
            // Resolves the icon id from the label text itself; the id is empty when the resolver
            // finds no item.
            this(item, amount, resolveItemId(item));
        }

        /**
         * Null strings become empty, both strings are stripped and cut to 256 characters, and a
         * negative amount becomes 0.
         */
        public Entry {
            item = item == null ? "" : item.strip();
            if (item.length() > MAX_ID_LENGTH) item = item.substring(0, MAX_ID_LENGTH);
            amount = Math.max(0L, Math.min(MAX_AMOUNT, amount));
            itemId = itemId == null ? "" : itemId.strip();
            if (itemId.length() > MAX_ID_LENGTH) itemId = itemId.substring(0, MAX_ID_LENGTH);
        }

        public boolean usable() {
            return !item.isBlank() && amount >= 0;
        }

        /**
         * Uses the resolved registry id when one exists, otherwise the raw label.
         */
        public String iconKey() {
            return itemId.isBlank() ? item : itemId;
        }
    }

    private StockDisplayPayload() {
    }

    private static String resolveItemId(String item) {
        ItemStack stack = DisplayItemResolver.resolve(item);
        return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private static String normalize(String id) {
        return id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
    }

    /**
     * Access-ordered LinkedHashMap that evicts the least recently used payload once it exceeds 128
     * entries; every access is synchronized on the map.
     */
    private static final Map<String, List<Entry>> PAYLOAD_CACHE =
            new LinkedHashMap<>(128, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, List<StockDisplayPayload.Entry>> eldest) {
                    return size() > 128;
                }
            };
    private static net.minecraft.locale.Language payloadLanguage;

    public static List<Entry> parse(String raw) {
        // Text over 16384 characters is rejected before caching or parsing, which also bounds the
        // size of cache keys.
        if (raw == null || raw.isBlank() || raw.length() > 16 * 1024) return List.of();
        synchronized (PAYLOAD_CACHE) {
            net.minecraft.locale.Language language = net.minecraft.locale.Language.getInstance();
            // The cache is tied to the last Language instance seen; when getInstance returns a
            // different object, all cached lists are dropped and rebuilt on demand.
            if (payloadLanguage != language) { PAYLOAD_CACHE.clear(); payloadLanguage = language; }
            List<Entry> cached = PAYLOAD_CACHE.get(raw);
            if (cached != null) return cached;
        }
        // Decoding runs outside the lock, so two threads may decode the same text at once; the
        // later put replaces the earlier one.
        List<Entry> parsed = decodePayload(raw);
        synchronized (PAYLOAD_CACHE) {
            PAYLOAD_CACHE.put(raw, parsed);
        }
        return parsed;
    }

    private static List<Entry> decodePayload(String raw) {
        try {
            JsonElement parsed = JsonParser.parseString(raw);
            if (!parsed.isJsonObject()) return List.of();
            JsonObject object = parsed.getAsJsonObject();
            // Without an items array, the object is read as a map from label to count: {"stone":
            // 64, "total": 64} gives one entry for stone.
            if (!object.has("items") || !object.get("items").isJsonArray()) {
                List<Entry> entries = new ArrayList<>();
                for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                    if (entries.size() >= MAX_ENTRIES) break;
                    String key = e.getKey();
                    if (key != null) switch (normalize(key)) {
                        // Metadata keys are matched case-insensitively and skipped; continue here
                        // resumes the for loop, not the switch.
                        case "total", "count", "groups", "truncated", "format" -> {
                            continue;
                        }
                        default -> {
                        }
                    }
                    JsonElement value = e.getValue();
                    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) continue;
                    try {
                        long amount = value.getAsLong();
                        // The digits-only check rejects fractions, negatives and exponent forms
                        // such as 1.5 or 1e3, which getAsLong alone would not refuse.
                        if (amount < 0 || !value.getAsString().matches("[0-9]+")) continue;
                        Entry entry = new Entry(key, amount);
                        if (entry.usable()) entries.add(entry);
                    } catch (RuntimeException ignored) {
                        // Skip values that cannot be read as whole numbers.
                    }
                }
                return List.copyOf(entries);
            }
            List<Entry> entries = new ArrayList<>();
            JsonArray array = object.getAsJsonArray("items");
            for (JsonElement element : array) {
                // A non-object row ends the scan instead of being skipped, and so does reaching 32
                // entries.
                if (entries.size() >= MAX_ENTRIES || !element.isJsonObject()) break;
                JsonObject row = element.getAsJsonObject();
                // id is preferred over item, and name over both for the label; the icon id is
                // resolved from id or item when present, and count is preferred over groups.
                String itemId = string(row, "id");
                if (itemId == null) itemId = string(row, "item");
                String name = string(row, "name");
                String item = name == null ? itemId : name;
                Long amount = number(row, "count");
                if (amount == null) amount = number(row, "groups");
                if (item == null || amount == null) continue;
                Entry entry = itemId == null ? new Entry(item, amount) : new Entry(item, amount, resolveItemId(itemId));
                if (entry.usable()) entries.add(entry);
            }
            return List.copyOf(entries);
        } catch (RuntimeException ignored) {
            // Any runtime failure, including text that is not JSON, retries as compact rows; JSON
            // that parses to a non-object has already returned an empty list.
            return parseCompact(raw);
        }
    }

    private static List<Entry> parseCompact(String raw) {
        String text = raw == null ? "" : raw.strip();
        if (text.isEmpty()) return List.of();
        List<Entry> entries = new ArrayList<>();
        // The split limit of 33 pieces leaves text after the 32nd separator unsplit in the last
        // piece. For example, "stone,64;dirt, 3" gives stone 64 and dirt 3, and fields after the
        // second comma are ignored.
        for (String item : text.split("[;\\n]", MAX_ENTRIES + 1)) {
            String[] parts = item.split(",", -1);
            if (parts.length < 2) continue;
            try {
                long amount = Long.parseLong(parts[1].strip());
                if (amount >= 0) {
                    Entry entry = new Entry(parts[0], amount);
                    if (entry.usable()) entries.add(entry);
                }
            } catch (RuntimeException ignored) {
                // Rows whose amount is not a number are skipped.
            }
        }
        return List.copyOf(entries);
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

    private static Long number(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return null;
        try {
            String raw = value.getAsString();
            // Only plain digit strings pass; values beyond Long.MAX_VALUE make parseLong throw and
            // come back as null.
            if (!raw.matches("[0-9]+")) return null;
            return Long.parseLong(raw);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
