/*
 * Turns stored logistics quick-group text into a Preset (name, item entries, statement) and builds
 * that text back from a name and entries. decode accepts three shapes: plain statement text, a
 * loose JSON object lacking "name" or "items", and a strict object with exactly "name" and
 * "items". Results, including failures, are kept in a shared cache keyed by the exact source
 * string. encode writes the strict shape and decodes it again, so every encoded group passes the
 * same checks as stored text. canSendAgain is a separate tick-based gate on repeat sends.
 */
package com.daltedex.bridge.model;

import com.daltedex.logistics.LogisticsMailboxData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Strictly validated storage format for the bridge logistics quick groups.
 */
public final class BridgeLogisticsPresets {
	/**
	 * Checked by encode and by the strict {"name","items"} branch of decode.
	 */
	public static final int MAX_ITEMS_PER_GROUP = 9;
	/**
	 * canSendAgain needs a gap of strictly more than this: sent at 100, now 120 gives false, now
	 * 121 gives true.
	 */
	public static final int PULSE_TICKS = 20;
	/**
	 * The empty draft passed to every parseStatement call in this class.
	 */
	private static final LogisticsMailboxData.Draft NO_DEFAULTS =
		new LogisticsMailboxData.Draft(List.of(), "", 0, LogisticsMailboxData.DefaultKind.NONE, "");
	/** Bounded least-recently-used cache of decoded presets, keyed by source text. */
	private static final Map<String, Optional<Preset>> PRESET_CACHE =
		new LinkedHashMap<>(128, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Optional<Preset>> eldest) {
				// Evicts after each put that takes the map past 128 entries.
				return size() > 128;
			}
		};

	private BridgeLogisticsPresets() {
	}

	/**
	 * Both decode paths and external callers build this record, so it carries its own null
	 * handling.
	 */
	public record Preset(String name, List<LogisticsMailboxData.Entry> items, String statement) {
		public Preset {
			name = name == null ? "" : name;
			// List.copyOf gives an unmodifiable copy and throws on null elements; inside
			// decodeUncached that exception becomes an empty result.
			items = List.copyOf(items == null ? List.<LogisticsMailboxData.Entry>of() : items);
			statement = statement == null ? "" : statement;
		}
	}

	public static Optional<Preset> decode(String source) {
		// Oversized or blank input is rejected before the cache, so it never takes up a cache
		// slot.
		if (source == null || source.isBlank() || source.length() > 2048) {
			return Optional.empty();
		}
		// The lock covers only map access, so two threads that miss on the same source both decode
		// it and both put.
		synchronized (PRESET_CACHE) {
			Optional<Preset> cached = PRESET_CACHE.get(source);
			// A cached Optional.empty() is non-null, so failed decodes are also served from the
			// cache; only null means a miss.
			if (cached != null) {
				return cached;
			}
		}
		Optional<Preset> decoded = decodeUncached(source);
		synchronized (PRESET_CACHE) {
			PRESET_CACHE.put(source, decoded);
		}
		return decoded;
	}

	private static Optional<Preset> decodeUncached(String source) {
		if (source == null || source.isBlank()) {
			return Optional.empty();
		}
		try {
			// Any RuntimeException thrown by this check lands in the catch below and gives an
			// empty result.
			BridgeDisplayPresets.validate(List.of(source));
			String text = source.trim();
			// Text that is not a JSON object is a plain statement: name and statement are both the
			// trimmed text, and unparseable text still yields a Preset with no rows.
			if (!text.startsWith("{")) {
				List<LogisticsMailboxData.Entry> rows = LogisticsMailboxData.parseStatement(text, NO_DEFAULTS)
					.map(LogisticsMailboxData.Request::entries).orElse(List.of());
				return Optional.of(new Preset(text, rows, text));
			}
			// The strict token scan runs first, so the tree parse below only sees input with
			// unique keys, limited depth and no trailing data.
			if (!uniqueJson(text)) {
				return Optional.empty();
			}
			JsonElement parsed = JsonParser.parseString(text);
			if (!parsed.isJsonObject()) {
				return Optional.empty();
			}
			JsonObject object = parsed.getAsJsonObject();
			// Loose form: only the five listed keys are allowed. The label is the "name" string if
			// present, otherwise the whole text, and the rows come from parsing the full object.
			if (!object.has("name") || !object.has("items")) {
				if (object.keySet().stream().anyMatch(key -> !Set.of("name", "item", "items", "count", "address").contains(key))) {
					return Optional.empty();
				}
				String label = object.has("name") && object.get("name").isJsonPrimitive()
					&& object.getAsJsonPrimitive("name").isString()
					? object.get("name").getAsString() : text;
				List<LogisticsMailboxData.Entry> rows = LogisticsMailboxData.parseStatement(text, NO_DEFAULTS)
					.map(LogisticsMailboxData.Request::entries).orElse(List.of());
				return Optional.of(new Preset(label, rows, text));
			}
			// Strict form needs exactly these two keys and a string name.
			if (!object.keySet().equals(Set.of("name", "items"))
				|| !object.get("name").isJsonPrimitive()
				|| !object.getAsJsonPrimitive("name").isString()) {
				return Optional.empty();
			}
			String name = object.get("name").getAsString().trim();
			// The length is counted in code points, so a character outside the Basic Multilingual
			// Plane counts once toward the 48.
			if (name.isEmpty() || name.codePointCount(0, name.length()) > 48) {
				return Optional.empty();
			}
			// The statement is rebuilt from "items" alone, so the name never reaches
			// parseStatement, and the stored statement is {"items":[...]}.
			JsonObject command = new JsonObject();
			command.add("items", object.get("items"));
			String statement = command.toString();
			Optional<LogisticsMailboxData.Request> request =
				LogisticsMailboxData.parseStatement(statement, NO_DEFAULTS);
			// An unparseable item list or one with more than 9 entries rejects the whole preset.
			if (request.isEmpty() || request.get().entries().size() > MAX_ITEMS_PER_GROUP) {
				return Optional.empty();
			}
			return Optional.of(new Preset(name, request.get().entries(), statement));
		} catch (RuntimeException ignored) {
			return Optional.empty();
		}
	}

	/**
	 * A blank name or one over 48 code points is not checked here but fails the decode below, so
	 * it still throws IllegalArgumentException.
	 */
	public static String encode(String name, List<LogisticsMailboxData.Entry> items) {
		if (name == null || items == null || items.isEmpty() || items.size() > MAX_ITEMS_PER_GROUP) {
			throw new IllegalArgumentException("Invalid bridge logistics group");
		}
		JsonObject group = new JsonObject();
		group.addProperty("name", name);
		JsonArray rows = new JsonArray();
		for (LogisticsMailboxData.Entry entry : items) {
			if (entry == null) {
				throw new IllegalArgumentException("Null logistics item");
			}
			JsonObject row = new JsonObject();
			row.addProperty("item", entry.item());
			row.addProperty("count", entry.count());
			row.addProperty("address", entry.address());
			rows.add(row);
		}
		group.add("items", rows);
		String encoded = group.toString();
		// The output has both keys, so it takes the strict branch, and the encoded string also
		// lands in the cache.
		Preset decoded = decode(encoded).orElseThrow(() -> new IllegalArgumentException("Invalid bridge logistics group"));
		// The parsed entries must equal the input list, so any row that parseStatement would
		// change is refused instead of being stored silently altered.
		if (!decoded.items().equals(items)) {
			throw new IllegalArgumentException("Logistics group normalization changed a row");
		}
		return encoded;
	}

	public static String statement(String source) {
		// Undecodable or rejected source gives "".
		return decode(source).map(Preset::statement).orElse("");
	}

	public static String name(String source) {
		return decode(source).map(Preset::name).orElse("");
	}

	/**
	 * True once more than {@link #PULSE_TICKS} ticks have passed since the last send.
	 */
	public static boolean canSendAgain(long sentAt, long now) {
		// The now > sentAt test means a now equal to or before sentAt blocks sending instead of
		// passing on a negative difference.
		return now > sentAt && now - sentAt > PULSE_TICKS;
	}

	/** Scans the JSON tokens in non-lenient mode, rejecting duplicate keys,
	 * nesting deeper than 16 levels and malformed or trailing input. */
	private static boolean uniqueJson(String source) {
		try (JsonReader reader = new JsonReader(new StringReader(source))) {
			reader.setLenient(false);
			// Anything after the first value either makes peek throw or returns a token other than
			// END_DOCUMENT; both give false.
			return scanJson(reader, 0) && reader.peek() == JsonToken.END_DOCUMENT;
		} catch (IOException | RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * depth is 0 for the top-level value and rises by one inside each container, so any value at
	 * depth 17 fails the scan.
	 */
	private static boolean scanJson(JsonReader reader, int depth) throws IOException {
		if (depth > 16) {
			return false;
		}
		switch (reader.peek()) {
			case BEGIN_OBJECT -> {
				reader.beginObject();
				// A new key set for each object, so the same key may appear in sibling or nested
				// objects.
				Set<String> keys = new HashSet<>();
				while (reader.hasNext()) {
					if (!keys.add(reader.nextName()) || !scanJson(reader, depth + 1)) {
						return false;
					}
				}
				reader.endObject();
			}
			case BEGIN_ARRAY -> {
				reader.beginArray();
				while (reader.hasNext()) {
					if (!scanJson(reader, depth + 1)) {
						return false;
					}
				}
				reader.endArray();
			}
			case STRING -> reader.nextString();
			// Numbers are read as strings, so very large or very precise literals cannot overflow
			// during the scan.
			case NUMBER -> reader.nextString();
			case BOOLEAN -> reader.nextBoolean();
			case NULL -> reader.nextNull();
			// These tokens cannot start a value.
			case END_OBJECT, END_ARRAY, NAME, END_DOCUMENT -> {
				return false;
			}
		}
		return true;
	}

}
