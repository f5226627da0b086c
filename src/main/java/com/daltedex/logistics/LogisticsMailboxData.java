/*
 * Stores a mailbox's presets (named configs of item, count and address entries, plus default
 * address, count and item or config selection) and turns typed statements into delivery requests.
 * The records normalize whatever they are built from: text is cleaned and capped, counts are
 * clamped, and lists are truncated and copied. toTag and fromTag move a Draft to and from NBT, and
 * fromTag rejects any malformed or oversized field instead of repairing it. parseStatement and
 * parseExactJson read a bare token, CSV (positional or key=value) or a JSON object, fill blank
 * fields from the Draft's defaults, and build every Request only after validRequest accepts its
 * entries.
 */
package com.daltedex.logistics;

import com.daltedex.data.InputSymbols;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Holds only constants, nested records and static functions, so it is never instantiated.
 */
public final class LogisticsMailboxData {
    public static final int MAX_CONFIGS = 64;
    public static final int MAX_ITEMS_PER_GROUP = 9;
    /**
     * Default items share the per-group limit, so a default selection holds at most 9 items.
     */
    public static final int MAX_DEFAULT_ITEMS = MAX_ITEMS_PER_GROUP;
    public static final int MAX_ENTRIES_PER_CONFIG = 32;
    public static final int MAX_NAME_LENGTH = 48;
    public static final int MAX_ITEM_ID_LENGTH = 256;
    public static final int MAX_DEFAULT_SELECTION_LENGTH = MAX_ITEM_ID_LENGTH;
    public static final int MAX_ADDRESS_LENGTH = 128;
    public static final int MAX_STATEMENT_LENGTH = 2048;
    /**
     * fromTag compares the tag's accounted size against this before it reads any field.
     */
    public static final int MAX_NBT_ACCOUNTING_BYTES = 128 * 1024;
    /**
     * scanJsonValue rejects JSON nested deeper than this, with the top-level object at depth 0.
     */
    private static final int MAX_JSON_DEPTH = 16;
    /**
     * Cap for a single entry's count, applied by clamping in the records and by rejection in the
     * parsers and validators.
     */
    public static final int MAX_COUNT = 1000000;
    /**
     * Cap on the summed counts of one request, one config or the default items, always summed in a
     * long so nine or thirty-two maximal counts cannot overflow.
     */
    public static final int MAX_TOTAL_COUNT = 4000000;
    /**
     * Keys that isAllowedField refuses as statement fields.
     */
    private static final Set<String> RESERVED_FIELDS = Set.of("v", "op", "request_id", "target", "ttl");

    private LogisticsMailboxData() {}

    public enum DefaultKind {
        NONE,
        CONFIG,
        ITEM;

        /**
         * Any ordinal outside the enum maps to NONE, so a stored byte of -1 or 5 decodes as NONE
         * instead of throwing.
         */
        public static DefaultKind fromOrdinal(int ordinal) {
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : NONE;
        }
    }

    public record Entry(String item, int count, String address) {
        /**
         * Normalizes instead of rejecting: null text becomes empty and count is clamped to
         * 0..MAX_COUNT, so -3 becomes 0 and 2000000 becomes 1000000.
         */
        public Entry {
            item = clean(item, MAX_ITEM_ID_LENGTH);
            address = clean(address, MAX_ADDRESS_LENGTH);
            count = Math.max(0, Math.min(MAX_COUNT, count));
        }

        /**
         * The address is not checked here; validRequest separately requires a non-blank address on
         * every entry it accepts.
         */
        public boolean usable() {
            return !item.isBlank() && count > 0;
        }
    }

    public record Config(String name, String address, List<Entry> entries) {
        /**
         * Entries past MAX_ENTRIES_PER_CONFIG are dropped silently, and List.copyOf makes the
         * stored list immutable and throws on a null element.
         */
        public Config {
            name = clean(name, MAX_NAME_LENGTH);
            address = clean(address, MAX_ADDRESS_LENGTH);
            List<Entry> safe = entries == null ? List.of() : entries;
            if (safe.size() > MAX_ENTRIES_PER_CONFIG) {
                safe = safe.subList(0, MAX_ENTRIES_PER_CONFIG);
            }
            entries = List.copyOf(safe);
        }

        public Config(String name, List<Entry> entries) {
            this(name, "", entries);
        }

        /**
         * Same fields as the canonical constructor, with the address given last.
         */
        public Config(String name, List<Entry> entries, String address) {
            this(name, address, entries);
        }

        /**
         * Alias for address().
         */
        public String globalAddress() {
            return address;
        }

        /**
         * A config counts as usable when it has a name and at least one usable entry, since
         * expandConfig skips the unusable ones.
         */
        public boolean usable() {
            return !name.isBlank() && entries.stream().anyMatch(Entry::usable);
        }
    }

    public record Request(List<Entry> entries) {
        public Request {
            entries = entries == null ? List.of() : List.copyOf(entries);
        }

        /**
         * Stricter than Config.usable: every entry must be usable, and an empty request never is.
         */
        public boolean usable() {
            return !entries.isEmpty() && entries.stream().allMatch(Entry::usable);
        }
    }

    public record Draft(
            List<Config> configs,
            String defaultAddress,
            int defaultCount,
            DefaultKind defaultKind,
            String defaultSelection,
            List<String> defaultItems,
            List<Integer> defaultItemCounts
    ) {
        /**
         * Order matters here: the default item list is normalized first, and only then reconciled
         * with the kind and selection. With kind ITEM and no items, a non-blank selection becomes
         * the single item with the fallback count. With items present, the selection is replaced
         * by the first item, so kind ITEM, selection "a" and items [b, c] yields selection "b".
         */
        public Draft {
            List<Config> safe = configs == null ? List.of() : configs;
            if (safe.size() > MAX_CONFIGS) {
                safe = safe.subList(0, MAX_CONFIGS);
            }
            configs = List.copyOf(safe);
            defaultAddress = clean(defaultAddress, MAX_ADDRESS_LENGTH);
            defaultCount = Math.max(0, Math.min(MAX_COUNT, defaultCount));
            defaultKind = defaultKind == null ? DefaultKind.NONE : defaultKind;
            defaultSelection = clean(defaultSelection, MAX_DEFAULT_SELECTION_LENGTH);
            // Counts missing for an item fall back to defaultCount raised to at least 1.
            DefaultItemSelection normalized = normalizeDefaultItems(
                    defaultItems,
                    defaultItemCounts,
                    defaultCount
            );
            defaultItems = normalized.items();
            defaultItemCounts = normalized.counts();
            if (defaultKind == DefaultKind.ITEM) {
                if (defaultItems.isEmpty() && !defaultSelection.isBlank()) {
                    defaultItems = List.of(defaultSelection);
                    defaultItemCounts = List.of(fallbackDefaultItemCount(defaultCount));
                } else if (!defaultItems.isEmpty()) {
                    defaultSelection = defaultItems.getFirst();
                }
            }
        }

        /**
         * With no counts given, every default item gets the fallback count.
         */
        public Draft(
                List<Config> configs,
                String defaultAddress,
                int defaultCount,
                DefaultKind defaultKind,
                String defaultSelection,
                List<String> defaultItems
        ) {
            this(configs, defaultAddress, defaultCount, defaultKind, defaultSelection,
                    defaultItems, null);
        }

        /**
         * Derives the item list from the selection only when the kind is ITEM.
         */
        public Draft(
                List<Config> configs,
                String defaultAddress,
                int defaultCount,
                DefaultKind defaultKind,
                String defaultSelection
        ) {
            this(configs, defaultAddress, defaultCount, defaultKind, defaultSelection,
                    legacyDefaultItems(defaultKind, defaultSelection), null);
        }

        /**
         * Always sets kind ITEM and makes the first non-blank cleaned item the selection.
         */
        public Draft(List<Config> configs, String defaultAddress, int defaultCount, List<String> defaultItems) {
            this(configs, defaultAddress, defaultCount, DefaultKind.ITEM,
                    firstDefaultItem(defaultItems), defaultItems, null);
        }

        /**
         * Keeps each item's count by name from this draft. With items [a, b], counts [5, 7] and
         * defaultCount 0, asking for [b, c] gives counts [7, 1].
         */
        public Draft withDefaultItems(List<String> items) {
            List<Integer> retainedCounts = retainDefaultItemCounts(
                    items,
                    defaultItems,
                    defaultItemCounts,
                    defaultCount
            );
            return new Draft(configs, defaultAddress, defaultCount, DefaultKind.ITEM,
                    firstDefaultItem(items), items, retainedCounts);
        }

        /**
         * Counts here pair with items by position, before blanks and duplicates are dropped.
         */
        public Draft withDefaultItems(List<String> items, List<Integer> counts) {
            return new Draft(configs, defaultAddress, defaultCount, DefaultKind.ITEM,
                    firstDefaultItem(items), items, counts);
        }

        /**
         * An out-of-range index returns this draft unchanged; the new count is clamped to
         * 1..MAX_COUNT, so 0 is stored as 1.
         */
        public Draft withDefaultItemCount(int index, int count) {
            if (index < 0 || index >= defaultItems.size()) {
                return this;
            }
            List<Integer> counts = new ArrayList<>(defaultItemCounts);
            counts.set(index, Math.max(1, Math.min(MAX_COUNT, count)));
            return new Draft(configs, defaultAddress, defaultCount, defaultKind, defaultSelection,
                    defaultItems, counts);
        }

        /**
         * Out-of-range indexes get the fallback count, which is never below 1.
         */
        public int defaultItemCount(int index) {
            if (index >= 0 && index < defaultItemCounts.size()) {
                return defaultItemCounts.get(index);
            }
            return fallbackDefaultItemCount(defaultCount);
        }

        public static Draft empty() {
            return new Draft(List.of(), "", 0, DefaultKind.NONE, "", List.of(), List.of());
        }
    }

    /**
     * A null draft is written as the empty draft. Every field is written, even when empty, and the
     * kind is stored as its ordinal byte, so reordering DefaultKind changes how saved tags decode.
     */
    public static CompoundTag toTag(Draft draft) {
        Draft safe = draft == null ? Draft.empty() : draft;
        CompoundTag tag = new CompoundTag();
        tag.putString("default_address", safe.defaultAddress());
        tag.putInt("default_count", safe.defaultCount());
        tag.putByte("default_kind", (byte) safe.defaultKind().ordinal());
        tag.putString("default_selection", safe.defaultSelection());
        ListTag defaultItems = new ListTag();
        for (String item : safe.defaultItems()) {
            defaultItems.add(StringTag.valueOf(item));
        }
        tag.put("default_items", defaultItems);
        // Copied into an int[] because putIntArray takes a primitive array.
        int[] defaultItemCounts = new int[safe.defaultItemCounts().size()];
        for (int index = 0; index < defaultItemCounts.length; index++) {
            defaultItemCounts[index] = safe.defaultItemCounts().get(index);
        }
        tag.putIntArray("default_item_counts", defaultItemCounts);
        ListTag configs = new ListTag();
        for (Config config : safe.configs()) {
            CompoundTag encodedConfig = new CompoundTag();
            encodedConfig.putString("name", config.name());
            encodedConfig.putString("address", config.address());
            ListTag entries = new ListTag();
            for (Entry entry : config.entries()) {
                CompoundTag encodedEntry = new CompoundTag();
                encodedEntry.putString("item", entry.item());
                encodedEntry.putInt("count", entry.count());
                encodedEntry.putString("address", entry.address());
                entries.add(encodedEntry);
            }
            encodedConfig.put("entries", entries);
            configs.add(encodedConfig);
        }
        tag.put("configs", configs);
        return tag;
    }

    /**
     * Returns empty for any rejected tag, never a partly repaired draft. The size check runs
     * before any field is read, and every type and range check below must pass; any
     * RuntimeException thrown while decoding also yields empty.
     */
    public static Optional<Draft> fromTag(CompoundTag tag) {
        if (tag == null || tag.sizeInBytes() > MAX_NBT_ACCOUNTING_BYTES) {
            return Optional.empty();
        }
        try {
            // Each check accepts an absent key but rejects a present key of the wrong type or out
            // of range.
            if (!validStringField(tag, "default_address", MAX_ADDRESS_LENGTH)
                    || !validIntField(tag, "default_count", 0, MAX_COUNT)
                    || !validByteField(tag, "default_kind")
                    || !validStringField(tag, "default_selection", MAX_DEFAULT_SELECTION_LENGTH)
                    || !validDefaultItemsField(tag)) {
                return Optional.empty();
            }
            String address = clean(tag.getString("default_address"), MAX_ADDRESS_LENGTH);
            int count = tag.getInt("default_count");
            // Only the byte's type was checked; fromOrdinal maps an unknown value to NONE.
            DefaultKind kind = DefaultKind.fromOrdinal(tag.getByte("default_kind"));
            String selection = clean(tag.getString("default_selection"), MAX_DEFAULT_SELECTION_LENGTH);
            List<String> defaultItems = decodeDefaultItems(tag);
            // validDefaultItemsField has already passed, so this is a second guard on the same
            // condition.
            if (defaultItems == null) {
                return Optional.empty();
            }
            // A tag with no default_items but kind ITEM and a selection gets that selection as its
            // one item here, so the count list below is sized to 1 instead of 0.
            if (!tag.contains("default_items") && kind == DefaultKind.ITEM && !selection.isBlank()) {
                defaultItems = List.of(selection);
            }
            // Counts must match the item list's length; without a stored count array,
            // default_count is repeated for each item.
            List<Integer> defaultItemCounts = decodeDefaultItemCounts(tag, defaultItems.size(), count);
            if (defaultItemCounts == null) {
                return Optional.empty();
            }

            List<Config> configs = new ArrayList<>();
            if (tag.contains("configs")) {
                if (!(tag.get("configs") instanceof ListTag encodedConfigs)) {
                    return Optional.empty();
                }
                // Unlike the Draft constructor, which truncates, more than MAX_CONFIGS configs or
                // any non-compound element rejects the whole tag.
                if (encodedConfigs.size() > MAX_CONFIGS
                        || !listElementsAre(encodedConfigs, Tag.TAG_COMPOUND)) {
                    return Optional.empty();
                }
                for (int i = 0; i < encodedConfigs.size(); i++) {
                    CompoundTag encodedConfig = encodedConfigs.getCompound(i);
                    // The name is required and must be a string; the address may be absent.
                    if (!encodedConfig.contains("name", Tag.TAG_STRING)
                            || !validStringField(encodedConfig, "name", MAX_NAME_LENGTH)
                            || !validStringField(encodedConfig, "address", MAX_ADDRESS_LENGTH)) {
                        return Optional.empty();
                    }
                    List<Entry> entries = new ArrayList<>();
                    if (encodedConfig.contains("entries")) {
                        if (!(encodedConfig.get("entries") instanceof ListTag encodedEntries)) {
                            return Optional.empty();
                        }
                        if (encodedEntries.size() > MAX_ENTRIES_PER_CONFIG
                                || !listElementsAre(encodedEntries, Tag.TAG_COMPOUND)) {
                            return Optional.empty();
                        }
                        for (int j = 0; j < encodedEntries.size(); j++) {
                            CompoundTag encodedEntry = encodedEntries.getCompound(j);
                            // Item and count are required with exact tag types. A count of 0
                            // passes here; that entry is then unusable and expandConfig skips it.
                            if (!encodedEntry.contains("item", Tag.TAG_STRING)
                                    || !encodedEntry.contains("count", Tag.TAG_INT)
                                    || !validStringField(encodedEntry, "item",
                                            MAX_ITEM_ID_LENGTH)
                                    || !validIntField(encodedEntry, "count", 0,
                                            MAX_COUNT)
                                    || !validStringField(encodedEntry, "address",
                                            MAX_ADDRESS_LENGTH)) {
                                return Optional.empty();
                            }
                            entries.add(new Entry(
                                    encodedEntry.getString("item"),
                                    encodedEntry.getInt("count"),
                                    encodedEntry.getString("address")
                            ));
                        }
                    }
                    configs.add(new Config(
                            encodedConfig.getString("name"),
                            encodedConfig.getString("address"),
                            entries
                    ));
                }
            }
            Draft result = new Draft(configs, address, count, kind, selection,
                    defaultItems, defaultItemCounts);
            // validateDraft catches what the per-field checks cannot, such as duplicate or blank
            // config names, blank entry items and totals above MAX_TOTAL_COUNT.
            return validateDraft(result) ? Optional.of(result) : Optional.empty();
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
    }

    /**
     * An absent key passes, a non-string value fails, and a string is checked by validRawText.
     */
    private static boolean validStringField(CompoundTag tag, String key, int maxCodePoints) {
        if (!tag.contains(key)) {
            return true;
        }
        if (!tag.contains(key, Tag.TAG_STRING)) {
            return false;
        }
        return validRawText(tag.getString(key), maxCodePoints);
    }

    /**
     * Rejects instead of stripping, unlike clean. codePointAt joins a valid surrogate pair, so a
     * code point in the surrogate range means a lone surrogate. Length is counted in code points,
     * so a character outside the basic plane counts once.
     */
    private static boolean validRawText(String value, int maxCodePoints) {
        if (value == null) {
            return false;
        }
        int count = 0;
        for (int offset = 0; offset < value.length();) {
            int codePoint = value.codePointAt(offset);
            if (codePoint >= Character.MIN_SURROGATE
                    && codePoint <= Character.MAX_SURROGATE
                    || Character.isISOControl(codePoint)
                    || codePoint == 167
                    || Character.getType(codePoint) == Character.FORMAT) {
                return false;
            }
            // Stops as soon as the limit is passed, without scanning the rest.
            if (++count > maxCodePoints) {
                return false;
            }
            offset += Character.charCount(codePoint);
        }
        return true;
    }

    /**
     * Bounds are inclusive: min 0 and max MAX_COUNT accept both 0 and 1000000.
     */
    private static boolean validIntField(CompoundTag tag, String key, int min, int max) {
        if (!tag.contains(key)) {
            return true;
        }
        if (!tag.contains(key, Tag.TAG_INT)) {
            return false;
        }
        int value = tag.getInt(key);
        return value >= min && value <= max;
    }

    /**
     * Only the type is checked; DefaultKind.fromOrdinal handles any byte value.
     */
    private static boolean validByteField(CompoundTag tag, String key) {
        return !tag.contains(key) || tag.contains(key, Tag.TAG_BYTE);
    }

    /**
     * Requires a list of at most MAX_DEFAULT_ITEMS strings, each non-blank, valid and distinct
     * after trimming, so [" a", "a"] is rejected.
     */
    private static boolean validDefaultItemsField(CompoundTag tag) {
        if (!tag.contains("default_items")) {
            return true;
        }
        if (!(tag.get("default_items") instanceof ListTag values)) {
            return false;
        }
        if (values.size() > MAX_DEFAULT_ITEMS
                || !listElementsAre(values, Tag.TAG_STRING)) {
            return false;
        }
        Set<String> distinct = new HashSet<>();
        for (int index = 0; index < values.size(); index++) {
            String value = values.getString(index);
            if (value.isBlank()
                    || !validRawText(value, MAX_DEFAULT_SELECTION_LENGTH)
                    || !distinct.add(value.trim())) {
                return false;
            }
        }
        return true;
    }

    private static List<String> decodeDefaultItems(CompoundTag tag) {
        if (!tag.contains("default_items")) {
            return List.of();
        }
        if (!validDefaultItemsField(tag)) {
            return null;
        }
        // The cast cannot fail, because validDefaultItemsField has just confirmed a ListTag.
        ListTag values = (ListTag) tag.get("default_items");
        List<String> result = new ArrayList<>(values.size());
        for (int index = 0; index < values.size(); index++) {
            result.add(clean(values.getString(index), MAX_DEFAULT_SELECTION_LENGTH));
        }
        return List.copyOf(result);
    }

    /**
     * Without a stored count array, the legacy count is repeated. A stored array must sit beside
     * an item list, match its length exactly and hold only values in 1..MAX_COUNT, so two items
     * with counts [3] or [3, 0] give null and fromTag rejects the tag.
     */
    private static List<Integer> decodeDefaultItemCounts(
            CompoundTag tag,
            int expectedSize,
            int legacyDefaultCount
    ) {
        if (!tag.contains("default_item_counts")) {
            return repeatedDefaultItemCounts(expectedSize, legacyDefaultCount);
        }
        // Counts without an item list, or of the wrong tag type, are rejected.
        if (!tag.contains("default_items") || !tag.contains("default_item_counts", Tag.TAG_INT_ARRAY)) {
            return null;
        }
        int[] values = tag.getIntArray("default_item_counts");
        if (values.length != expectedSize || values.length > MAX_DEFAULT_ITEMS) {
            return null;
        }
        List<Integer> result = new ArrayList<>(values.length);
        for (int value : values) {
            if (value <= 0 || value > MAX_COUNT) {
                return null;
            }
            result.add(value);
        }
        return List.copyOf(result);
    }

    /**
     * Checks each element's tag id; an empty list passes.
     */
    private static boolean listElementsAre(ListTag list, int expectedType) {
        for (int index = 0; index < list.size(); index++) {
            Tag element = list.get(index);
            if (element == null || element.getId() != expectedType) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rechecks the invariants a Draft should hold, usable on drafts built from any source.
     * Addresses and the selection are measured in UTF-16 units, default items in code points.
     * Default items must be non-blank and distinct with counts in 1..MAX_COUNT, and their sum must
     * stay within MAX_TOTAL_COUNT: nine items at 1000000 each total 9000000 and fail.
     */
    public static boolean validateDraft(Draft draft) {
        if (draft == null || draft.configs().size() > MAX_CONFIGS
                || draft.defaultAddress().length() > MAX_ADDRESS_LENGTH
                || draft.defaultCount() < 0
                || draft.defaultCount() > MAX_COUNT
                || draft.defaultSelection().length() > MAX_DEFAULT_SELECTION_LENGTH
                || draft.defaultItems().size() > MAX_DEFAULT_ITEMS
                || draft.defaultItemCounts().size() != draft.defaultItems().size()) {
            return false;
        }
        Set<String> defaultItems = new HashSet<>();
        long defaultItemsTotal = 0;
        for (int index = 0; index < draft.defaultItems().size(); index++) {
            String item = draft.defaultItems().get(index);
            Integer itemCount = draft.defaultItemCounts().get(index);
            if (item == null || item.isBlank()
                    || item.codePointCount(0, item.length()) > MAX_DEFAULT_SELECTION_LENGTH
                    || !defaultItems.add(item)
                    || itemCount == null || itemCount <= 0 || itemCount > MAX_COUNT) {
                return false;
            }
            defaultItemsTotal += itemCount;
        }
        if (defaultItemsTotal > MAX_TOTAL_COUNT) {
            return false;
        }
        // Config names must be non-blank and unique, since findConfig returns the first exact
        // match.
        Set<String> names = new LinkedHashSet<>();
        for (Config config : draft.configs()) {
            if (config.name().isBlank() || !names.add(config.name())
                    || config.address().length() > MAX_ADDRESS_LENGTH
                    || config.entries().size() > MAX_ENTRIES_PER_CONFIG) {
                return false;
            }
            // Entry counts of 0 pass here; only the per-config sum is capped.
            long total = 0;
            for (Entry entry : config.entries()) {
                if (entry.item().isBlank() || entry.count() < 0 || entry.count() > MAX_COUNT
                        || entry.address().length() > MAX_ADDRESS_LENGTH) {
                    return false;
                }
                total += entry.count();
            }
            if (total > MAX_TOTAL_COUNT) {
                return false;
            }
        }
        return true;
    }
    /**
     * Stricter than validateDraft: each config may hold at most MAX_ITEMS_PER_GROUP entries,
     * although stored configs may hold up to MAX_ENTRIES_PER_CONFIG.
     */
    public static boolean validateEditableDraft(Draft draft) {
        if (!validateDraft(draft)) {
            return false;
        }
        for (Config config : draft.configs()) {
            if (config.entries().size() > MAX_ITEMS_PER_GROUP) {
                return false;
            }
        }
        return true;
    }

    public static Optional<Request> defaultRequest(Draft defaults) {
        if (!validateDraft(defaults)) {
            return Optional.empty();
        }
        // With every field null, resolveFields uses the default config, or else the default items.
        return resolveFields(null, null, null, null, defaults);
    }

    /**
     * The length limit is checked on the raw source, before InputSymbols.toAscii runs. Dispatch
     * order: text starting with "{" is JSON; a token with no "=" or "," is tried as a config name,
     * then through inferBareField, then as a resource id; anything else is split as CSV and read
     * either positionally or as key=value pairs. For example, "kit, count=2" with a config named
     * kit doubles each of its entries.
     */
    public static Optional<Request> parseStatement(String source, Draft defaults) {
        if (source == null || source.codePointCount(0, source.length()) > MAX_STATEMENT_LENGTH) {
            return Optional.empty();
        }
        String text = InputSymbols.toAscii(source).trim();
        if (text.isEmpty() || defaults == null) {
            return Optional.empty();
        }
        try {
            if (text.startsWith("{")) {
                return parseJson(text, defaults);
            }
            // Config names are tried first, so a config named like an item id wins over the item.
            if (!text.contains("=") && !text.contains(",")) {
                Config config = findConfig(defaults, text);
                if (config != null) {
                    return expandConfig(config, defaults, null, null);
                }
                Optional<Request> inferred = inferBareField(text, defaults);
                if (inferred.isPresent()) {
                    return inferred;
                }
                return isResourceId(text)
                        ? resolveFields(text, null, null, null, defaults) : Optional.empty();
            }
            // splitCsv throws on an unterminated quote; the catch below turns that into empty.
            List<String> parts = splitCsv(text);
            // When no part contains "=", the parts are read by position as item, count and
            // address.
            boolean implicitOrder = parts.stream().noneMatch(part -> part.contains("="));
            if (implicitOrder) {
                return parsePositional(parts, defaults);
            }
            String implicitName = null;
            int firstField = 0;
            // A leading part without "=" is taken as the config name, as in "kit, address=dock".
            if (!parts.isEmpty() && !parts.get(0).contains("=")) {
                implicitName = parts.get(0).trim();
                if (implicitName.isEmpty()) {
                    return Optional.empty();
                }
                firstField = 1;
            }
            Map<String, String> values = new LinkedHashMap<>();
            for (int i = firstField; i < parts.size(); i++) {
                String part = parts.get(i);
                int equals = part.indexOf('=');
                // Rejects parts with no "=" and ones with an empty key, such as "=5".
                if (equals <= 0) {
                    return Optional.empty();
                }
                String key = part.substring(0, equals).trim();
                // Keys must already be lowercase; "Count=2" is rejected rather than folded.
                if (!key.equals(key.toLowerCase(Locale.ROOT))) {
                    return Optional.empty();
                }
                String value = part.substring(equals + 1).trim();
                // putIfAbsent returns the earlier value for a repeated key, so "count=1, count=2"
                // is rejected.
                if (!isAllowedField(key) || values.putIfAbsent(key, value) != null) {
                    return Optional.empty();
                }
            }
            String name = blankToNull(values.get("name"));
            // A name given both positionally and as name= is ambiguous and rejected.
            if (implicitName != null) {
                if (name != null) {
                    return Optional.empty();
                }
                name = implicitName;
            }
            String item = blankToNull(values.get("item"));
            // && binds tighter than ||: a key that is present but blank, such as "item=", rejects
            // the statement.
            if (values.containsKey("item") && item == null
                    || values.containsKey("name") && name == null) {
                return Optional.empty();
            }
            // A statement may select a config or an item, never both.
            if (name != null && item != null) {
                return Optional.empty();
            }
            Config config = name == null ? null : findConfig(defaults, name);
            if (name != null && config == null) {
                return Optional.empty();
            }
            // A blank count means unset. A non-blank count that parseCount refuses, such as "0",
            // "x" or "2000000", rejects the statement.
            Integer count = parseCount(values.get("count"));
            if (values.containsKey("count")
                    && !values.get("count").isBlank() && count == null) {
                return Optional.empty();
            }
            // Only cleaned here; a blank address falls back to the default address later through
            // nonBlank.
            String address = values.get("address");
            if (address != null) {
                address = clean(address, MAX_ADDRESS_LENGTH);
            }
            // The config found above is passed on so resolveFields does not look it up again.
            return resolveFields(item, name, count, address, defaults, config);
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
    }

    /**
     * Unlike parseStatement, the text is only stripped, without InputSymbols.toAscii, and must be
     * a JSON object.
     */
    public static Optional<Request> parseExactJson(String source, Draft defaults) {
        if (source == null || defaults == null
                || source.codePointCount(0, source.length()) > MAX_STATEMENT_LENGTH) {
            return Optional.empty();
        }
        String text = source.strip();
        if (!text.startsWith("{")) {
            return Optional.empty();
        }
        try {
            return parseJson(text, defaults);
        } catch (RuntimeException invalid) {
            return Optional.empty();
        }
    }

    /**
     * Accepts one to three parts meaning item, count and address, and a single part goes to
     * inferBareField.
     */
    private static Optional<Request> parsePositional(List<String> parts, Draft defaults) {
        if (parts == null || parts.isEmpty() || parts.size() > 3) {
            return Optional.empty();
        }
        if (parts.size() == 1) {
            return inferBareField(csvField(parts.getFirst(), MAX_DEFAULT_SELECTION_LENGTH), defaults);
        }

        String first = csvField(parts.get(0), MAX_DEFAULT_SELECTION_LENGTH);
        // A blank item position is allowed only when the defaults can supply an item list or a
        // config.
        if (first.isBlank() && !hasDefaultSelector(defaults)) {
            return Optional.empty();
        }
        // The second part is capped at 32 code points whether it becomes a count or an address.
        String second = csvField(parts.get(1), 32);
        String third = parts.size() == 3 ? csvField(parts.get(2), MAX_ADDRESS_LENGTH) : "";
        String item = first;
        Integer count = null;
        String address = "";

        // With a default selector, two parts that read as a count followed by a non-integer mean
        // count and address: with default items [a], "5, dock" asks for five of each default item
        // at dock.
        if (parts.size() == 2 && hasDefaultSelector(defaults)
                && parseCount(first) != null && !second.matches("[+-]?\\d+")) {
            item = "";
            count = parseCount(first);
            address = second;
        } else if (parts.size() == 2) {
            Integer parsed = parseCount(second);
            if (parsed != null) {
                count = parsed;
            } else if (second.matches("[+-]?\\d+")) {
                return Optional.empty();
            } else {
                address = second;
            }
        } else {
            if (!second.isBlank()) {
                count = parseCount(second);
                if (count == null) {
                    return Optional.empty();
                }
            }
            address = third;
        }
        return resolveFields(blankToNull(item), null, count, address, defaults);
    }

    private static Optional<Request> resolveFields(
            String item,
            String name,
            Integer count,
            String address,
            Draft defaults
    ) {
        return resolveFields(item, name, count, address, defaults, null);
    }

    /**
     * Chooses the source in this order: an explicit item or config name; the default config; the
     * default items, expanded with any count and address overrides; and last, a CONFIG-kind
     * selection. Item and name together are rejected.
     */
    private static Optional<Request> resolveFields(
            String item,
            String name,
            Integer count,
            String address,
            Draft defaults,
            Config suppliedConfig
    ) {
        String selectedItem = blankToNull(item);
        String selectedName = blankToNull(name);
        if (selectedItem == null && selectedName == null) {
            if (!defaultConfig(defaults).isBlank()) {
                selectedName = defaultConfig(defaults);
            } else {
                List<String> selectedItems = effectiveDefaultItems(defaults);
                if (!selectedItems.isEmpty()) {
                    return expandDefaultItems(selectedItems, defaults, count, address);
                }
                if (defaults.defaultKind() == DefaultKind.CONFIG) {
                    selectedName = defaultConfig(defaults);
                }
            }
        }
        if (selectedItem != null && selectedName != null) {
            return Optional.empty();
        }
        if (selectedName != null) {
            // A config the caller already looked up is reused; otherwise it is found by name, and
            // an unknown name gives empty.
            Config config = suppliedConfig != null ? suppliedConfig : findConfig(defaults, selectedName);
            if (config == null) {
                return Optional.empty();
            }
            return expandConfig(config, defaults, count, address);
        }
        if (selectedItem == null) {
            return Optional.empty();
        }
        // A missing count uses defaultCount. If that is 0 the entry is unusable and single returns
        // empty; a blank address falls back to the default address.
        int resolvedCount = count == null ? defaults.defaultCount() : count;
        return single(selectedItem, resolvedCount, nonBlank(address, defaults.defaultAddress()));
    }

    /**
     * Decides what a lone token means from which defaults are missing. With no default items or
     * config, the token is an item, if a default count or address exists. With a default selector,
     * a number fills a missing default count, and other text fills a missing default address. For
     * example, defaults [a] with count 0 and address dock turn "4" into four of a at dock.
     * Anything else returns empty.
     */
    private static Optional<Request> inferBareField(String token, Draft defaults) {
        String value = clean(token, MAX_ITEM_ID_LENGTH);
        if (value.isBlank()) {
            return Optional.empty();
        }
        List<String> items = effectiveDefaultItems(defaults);
        String name = defaultConfig(defaults);
        Integer count = parseCount(value);
        if (items.isEmpty() && name.isBlank()) {
            return defaults.defaultCount() > 0 || !defaults.defaultAddress().isBlank()
                    ? resolveFields(value, null, null, null, defaults) : Optional.empty();
        }
        if (defaults.defaultCount() <= 0 && count != null) {
            return resolveFields(null, null, count, null, defaults);
        }
        if (defaults.defaultAddress().isBlank() && count == null) {
            return resolveFields(null, null, null, value, defaults);
        }
        return Optional.empty();
    }

    /**
     * Stored default items come first. Otherwise the selection counts as an item when the kind is
     * ITEM, or when the kind is NONE and no config has that name.
     */
    private static List<String> effectiveDefaultItems(Draft defaults) {
        if (defaults == null) {
            return List.of();
        }
        if (!defaults.defaultItems().isEmpty()) {
            return defaults.defaultItems();
        }
        if (defaults.defaultSelection().isBlank()) {
            return List.of();
        }
        if (defaults.defaultKind() == DefaultKind.ITEM) {
            return List.of(defaults.defaultSelection());
        }
        if (defaults.defaultKind() == DefaultKind.NONE
                && findConfig(defaults, defaults.defaultSelection()) == null) {
            return List.of(defaults.defaultSelection());
        }
        return List.of();
    }

    /**
     * Mirrors effectiveDefaultItems: the selection names a config when the kind is CONFIG, or when
     * the kind is NONE and a config with that name exists.
     */
    private static String defaultConfig(Draft defaults) {
        if (defaults == null || defaults.defaultSelection().isBlank()) {
            return "";
        }
        if (defaults.defaultKind() == DefaultKind.CONFIG) {
            return defaults.defaultSelection();
        }
        if (defaults.defaultKind() == DefaultKind.NONE
                && findConfig(defaults, defaults.defaultSelection()) != null) {
            return defaults.defaultSelection();
        }
        return "";
    }

    private static boolean hasDefaultSelector(Draft defaults) {
        return !effectiveDefaultItems(defaults).isEmpty() || !defaultConfig(defaults).isBlank();
    }

    /**
     * Trims non-blank values, so callers compare and look up the trimmed text.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Removes one pair of surrounding quotes and collapses doubled quotes inside, then cleans and
     * caps, so "a""b" inside quotes yields a"b.
     */
    private static String csvField(String value, int maxLength) {
        String field = value == null ? "" : value.trim();
        if (field.length() >= 2 && field.charAt(0) == '"'
                && field.charAt(field.length() - 1) == '"') {
            field = field.substring(1, field.length() - 1).replace("\"\"", "\"");
        }
        return clean(field, maxLength);
    }

    /**
     * Requires exactly one colon with non-empty text on both sides, a lowercase namespace and a
     * lowercase path that may include "/", so "mod:blocks/oak" passes while "Stone" and "a:b:c"
     * fail.
     */
    private static boolean isResourceId(String value) {
        if (value == null || value.length() > MAX_ITEM_ID_LENGTH) {
            return false;
        }
        int colon = value.indexOf(':');
        if (colon <= 0 || colon == value.length() - 1 || colon != value.lastIndexOf(':')) {
            return false;
        }
        return value.substring(0, colon).matches("[a-z0-9_.-]+")
                && value.substring(colon + 1).matches("[a-z0-9/._-]+");
    }

    /**
     * The strict scan runs before parsing, so duplicate keys, trailing text and excessive nesting
     * are rejected up front. Keys must be lowercase and allowed.
     */
    private static Optional<Request> parseJson(String text, Draft defaults) {
        if (!hasUniqueJsonFields(text)) {
            return Optional.empty();
        }
        JsonElement root = JsonParser.parseString(text);
        if (!root.isJsonObject()) {
            return Optional.empty();
        }
        JsonObject object = root.getAsJsonObject();
        for (String key : object.keySet()) {
            if (!key.equals(key.toLowerCase(Locale.ROOT)) || !isAllowedField(key)) {
                return Optional.empty();
            }
        }
        String name = stringField(object, "name");
        String item = stringField(object, "item");
        // A field present with the wrong JSON type rejects the statement, so "name": 5 fails
        // rather than being ignored.
        if (object.has("name") && name == null || object.has("item") && item == null) {
            return Optional.empty();
        }
        if (name != null && item != null) {
            return Optional.empty();
        }
        // integerField returns null for non-integers and for values outside 1..MAX_COUNT, so
        // "count": 0 and "count": 1.5 both reject.
        Integer count = integerField(object, "count");
        if (object.has("count") && count == null) {
            return Optional.empty();
        }
        String address = stringField(object, "address");
        if (object.has("address") && address == null) {
            return Optional.empty();
        }
        // An items array lists entries directly and cannot be combined with name or item. It needs
        // 1 to MAX_ENTRIES_PER_CONFIG rows, each holding only item, count and address, with item
        // required.
        if (object.has("items")) {
            if (name != null || item != null || !object.get("items").isJsonArray()) {
                return Optional.empty();
            }
            JsonArray array = object.getAsJsonArray("items");
            if (array.size() == 0 || array.size() > MAX_ENTRIES_PER_CONFIG) {
                return Optional.empty();
            }
            List<Entry> entries = new ArrayList<>();
            for (JsonElement element : array) {
                if (!element.isJsonObject()) {
                    return Optional.empty();
                }
                JsonObject row = element.getAsJsonObject();
                for (String key : row.keySet()) {
                    if (!key.equals(key.toLowerCase(Locale.ROOT))
                            || !Set.of("item", "count", "address").contains(key)) {
                        return Optional.empty();
                    }
                }
                String rowItem = stringField(row, "item");
                Integer rowCount = integerField(row, "count");
                String rowAddress = stringField(row, "address");
                if (rowItem == null || rowCount == null && row.has("count")
                        || rowAddress == null && row.has("address")) {
                    return Optional.empty();
                }
                // Per-row values beat top-level values, which beat defaults:
                // {"count":2,"items":[{"item":"a"},{"item":"b","count":5}]} yields a with count 2
                // and b with count 5.
                entries.add(new Entry(
                        rowItem,
                        rowCount == null ? count == null ? defaults.defaultCount() : count : rowCount,
                        nonBlank(rowAddress, nonBlank(address, defaults.defaultAddress()))
                ));
            }
            return validRequest(entries) ? Optional.of(new Request(entries)) : Optional.empty();
        }
        Config config = name == null ? null : findConfig(defaults, name);
        if (name != null && config == null) {
            return Optional.empty();
        }
        return resolveFields(item, name, count, address, defaults, config);
    }

    /**
     * The strict reader must consume exactly one value and then reach the end of the document; any
     * reader error gives false.
     */
    private static boolean hasUniqueJsonFields(String text) {
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setLenient(false);
            if (!scanJsonValue(reader, 0)) {
                return false;
            }
            return reader.peek() == JsonToken.END_DOCUMENT;
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * Walks the value recursively without building it, rejecting depth past MAX_JSON_DEPTH and any
     * object with a repeated key. Numbers are read as strings, so no numeric conversion can fail
     * here. After a false result the reader is left mid-stream, which the caller never reads
     * again.
     */
    private static boolean scanJsonValue(JsonReader reader, int depth) throws IOException {
        if (depth > MAX_JSON_DEPTH) {
            return false;
        }
        JsonToken token = reader.peek();
        return switch (token) {
            case BEGIN_OBJECT -> {
                reader.beginObject();
                Set<String> names = new HashSet<>();
                while (reader.hasNext()) {
                    if (!names.add(reader.nextName()) || !scanJsonValue(reader, depth + 1)) {
                        yield false;
                    }
                }
                reader.endObject();
                yield true;
            }
            case BEGIN_ARRAY -> {
                reader.beginArray();
                while (reader.hasNext()) {
                    if (!scanJsonValue(reader, depth + 1)) {
                        yield false;
                    }
                }
                reader.endArray();
                yield true;
            }
            case STRING -> {
                reader.nextString();
                yield true;
            }
            case NUMBER -> {
                reader.nextString();
                yield true;
            }
            case BOOLEAN -> {
                reader.nextBoolean();
                yield true;
            }
            case NULL -> {
                reader.nextNull();
                yield true;
            }
            default -> false;
        };
    }

    /**
     * Multiplies each usable entry's count by the override, which defaults to 1, in long
     * arithmetic so any product above MAX_COUNT is rejected: 300 × 4 gives 1200. Unusable entries
     * are skipped. The address comes from the override, then the config's address, then the
     * entry's own, then the default.
     */
    private static Optional<Request> expandConfig(
            Config config,
            Draft defaults,
            Integer countOverride,
            String addressOverride
    ) {
        List<Entry> entries = new ArrayList<>();
        int multiplier = countOverride == null ? 1 : countOverride;
        if (multiplier <= 0) {
            return Optional.empty();
        }
        for (Entry entry : config.entries()) {
            if (!entry.usable()) {
                continue;
            }
            long amount = (long) entry.count() * multiplier;
            if (amount <= 0 || amount > MAX_COUNT) {
                return Optional.empty();
            }
            entries.add(new Entry(
                    entry.item(),
                    (int) amount,
                    nonBlank(
                            addressOverride,
                            nonBlank(config.address(), nonBlank(entry.address(), defaults.defaultAddress()))
                    )
            ));
        }
        return validRequest(entries) ? Optional.of(new Request(entries)) : Optional.empty();
    }

    /**
     * A count override replaces each item's stored count rather than multiplying it. A non-blank
     * address from the override or the defaults is required, and at most MAX_ITEMS_PER_GROUP items
     * are accepted.
     */
    private static Optional<Request> expandDefaultItems(
            List<String> items,
            Draft defaults,
            Integer countOverride,
            String addressOverride
    ) {
        if (items == null || items.isEmpty() || items.size() > MAX_ITEMS_PER_GROUP) {
            return Optional.empty();
        }
        String resolvedAddress = nonBlank(addressOverride, defaults.defaultAddress());
        if (resolvedAddress.isBlank()) {
            return Optional.empty();
        }
        List<Entry> entries = new ArrayList<>(items.size());
        for (int index = 0; index < items.size(); index++) {
            String item = items.get(index);
            int resolvedCount = countOverride == null
                    ? defaultItemCount(defaults, items, index)
                    : countOverride;
            if (resolvedCount <= 0) {
                return Optional.empty();
            }
            entries.add(new Entry(
                    item,
                    resolvedCount,
                    resolvedAddress
            ));
        }
        return validRequest(entries) ? Optional.of(new Request(entries)) : Optional.empty();
    }

    /**
     * Builds one entry, whose constructor cleans and clamps it, then applies the same request
     * checks as the multi-entry paths.
     */
    private static Optional<Request> single(String item, int count, String address) {
        Entry entry = new Entry(item, count, address);
        return validRequest(List.of(entry)) ? Optional.of(new Request(List.of(entry))) : Optional.empty();
    }

    /**
     * Requires 1 to MAX_ENTRIES_PER_CONFIG entries, each usable and with a non-blank address, and
     * a long sum no larger than MAX_TOTAL_COUNT.
     */
    private static boolean validRequest(List<Entry> entries) {
        if (entries == null || entries.isEmpty() || entries.size() > MAX_ENTRIES_PER_CONFIG) {
            return false;
        }
        long total = 0;
        for (Entry entry : entries) {
            if (!entry.usable() || entry.address().isBlank()) {
                return false;
            }
            total += entry.count();
        }
        return total <= MAX_TOTAL_COUNT;
    }

    /**
     * Matching is exact and case-sensitive against the trimmed query, and the first config with
     * that name wins.
     */
    private static Config findConfig(Draft defaults, String name) {
        if (name == null) {
            return null;
        }
        for (Config config : defaults.configs()) {
            if (config.name().equals(name.trim())) {
                return config;
            }
        }
        return null;
    }

    private static boolean isAllowedField(String key) {
        return key != null && !RESERVED_FIELDS.contains(key)
                && Set.of("name", "item", "items", "count", "address").contains(key);
    }

    /**
     * Integer.parseInt accepts a leading sign, so "+5" gives 5, while "0", "-2" and values above
     * MAX_COUNT give null.
     */
    private static Integer parseCount(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            int parsed = Integer.parseInt(value);
            return parsed > 0 && parsed <= MAX_COUNT ? parsed : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Accepts only a plain integer literal: no fraction, exponent, plus sign or leading zero, so
     * 3.0, 1e2 and 07 give null. Digit strings too long for a long throw inside the try and also
     * give null; the result must lie in 1..MAX_COUNT.
     */
    private static Integer integerField(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()
                || !object.get(key).getAsJsonPrimitive().isNumber()) {
            return null;
        }
        try {
            String raw = object.get(key).getAsJsonPrimitive().getAsString();
            if (!raw.matches("-?(?:0|[1-9][0-9]*)")) {
                return null;
            }
            long parsed = Long.parseLong(raw);
            if (parsed < Integer.MIN_VALUE || parsed > Integer.MAX_VALUE) {
                return null;
            }
            int value = (int) parsed;
            return value > 0 && value <= MAX_COUNT ? value : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Returns null both for a missing key and for a non-string value; callers use has() to tell
     * the two apart.
     */
    private static String stringField(JsonObject object, String key) {
        if (!object.has(key)) {
            return null;
        }
        if (object.get(key).isJsonPrimitive() && object.get(key).getAsJsonPrimitive().isString()) {
            return object.get(key).getAsString();
        }
        return null;
    }

    /**
     * Splits on commas outside double quotes and keeps the quotes in each part for csvField to
     * remove, so a,"b,c",d gives three parts. A trailing comma yields an empty last part, and an
     * unterminated quote throws.
     */
    private static List<String> splitCsv(String text) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == ',' && !quoted) {
                result.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (quoted) {
            throw new JsonParseException("unterminated quote");
        }
        result.add(current.toString());
        return result;
    }

    /**
     * Both values are cleaned to the address limit; the fallback is used when the first is null or
     * blank.
     */
    private static String nonBlank(String first, String fallback) {
        return first == null || first.isBlank() ? clean(fallback, MAX_ADDRESS_LENGTH) : clean(first, MAX_ADDRESS_LENGTH);
    }

    /**
     * Strips rather than rejects: ISO controls, code point 167 and format characters are dropped,
     * and copying stops once the result holds max code points. The final trim can leave fewer than
     * max, and null becomes empty.
     */
    private static String clean(String value, int max) {
        if (value == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int offset = 0; offset < value.length()
                && result.codePointCount(0, result.length()) < max;) {
            int codePoint = value.codePointAt(offset);
            if (!Character.isISOControl(codePoint)
                    && codePoint != 167
                    && Character.getType(codePoint) != Character.FORMAT) {
                result.appendCodePoint(codePoint);
            }
            offset += Character.charCount(codePoint);
        }
        return result.toString().trim();
    }

    /**
     * Only an ITEM-kind draft with a non-blank selection yields a one-item list.
     */
    private static List<String> legacyDefaultItems(DefaultKind kind, String selection) {
        return kind == DefaultKind.ITEM && selection != null && !selection.isBlank()
                ? List.of(selection) : List.of();
    }

    /**
     * Returns the first value that stays non-blank after cleaning, so the selection matches the
     * first item normalizeDefaultItems keeps.
     */
    private static String firstDefaultItem(List<String> values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            String cleaned = clean(value, MAX_DEFAULT_SELECTION_LENGTH);
            if (!cleaned.isBlank()) {
                return cleaned;
            }
        }
        return "";
    }

    /**
     * Keeps the item list and the count list paired by index.
     */
    private record DefaultItemSelection(List<String> items, List<Integer> counts) {}

    /**
     * Drops blank and repeated items after cleaning, keeping first occurrences, and pairs each
     * kept item with the count at its original index. Values [a, "", a, b] with counts [2, 3, 4,
     * 5] give items [a, b] and counts [2, 5]. Stops at MAX_DEFAULT_ITEMS distinct items.
     */
    private static DefaultItemSelection normalizeDefaultItems(
            List<String> values,
            List<Integer> counts,
            int fallbackCount
    ) {
        if (values == null || values.isEmpty()) {
            return new DefaultItemSelection(List.of(), List.of());
        }
        LinkedHashSet<String> distinct = new LinkedHashSet<>();
        List<Integer> normalizedCounts = new ArrayList<>();
        for (int index = 0; index < values.size(); index++) {
            String value = values.get(index);
            String cleaned = clean(value, MAX_DEFAULT_SELECTION_LENGTH);
            if (!cleaned.isBlank() && distinct.add(cleaned)) {
                Integer supplied = counts != null && index < counts.size()
                        ? counts.get(index) : null;
                normalizedCounts.add(normalizeDefaultItemCount(supplied, fallbackCount));
            }
            if (distinct.size() >= MAX_DEFAULT_ITEMS) {
                break;
            }
        }
        return new DefaultItemSelection(List.copyOf(distinct), List.copyOf(normalizedCounts));
    }

    /**
     * Applies the same cleaning, deduplication and limit as normalizeDefaultItems, so the returned
     * counts line up with the items the Draft keeps. Counts are found by each item's position in
     * the previous list.
     */
    private static List<Integer> retainDefaultItemCounts(
            List<String> requested,
            List<String> previousItems,
            List<Integer> previousCounts,
            int fallbackCount
    ) {
        if (requested == null || requested.isEmpty()) {
            return List.of();
        }
        List<Integer> result = new ArrayList<>(Math.min(requested.size(), MAX_DEFAULT_ITEMS));
        Set<String> seen = new LinkedHashSet<>();
        for (String value : requested) {
            String item = clean(value, MAX_DEFAULT_SELECTION_LENGTH);
            if (item.isBlank() || !seen.add(item)) {
                continue;
            }
            int previousIndex = previousItems == null ? -1 : previousItems.indexOf(item);
            Integer retained = previousIndex >= 0 && previousCounts != null
                    && previousIndex < previousCounts.size()
                    ? previousCounts.get(previousIndex) : null;
            result.add(normalizeDefaultItemCount(retained, fallbackCount));
            if (result.size() >= MAX_DEFAULT_ITEMS) {
                break;
            }
        }
        return List.copyOf(result);
    }

    /**
     * Sizes are capped at MAX_DEFAULT_ITEMS, and each copy is at least 1.
     */
    private static List<Integer> repeatedDefaultItemCounts(int size, int fallbackCount) {
        if (size <= 0) {
            return List.of();
        }
        return List.copyOf(Collections.nCopies(
                Math.min(size, MAX_DEFAULT_ITEMS),
                fallbackDefaultItemCount(fallbackCount)
        ));
    }

    /**
     * Supplied counts are clamped to 1..MAX_COUNT, so 0 becomes 1; missing ones use the fallback.
     */
    private static int normalizeDefaultItemCount(Integer supplied, int fallbackCount) {
        if (supplied == null) {
            return fallbackDefaultItemCount(fallbackCount);
        }
        return Math.max(1, Math.min(MAX_COUNT, supplied));
    }

    /**
     * A default count of 0 gives 1, so a default item never resolves to zero.
     */
    private static int fallbackDefaultItemCount(int defaultCount) {
        return Math.max(1, Math.min(MAX_COUNT, defaultCount));
    }

    /**
     * A stored count is used only when the same index holds the same item in both the stored list
     * and the effective list.
     */
    private static int defaultItemCount(Draft defaults, List<String> effectiveItems, int index) {
        if (defaults != null && index >= 0 && index < defaults.defaultItems().size()
                && index < effectiveItems.size()
                && Objects.equals(defaults.defaultItems().get(index), effectiveItems.get(index))) {
            return defaults.defaultItemCount(index);
        }
        // Items that don't match the stored default list use the general default count.
        return defaults == null ? 1 : fallbackDefaultItemCount(defaults.defaultCount());
    }
}
