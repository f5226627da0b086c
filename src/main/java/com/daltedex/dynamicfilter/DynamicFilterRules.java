/*
 * Parses player-written filter documents, written either as a line-based program or as a JSON
 * object, into a Document, and tests item stacks against the rule set stored on a filter stack.
 * parse normalizes punctuation, enforces the length limit, then routes the text to parseJson or
 * parseProgram; both feed a private Builder that validates each rule and enforces the list,
 * name-length and quota limits before build. resolve reads a Resolved rule set from a filter's
 * data components, and test evaluates it. A rule set with quotas matches when any quota matches.
 * Otherwise the attribute, name, item and tag matches are combined according to the whitelist
 * mode. Errors surface as SyntaxException, which carries a translation key alongside its message.
 */
package com.daltedex.dynamicfilter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.logistics.filter.AttributeFilterWhitelistMode;
import com.simibubi.create.content.logistics.item.filter.attribute.ItemAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Pure parser and matcher for the common Dynamic Filter rule model.
 * Supports natural-language programs (name/item/tag/attr/quota) and JSON.
 */
public final class DynamicFilterRules {
    /**
     * Caps the names, items and tags lists separately, both in the Builder while parsing and when
     * resolve reads stored lists.
     */
    public static final int MAX_RULES_PER_LIST = 32;
    /**
     * Counted in code points, not chars, and applied both to name rules and to NAME quota
     * references.
     */
    public static final int MAX_NAME_CODE_POINTS = 64;
    /**
     * Checked after punctuation normalization and stripping, so leading and trailing whitespace
     * does not count.
     */
    public static final int MAX_DOCUMENT_CODE_POINTS = 4096;
    public static final int MAX_ATTRIBUTES = 32;
    public static final int MAX_QUOTA_ENTRIES = 32;
    /**
     * Each quota limit must lie in 1..MAX_QUOTA_COUNT; addQuota rejects anything outside that
     * range.
     */
    public static final int MAX_QUOTA_COUNT = 4096;
    /**
     * Bounds both the sum of all quota limits in build and the optional total limit in
     * setTotalLimit.
     */
    public static final int MAX_QUOTA_TOTAL = 65536;

    /**
     * Accepts only lowercase namespace:path ids such as minecraft:stone; addItemToken and quotaOf
     * treat strings that fail it, including uppercase ones, as names.
     */
    private static final Pattern RESOURCE_LOCATION = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * Marks a whole-line comment, or a trailing comment when a space precedes it (see
     * stripComment).
     */
    private static final String COMMENT = "#";

    private DynamicFilterRules() {
    }

    public static final class SyntaxException extends Exception {
        private final String translationKey;

        /**
         * The message is the key alone when detail is null or blank, otherwise "key: detail", for
         * example "dynamic_filter.error.too_many: name".
         */
        public SyntaxException(String translationKey, @Nullable String detail) {
            super(detail == null || detail.isBlank() ? translationKey : translationKey + ": " + detail);
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /**
     * Reference kinds a quota can have; matchingQuotas applies its own explicit priority list
     * rather than relying on this declaration order.
     */
    public enum QuotaKind {
        ITEM,
        TAG,
        NAME,
        ATTRIBUTE
    }

    /** Counted quota: at most {@code limit} matching stacks are accepted. */
    public record Quota(QuotaKind kind, String ref, int limit) {
    }

    /**
     * Parse result: mode and attributes stay null when the document gave none, quota documents
     * have empty rule lists and a null mode, and totalLimit is -1 when no total was given.
     */
    public record Document(
        @Nullable AttributeFilterWhitelistMode mode,
        @Nullable List<ItemAttribute.ItemAttributeEntry> attributes,
        List<String> names,
        List<String> items,
        List<String> tags,
        List<Quota> quotas,
        int totalLimit
    ) {
        public boolean isQuota() {
            return !this.quotas.isEmpty();
        }

        public @Nullable AttributeFilterWhitelistMode mode() {
            return this.mode;
        }

        public @Nullable List<ItemAttribute.ItemAttributeEntry> attributes() {
            return this.attributes;
        }
    }

    /**
     * Rule set as read back from a filter stack; unlike Document, attributes is never null here
     * because resolve substitutes an empty list.
     */
    public record Resolved(
        @Nullable AttributeFilterWhitelistMode mode,
        List<ItemAttribute.ItemAttributeEntry> attributes,
        List<String> names,
        List<String> items,
        List<String> tags,
        List<Quota> quotas,
        int totalLimit
    ) {
        /** Rule set without quotas or a total limit. */
        public Resolved(
            @Nullable AttributeFilterWhitelistMode mode, List<ItemAttribute.ItemAttributeEntry> attributes,
            List<String> names, List<String> items, List<String> tags
        ) {
            // -1 is the same "no total limit" marker that Builder and readTotalLimit use.
            this(mode, attributes, names, items, tags, List.of(), -1);
        }

        /**
         * Quotas are excluded from this count, which is why test checks the quota list separately
         * before deciding the rule set is empty.
         */
        public int ruleCount() {
            return this.attributes.size() + this.names.size() + this.items.size() + this.tags.size();
        }

        public boolean isQuota() {
            return !this.quotas.isEmpty();
        }

        public @Nullable AttributeFilterWhitelistMode mode() {
            return this.mode;
        }
    }

    /**
     * Mode and matched attributes come from Create's data components, and the mode is null when
     * the component is absent, which test later treats as WHITELIST_DISJ. The other lists come
     * from DynamicFilterData, capped at MAX_RULES_PER_LIST.
     */
    public static Resolved resolve(ItemStack filter) {
        AttributeFilterWhitelistMode mode = filter.get(AllDataComponents.ATTRIBUTE_FILTER_WHITELIST_MODE);
        List<ItemAttribute.ItemAttributeEntry> attributes = filter.get(AllDataComponents.ATTRIBUTE_FILTER_MATCHED_ATTRIBUTES);
        return new Resolved(mode, attributes == null ? List.of() : List.copyOf(attributes),
            DynamicFilterData.list(filter, "names", MAX_RULES_PER_LIST),
            DynamicFilterData.list(filter, "items", MAX_RULES_PER_LIST),
            DynamicFilterData.list(filter, "tags", MAX_RULES_PER_LIST),
            DynamicFilterData.quotas(filter), DynamicFilterData.totalLimit(filter));
    }

    /**
     * The rule set is evaluated in a fixed order: an empty rule set, then an empty stack, then
     * quotas, then the mode-driven combination of ordinary rules.
     */
    public static boolean test(Resolved rules, @Nullable Level level, ItemStack stack, boolean matchNbt) {
        // An empty rule set rejects every stack, even when the mode is BLACKLIST.
        if (rules.ruleCount() == 0 && rules.quotas().isEmpty()) {
            return false;
        }
        if (stack.isEmpty()) {
            return false;
        }
        // Quotas override everything else: mode and plain rules are ignored, and only whether some
        // quota matches is reported, not whether its count is used up.
        if (!rules.quotas().isEmpty()) {
            return !matchingQuotas(rules.quotas(), level, stack).isEmpty();
        }
        // Categories are tried one after another until the first hit; for WHITELIST_CONJ this
        // any-match result is computed but then replaced by allMatch.
        boolean anyMatch = false;
        for (ItemAttribute.ItemAttributeEntry entry : rules.attributes()) {
            if (matchesEntry(entry, level, stack)) {
                anyMatch = true;
                break;
            }
        }
        if (!anyMatch) {
            anyMatch = matchesName(rules.names(), stack);
        }
        if (!anyMatch) {
            anyMatch = matchesItem(rules.items(), stack);
        }
        if (!anyMatch) {
            anyMatch = matchesTag(rules.tags(), stack);
        }
        // A filter without a stored mode behaves as an any-of whitelist.
        AttributeFilterWhitelistMode mode = rules.mode() != null ? rules.mode() : AttributeFilterWhitelistMode.WHITELIST_DISJ;
        return switch (mode) {
            case WHITELIST_DISJ -> anyMatch;
            // With items [minecraft:stone] and tags [c:stones], a stone stack passes only if it is
            // both that item and in that tag.
            case WHITELIST_CONJ -> allMatch(rules, level, stack);
            // BLACKLIST passes exactly the stacks that no single rule matches.
            case BLACKLIST -> !anyMatch;
        };
    }

    /**
     * Every rule in every category must hold; ruleCount is already known to be non-zero here, so
     * the rule set is never vacuously empty.
     */
    private static boolean allMatch(Resolved rules, @Nullable Level level, ItemStack stack) {
        for (ItemAttribute.ItemAttributeEntry entry : rules.attributes()) {
            if (!matchesEntry(entry, level, stack)) {
                return false;
            }
        }
        for (String name : rules.names()) {
            if (!matchesName(name, stack)) {
                return false;
            }
        }
        for (String item : rules.items()) {
            if (!matchesItem(item, stack)) {
                return false;
            }
        }
        for (String tag : rules.tags()) {
            if (!matchesTag(tag, stack)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Attribute checks need a world, so with a null level every attribute rule fails; under
     * BLACKLIST that counts as no match.
     */
    private static boolean matchesEntry(ItemAttribute.ItemAttributeEntry entry, @Nullable Level level, ItemStack stack) {
        if (level == null) {
            return false;
        }
        boolean applies = entry.attribute().appliesTo(stack, level);
        // The inverted flag flips the attribute result: a true attribute on an inverted entry
        // yields false.
        return applies != entry.inverted();
    }

    private static boolean matchesName(List<String> names, ItemStack stack) {
        for (String name : names) {
            if (matchesName(name, stack)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesName(String name, ItemStack stack) {
        return DynamicFilterNames.matches(name, stack);
    }

    private static boolean matchesItem(List<String> items, ItemStack stack) {
        // The stored id is re-parsed per rule, so an entry without a namespace such as "stone"
        // compares as minecraft:stone.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        for (String item : items) {
            ResourceLocation parsed = ResourceLocation.tryParse(item);
            if (parsed != null && parsed.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesItem(String item, ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        ResourceLocation parsed = ResourceLocation.tryParse(item);
        return parsed != null && parsed.equals(id);
    }

    private static boolean matchesTag(List<String> tags, ItemStack stack) {
        for (String tag : tags) {
            if (matchesTag(tag, stack)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesTag(String tag, ItemStack stack) {
        // The leading "#" is optional, so "#c:ingots" and "c:ingots" test the same item tag.
        String value = tag.startsWith("#") ? tag.substring(1) : tag;
        ResourceLocation id = ResourceLocation.tryParse(value);
        if (id == null) {
            return false;
        }
        return stack.is(TagKey.create(Registries.ITEM, id));
    }

    /** Matches one quota entry, reusing the same matcher as non-quota rules. */
    public static boolean matchesQuota(Quota quota, @Nullable Level level, ItemStack stack) {
        // Each quota kind reuses the single-rule matcher of the matching plain rule category.
        return switch (quota.kind()) {
            case ITEM -> matchesItem(quota.ref(), stack);
            case TAG -> matchesTag(quota.ref(), stack);
            case NAME -> matchesName(quota.ref(), stack);
            case ATTRIBUTE -> matchesAttribute(quota.ref(), level, stack);
        };
    }

    /**
     * The reference is a JSON string that is re-parsed and decoded against the level's registries
     * on every call. Any parse or decode failure yields false instead of propagating.
     */
    private static boolean matchesAttribute(String reference, @Nullable Level level, ItemStack stack) {
        if (level == null) {
            return false;
        }
        try {
            JsonElement element = JsonParser.parseString(reference);
            ItemAttribute.ItemAttributeEntry entry = parseAttributeEntry(element, level.registryAccess());
            boolean applies = entry.attribute().appliesTo(stack, level);
            return applies != entry.inverted();
        } catch (RuntimeException | SyntaxException exception) {
            return false;
        }
    }

    /**
     * Returns matching quota entries in canonical priority order:
     * item &gt; tag &gt; name &gt; attribute, then user order inside the same kind.
     */
    public static List<Quota> matchingQuotas(List<Quota> quotas, @Nullable Level level, ItemStack stack) {
        // The outer loop makes one pass over the quotas per kind, which produces the priority
        // order. For example, quotas [NAME Cloth, ITEM minecraft:white_wool] and a white wool
        // stack named Cloth give [ITEM, NAME].
        List<Quota> matches = new ArrayList<>();
        for (QuotaKind kind : List.of(QuotaKind.ITEM, QuotaKind.TAG, QuotaKind.NAME, QuotaKind.ATTRIBUTE)) {
            for (Quota quota : quotas) {
                if (quota.kind() == kind && matchesQuota(quota, level, stack)) {
                    matches.add(quota);
                }
            }
        }
        return matches;
    }

    /**
     * Null, blank and over-long inputs are rejected before any syntax is examined.
     */
    public static Document parse(String document, HolderLookup.Provider lookup) throws SyntaxException {
        if (document == null) {
            throw new SyntaxException("dynamic_filter.error.empty", "empty document");
        }
        // Normalizing first lets full-width braces, colons and quotes take part in both the JSON
        // check and the program syntax.
        String source = normalizePunctuation(document);
        source = source.strip();
        if (source.isEmpty()) {
            throw new SyntaxException("dynamic_filter.error.empty", "empty document");
        }
        // Code points are counted so that a supplementary character counts once toward the 4096
        // limit.
        if (source.codePointCount(0, source.length()) > MAX_DOCUMENT_CODE_POINTS) {
            throw new SyntaxException("dynamic_filter.error.too_long", "document");
        }
        // JSON needs both a leading brace and a double quote, so the short form "{stone, dirt}"
        // goes to parseProgram as a brace line.
        if (source.startsWith("{") && source.contains("\"")) {
            return parseJson(source, lookup);
        }
        return parseProgram(source, lookup);
    }

    /**
     * Each line is either a brace short form, a comment or blank line, a prefixed rule, or a bare
     * token, and all of them accumulate in one Builder.
     */
    private static Document parseProgram(String source, HolderLookup.Provider lookup) throws SyntaxException {
        Builder builder = new Builder();
        for (String rawLine : source.split("\\R")) {
            String line = rawLine.strip();
            // Brace lines are handled before comment stripping, because stripComment would
            // otherwise cut "{a, #c:ores}" at the " #".
            if (line.startsWith("{")) {
                if (!line.endsWith("}")) {
                    throw new SyntaxException("dynamic_filter.error.bad_short", line);
                }
                String inner = line.substring(1, line.length() - 1);
                List<String> tokens = new ArrayList<>();
                // Tokens are split at top-level commas, trimmed and unquoted, and empty pieces
                // from doubled commas are dropped.
                for (String token : splitBraceBody(inner)) {
                    String trimmed = token.strip();
                    if (!trimmed.isEmpty()) {
                        tokens.add(unquote(trimmed));
                    }
                }
                if (tokens.isEmpty()) {
                    throw new SyntaxException("dynamic_filter.error.empty", "braces");
                }
                // Each token is classified twice, once to count and once to build. A brace line
                // must be all quotas or all plain tokens: "{minecraft:stone:64, dirt}" has one
                // quota out of two tokens and throws quota_mixed.
                int quotaCount = 0;
                for (String token : tokens) {
                    if (parseQuotaToken(token, lookup) != null) {
                        quotaCount++;
                    }
                }
                if (quotaCount > 0 && quotaCount != tokens.size()) {
                    throw new SyntaxException("dynamic_filter.error.quota_mixed", "braces");
                }
                if (quotaCount > 0) {
                    for (String token : tokens) {
                        Quota quota = parseQuotaToken(token, lookup);
                        builder.addQuota(quota.kind(), quota.ref(), quota.limit());
                    }
                } else {
                    for (String token : tokens) {
                        // Plain brace tokens go through addItemToken, which makes "#…" a tag, a
                        // namespaced id an item, and anything else a name.
                        builder.addItemToken(token, false);
                    }
                }
                continue;
            }
            // Comments are stripped from the raw line, so a trailing " # note" or " // note" is
            // dropped before prefix matching.
            line = stripComment(rawLine).strip();
            if (line.isEmpty()) {
                continue;
            }
            // The text after the first colon is the value; full-width colons have already become
            // ASCII, so the CJK aliases work with either colon.
            if (line.startsWith("mode:") || line.startsWith("模式:")) {
                builder.setMode(parseMode(unquote(line.substring(line.indexOf(':') + 1).strip())));
            } else if (line.startsWith("name:") || line.startsWith("名称:")) {
                builder.addName(unquote(line.substring(line.indexOf(':') + 1).strip()));
            } else if (line.startsWith("id:")) {
                // id: values go through addItem, which normalizes them or rejects non-ids, unlike
                // bare tokens, which fall back to names.
                builder.addItem(unquote(line.substring(3).strip()));
            } else if (line.startsWith("tag:")) {
                builder.addTag(unquote(line.substring(4).strip()));
            } else if (line.startsWith("attr:") || line.startsWith("属性:")) {
                // An attr: line is only accepted as a counted quota, for example
                // attr:{"attribute":{…}}:8, where the digits after the last colon give the limit;
                // without them parseQuotaToken returns null.
                Quota quota = parseQuotaToken(line, lookup);
                if (quota == null) {
                    throw new SyntaxException("dynamic_filter.error.attr_needs_json", "attributes use the JSON form");
                }
                builder.addQuota(quota.kind(), quota.ref(), quota.limit());
            } else {
                // A bare line is treated like a brace token, so "minecraft:stone", "#c:ores" and
                // "Iron" become an item, a tag and a name respectively.
                builder.addItemToken(unquote(line), false);
            }
        }
        return builder.build();
    }

    private static Document parseJson(String source, HolderLookup.Provider lookup) throws SyntaxException {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(source);
        } catch (RuntimeException exception) {
            // Gson's parse exception message becomes the error detail.
            throw new SyntaxException("dynamic_filter.error.bad_json", exception.getMessage());
        }
        if (!parsed.isJsonObject()) {
            throw new SyntaxException("dynamic_filter.error.bad_json", "not an object");
        }
        JsonObject object = parsed.getAsJsonObject();
        Builder builder = new Builder();
        // Quota forms are detected first; once one applies, the ordinary whitelist keys are not
        // read at all.
        if (parseQuotaJson(object, builder, lookup)) {
            return builder.build();
        }
        if (object.has("mode")) {
            JsonElement modeElement = object.get("mode");
            // A numeric mode such as 2 is read as the string "2", so parseMode's numeric aliases
            // cover the JSON numbers 0, 1 and 2.
            String mode = modeElement.isJsonPrimitive() && modeElement.getAsJsonPrimitive().isNumber()
                ? modeElement.getAsString() : requiredString(modeElement, "mode");
            builder.setMode(parseMode(mode));
        }
        if (object.has("attributes")) {
            JsonElement attributes = object.get("attributes");
            if (!attributes.isJsonArray()) {
                throw new SyntaxException("dynamic_filter.error.bad_json", "attributes must be an array");
            }
            JsonArray array = attributes.getAsJsonArray();
            // The size is checked before decoding, so an oversized array fails without decoding
            // any entry.
            if (array.size() > MAX_ATTRIBUTES) {
                throw new SyntaxException("dynamic_filter.error.too_many", "attributes");
            }
            for (JsonElement element : array) {
                builder.addAttribute(parseAttributeEntry(element, lookup));
            }
        }
        // The second argument is only the label used in error messages.
        for (String name : readStringArray(object, "names", "name")) {
            builder.addName(name);
        }
        for (String item : readStringArray(object, "items", "item")) {
            builder.addItem(item);
        }
        for (String tag : readStringArray(object, "tags", "tag")) {
            builder.addTag(tag);
        }
        return builder.build();
    }

    /**
     * Only an object whose "attribute" value is itself an object is accepted. It is decoded with
     * Create's entry codec through RegistryOps, so registry references inside it resolve against
     * the given lookup, and the codec's error message becomes the exception detail.
     */
    private static ItemAttribute.ItemAttributeEntry parseAttributeEntry(JsonElement element, HolderLookup.Provider lookup) throws SyntaxException {
        if (!element.isJsonObject()) {
            throw new SyntaxException("dynamic_filter.error.bad_attribute", "entry");
        }
        JsonObject object = element.getAsJsonObject();
        if (object.has("attribute") && object.get("attribute").isJsonObject()) {
            RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, lookup);
            DataResult<ItemAttribute.ItemAttributeEntry> result = ItemAttribute.ItemAttributeEntry.CODEC.parse(ops, element);
            return result.result().orElseThrow(() -> new SyntaxException("dynamic_filter.error.bad_attribute",
                result.error().map(error -> error.message()).orElse("unknown attribute")));
        }
        throw new SyntaxException("dynamic_filter.error.bad_attribute", "attribute");
    }

    /**
     * A missing key yields an empty list, but a present key must be an array of at most
     * MAX_RULES_PER_LIST strings.
     */
    private static List<String> readStringArray(JsonObject object, String key, String kind) throws SyntaxException {
        if (!object.has(key)) {
            return List.of();
        }
        JsonElement element = object.get(key);
        if (!element.isJsonArray()) {
            throw new SyntaxException("dynamic_filter.error.bad_json", key + " must be an array");
        }
        JsonArray array = element.getAsJsonArray();
        if (array.size() > MAX_RULES_PER_LIST) {
            throw new SyntaxException("dynamic_filter.error.too_many", kind);
        }
        List<String> result = new ArrayList<>(array.size());
        for (JsonElement entry : array) {
            if (!entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()) {
                throw new SyntaxException("dynamic_filter.error.bad_json", kind);
            }
            result.add(entry.getAsString());
        }
        return result;
    }

    private static String requiredString(JsonElement element, String key) throws SyntaxException {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new SyntaxException("dynamic_filter.error.bad_json", key);
        }
        return element.getAsString();
    }

    /**
     * Matching is case-insensitive. The digit aliases pair with numeric JSON modes, and each mode
     * also has a CJK alias.
     */
    private static AttributeFilterWhitelistMode parseMode(String raw) throws SyntaxException {
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "disj", "whitelist", "white", "any", "or", "0", "白名单" -> AttributeFilterWhitelistMode.WHITELIST_DISJ;
            case "conj", "and", "all", "1", "全匹配" -> AttributeFilterWhitelistMode.WHITELIST_CONJ;
            case "deny", "black", "blacklist", "not", "2", "黑名单" -> AttributeFilterWhitelistMode.BLACKLIST;
            default -> throw new SyntaxException("dynamic_filter.error.bad_mode", raw);
        };
    }

    /** Parses the short form used inside braces, e.g. {@code 布料:256}; null when there is no numeric count. */
    private static @Nullable Quota parseQuotaToken(String token, HolderLookup.Provider lookup) throws SyntaxException {
        int colon = token.lastIndexOf(':');
        // A colon at index 0 would leave an empty reference, and a colon at the end would leave no
        // count, so neither is a quota.
        if (colon <= 0 || colon == token.length() - 1) {
            return null;
        }
        // Splitting at the last colon keeps namespaced refs whole: "minecraft:stone:64" gives the
        // ref minecraft:stone and the limit 64, while "minecraft:stone" has the non-numeric suffix
        // "stone" and returns null.
        String suffix = token.substring(colon + 1).strip();
        if (suffix.isEmpty()) {
            return null;
        }
        for (int index = 0; index < suffix.length(); index++) {
            if (!Character.isDigit(suffix.charAt(index))) {
                return null;
            }
        }
        int limit;
        // An all-digit suffix too large for int, such as 99999999999, makes parseInt throw; the
        // token is then reported as not a quota, not as a bad count.
        try {
            limit = Integer.parseInt(suffix);
        } catch (NumberFormatException exception) {
            return null;
        }
        return quotaOf(token.substring(0, colon).strip(), limit, lookup);
    }

    /** Classifies a quota reference as attribute, tag, item id or name. */
    private static Quota quotaOf(String raw, int limit, HolderLookup.Provider lookup) throws SyntaxException {
        String value = raw.strip();
        if (value.startsWith("attr:") || value.startsWith("属性:")) {
            int colon = value.indexOf(':');
            // The body is everything after the first colon, so the JSON's own colons are kept
            // intact.
            String body = value.substring(colon + 1).strip();
            Quota attribute = attributeQuota(body, limit);
            if (attribute == null) {
                throw new SyntaxException("dynamic_filter.error.bad_attribute", "quota");
            }
            return attribute;
        }
        if (value.startsWith("#")) {
            return new Quota(QuotaKind.TAG, value.substring(1), limit);
        }
        if (RESOURCE_LOCATION.matcher(value).matches() && value.contains(":")) {
            return new Quota(QuotaKind.ITEM, value, limit);
        }
        return new Quota(QuotaKind.NAME, value, limit);
    }

    /** Converts a JSON attribute value into its canonical single-rule form, or null. */
    private static @Nullable Quota attributeQuota(String body, int limit) {
        try {
            JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject()) {
                return null;
            }
            JsonObject object = element.getAsJsonObject();
            if (!object.has("attribute") || !object.get("attribute").isJsonObject()) {
                return null;
            }
            return new Quota(QuotaKind.ATTRIBUTE, object.toString(), limit);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Keeps only "attribute" and "inverted", so a counted JSON entry {"attribute":{…},"count":5}
     * becomes the ref {"attribute":{…}} with limit 5, and the count never leaks into the
     * reference.
     */
    private static Quota attributeQuota(JsonObject countedEntry, int limit) throws SyntaxException {
        if (!countedEntry.has("attribute") || !countedEntry.get("attribute").isJsonObject()) {
            throw new SyntaxException("dynamic_filter.error.bad_attribute", "quota");
        }
        JsonObject object = new JsonObject();
        object.add("attribute", countedEntry.get("attribute"));
        if (countedEntry.has("inverted")) {
            object.add("inverted", countedEntry.get("inverted"));
        }
        return new Quota(QuotaKind.ATTRIBUTE, object.toString(), limit);
    }

    /** Splits {@code {...}} contents at top-level commas, keeping quoted/braced/bracketed values whole. */
    private static List<String> splitBraceBody(String body) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        boolean escaped = false;
        for (int index = 0; index < body.length(); index++) {
            char character = body.charAt(index);
            // A backslash inside quotes protects the next character, so an escaped quote does not
            // end the quoted section.
            if (escaped) {
                current.append(character);
                escaped = false;
                continue;
            }
            if (character == '\\' && quoted) {
                current.append(character);
                escaped = true;
                continue;
            }
            if (character == '"') {
                quoted = !quoted;
                current.append(character);
                continue;
            }
            if (!quoted) {
                if (character == '{' || character == '[') {
                    depth++;
                } else if (character == '}' || character == ']') {
                    // The depth is clamped at zero, so a stray closing bracket cannot make later
                    // top-level commas look nested.
                    depth = Math.max(0, depth - 1);
                } else if (character == ',' && depth == 0) {
                    result.add(current.toString());
                    current.setLength(0);
                    continue;
                }
            }
            current.append(character);
        }
        if (current.length() > 0) {
            result.add(current.toString());
        }
        return result;
    }

    /** Converts common full-width CJK punctuation to ASCII and drops byte-order marks. */
    private static String normalizePunctuation(String source) {
        StringBuilder normalized = new StringBuilder(source.length());
        for (int index = 0; index < source.length(); index++) {
            char character = source.charAt(index);
            char replacement = switch (character) {
                case '：' -> ':';
                case '，' -> ',';
                case '；' -> ';';
                case '｛' -> '{';
                case '｝' -> '}';
                case '“', '”', '＂' -> '"';
                case '‘', '’' -> '\'';
                case '　' -> ' ';
                // The byte-order mark maps to 0 like unmapped characters; the check below tells
                // the two apart, dropping the mark and copying everything else unchanged.
                case '\ufeff' -> 0;
                default -> 0;
            };
            if (replacement != 0) {
                normalized.append(replacement);
            } else if (character != '\ufeff') {
                normalized.append(character);
            }
        }
        return normalized.toString();
    }

    /**
     * Three quota forms are recognized: a "quota" object, an "items" array of counted objects, and
     * a root map of numbers. The method returns false when none applies, and parseJson then reads
     * ordinary whitelist keys. The total is read first, so a non-numeric total fails for any JSON
     * document, while a numeric total on a non-quota document is ignored.
     */
    private static boolean parseQuotaJson(JsonObject object, Builder builder, HolderLookup.Provider lookup) throws SyntaxException {
        int total = readTotalLimit(object);
        if (object.has("quota")) {
            JsonElement quota = object.get("quota");
            if (!quota.isJsonObject()) {
                throw new SyntaxException("dynamic_filter.error.bad_json", "quota must be an object");
            }
            // Beside the quota object only total and truncated are allowed; any other key throws.
            rejectMixedQuotaFields(object, "quota", false);
            readQuotaMap(quota.getAsJsonObject(), builder, lookup);
            builder.setTotalLimit(total);
            return true;
        }
        JsonElement itemsElement = object.get("items");
        // Only an items array whose every element has a numeric count counts as quotas; otherwise
        // it is read later as a plain list of item ids.
        if (itemsElement != null && itemsElement.isJsonArray() && countedItemArray(itemsElement.getAsJsonArray())) {
            rejectMixedQuotaFields(object, "items", false);
            JsonArray items = itemsElement.getAsJsonArray();
            if (items.size() > MAX_QUOTA_ENTRIES) {
                throw new SyntaxException("dynamic_filter.error.too_many", "quota");
            }
            for (JsonElement element : items) {
                JsonObject entry = element.getAsJsonObject();
                if (entry.has("attribute")) {
                    // An entry carrying an attribute becomes an ATTRIBUTE quota even if it also
                    // has id, item or name.
                    Quota q = attributeQuota(entry, entry.get("count").getAsInt());
                    builder.addQuota(q.kind(), q.ref(), q.limit());
                    continue;
                }
                String ref;
                // When several keys are present, id wins over item, and item wins over name.
                if (entry.has("id")) {
                    ref = requiredString(entry.get("id"), "id");
                } else if (entry.has("item")) {
                    ref = requiredString(entry.get("item"), "item");
                } else if (entry.has("name")) {
                    ref = requiredString(entry.get("name"), "name");
                } else {
                    throw new SyntaxException("dynamic_filter.error.bad_json", "counted entries need id, item or name");
                }
                // The key used does not fix the kind: quotaOf reclassifies, so
                // {"name":"minecraft:stone","count":4} becomes an ITEM quota.
                Quota quota = quotaOf(ref, entry.get("count").getAsInt(), lookup);
                builder.addQuota(quota.kind(), quota.ref(), quota.limit());
            }
            builder.setTotalLimit(total);
            return true;
        }
        if (looksLikeQuotaMap(object)) {
            rejectMixedQuotaFields(object, "", true);
            // A copy is edited so that removing the metadata keys leaves the parsed object
            // untouched.
            JsonObject entries = object.deepCopy();
            entries.remove("total");
            entries.remove("truncated");
            readQuotaMap(entries, builder, lookup);
            builder.setTotalLimit(total);
            return true;
        }
        return false;
    }

    /**
     * Any element that is not an object, or that lacks a numeric count, disqualifies the whole
     * array, and an empty array never counts.
     */
    private static boolean countedItemArray(JsonArray array) {
        if (array.isEmpty()) {
            return false;
        }
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                return false;
            }
            JsonElement count = element.getAsJsonObject().get("count");
            if (count == null || !count.isJsonPrimitive() || !count.getAsJsonPrimitive().isNumber()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reserved keys are skipped, and every other key must map to a number, with at least one such
     * key present. {"minecraft:stone":64,"total":100} qualifies, but {"mode":"and"} does not.
     */
    private static boolean looksLikeQuotaMap(JsonObject object) {
        boolean found = false;
        for (String key : object.keySet()) {
            if (key.equals("total") || key.equals("truncated") || key.equals("mode") || key.equals("attributes")
                || key.equals("names") || key.equals("items") || key.equals("tags") || key.equals("quota")) {
                continue;
            }
            JsonElement value = object.get(key);
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                return false;
            }
            found = true;
        }
        return found;
    }

    /**
     * A missing total returns the -1 "no total" marker; setTotalLimit later enforces the range.
     */
    private static int readTotalLimit(JsonObject object) throws SyntaxException {
        if (!object.has("total")) {
            return -1;
        }
        JsonElement element = object.get("total");
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new SyntaxException("dynamic_filter.error.quota_total", "total");
        }
        return element.getAsInt();
    }

    /**
     * Whitelist keys beside quotas always raise quota_mixed. Other unknown keys raise bad_json,
     * except in the root-map form, where they are the quota references themselves.
     */
    private static void rejectMixedQuotaFields(JsonObject object, String quotaField, boolean countedRoot) throws SyntaxException {
        for (String key : object.keySet()) {
            if (key.equals(quotaField) || key.equals("total") || key.equals("truncated")) {
                continue;
            }
            if (key.equals("mode") || key.equals("attributes") || key.equals("names")
                || key.equals("items") || key.equals("tags") || key.equals("quota")) {
                throw new SyntaxException("dynamic_filter.error.quota_mixed", key);
            }
            if (!countedRoot) {
                throw new SyntaxException("dynamic_filter.error.bad_json", "unknown key " + key);
            }
        }
    }

    /**
     * Keys are unquoted and classified by quotaOf, so the key "#c:ores" becomes a TAG quota. Every
     * value must be numeric, and the entry-count and limit checks follow in the Builder.
     */
    private static void readQuotaMap(JsonObject object, Builder builder, HolderLookup.Provider lookup) throws SyntaxException {
        if (object.isEmpty()) {
            throw new SyntaxException("dynamic_filter.error.empty", "quota");
        }
        if (object.size() > MAX_QUOTA_ENTRIES) {
            throw new SyntaxException("dynamic_filter.error.too_many", "quota");
        }
        for (String key : object.keySet()) {
            JsonElement value = object.get(key);
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                throw new SyntaxException("dynamic_filter.error.bad_json", "quota count " + key);
            }
            Quota quota = quotaOf(unquote(key), value.getAsInt(), lookup);
            builder.addQuota(quota.kind(), quota.ref(), quota.limit());
        }
    }

    /**
     * A line starting with "#" or "//" is dropped whole, so a program line "#c:ores" is a comment;
     * tags in programs need the tag: prefix or braces. Trailing comments need a preceding space,
     * so "a#b" is kept intact.
     */
    private static String stripComment(String line) {
        if (line.strip().startsWith(COMMENT) || line.strip().startsWith("//")) {
            return "";
        }
        int first = line.indexOf(" " + COMMENT);
        if (first >= 0) {
            return line.substring(0, first);
        }
        int second = line.indexOf(" //");
        return second >= 0 ? line.substring(0, second) : line;
    }

    /**
     * Only a matching pair of double quotes around the whole value is removed, so a lone '"' or a
     * half-quoted value stays as written.
     */
    private static String unquote(String value) {
        String trimmed = value.strip();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Collects rules for a single parse and validates each on insertion, so limit errors surface
     * at the first offending rule. build then checks quota and whitelist rules against each other.
     */
    private static final class Builder {
        private @Nullable AttributeFilterWhitelistMode mode;
        private final List<ItemAttribute.ItemAttributeEntry> attributes = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final List<String> items = new ArrayList<>();
        private final List<String> tags = new ArrayList<>();
        private final List<Quota> quotas = new ArrayList<>();
        private int totalLimit = -1;

        void setMode(AttributeFilterWhitelistMode mode) {
            this.mode = mode;
        }

        void addAttribute(ItemAttribute.ItemAttributeEntry entry) throws SyntaxException {
            if (this.attributes.size() >= MAX_ATTRIBUTES) {
                throw new SyntaxException("dynamic_filter.error.too_many", "attributes");
            }
            this.attributes.add(entry);
        }

        void addName(String name) throws SyntaxException {
            requireNonBlank(name, "name");
            if (name.codePointCount(0, name.length()) > MAX_NAME_CODE_POINTS) {
                throw new SyntaxException("dynamic_filter.error.too_long", "name");
            }
            add(this.names, name, "name");
        }

        /**
         * A parseable value is stored normalized, so "stone" becomes minecraft:stone. An
         * unparseable value goes through addItemToken in id-only mode, so "#c:ores" still becomes
         * a tag and anything else fails with bad_id.
         */
        void addItem(String item) throws SyntaxException {
            requireNonBlank(item, "id");
            ResourceLocation location = ResourceLocation.tryParse(item);
            if (location == null) {
                addItemToken(item, true);
                return;
            }
            add(this.items, location.toString(), "item");
        }

        void addTag(String tag) throws SyntaxException {
            requireNonBlank(tag, "tag");
            // Tags are stored without the "#", the same form matchesTag and TAG quotas use.
            String value = tag.startsWith("#") ? tag.substring(1) : tag;
            if (ResourceLocation.tryParse(value) == null) {
                throw new SyntaxException("dynamic_filter.error.bad_tag", tag);
            }
            add(this.tags, value, "tag");
        }

        /**
         * Items found here are stored verbatim, since the pattern already demands lowercase and a
         * namespace. When idOnly is false, non-ids fall back to name rules.
         */
        void addItemToken(String token, boolean idOnly) throws SyntaxException {
            requireNonBlank(token, "rule");
            if (token.startsWith("#")) {
                addTag(token);
            } else if (RESOURCE_LOCATION.matcher(token).matches() && token.contains(":")) {
                add(this.items, token, "item");
            } else if (idOnly) {
                throw new SyntaxException("dynamic_filter.error.bad_id", token);
            } else {
                addName(token);
            }
        }

        private void add(List<String> target, String value, String kind) throws SyntaxException {
            if (target.size() >= MAX_RULES_PER_LIST) {
                throw new SyntaxException("dynamic_filter.error.too_many", kind);
            }
            target.add(value);
        }

        private static void requireNonBlank(String value, String kind) throws SyntaxException {
            if (value == null || value.isBlank()) {
                throw new SyntaxException("dynamic_filter.error.empty", kind);
            }
        }

        /**
         * Checks run in this order: blank reference, name length, id or tag syntax, attribute JSON
         * validity, limit range, entry count, then duplicates. A limit of 0 therefore fails with
         * quota_count, even for a duplicate reference.
         */
        void addQuota(QuotaKind kind, String ref, int limit) throws SyntaxException {
            requireNonBlank(ref, "quota");
            if (kind == QuotaKind.NAME && ref.codePointCount(0, ref.length()) > MAX_NAME_CODE_POINTS) {
                throw new SyntaxException("dynamic_filter.error.too_long", "name");
            }
            if (kind == QuotaKind.TAG || kind == QuotaKind.ITEM) {
                if (ResourceLocation.tryParse(ref) == null) {
                    throw new SyntaxException(kind == QuotaKind.TAG
                        ? "dynamic_filter.error.bad_tag" : "dynamic_filter.error.bad_id", ref);
                }
            } else if (kind == QuotaKind.ATTRIBUTE && attributeQuota(ref, 1) == null) {
                throw new SyntaxException("dynamic_filter.error.bad_attribute", ref);
            }
            if (limit < 1 || limit > MAX_QUOTA_COUNT) {
                throw new SyntaxException("dynamic_filter.error.quota_count", ref);
            }
            if (this.quotas.size() >= MAX_QUOTA_ENTRIES) {
                throw new SyntaxException("dynamic_filter.error.too_many", "quota");
            }
            // Duplicate references of the same kind are rejected, ignoring case.
            for (Quota existing : this.quotas) {
                // NAME Iron and NAME iron collide, but a NAME and an ITEM with the same text do
                // not.
                if (existing.kind() == kind && existing.ref().equalsIgnoreCase(ref)) {
                    throw new SyntaxException("dynamic_filter.error.quota_duplicate", ref);
                }
            }
            this.quotas.add(new Quota(kind, ref, limit));
        }

        void setTotalLimit(int totalLimit) throws SyntaxException {
            // -1 stands for no total; 0 up to MAX_QUOTA_TOTAL is accepted as a real total.
            if (totalLimit < -1 || totalLimit > MAX_QUOTA_TOTAL) {
                throw new SyntaxException("dynamic_filter.error.quota_total", Integer.toString(totalLimit));
            }
            this.totalLimit = totalLimit;
        }

        Document build() throws SyntaxException {
            if (!this.quotas.isEmpty()) {
                // Quota documents carry no whitelist fields besides the default mode.
                if (this.mode != null && this.mode != AttributeFilterWhitelistMode.WHITELIST_DISJ) {
                    throw new SyntaxException("dynamic_filter.error.quota_mixed", "mode");
                }
                if (!this.attributes.isEmpty() || !this.names.isEmpty()
                    || !this.items.isEmpty() || !this.tags.isEmpty()) {
                    throw new SyntaxException("dynamic_filter.error.quota_mixed", "rules");
                }
                // With at most 32 limits of at most 4096 each, the sum cannot overflow. For
                // example, 32 quotas of 4096 give 131072, which exceeds 65536 and is rejected.
                int sum = 0;
                for (Quota quota : this.quotas) sum += quota.limit();
                if (sum > MAX_QUOTA_TOTAL) {
                    throw new SyntaxException("dynamic_filter.error.quota_total", Integer.toString(sum));
                }
                return new Document(null, null, List.of(), List.of(), List.of(), List.copyOf(this.quotas), this.totalLimit);
            }
            // A document that sets only a mode is accepted, with every rule list empty.
            if (this.mode == null && this.attributes.isEmpty() && this.names.isEmpty()
                && this.items.isEmpty() && this.tags.isEmpty()) {
                throw new SyntaxException("dynamic_filter.error.empty", "empty document");
            }
            // An empty attribute list becomes null, matching Document's nullable attributes field;
            // the quota list and total are fixed to empty and -1.
            return new Document(this.mode, this.attributes.isEmpty() ? null : List.copyOf(this.attributes),
                List.copyOf(this.names), List.copyOf(this.items), List.copyOf(this.tags),
                List.of(), -1);
        }
    }
}
