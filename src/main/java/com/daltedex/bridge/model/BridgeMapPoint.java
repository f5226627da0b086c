/*
 * Holds one map coordinate triple that must be finite and within ±30,000,000 on each axis. After
 * the check, each coordinate is passed through RealValue.truncate. The class converts points to a
 * three-element RealValue, comma-joined text and an NBT tag, and reads them back from a tag.
 * Parsing from text or information values is left to BridgeMapData, keeping only the first point.
 */
package com.daltedex.bridge.model;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** One finite map point whose coordinates follow {@link InformationValue.RealValue} truncation. */
public record BridgeMapPoint(double x, double y, double z) {
	public static final double MAX_ABSOLUTE_COORDINATE = 30_000_000.0;

	/**
	 * The range check runs on the raw values before truncation.
	 */
	public BridgeMapPoint {
		requireCoordinate(x);
		requireCoordinate(y);
		requireCoordinate(z);
		x = InformationValue.RealValue.truncate(x);
		y = InformationValue.RealValue.truncate(y);
		z = InformationValue.RealValue.truncate(z);
	}

	public InformationValue.RealValue asRealValue() {
		return new InformationValue.RealValue(List.of(x, y, z));
	}

	public String asText() {
		return InformationValue.RealValue.format(x) + ","
			+ InformationValue.RealValue.format(y) + ","
			+ InformationValue.RealValue.format(z);
	}

	public CompoundTag toTag() {
		CompoundTag tag = new CompoundTag();
		tag.putDouble("x", x);
		tag.putDouble("y", y);
		tag.putDouble("z", z);
		return tag;
	}

	public static Optional<BridgeMapPoint> fromTag(CompoundTag tag) {
		// TAG_ANY_NUMERIC accepts any numeric tag type, and getDouble widens it.
		if (tag == null
			|| !tag.contains("x", Tag.TAG_ANY_NUMERIC)
			|| !tag.contains("y", Tag.TAG_ANY_NUMERIC)
			|| !tag.contains("z", Tag.TAG_ANY_NUMERIC)) {
			return Optional.empty();
		}
		try {
			return Optional.of(new BridgeMapPoint(
				tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z")));
		} catch (IllegalArgumentException ignored) {
			return Optional.empty();
		}
	}

	public static Optional<BridgeMapPoint> fromInformation(InformationValue value) {
		return BridgeMapData.fromInformation(value).firstPoint();
	}

	public static Optional<BridgeMapPoint> parseText(String raw) {
		return BridgeMapData.parseText(raw).firstPoint();
	}

	private static void requireCoordinate(double value) {
		// isFinite rejects NaN and infinities. Exactly 30,000,000 passes, but 30,000,000.5 fails.
		if (!Double.isFinite(value) || Math.abs(value) > MAX_ABSOLUTE_COORDINATE) {
			throw new IllegalArgumentException("Bridge map coordinate is outside the supported world");
		}
	}
}
