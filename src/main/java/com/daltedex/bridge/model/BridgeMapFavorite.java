/*
 * A named bookmark for a BridgeMapPoint, stored as the point's NBT tag plus "name" and
 * "custom_name". Names are cleaned of control characters, capped at 16 chars and stripped.
 * Automatic names are "点位 " followed by a positive number, made by defaultName and recognised by
 * isAutomaticName. fromTag uses the automatic-name check to infer the custom flag for tags that
 * lack it.
 */
package com.daltedex.bridge.model;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * A named bridge map point bookmark. Names are cleaned of control characters
 * and limited to {@link #MAX_NAME_LENGTH} characters.
 */
public record BridgeMapFavorite(String name, BridgeMapPoint point, boolean customName) {
	public static final int MAX_NAME_LENGTH = 16;

	/**
	 * The name is cleaned before the blank check, so a name made only of control characters or
	 * spaces is rejected.
	 */
	public BridgeMapFavorite {
		name = cleanName(name);
		if (name.isBlank()) {
			throw new IllegalArgumentException("Empty bridge map favourite name");
		}
		if (point == null) {
			throw new IllegalArgumentException("Missing bridge map favourite point");
		}
	}

	public BridgeMapFavorite(String name, BridgeMapPoint point) {
		this(name, point, true);
	}

	public static BridgeMapFavorite automatic(BridgeMapPoint point, int index) {
		return new BridgeMapFavorite(defaultName(index), point, false);
	}

	public static String defaultName(int index) {
		// The index is clamped, so 0 and -5 both give "点位 1", and 4 gives "点位 5".
		return "点位 " + (Math.max(0, index) + 1);
	}

	public CompoundTag toTag() {
		// The name fields go into the point's own tag, next to x, y and z.
		CompoundTag tag = point.toTag();
		tag.putString("name", name);
		tag.putBoolean("custom_name", customName);
		return tag;
	}

	public static Optional<BridgeMapFavorite> fromTag(CompoundTag tag, int index) {
		Optional<BridgeMapPoint> point = BridgeMapPoint.fromTag(tag);
		if (point.isEmpty()) {
			return Optional.empty();
		}
		boolean hadName = tag != null && tag.contains("name", Tag.TAG_STRING);
		String name = hadName ? cleanName(tag.getString("name")) : "";
		if (name.isBlank()) {
			name = defaultName(index);
		}
		// Without a stored name the flag is false. If the stored flag is missing, a name that does
		// not look automatic counts as custom: "点位 3" gives false, "Home" gives true.
		boolean customName = hadName && (tag.contains("custom_name", Tag.TAG_BYTE)
			? tag.getBoolean("custom_name") : !isAutomaticName(name));
		try {
			return Optional.of(new BridgeMapFavorite(name, point.get(), customName));
		} catch (IllegalArgumentException ignored) {
			return Optional.empty();
		}
	}

	public static String cleanName(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder result = new StringBuilder(Math.min(MAX_NAME_LENGTH, value.length()));
		// Only kept chars count toward the 16, and the cap counts UTF-16 units. The strip
		// afterwards can leave fewer than 16.
		for (int index = 0; index < value.length() && result.length() < MAX_NAME_LENGTH; index++) {
			char character = value.charAt(index);
			if (!Character.isISOControl(character)) {
				result.append(character);
			}
		}
		return result.toString().strip();
	}

	public static boolean isAutomaticName(String value) {
		String cleaned = cleanName(value);
		if (!cleaned.startsWith("点位 ")) {
			return false;
		}
		// 3 is the length of the "点位 " prefix.
		String suffix = cleaned.substring(3);
		// A leading zero is rejected, so "点位 012" is not automatic but "点位 12" is.
		if (suffix.isEmpty() || suffix.charAt(0) == '0') {
			return false;
		}
		int number = 0;
		for (int index = 0; index < suffix.length(); index++) {
			char character = suffix.charAt(index);
			if (character < '0' || character > '9') {
				return false;
			}
			number = number * 10 + character - '0';
			// The cap ends the loop before number can overflow an int.
			if (number > 1_000_000) {
				return false;
			}
		}
		return number > 0 && suffix.equals(Integer.toString(number));
	}
}
