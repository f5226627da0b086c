/*
 * Holds one chart component's cleaned name and value range, and converts it to and from NBT.
 * Construction, including from a tag, passes the name through cleanName and rejects ranges that
 * BridgeChannel.validChartRange refuses.
 */
package com.daltedex.bridge.model;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Chart component metadata: an optional plain-text name and a value range. */
public record BridgeChartComponent(String name, double minimum, double maximum) {
    public static final int MAX_NAME_LENGTH = 16;

    public BridgeChartComponent {
        name = cleanName(name);
        if (!BridgeChannel.validChartRange(minimum, maximum)) {
            throw new IllegalArgumentException("Invalid bridge chart component range");
        }
    }

    public static BridgeChartComponent unnamed(final double minimum, final double maximum) {
        return new BridgeChartComponent("", minimum, maximum);
    }

    public CompoundTag toTag() {
        final var tag = new CompoundTag();
        // A blank name is omitted here, and fromTag reads a missing name back as empty.
        if (!name.isBlank()) {
            tag.putString("name", name);
        }
        tag.putDouble("minimum", minimum);
        tag.putDouble("maximum", maximum);
        return tag;
    }

    /** Missing or malformed component data yields an empty result. */
    public static Optional<BridgeChartComponent> fromTag(final CompoundTag tag) {
        // TAG_ANY_NUMERIC accepts any numeric tag type for the bounds.
        if (tag == null || !tag.contains("minimum", Tag.TAG_ANY_NUMERIC)
                || !tag.contains("maximum", Tag.TAG_ANY_NUMERIC)) {
            return Optional.empty();
        }
        try {
            return Optional.of(new BridgeChartComponent(
                    tag.contains("name", Tag.TAG_STRING) ? tag.getString("name") : "",
                    tag.getDouble("minimum"), tag.getDouble("maximum")));
        } catch (final IllegalArgumentException ignored) {
            // An invalid range rejected by the constructor becomes an empty result rather than an
            // exception.
            return Optional.empty();
        }
    }

    public static String cleanName(final String value) {
        if (value == null) {
            return "";
        }
        final var result = new StringBuilder(Math.min(MAX_NAME_LENGTH, value.length()));
        // Control and format characters are dropped. The loop stops once the builder holds 16
        // UTF-16 units, so the limit counts kept characters, not input length, and stripping
        // afterwards can shorten it further. Example: a tab followed by AB gives AB.
        for (var offset = 0; offset < value.length() && result.length() < MAX_NAME_LENGTH;) {
            final var codePoint = value.codePointAt(offset);
            offset += Character.charCount(codePoint);
            if (!Character.isISOControl(codePoint)
                    && Character.getType(codePoint) != Character.FORMAT) {
                result.appendCodePoint(codePoint);
            }
        }
        return result.toString().strip();
    }
}
