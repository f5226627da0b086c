/*
 * Estimates a wireless payload's size as a fixed 48 bytes plus its value: 1 for a boolean, 8 per
 * real component, or the UTF-8 length of text. Text lengths are cached in a synchronized weak map,
 * so entries can disappear once a string is no longer referenced.
 */
package com.daltedex.information;

import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessValue;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class InformationPayloadSize {
	private static final Map<String, Long> TEXT = Collections.synchronizedMap(new WeakHashMap<>());

	private InformationPayloadSize() {
	}

	public static long bytes(AFNWirelessPayload payload) {
		if (payload == null)
			return 0L;
		// Fixed per-payload overhead plus the size of the carried value.
		return 48L + switch (payload.value()) {
			case AFNWirelessValue.Bool ignored -> 1L;
			case AFNWirelessValue.Real real -> 8L * real.components().size();
			case AFNWirelessValue.Text text -> text(text.value());
		};
	}

	/**
	 * Counts UTF-8 bytes per char. For example, "aé€" gives 1+2+3 = 6, a valid surrogate pair
	 * counts 4, and a lone surrogate counts 3.
	 */
	private static long text(String value) {
		Long cached = TEXT.get(value);
		if (cached != null)
			return cached;
		long bytes = 0L;
		for (int i = 0; i < value.length(); ++i) {
			char character = value.charAt(i);
			if (character <= 0x7f) {
				bytes += 1L;
			} else if (character <= 0x7ff) {
				bytes += 2L;
			} else if (Character.isHighSurrogate(character) && i + 1 < value.length()
					&& Character.isLowSurrogate(value.charAt(i + 1))) {
				bytes += 4L;
				++i;
			} else {
				bytes += 3L;
			}
		}
		TEXT.put(value, bytes);
		return bytes;
	}
}
