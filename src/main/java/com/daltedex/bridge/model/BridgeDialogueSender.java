/*
 * Holds a validated avatar and name for dialogue messages, stamps them onto new pager messages and
 * stores them as NBT.
 */
package com.daltedex.bridge.model;

import com.daltedex.pager.PagerMessage;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Sender identity attached to dialogue messages emitted by a bridge. */
public record BridgeDialogueSender(String avatar, String name) {
    public static final BridgeDialogueSender DEFAULT = new BridgeDialogueSender("", "");
    public static final int MAX_NAME_LENGTH = 64;

    public BridgeDialogueSender {
        avatar = bounded(avatar, 160);
        name = bounded(name, MAX_NAME_LENGTH);
    }

    private static String bounded(final String value, final int limit) {
        if (value == null) {
            return "";
        }
        // Limits count code points before stripping, so a 65-code-point name throws even if
        // trailing spaces would be stripped. Any control character or unpaired surrogate rejects
        // the whole value.
        if (value.codePointCount(0, value.length()) > limit
                || value.codePoints().anyMatch(c -> Character.isISOControl(c)
                || Character.getType(c) == Character.SURROGATE)) {
            throw new IllegalArgumentException("Invalid bridge dialogue sender");
        }
        return value.strip();
    }

    public PagerMessage message(final String text, final long time) {
        // Each call gets a fresh random id, so equal texts still produce distinct messages.
        return new PagerMessage(UUID.randomUUID(), avatar, name, text, time, true);
    }

    public CompoundTag toTag() {
        final var tag = new CompoundTag();
        tag.putString("avatar", avatar);
        tag.putString("name", name);
        return tag;
    }

    /** Malformed sender data falls back to the default sender. */
    public static BridgeDialogueSender fromTag(final CompoundTag tag) {
        try {
            // Missing keys read as empty strings, which gives an empty sender equal to DEFAULT.
            return new BridgeDialogueSender(tag.getString("avatar"), tag.getString("name"));
        } catch (final IllegalArgumentException ignored) {
            return DEFAULT;
        }
    }
}
