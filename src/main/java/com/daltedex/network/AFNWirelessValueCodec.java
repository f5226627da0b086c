/*
 * Writes a wireless value into a compound tag as a kind string plus one kind-specific entry, and
 * reads it back. Reading gives an empty Optional for anything missing, mistyped or invalid instead
 * of throwing. A null value writes an empty tag, which fromTag in turn reads as empty, so absence
 * survives the round trip.
 */
package com.daltedex.network;

import com.daltedex.data.ChannelTextStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Bounded NBT shape for wireless values. */
public final class AFNWirelessValueCodec {
    private static final String KIND = "kind";
    private static final String COMPONENTS = "components";
    private static final String TEXT = "text";
    private static final String BOOLEAN = "boolean";

    private AFNWirelessValueCodec() {
    }

    public static CompoundTag toTag(AFNWirelessValue value) {
        CompoundTag tag = new CompoundTag();
        if (value == null) {
            return tag;
        }
        switch (value) {
            case AFNWirelessValue.Real real -> {
                tag.putString(KIND, "real");
                ListTag components = new ListTag();
                for (double component : real.components()) {
                    components.add(DoubleTag.valueOf(component));
                }
                tag.put(COMPONENTS, components);
            }
            case AFNWirelessValue.Text text -> {
                tag.putString(KIND, "text");
                // Text is stored through ChannelTextStorage, and reading uses its contains and get
                // under the same key, so both sides must keep using that helper.
                ChannelTextStorage.put(tag, TEXT, text.value());
            }
            case AFNWirelessValue.Bool bool -> {
                tag.putString(KIND, "boolean");
                tag.putBoolean(BOOLEAN, bool.value());
            }
        }
        return tag;
    }

    public static Optional<AFNWirelessValue> fromTag(CompoundTag tag) {
        // The kind key must be a string tag; a missing or differently typed key ends here as
        // empty.
        if (tag == null || !tag.contains(KIND, Tag.TAG_STRING)) {
            return Optional.empty();
        }
        // The record constructors still validate decoded data; for example, text holding a control
        // character throws IllegalArgumentException. Catching RuntimeException turns such failures
        // into empty.
        try {
            return switch (tag.getString(KIND)) {
                case "real" -> decodeReal(tag);
                case "text" -> ChannelTextStorage.contains(tag, TEXT)
                        ? Optional.of(new AFNWirelessValue.Text(ChannelTextStorage.get(tag, TEXT)))
                        : Optional.empty();
                // putBoolean stores a byte tag, hence the TAG_BYTE check.
                case "boolean" -> tag.contains(BOOLEAN, Tag.TAG_BYTE)
                        ? Optional.of(new AFNWirelessValue.Bool(tag.getBoolean(BOOLEAN)))
                        : Optional.empty();
                default -> Optional.empty();
            };
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
    }

    private static Optional<AFNWirelessValue> decodeReal(CompoundTag tag) {
        if (!tag.contains(COMPONENTS, Tag.TAG_LIST)) {
            return Optional.empty();
        }
        // getList with TAG_DOUBLE gives an empty list when the stored elements are of another
        // type, so a list of ints is rejected by the isEmpty check that follows.
        ListTag encoded = tag.getList(COMPONENTS, Tag.TAG_DOUBLE);
        if (encoded.isEmpty() || encoded.size() > AFNWirelessValue.MAX_REAL_COMPONENTS) {
            return Optional.empty();
        }
        List<Double> components = new ArrayList<>(encoded.size());
        for (int index = 0; index < encoded.size(); index++) {
            double value = encoded.getDouble(index);
            if (!Double.isFinite(value)) {
                return Optional.empty();
            }
            components.add(value);
        }
        return Optional.of(new AFNWirelessValue.Real(components));
    }
}
