/*
 * Holds the process-wide text length limit in code points and derives UTF-16 and UTF-8 sizes from
 * it, at two and four units per code point, capped at Integer.MAX_VALUE.
 */
package com.daltedex.api.channel;

public final class ChannelTextLimits {
	public static final int DEFAULT_CODE_POINTS = 1024, HARD_CODE_POINTS = Integer.MAX_VALUE,
			UTF8_BYTES = 4 * DEFAULT_CODE_POINTS;
	private static volatile int maximum = DEFAULT_CODE_POINTS;

	private ChannelTextLimits() {
	}

	public static int maximumCodePoints() {
		return maximum;
	}

	public static int maximumUtf16Length() {
		return saturated(2L * maximum);
	}

	public static int maximumUtf8Bytes() {
		return saturated(4L * maximum);
	}

	/**
	 * Adds, for each text slot, the bytes above the default 4096-byte envelope: at a limit of 2048
	 * code points, 8192 - 4096 = 4096 bytes per slot; at or below 1024, nothing is added.
	 */
	public static long nbtBudget(long nominalBudget, int textSlots) {
		return nominalBudget + Math.max(0L, maximumUtf8Bytes() - UTF8_BYTES) * textSlots;
	}

	public static boolean accepts(String value) {
		return value != null && value.codePointCount(0, value.length()) <= maximum;
	}

	public static boolean validTransport(String value) {
		return value != null;
	}

	public static void configure(int configuredCodePoints) {
		if (configuredCodePoints < 1)
			throw new IllegalArgumentException("Invalid channel text limit");
		maximum = configuredCodePoints;
	}

	private static int saturated(long value) {
		return (int) Math.min(Integer.MAX_VALUE, value);
	}
}
