/*
 * Holds a future ticket order, made of up to 32 goods rows plus an optional delivery address, and
 * turns it into text and back. encode writes compact JSON. read accepts three forms: that JSON
 * when it carries currency or future rows, an address-only JSON wrapper, or any request text the
 * logistics mailbox parser understands. Currency rows carry an issuer and one or two board
 * frequencies, serialized through the BoardSettings codec. Future rows point at another futures
 * ticket by the SHA-256 digest that futureId computes. Decoded values go through the same
 * constructors, and so the same limits, as values built in code.
 */
package com.daltedex.ticket;

import com.daltedex.data.BoardSettings;
import com.daltedex.logistics.LogisticsItemResolver;
import com.daltedex.logistics.LogisticsMailboxData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public record TicketFutureOrder(List<Line> items, String address) {
    public static final TicketFutureOrder EMPTY = new TicketFutureOrder(List.of(), "");
    /**
     * Destination given to the request parser when the text names none; read maps it back to an
     * empty address only when the parser supplied it, not when the text wrote it.
     */
    private static final String FALLBACK = "AFN default destination";
    /**
     * Together with EMPTY_ITEMS this frames the exact text encode produces for an order with an
     * address and no goods, e.g. {"address":"Dock","items":[]}, which read unwraps directly.
     */
    private static final String ADDRESS_PREFIX = "{\"address\":";
    private static final String EMPTY_ITEMS = ",\"items\":[]}";
    /**
     * Matches the 64 lowercase hex digits that futureId produces from a SHA-256 digest.
     */
    private static final Pattern FUTURE_ID = Pattern.compile("[0-9a-f]{64}");

    /**
     * One goods row. A plain row names an item in item. A typed row leaves item empty, sets either
     * currency or futureId, and uses name as its label.
     */
    public record Line(String item, int count, @Nullable TicketCurrency.Key currency, String name, @Nullable String futureId) {
        public Line(String item, int count) {
            this(item, count, null, "", null);
        }

        public Line(String item, int count, @Nullable TicketCurrency.Key currency, String name) {
            this(item, count, currency, name, null);
        }

        /**
         * Checks each kind of row. A plain row needs a non-blank item of at most 256 code points.
         * A typed row needs an empty item and a name of at most 64 chars. A futureId must match
         * FUTURE_ID and rules out currency. Every count must lie in 1..1,000,000.
         */
        public Line {
            boolean typed = currency != null || futureId != null;
            if (!typed && (item.isBlank() || item.codePointCount(0, item.length()) > 256)
                    || typed && (!item.isEmpty() || name.length() > 64)
                    || futureId != null && (currency != null || !FUTURE_ID.matcher(futureId).matches())
                    || count <= 0 || count > 1_000_000) {
                throw new IllegalArgumentException("Invalid future ticket goods");
            }
        }
    }

    public TicketFutureOrder {
        // The list is copied before the checks, so later changes to the caller's list cannot get
        // past them; the address is stripped before its length is measured.
        items = List.copyOf(items);
        address = address.strip();
        // Order-wide limits: at most 32 rows, a 128-code-point address and 4,000,000 goods in
        // total. For example, five rows of 1,000,000 each pass the row check but fail here.
        if (items.size() > 32
                || address.codePointCount(0, address.length()) > 128
                || items.stream().mapToLong(Line::count).sum() > 4_000_000L) {
            throw new IllegalArgumentException("Invalid future ticket order");
        }
    }

    public String encode() {
        // The fully empty order encodes as the empty string, which read turns back into EMPTY.
        if (items.isEmpty() && address.isEmpty()) return "";
        JsonObject order = new JsonObject();
        // The address key is omitted when the address is empty, and readTypedOrder then falls back
        // to "". When present it is written first, which the address-only wrapper checked in read
        // relies on.
        if (!address.isEmpty()) order.addProperty("address", address);
        JsonArray goods = new JsonArray();
        for (Line line : items) {
            JsonObject item = new JsonObject();
            // Future rows are tested before currency rows; the Line constructor already rejects a
            // row that sets both.
            if (line.futureId() != null) {
                item.addProperty("future", line.futureId());
                item.addProperty("name", line.name());
            } else if (line.currency() != null) {
                item.add("currency", encodeCurrency(line.currency()));
                item.addProperty("name", line.name());
            } else item.addProperty("item", line.item());
            item.addProperty("count", line.count());
            goods.add(item);
        }
        order.add("items", goods);
        String encoded = order.toString();
        // This is the same 2048 limit that read applies, so text returned here is not rejected for
        // length when read back.
        if (encoded.codePointCount(0, encoded.length()) > 2048) {
            throw new IllegalArgumentException("Future ticket order is too long");
        }
        return encoded;
    }

    /**
     * Returns false as soon as a plain row's item resolves to an empty stack or one disabled under
     * flags; currency and future rows are skipped.
     */
    public boolean itemsAvailable(MinecraftServer server, FeatureFlagSet flags) {
        for (Line line : items) {
            if (line.currency() != null || line.futureId() != null) continue;
            // Text containing a colon is tried as a registry id; if it does not parse, or has no
            // colon, the logistics resolver interprets the name instead. A well-formed but unknown
            // id yields EMPTY and fails.
            ResourceLocation id = line.item().contains(":") ? ResourceLocation.tryParse(line.item()) : null;
            ItemStack stack = id == null
                    ? LogisticsItemResolver.resolve(server, line.item())
                    : BuiltInRegistries.ITEM.getOptional(id).map(Item::getDefaultInstance).orElse(ItemStack.EMPTY);
            if (stack.isEmpty() || !stack.getItem().isEnabled(flags)) return false;
        }
        return true;
    }

    /**
     * Returns an empty result instead of throwing: blank text gives EMPTY, and any runtime failure
     * becomes empty, including a constructor rejecting a limit.
     */
    public static Optional<TicketFutureOrder> read(String value) {
        if (value.isBlank()) return Optional.of(EMPTY);
        if (value.codePointCount(0, value.length()) > 2048) return Optional.empty();
        try {
            // The substring test is only a cheap filter. The typed path runs only if the parsed
            // items array really holds an object with a currency or future key; otherwise the text
            // falls through to the request parser.
            if (value.stripLeading().startsWith("{") && (value.contains("\"currency\"") || value.contains("\"future\""))) {
                JsonObject order = JsonParser.parseString(value).getAsJsonObject();
                if (order.get("items") instanceof JsonArray goods && goods.asList().stream().anyMatch(element -> element instanceof JsonObject item
                        && (item.has("currency") || item.has("future")))) return Optional.of(readTypedOrder(order));
            }
            // Any text except the exact address-only wrapper goes through the mailbox request
            // parser, with FALLBACK as the destination to assume.
            if (!value.startsWith(ADDRESS_PREFIX + "\"") || !value.endsWith(EMPTY_ITEMS)) {
                var parsed = parseRequest(value, FALLBACK);
                if (parsed.isEmpty()) return Optional.empty();
                List<LogisticsMailboxData.Entry> entries = parsed.get().entries();
                String address = entries.getFirst().address();
                // An order holds a single address, so a request whose entries name different
                // destinations is rejected.
                if (entries.stream().anyMatch(entry -> !entry.address().equals(address))) return Optional.empty();
                // Tells an omitted destination apart from one written as FALLBACK. A reparse with
                // FALLBACK + "." as the default moves only omitted destinations. If every entry
                // follows that change, the address was implicit and is stored as "". If the text
                // spelled out FALLBACK, the entries keep it and it is preserved.
                boolean canonical = address.equals(FALLBACK) && parseRequest(value, FALLBACK + ".")
                        .filter(request -> request.entries().stream().allMatch(entry -> entry.address().equals(FALLBACK + "."))).isPresent();
                return Optional.of(new TicketFutureOrder(entries.stream()
                        .map(entry -> new Line(entry.item(), entry.count()))
                        .toList(), canonical ? "" : address));
            }
            // The text between prefix and suffix must parse as one JSON string:
            // {"address":"Dock","items":[]} yields Dock, while a number or object there is
            // rejected.
            JsonElement address = JsonParser.parseString(value.substring(ADDRESS_PREFIX.length(),
                    value.length() - EMPTY_ITEMS.length()));
            if (!address.isJsonPrimitive() || !address.getAsJsonPrimitive().isString()) return Optional.empty();
            return Optional.of(new TicketFutureOrder(List.of(), address.getAsString()));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static TicketFutureOrder readTypedOrder(JsonObject order) {
        // A missing address key becomes the empty address.
        return fromJsonItems(order.getAsJsonArray("items"), order.has("address") ? order.get("address").getAsString() : "");
    }

    /**
     * Throws IllegalArgumentException on any malformed row. Each row must be an object with a
     * digits-only count and exactly one of currency, future or item.
     */
    public static TicketFutureOrder fromJsonItems(JsonArray items, String address) {
        if (items.size() > 32) throw new IllegalArgumentException("Too many future goods");
        List<Line> result = new ArrayList<>(items.size());
        for (JsonElement element : items) {
            if (!(element instanceof JsonObject item)
                    || !(item.get("count") instanceof JsonPrimitive count)
                    || !count.isNumber() || !count.getAsString().matches("[0-9]+")) throw new IllegalArgumentException("Invalid goods count");
            int amount = Integer.parseInt(count.getAsString());
            // Counting the keys means a row with both item and future, or with neither, is
            // rejected rather than read as one of them.
            long choices = (item.has("currency") ? 1 : 0) + (item.has("future") ? 1 : 0) + (item.has("item") ? 1 : 0);
            if (choices != 1) throw new IllegalArgumentException("Expected one goods type");
            if (item.has("future")) result.add(new Line("", amount, null, rowText(item, "name"), rowText(item, "future")));
            else if (item.has("currency")) result.add(new Line("", amount, readCurrency(item.getAsJsonObject("currency")), rowText(item, "name")));
            else result.add(new Line(rowText(item, "item"), amount));
        }
        return new TicketFutureOrder(result, address);
    }

    private static String rowText(JsonObject item, String key) {
        // Numbers and other non-string values are refused rather than coerced to text.
        if (!(item.get(key) instanceof JsonPrimitive value) || !value.isString()) {
            throw new IllegalArgumentException("Expected text field " + key);
        }
        return value.getAsString();
    }

    /**
     * Writes the issuer and whichever frequency slots exist, under the keys readCurrency reads
     * back.
     */
    private static JsonObject encodeCurrency(TicketCurrency.Key key) {
        JsonObject currency = new JsonObject();
        currency.addProperty("issuer", key.issuer().toString());
        if (key.first() != null) currency.add("first", encodeFrequency(key.first()));
        if (key.second() != null) currency.add("second", encodeFrequency(key.second()));
        return currency;
    }

    private static JsonObject encodeFrequency(TicketData.TicketFrequency frequency) {
        JsonObject slot = new JsonObject();
        if (frequency.owner() != null) slot.addProperty("owner", frequency.owner().toString());
        // getOrThrow makes any settings value the codec cannot encode fail the whole encoding.
        slot.add("settings", BoardSettings.CODEC.encodeStart(JsonOps.INSTANCE, frequency.settings()).getOrThrow());
        return slot;
    }

    /**
     * Builds a JSON array of owner, encoded frequencies, title and value, hashes it with SHA-256,
     * and writes the digest as 64 lowercase hex digits, the form FUTURE_ID accepts.
     */
    public static String futureId(TicketData claim) {
        if (claim.type() != TicketType.FUTURE) throw new IllegalArgumentException("Expected a futures ticket");
        JsonArray identity = new JsonArray();
        identity.add(claim.owner().toString());
        List<String> frequencies = new ArrayList<>(2);
        if (claim.first() != null) frequencies.add(encodeFrequency(claim.first()).toString());
        if (claim.second() != null) frequencies.add(encodeFrequency(claim.second()).toString());
        // Sorting makes the id independent of slot order, so swapping first and second gives the
        // same digest.
        frequencies.stream().sorted().forEach(identity::add);
        identity.add(claim.title());
        identity.add(claim.value());
        try {
            String canonical = identity.toString();
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so reaching this is treated as an internal
            // error.
            throw new IllegalStateException(error);
        }
    }

    private static TicketCurrency.Key readCurrency(JsonObject currency) {
        UUID issuer = UUID.fromString(currency.get("issuer").getAsString());
        TicketData.TicketFrequency first = currency.has("first") ? readFrequency(currency.getAsJsonObject("first")) : null;
        TicketData.TicketFrequency second = currency.has("second") ? readFrequency(currency.getAsJsonObject("second")) : null;
        // The issuer must own at least one of the frequencies present. For example, issuer A with
        // only a first slot owned by B is rejected, and so is an issuer with no slots at all.
        if ((first == null || !issuer.equals(first.owner())) && (second == null || !issuer.equals(second.owner()))) {
            throw new IllegalArgumentException("Invalid currency issuer");
        }
        return new TicketCurrency.Key(issuer, first, second);
    }

    private static TicketData.TicketFrequency readFrequency(JsonObject slot) {
        return new TicketData.TicketFrequency(
                BoardSettings.CODEC.parse(JsonOps.INSTANCE, slot.get("settings")).getOrThrow(),
                slot.has("owner") ? UUID.fromString(slot.get("owner").getAsString()) : null);
    }

    /**
     * Tries the exact JSON request format first and only then the free-text statement format, both
     * against a draft whose destination is attestedDestination.
     */
    public static Optional<LogisticsMailboxData.Request> parseRequest(String value, String attestedDestination) {
        LogisticsMailboxData.Draft draft = new LogisticsMailboxData.Draft(List.of(), attestedDestination, 1, LogisticsMailboxData.DefaultKind.NONE, "");
        return LogisticsMailboxData.parseExactJson(value, draft)
                .or(() -> LogisticsMailboxData.parseStatement(value, draft));
    }
}
