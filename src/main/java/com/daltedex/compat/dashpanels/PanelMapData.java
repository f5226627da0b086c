/*
 * Turns AFN wireless values and map text into `BridgeMapData`, returning one shared empty instance
 * when nothing usable is found. `fixed` accepts the regular parser's result and, only when that is
 * empty, hand-scans a braced list of named points, with each bracketed coordinate parsed by the
 * same regular parser.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.bridge.model.BridgeMapData;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.network.AFNWirelessValue;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** Builds Dash Panel map data from AFN wireless values and map text. */
public final class PanelMapData {
	private static final BridgeMapData EMPTY = new BridgeMapData(List.of(), List.of(), List.of());

	private PanelMapData() {}

	public static BridgeMapData wireless(AFNWirelessValue data) {
		// Null data gives the empty map. Otherwise the value's text form is parsed.
		return data == null ? EMPTY : BridgeMapData.parseText(AFNWirelessValue.asText(data));
	}

	/**
	 * Parses map text. When the regular parser finds nothing, a braced list of
	 * {@code [coordinates]: label} entries is accepted as named points; any malformed entry
	 * rejects the whole text.
	 */
	public static BridgeMapData fixed(String source) {
		BridgeMapData parsed = BridgeMapData.parseText(source);
		// Non-empty results, null text and text over the length limit are returned as parsed, with
		// no fallback.
		if (!parsed.isEmpty() || source == null || source.length() > BridgeMapData.maximumTextLength()) return parsed;
		String text = source.strip();
		if (!text.startsWith("{") || !text.endsWith("}")) return EMPTY;
		List<BridgeMapData.NamedPoint> points = new ArrayList<>();
		// Scanning runs between the braces: `index` starts after '{' and `end` is the position of
		// '}'.
		int index = 1, end = text.length() - 1;
		while (index < end) {
			while (index < end && separator(text.charAt(index))) index++;
			if (index == end) break;
			// At most 256 points are accepted, and every entry must begin with '['.
			if (text.charAt(index) != '[' || points.size() >= 256) return EMPTY;
			// Takes the first ']', so brackets cannot be nested within a coordinate.
			int close = text.indexOf(']', index + 1);
			if (close < 0 || close > end) return EMPTY;
			BridgeMapData coordinates = BridgeMapData.parseText(text.substring(index, close + 1));
			// The bracket must parse to exactly one point.
			if (coordinates.points().size() != 1) return EMPTY;
			BridgeMapPoint point = coordinates.points().getFirst().point();
			index = close + 1;
			while (index < end && Character.isWhitespace(text.charAt(index))) index++;
			String label = "";
			// A label is optional and follows only an ASCII or full-width colon.
			if (index < end && (text.charAt(index) == ':' || text.charAt(index) == '\uff1a')) {
				index++;
				while (index < end && Character.isWhitespace(text.charAt(index))) index++;
				if (index < end && (text.charAt(index) == '"' || text.charAt(index) == '\'')) {
					int quote = index, start = index++; char marker = text.charAt(quote); boolean escaped = false, done = false;
					while (index < end) {
						char next = text.charAt(index++);
						if (escaped) escaped = false;
						else if (next == '\\') escaped = true;
						else if (next == marker) { done = true; break; }
					}
					if (!done) return EMPTY;
					// The quoted span, quotes included, is decoded by Gson, and a parse failure
					// rejects all the text.
					try { label = JsonParser.parseString(text.substring(start, index)).getAsString(); }
					catch (RuntimeException ignored) { return EMPTY; }
				} else {
					int start = index;
					// An unquoted label runs up to the next comma or semicolon, ASCII or
					// full-width, and is then stripped.
					while (index < end && text.charAt(index) != ',' && text.charAt(index) != '\uff0c'
							&& text.charAt(index) != ';' && text.charAt(index) != '\uff1b') index++;
					label = text.substring(start, index).strip();
				}
			}
			points.add(new BridgeMapData.NamedPoint(point, label));
			while (index < end && Character.isWhitespace(text.charAt(index))) index++;
			// Example: `{[a]: Home, [b] 'x'}` fails here, because a label without a colon leaves
			// text that is not a separator.
			if (index < end && !separator(text.charAt(index))) return EMPTY;
		}
		return new BridgeMapData(points, List.of(), List.of());
	}

	private static boolean separator(char next) {
		return Character.isWhitespace(next) || next == ',' || next == '\uff0c'
				|| next == ';' || next == '\uff1b';
	}
}
