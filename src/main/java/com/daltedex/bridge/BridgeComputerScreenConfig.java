/*
 * Validates partial updates to a channel's screen display settings, and turns those settings back
 * into a plain key/value map. patch checks the input keys against DISPLAY_KEYS, starts a builder
 * from the current channel, and writes onto it each key that is present. Values are read through
 * small typed readers (string, bool, number, integer, table, sequence), and each of them throws
 * the same IllegalArgumentException on a wrong shape. Cross-field rules are checked in a fixed
 * order inside patch, and any failure throws before build is reached. snapshot and sourceName
 * produce the outward view, and samePresentation compares two channels field by field.
 */
package com.daltedex.bridge;

import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeDisplayPresets;

public final class BridgeComputerScreenConfig {

	/**
	 * Accepted interaction modes. patch rejects any other mode, including a stored mode of current
	 * that is not in this set when the input has no mode key.
	 */
	public static final java.util.Set<String> MODES = java.util.Set.of(
		"default", "switch", "bar", "gauge", "map", "logistics", "stock", "dialogue"
	);

	private BridgeComputerScreenConfig() {
	}
	/**
	 * Every top-level key patch accepts. keys also uses the size of this set as the limit on how
	 * many entries an input map may have. patch validates map_center but does not store it.
	 */
	private static final java.util.Set<String> DISPLAY_KEYS = java.util.Set.of("mode", "show_name", "show_idle",
			"interaction_enabled", "change_confirmation", "integer_adjustment", "sensitivity",
			"dialogue_show_avatar", "dialogue_show_name", "dialogue_show_message", "dialogue_latest_only",
			"dialogue_replies", "dialogue_send_avatar", "dialogue_send_name", "dialogue_allow_clear",
			"display_output_syntax", "activation_condition", "output_signal_strength",
			"minimum", "maximum", "charset", "bar_horizontal", "chart_components", "presets",
			"control_color", "background_color", "other_color", "control_palette", "background_palette",
			"map_source", "map_show_connection", "map_show_distance", "map_show_coordinates", "map_background_hidden",
			"map_dynamic_rotation", "map_zoom", "map_rotation", "map_world_span", "map_favorites",
			"map_center", "expected_revision");

	/**
	 * Same reference, including both null, returns true, and exactly one null returns false. Only
	 * the fields listed here are compared, so a difference in, for example, dialogueReplies,
	 * dialogueLatestOnly or the map_show flags does not change the result. Doubles are compared
	 * with ==.
	 */
	public static boolean samePresentation(BridgeChannel left, BridgeChannel right) {
		return left == right || left != null && right != null
			&& left.name().equals(right.name())
			&& left.interactionMode().equals(right.interactionMode())
			&& left.showName() == right.showName()
			&& left.showIdle() == right.showIdle()
			&& left.interactionEnabled() == right.interactionEnabled()
			&& left.dialogueShowAvatar() == right.dialogueShowAvatar()
			&& left.dialogueShowSender() == right.dialogueShowSender()
			&& left.dialogueShowMessage() == right.dialogueShowMessage()
			&& left.dialogueSender().equals(right.dialogueSender())
			&& left.displayOutputSyntax() == right.displayOutputSyntax()
			&& left.activationCondition().equals(right.activationCondition())
			&& left.outputSignalStrength().equals(right.outputSignalStrength())
			&& left.changeConfirmation() == right.changeConfirmation()
			&& left.integerAdjustment() == right.integerAdjustment()
			&& left.displaySensitivity() == right.displaySensitivity()
			&& left.displayMinimum() == right.displayMinimum()
			&& left.displayMaximum() == right.displayMaximum()
			&& left.displayCharset().equals(right.displayCharset())
			&& left.barHorizontal() == right.barHorizontal()
			&& left.chartComponents().equals(right.chartComponents())
			&& left.displayPresets().equals(right.displayPresets())
			&& left.controlColor() == right.controlColor()
			&& left.backgroundColor() == right.backgroundColor()
			&& left.otherColor() == right.otherColor()
			&& left.controlPalette() == right.controlPalette()
			&& left.backgroundPalette() == right.backgroundPalette()
			&& left.mapSourceMask() == right.mapSourceMask()
			&& left.mapBackgroundHidden() == right.mapBackgroundHidden()
			&& left.mapZoom() == right.mapZoom()
			&& left.mapRotation() == right.mapRotation()
			&& left.mapWorldSpan() == right.mapWorldSpan()
			&& left.mapFavoriteEntries().equals(right.mapFavoriteEntries());
	}

	/**
	 * Produces the same key names that patch reads, apart from map_center and expected_revision,
	 * so a snapshot can be passed back to patch. Map.of and Map.copyOf reject null values, so any
	 * null accessor result makes this throw.
	 */
	public static java.util.Map<String, Object> snapshot(BridgeChannel channel) {
		java.util.Map<String, Object> output = new java.util.LinkedHashMap<>();
		output.put("mode", channel.interactionMode());
		output.put("show_name", channel.showName());
		output.put("show_idle", channel.showIdle());
		output.put("interaction_enabled", channel.interactionEnabled());
		output.put("dialogue_show_avatar", channel.dialogueShowAvatar());
		output.put("dialogue_show_name", channel.dialogueShowSender());
		output.put("dialogue_show_message", channel.dialogueShowMessage());
		output.put("dialogue_latest_only", channel.dialogueLatestOnly());
		output.put("dialogue_replies", channel.dialogueReplies());
		output.put("dialogue_send_avatar", channel.dialogueSender().avatar());
		output.put("dialogue_send_name", channel.dialogueSender().name());
		output.put("dialogue_allow_clear", channel.dialogueAllowClear());
		output.put("display_output_syntax", channel.displayOutputSyntax());
		output.put("activation_condition", channel.activationCondition());
		output.put("output_signal_strength", channel.outputSignalStrength());
		output.put("change_confirmation", channel.changeConfirmation());
		output.put("integer_adjustment", channel.integerAdjustment());
		output.put("sensitivity", channel.displaySensitivity());
		output.put("minimum", channel.displayMinimum());
		output.put("maximum", channel.displayMaximum());
		output.put("charset", channel.displayCharset());
		output.put("bar_horizontal", channel.barHorizontal());
		// Each chart component becomes a small map with name, minimum and maximum, which is the
		// entry shape patch reads under chart_components.
		output.put("chart_components", channel.chartComponents().stream()
			.map(component -> (Object) java.util.Map.of(
				"name", component.name(),
				"minimum", component.minimum(),
				"maximum", component.maximum()
			))
			.toList());
		output.put("presets", channel.displayPresets());
		output.put("control_color", channel.controlColor());
		output.put("background_color", channel.backgroundColor());
		output.put("other_color", channel.otherColor());
		output.put("control_palette", channel.controlPalette());
		output.put("background_palette", channel.backgroundPalette());
		// Stored as a name, not a raw mask. A mask that has some but not all source bits set reads
		// back as "auto", as does a mask with none set.
		output.put("map_source", sourceName(channel.mapSourceMask()));
		output.put("map_show_connection", channel.mapShowConnection());
		output.put("map_show_distance", channel.mapShowDistance());
		output.put("map_show_coordinates", channel.mapShowCoordinates());
		output.put("map_dynamic_rotation", channel.mapDynamicRotation());
		output.put("map_background_hidden", channel.mapBackgroundHidden());
		output.put("map_zoom", channel.mapZoom());
		output.put("map_rotation", channel.mapRotation());
		output.put("map_world_span", channel.mapWorldSpan());
		// Favourites use the same per-entry keys that patch accepts, with the point split into x,
		// y and z.
		output.put("map_favorites", channel.mapFavoriteEntries().stream()
			.map(favorite -> (Object) java.util.Map.of(
				"name", favorite.name(),
				"x", favorite.point().x(),
				"y", favorite.point().y(),
				"z", favorite.point().z(),
				"custom_name", favorite.customName()
			))
			.toList());
		// Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
		// insertion order of the LinkedHashMap is not kept.
		return java.util.Map.copyOf(output);
	}

	/**
	 * Applies only the keys present in input on top of current. Keys that are absent keep the
	 * builder's values, except the display range, which is always recomputed and set.
	 */
	public static BridgeChannel patch(BridgeChannel current, java.util.Map<?, ?> input) {
		// Rejects a null input, non-string keys, unknown keys, or more entries than DISPLAY_KEYS
		// holds.
		keys(input, DISPLAY_KEYS);
		var builder = current.toBuilder();
		// Resolves the effective mode first, because the range, presets, chart_components and map_
		// checks below all depend on it.
		String mode = input.containsKey("mode") ? string(input.get("mode")) : current.interactionMode();
		if (!MODES.contains(mode)) {
			throw invalid();
		}
		builder.interactionMode(mode);
		if (input.containsKey("map_source")) {
			// "auto" selects every source bit; the others pick a single one
			int source = switch (string(input.get("map_source"))) {
				case "auto" -> 0x400007;
				case "grid" -> 1;
				case "afn" -> 2;
				case "xaero" -> 4;
				case "ftb" -> 0x400000;
				default -> throw invalid();
			};
			// Clears only the source bits and ORs in the choice, so other mask bits survive.
			// Example: current 0x400017 with "afn" gives 0x400017 & ~0x400007 = 0x10, then 0x10 |
			// 2 = 0x12.
			builder.mapSourceMask(current.mapSourceMask()
				& ~0x400007 | source);
		}
		if (input.containsKey("show_name")) {
			builder.showName(bool(input.get("show_name")));
		}
		if (input.containsKey("show_idle")) {
			builder.showIdle(bool(input.get("show_idle")));
		}
		if (input.containsKey("interaction_enabled")) {
			builder.interactionEnabled(bool(input.get("interaction_enabled")));
		}
		if (input.containsKey("dialogue_show_avatar")) {
			builder.dialogueShowAvatar(bool(input.get("dialogue_show_avatar")));
		}
		if (input.containsKey("dialogue_show_name")) {
			builder.dialogueShowSender(bool(input.get("dialogue_show_name")));
		}
		if (input.containsKey("dialogue_show_message")) {
			builder.dialogueShowMessage(bool(input.get("dialogue_show_message")));
		}
		if (input.containsKey("dialogue_latest_only")) {
			boolean latestOnly = bool(input.get("dialogue_latest_only"));
			// When both keys are sent in one patch, latest-only must equal show-message. When only
			// dialogue_latest_only is sent, it is not compared with the stored value.
			if (input.containsKey("dialogue_show_message")
				&& latestOnly != bool(input.get("dialogue_show_message"))) {
				throw invalid();
			}
			builder.dialogueLatestOnly(latestOnly);
		}
		if (input.containsKey("dialogue_replies")) {
			// Replies and presets cannot both be changed in the same patch.
			if (input.containsKey("presets")) {
				throw invalid();
			}
			// Up to 32 string entries, given as a list or a 1-based map. They are checked by
			// BridgeDisplayPresets.validate under the "dialogue" kind.
			var values = sequence(input.get("dialogue_replies"), 32).stream()
				.map(BridgeComputerScreenConfig::string)
				.toList();
			builder.dialogueReplies(com.daltedex.bridge.model.BridgeDisplayPresets.validate(values, "dialogue"));
		}
		// The sender is rebuilt as a whole, and the part that was not sent is copied from the
		// current sender.
		if (input.containsKey("dialogue_send_avatar") || input.containsKey("dialogue_send_name")) {
			builder.dialogueSender(new com.daltedex.bridge.model.BridgeDialogueSender(
				input.containsKey("dialogue_send_avatar")
					? string(input.get("dialogue_send_avatar"))
					: current.dialogueSender().avatar(),
				input.containsKey("dialogue_send_name")
					? string(input.get("dialogue_send_name"))
					: current.dialogueSender().name()
			));
		}
		if (input.containsKey("dialogue_allow_clear")) {
			builder.dialogueAllowClear(bool(input.get("dialogue_allow_clear")));
		}
		if (input.containsKey("display_output_syntax")) {
			builder.displayOutputSyntax(bool(input.get("display_output_syntax")));
		}
		if (input.containsKey("activation_condition")) {
			builder.activationCondition(BridgeChannel.requireActivationCondition(
				string(input.get("activation_condition"))));
		}
		if (input.containsKey("output_signal_strength")) {
			builder.outputSignalStrength(BridgeChannel.requireOutputSignalStrength(
				string(input.get("output_signal_strength"))));
		}
		if (input.containsKey("change_confirmation")) {
			builder.changeConfirmation(bool(input.get("change_confirmation")));
		}
		if (input.containsKey("integer_adjustment")) {
			builder.integerAdjustment(bool(input.get("integer_adjustment")));
		}
		if (input.containsKey("sensitivity")) {
			double value = number(input.get("sensitivity"));
			// number already excludes NaN and infinities, so this leaves only finite values above
			// zero.
			if (value <= 0) {
				throw invalid();
			}
			builder.displaySensitivity(value);
		}
		// Each bound falls back to the stored value when its key is absent.
		double minimum = input.containsKey("minimum") ? number(input.get("minimum")) : current.displayMinimum();
		double maximum = input.containsKey("maximum") ? number(input.get("maximum")) : current.displayMaximum();
		// If the mode is bar or gauge, no bound was sent, and the stored range fails
		// validChartRange, the range is reset to 0..15. This lets a mode switch succeed without an
		// explicit range.
		if (("bar".equals(mode) || "gauge".equals(mode))
			&& !input.containsKey("minimum") && !input.containsKey("maximum")
			&& !BridgeChannel.validChartRange(minimum, maximum)) {
			minimum = 0;
			maximum = 15;
		}
		// minimum > maximum fails in every mode. bar and gauge must additionally pass
		// validChartRange.
		if (minimum > maximum || ("bar".equals(mode) || "gauge".equals(mode))
			&& !BridgeChannel.validChartRange(minimum, maximum)) {
			throw invalid();
		}
		builder.displayRange(minimum, maximum);
		if (input.containsKey("charset")) {
			String charset = string(input.get("charset"));
			// Length is counted in UTF-16 units, so 1 to 32 chars are allowed.
			if (charset.isEmpty() || charset.length() > 32) {
				throw invalid();
			}
			builder.displayCharset(charset);
		}
		if (input.containsKey("bar_horizontal")) {
			builder.barHorizontal(bool(input.get("bar_horizontal")));
		}
		if (input.containsKey("control_color")) {
			// rgb allows -1 as well as 0..0xFFFFFF.
			builder.controlColor(rgb(input.get("control_color")));
		}
		if (input.containsKey("background_color")) {
			builder.backgroundColor(rgb(input.get("background_color")));
		}
		if (input.containsKey("other_color")) {
			builder.otherColor(rgb(input.get("other_color")));
		}
		if (input.containsKey("control_palette")) {
			// Both palette keys take a whole number from 0 to 3.
			builder.controlPalette(integer(input.get("control_palette"), 0, 3));
		}
		if (input.containsKey("background_palette")) {
			builder.backgroundPalette(integer(input.get("background_palette"), 0, 3));
		}
		if (input.containsKey("presets")) {
			var values = sequence(input.get("presets"), 32).stream()
				.map(BridgeComputerScreenConfig::string)
				.toList();
			// Presets are validated against the effective mode, so a mode change in the same patch
			// affects which presets are accepted.
			builder.displayPresets(BridgeDisplayPresets.validate(values, mode));
		}
		if (input.containsKey("chart_components")) {
			// Components are accepted only for bar, gauge and switch. Each of up to 8 entries is a
			// map with optional name, minimum and maximum.
			if (!java.util.Set.of("bar", "gauge", "switch").contains(mode)) {
				throw invalid();
			}
			var components = new java.util.ArrayList<com.daltedex.bridge.model.BridgeChartComponent>();
			for (var entry : sequence(input.get("chart_components"), 8)) {
				var component = table(entry);
				keys(component, java.util.Set.of("name", "minimum", "maximum"));
				String name = component.containsKey("name") ? string(component.get("name")) : "";
				// A name must already be in the form cleanName returns. An absent name is the
				// empty string.
				if (!com.daltedex.bridge.model.BridgeChartComponent.cleanName(name).equals(name)) {
					throw invalid();
				}
				// Missing component bounds default to the resolved display range, after any 0..15
				// reset above, when validChartRange accepts it. Otherwise they default to 0..1.
				double defaultMinimum = BridgeChannel.validChartRange(minimum, maximum) ? minimum : 0;
				double defaultMaximum = BridgeChannel.validChartRange(minimum, maximum) ? maximum : 1;
				components.add(new com.daltedex.bridge.model.BridgeChartComponent(
					name,
					component.containsKey("minimum") ? number(component.get("minimum")) : defaultMinimum,
					component.containsKey("maximum") ? number(component.get("maximum")) : defaultMaximum
				));
			}
			builder.chartComponents(components);
		}
		if (input.containsKey("map_show_connection")) {
			builder.mapShowConnection(bool(input.get("map_show_connection")));
		}
		if (input.containsKey("map_show_distance")) {
			builder.mapShowDistance(bool(input.get("map_show_distance")));
		}
		if (input.containsKey("map_show_coordinates")) {
			builder.mapShowCoordinates(bool(input.get("map_show_coordinates")));
		}
		if (input.containsKey("map_dynamic_rotation")) {
			builder.mapDynamicRotation(bool(input.get("map_dynamic_rotation")));
		}
		if (input.containsKey("map_background_hidden")) {
			builder.mapBackgroundHidden(bool(input.get("map_background_hidden")));
		}
		if (input.containsKey("map_zoom")) {
			// Zoom runs from -4 to 10 inclusive, and rotation from 0 to 3 inclusive.
			builder.mapZoom(integer(input.get("map_zoom"), -4, 10));
		}
		if (input.containsKey("map_rotation")) {
			builder.mapRotation(integer(input.get("map_rotation"), 0, 3));
		}
		if (input.containsKey("map_world_span")) {
			double span = number(input.get("map_world_span"));
			// Inclusive limits: 0 and 120_000_000 are both accepted.
			if (span < 0 || span > 120_000_000) {
				throw invalid();
			}
			builder.mapWorldSpan(span);
		}
		if (input.containsKey("map_favorites")) {
			var favorites = new java.util.ArrayList<com.daltedex.bridge.model.BridgeMapFavorite>();
			// Up to 16 entries. x, y and z are required, because number(null) fails the Number
			// check.
			for (var entry : sequence(input.get("map_favorites"), 16)) {
				var favorite = table(entry);
				keys(favorite, java.util.Set.of("name", "x", "y", "z", "custom_name"));
				var point = new com.daltedex.bridge.model.BridgeMapPoint(
					number(favorite.get("x")),
					number(favorite.get("y")),
					number(favorite.get("z"))
				);
				// An unnamed favourite gets defaultName of its position among the entries read so
				// far. Example: the third entry gets defaultName(2).
				String name = favorite.containsKey("name")
					? string(favorite.get("name"))
					: com.daltedex.bridge.model.BridgeMapFavorite.defaultName(favorites.size());
				if (!com.daltedex.bridge.model.BridgeMapFavorite.cleanName(name).equals(name)) {
					throw invalid();
				}
				// If the flag is not sent, it is true exactly when a name was given.
				boolean custom = favorite.containsKey("custom_name")
					? bool(favorite.get("custom_name"))
					: favorite.containsKey("name");
				favorites.add(new com.daltedex.bridge.model.BridgeMapFavorite(name, point, custom));
			}
			builder.mapFavoriteEntries(favorites);
		}
		// Any map_ key, map_center included, fails unless the effective mode is map. This is
		// checked after parsing, but the throw still prevents build.
		if (!"map".equals(mode)
			&& input.keySet().stream().anyMatch(key -> key instanceof String text && text.startsWith("map_"))) {
			throw invalid();
		}
		if (input.containsKey("map_center")) {
			// Called only for validation; patch does not apply the returned point.
			center(input.get("map_center"));
		}
		return builder.build();
	}

	public static String sourceName(int mask) {
		// Only a mask whose source bits form exactly one choice gets a specific name. Example:
		// mask 3 has two source bits and maps to "auto", as does 0.
		return switch (mask & 0x400007) {
			case 1 -> "grid";
			case 2 -> "afn";
			case 4 -> "xaero";
			case 0x400000 -> "ftb";
			default -> "auto";
		};
	}

	public static double[] center(Object value) {
		// false means no centre and returns null. Otherwise a map is required, and both x and z
		// must be present, finite and within ±3.0e7.
		if (Boolean.FALSE.equals(value)) {
			return null;
		}
		var table = table(value);
		keys(table, java.util.Set.of("x", "z"));
		double x = number(table.get("x"));
		double z = number(table.get("z"));
		if (Math.abs(x) > 3.0e7 || Math.abs(z) > 3.0e7) {
			throw invalid();
		}
		return new double[] {x, z};
	}

	public static void keys(java.util.Map<?, ?> table, java.util.Set<String> allowed) {
		// The size check runs before the per-key loop. An empty map passes.
		if (table == null || table.size() > allowed.size()) {
			throw invalid();
		}
		for (var key : table.keySet()) {
			if (!(key instanceof String text) || !allowed.contains(text)) {
				throw invalid();
			}
		}
	}

	public static java.util.Map<?, ?> table(Object value) {
		if (!(value instanceof java.util.Map<?, ?> table)) {
			throw invalid();
		}
		return table;
	}

	public static String string(Object value) {
		// No coercion is done: only real String instances pass.
		if (!(value instanceof String text)) {
			throw invalid();
		}
		return text;
	}

	public static boolean bool(Object value) {
		// Only Boolean passes, so "true" or 1 is rejected.
		if (!(value instanceof Boolean result)) {
			throw invalid();
		}
		return result;
	}

	public static double number(Object value) {
		// Any Number type is accepted if its double value is finite. Large long values lose
		// precision through doubleValue.
		if (!(value instanceof Number result) || !Double.isFinite(result.doubleValue())) {
			throw invalid();
		}
		return result.doubleValue();
	}

	public static int integer(Object value, int minimum, int maximum) {
		double result = number(value);
		// The value must be whole-valued within the inclusive bounds. Example: 2.0 passes as 2,
		// and 2.5 fails.
		if (result != Math.rint(result) || result < minimum || result > maximum) {
			throw invalid();
		}
		return (int) result;
	}

	public static long revision(Object value) {
		// A non-negative Long is returned directly with full precision. Other numbers go through
		// the double checks, and the result is taken from the original object via longValue.
		// Example: Double 5.0 gives 5.
		if (value instanceof Long result && result >= 0) {
			return result;
		}
		double result = number(value);
		if (result != Math.rint(result) || result < 0 || result >= Long.MAX_VALUE) {
			throw invalid();
		}
		return ((Number) value).longValue();
	}

	public static int rgb(Object value) {
		return integer(value, -1, 0xFFFFFF);
	}

	/**
	 * Accepts a List, or a map keyed 1..n in any order. Example: {2:"b", 1:"a"} gives ["a", "b"].
	 * Null elements are rejected in both forms.
	 */
	public static java.util.List<?> sequence(Object value, int maximum) {
		if (value instanceof java.util.List<?> list) {
			if (list.size() > maximum || list.stream().anyMatch(java.util.Objects::isNull)) {
				throw invalid();
			}
			return java.util.List.copyOf(list);
		}
		var table = table(value);
		if (table.size() > maximum) {
			throw invalid();
		}
		Object[] output = new Object[table.size()];
		for (var entry : table.entrySet()) {
			// Each key must be a whole number from 1 to the map size, and a repeated index fails.
			// Therefore n entries fill all n slots with no gaps.
			int index = integer(entry.getKey(), 1, table.size()) - 1;
			if (output[index] != null || entry.getValue() == null) {
				throw invalid();
			}
			output[index] = entry.getValue();
		}
		return java.util.List.of(output);
	}

	/**
	 * Every validation failure uses this one message, so a caller cannot tell which field failed.
	 */
	private static IllegalArgumentException invalid() {
		return new IllegalArgumentException("Invalid bridge screen configuration");
	}
}
