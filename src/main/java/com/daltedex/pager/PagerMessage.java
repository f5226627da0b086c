package com.daltedex.pager;

import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.bridge.model.StockDisplayPayload;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * One pager message. On the air it travels as a JSON envelope
 * {"avatar":"item:minecraft:apple","name":"Warehouse","message":"Delivery ready"}; plain text is a
 * message from an anonymous sender. The message text may carry inline JSON objects that show as
 * maps or stock icons.
 */
public record PagerMessage(UUID id, String avatar, String name, String message, long time, boolean outgoing) {
    public static final int MAX_AVATAR_LENGTH = 160;
    public static final int MAX_NAME_LENGTH = 64;
    /** Body keys in the order they are looked up; the first one present is the body. */
    private static final List<String> BODY_KEYS = List.of("message", "messages", "content", "text");
    /**
     * Any key outside this set makes the object plain text, so {"foo":1} is shown as written.
     */
    private static final Set<String> ENVELOPE_KEYS = Set.of("avatar", "name", "message", "messages", "content", "text");
    /** Inline objects longer than this are left as text, matching the stock parser's own bound. */
    private static final int MAX_INLINE_OBJECT = 16 * 1024;

    /**
     * Nulls become empty strings and a null id a random one, so the fields are never null.
     */
    public PagerMessage {
        id = id == null ? UUID.randomUUID() : id;
        avatar = avatar == null ? "" : avatar;
        name = name == null ? "" : name;
        message = message == null ? "" : message;
    }

    public record ParsedContent(String avatar, String name, String message) {
    }

    public sealed interface ContentSegment permits TextSegment, MapSegment, StockSegment {
    }

    public record TextSegment(String text) implements ContentSegment {
    }

    public record MapSegment(PagerMapPayload map) implements ContentSegment {
    }

    public record StockSegment(StockDisplayPayload.Entry entry) implements ContentSegment {
    }

    /** A message this player sends; an empty sender avatar means the player's own face. */
    public static PagerMessage outgoing(Player player, String text, boolean includeAvatar, boolean includeName,
            String senderAvatar, long now) {
        String avatar = "";
        if (includeAvatar) {
            String selected = normalizeSenderAvatar(senderAvatar);
            // A player: avatar is accepted on receipt but never as a pager's own sender avatar.
            avatar = selected.isEmpty() ? "player:" + player.getUUID() : selected;
        }
        String name = includeName ? clean(player.getGameProfile().getName(), MAX_NAME_LENGTH, false).strip() : "";
        return new PagerMessage(UUID.randomUUID(), avatar, name, text, now, true);
    }

    /** The envelope sent on the channel; avatar and name are left out when empty. */
    public String wireText() {
        JsonObject object = new JsonObject();
        if (!avatar.isEmpty()) object.addProperty("avatar", avatar);
        if (!name.isEmpty()) object.addProperty("name", name);
        object.addProperty("message", message);
        return object.toString();
    }

    /** A received message: fresh id, incoming, stamped with now. Never null. */
    public static PagerMessage parse(String wire, long now) {
        ParsedContent content = parseContent(wire);
        return new PagerMessage(UUID.randomUUID(), content.avatar(), content.name(), content.message(), now, false);
    }

    /**
     * Reads an envelope; anything that is not one (other keys, wrong types, broken JSON) is plain
     * text from an anonymous sender.
     */
    public static ParsedContent parseContent(String wire) {
        String text = wire == null ? "" : wire;
        String trimmed = text.strip();
        // {} reaches the envelope reader but is rejected as empty, so it shows as text.
        if (trimmed.length() >= 2 && trimmed.startsWith("{") && trimmed.endsWith("}")) {
            ParsedContent envelope = envelope(trimmed);
            if (envelope != null) return envelope;
        }
        // Plain text keeps its surrounding whitespace; only the brace check uses the stripped
        // form.
        return new ParsedContent("", "", clean(text, maximumTextLength(), true));
    }

    private static ParsedContent envelope(String text) {
        JsonObject object;
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (!parsed.isJsonObject()) return null;
            object = parsed.getAsJsonObject();
        } catch (RuntimeException malformed) {
            return null;
        }
        if (object.isEmpty()) return null;
        for (String key : object.keySet()) if (!ENVELOPE_KEYS.contains(key)) return null;
        String avatar = "";
        String name = "";
        if (object.has("avatar")) {
            String value = string(object.get("avatar"));
            // A non-string avatar rejects the whole envelope; a string that is not a valid avatar
            // is only dropped.
            if (value == null) return null;
            avatar = validAvatar(value.strip()) ? value.strip() : "";
        }
        if (object.has("name")) {
            String value = string(object.get("name"));
            if (value == null) return null;
            name = clean(value, MAX_NAME_LENGTH, false).strip();
        }
        String body = "";
        // Only the first body key present is read. A wrong type there rejects the envelope even if
        // a later key would fit. With no body key the message is empty.
        for (String key : BODY_KEYS) {
            if (!object.has(key)) continue;
            body = body(object.get(key));
            if (body == null) return null;
            break;
        }
        return new ParsedContent(avatar, name, clean(body, maximumTextLength(), true));
    }

    /** A string as is; an object as its JSON; an array joins its strings and objects in order. */
    private static String body(JsonElement value) {
        String plain = string(value);
        if (plain != null) return plain;
        // Object bodies go back to JSON text so contentSegments can find them inline.
        if (value instanceof JsonObject object) return object.toString();
        if (!(value instanceof JsonArray array)) return null;
        StringBuilder joined = new StringBuilder();
        // Numbers, booleans, nulls and nested arrays inside the array reject the envelope.
        for (JsonElement element : array) {
            String part = string(element);
            if (part != null) joined.append(part);
            else if (element instanceof JsonObject object) joined.append(object);
            else return null;
        }
        return joined.toString();
    }

    private static String string(JsonElement value) {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

    /** Text that can go on a channel as it is: within the text limit and free of unsafe characters. */
    public static boolean validWireText(String text) {
        // The channel limit is checked before the per-character scan.
        if (text == null || !ChannelTextLimits.accepts(text)) return false;
        for (int index = 0; index < text.length();) {
            int point = text.codePointAt(index);
            if (unsafe(point)) return false;
            index += Character.charCount(point);
        }
        return true;
    }

    /**
     * Drops unsafe characters and keeps at most maximum code points. Newlines stay when multiline
     * is set, otherwise they and tabs become spaces; carriage returns are dropped.
     */
    public static String clean(String value, int maximum, boolean multiline) {
        if (value == null || maximum <= 0) return "";
        StringBuilder out = new StringBuilder(Math.min(value.length(), 256));
        int count = 0;
        // Only kept characters count toward maximum; dropped ones do not. With multiline, "a\r\nb"
        // gives "a\nb", three code points; without it, "a\tb" gives "a b".
        for (int index = 0; index < value.length() && count < maximum;) {
            int point = value.codePointAt(index);
            index += Character.charCount(point);
            if (point == '\r') continue;
            if (point == '\n' || point == '\t') {
                out.append(multiline && point == '\n' ? '\n' : ' ');
                count++;
                continue;
            }
            if (unsafe(point)) continue;
            out.appendCodePoint(point);
            count++;
        }
        return out.toString();
    }

    private static boolean unsafe(int point) {
        // The section sign is Minecraft's formatting prefix. Newline is the only control character
        // let through, so validWireText rejects tabs and carriage returns. Surrogates match only
        // when unpaired, since codePointAt joins valid pairs.
        return point == '\u00A7'
                || Character.isISOControl(point) && point != '\n'
                || Character.getType(point) == Character.FORMAT
                || Character.getType(point) == Character.SURROGATE;
    }

    public static int maximumTextLength() {
        return ChannelTextLimits.maximumCodePoints();
    }

    /** A pager's own sender avatar: empty (the player's face) or "item:" plus an item id. */
    public static boolean validSenderAvatar(String avatar) {
        if (avatar == null) return false;
        if (avatar.isEmpty()) return true;
        // Length counts UTF-16 chars, not code points; the id after "item:" must parse as a
        // resource location.
        return avatar.length() <= MAX_AVATAR_LENGTH && avatar.startsWith("item:")
                && ResourceLocation.tryParse(avatar.substring(5)) != null;
    }

    public static String normalizeSenderAvatar(String avatar) {
        String value = avatar == null ? "" : avatar.strip();
        return validSenderAvatar(value) ? value : "";
    }

    /** Avatars a message may carry: an item or a player profile. */
    private static boolean validAvatar(String avatar) {
        if (avatar.isEmpty() || validSenderAvatar(avatar)) return true;
        if (!avatar.startsWith("player:") || avatar.length() > MAX_AVATAR_LENGTH) return false;
        try {
            UUID.fromString(avatar.substring(7));
            return true;
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("avatar", avatar);
        tag.putString("name", name);
        tag.putString("message", message);
        tag.putLong("time", time);
        tag.putBoolean("outgoing", outgoing);
        return tag;
    }

    /** Null when the tag has no id; stored strings are cleaned on the way in. */
    public static PagerMessage fromTag(CompoundTag tag) {
        if (tag == null || !tag.hasUUID("id")) return null;
        // Stored values pass the same checks as received ones; missing keys read as empty strings,
        // zero and false.
        String avatar = tag.getString("avatar").strip();
        return new PagerMessage(tag.getUUID("id"), validAvatar(avatar) ? avatar : "",
                clean(tag.getString("name"), MAX_NAME_LENGTH, false).strip(),
                clean(tag.getString("message"), maximumTextLength(), true),
                tag.getLong("time"), tag.getBoolean("outgoing"));
    }

    /**
     * Splits the text into plain runs, maps and stock icons. An inline JSON object becomes a map
     * when it is one (at most MAX_MAPS_PER_MESSAGE maps sharing MAX_MESSAGE_VERTICES vertices),
     * stock icons when it lists items; anything else stays text.
     */
    public List<ContentSegment> contentSegments() {
        List<ContentSegment> segments = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int maps = 0;
        int vertices = 0;
        int stocks = 0;
        int index = 0;
        while (index < message.length()) {
            char c = message.charAt(index);
            int end = c == '{' ? objectEnd(message, index) : -1;
            if (end > 0) {
                JsonObject object = object(message.substring(index, end));
                List<ContentSegment> embedded = List.of();
                // A map-shaped object that fails to parse or exceeds the map or vertex budget
                // stays text and is not tried as stock.
                if (object != null && PagerMapPayload.isMapObject(object)) {
                    PagerMapPayload map = PagerMapPayload.parse(object).orElse(null);
                    if (map != null && maps < PagerMapPayload.MAX_MAPS_PER_MESSAGE
                            && vertices + map.vertexCount() <= PagerMapPayload.MAX_MESSAGE_VERTICES) {
                        maps++;
                        vertices += map.vertexCount();
                        embedded = List.of(new MapSegment(map));
                    }
                } else if (object != null) {
                    List<ContentSegment> entries = new ArrayList<>();
                    for (StockDisplayPayload.Entry entry : StockDisplayPayload.parse(message.substring(index, end))) {
                        // The stock entry cap spans the whole message; once it is reached, later
                        // stock objects add nothing and stay text.
                        if (stocks + entries.size() >= StockDisplayPayload.MAX_ENTRIES) break;
                        entries.add(new StockSegment(entry));
                    }
                    stocks += entries.size();
                    embedded = entries;
                }
                // When nothing embeds, only the opening brace is copied and scanning resumes at
                // the next character, so an object nested inside an unrecognised one can still
                // embed.
                if (!embedded.isEmpty()) {
                    if (!text.isEmpty()) segments.add(new TextSegment(text.toString()));
                    text.setLength(0);
                    segments.addAll(embedded);
                    index = end;
                    continue;
                }
            }
            text.append(c);
            index++;
        }
        if (!text.isEmpty()) segments.add(new TextSegment(text.toString()));
        return List.copyOf(segments);
    }

    /** Index just past the brace that closes the object opened at start, or -1. */
    private static int objectEnd(String text, int start) {
        int depth = 0;
        boolean quoted = false;
        // An object not closed within 16,384 chars of its brace gives -1 and stays text.
        int limit = Math.min(text.length(), start + MAX_INLINE_OBJECT);
        for (int index = start; index < limit; index++) {
            char c = text.charAt(index);
            if (quoted) {
                // Skips the escaped character so \" inside a string does not end it.
                if (c == '\\') index++;
                else if (c == '"') quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return index + 1;
            }
        }
        return -1;
    }

    private static JsonObject object(String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }
}
