/*
 * Stores text in NBT and codec form either as one string or, past 16384 characters, as a list of
 * string chunks, and reads either shape back as one string. put and CODEC choose the shape using
 * the same length limit. get, length and footprint each test for a plain string tag first, then
 * fall back to a list that contains accepts.
 */
package com.daltedex.data;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class ChannelTextStorage {
    private static final int CHUNK_CHARACTERS = 16384;

    /**
     * Decoding accepts a plain string or a list, and join concatenates the list. Encoding writes a
     * plain string up to the limit and split chunks above it, so a 40000-character value encodes
     * as chunks of 16384, 16384 and 7232.
     */
    public static final Codec<String> CODEC = Codec.either(Codec.STRING, Codec.STRING.listOf()).xmap(either -> either.map(value -> value, ChannelTextStorage::join), value -> value.length() <= CHUNK_CHARACTERS ? Either.left(value) : Either.right(split(value)));

    private ChannelTextStorage() {}

    public static void put(CompoundTag tag, String key, String text) {
        if (text.length() <= CHUNK_CHARACTERS) {
            tag.putString(key, text);
            return;
        }
        var chunks = new ListTag();
        for (String chunk : split(text)) {
            chunks.add(StringTag.valueOf(chunk));
        }
        tag.put(key, chunks);
    }

    /**
     * An empty list counts as stored text; it reads back as an empty string with length 0.
     */
    public static boolean contains(CompoundTag tag, String key) { return tag.contains(key, Tag.TAG_STRING) || tag.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == Tag.TAG_STRING); }

    public static String get(CompoundTag tag, String key) {
        if (tag.contains(key, Tag.TAG_STRING)) return tag.getString(key);
        if (!(tag.get(key) instanceof ListTag chunks) || !contains(tag, key)) return "";
        long total = length(tag, key);
        // The total is summed as a long, so chunk lengths beyond the int range are rejected here
        // instead of overflowing the builder capacity.
        if (total > Integer.MAX_VALUE) throw new IllegalArgumentException("Channel text exceeds the JVM string capacity");
        var result = new StringBuilder((int) total);
        for (int i = 0; i < chunks.size(); i++) result.append(chunks.getString(i));
        return result.toString();
    }

    public static long length(CompoundTag tag, String key) {
        if (tag.contains(key, Tag.TAG_STRING)) return tag.getString(key).length();
        if (!(tag.get(key) instanceof ListTag chunks) || !contains(tag, key)) return 0;
        long total = 0;
        for (int i = 0; i < chunks.size(); i++) total += chunks.getString(i).length();
        return total;
    }

    // Estimated size in bytes of the stored text, including tag overhead.
    public static long footprint(CompoundTag tag, String key) {
        if (tag.contains(key, Tag.TAG_STRING)) return 36L + 2L * tag.getString(key).length();
        if (!(tag.get(key) instanceof ListTag chunks) || !contains(tag, key)) return 0;
        // For two chunks of 16384 and 100 characters this gives 37 + 8 + (36 + 32768) + (36 + 200)
        // = 33085.
        long total = 37L + 4L * chunks.size();
        for (int i = 0; i < chunks.size(); i++) total += 36L + 2L * chunks.getString(i).length();
        return total;
    }

    private static List<String> split(String text) {
        var chunks = new ArrayList<String>();
        for (int start = 0; start < text.length();) {
            // The sum is taken in long so start plus the chunk size cannot overflow int on very
            // long text.
            var limit = (int) Math.min(text.length(), start + (long) CHUNK_CHARACTERS);
            // Keep surrogate pairs in the same chunk.
            if (limit < text.length() && Character.isHighSurrogate(text.charAt(limit - 1))) limit--;
            // When the cut would follow a high surrogate, this chunk holds 16383 characters and
            // the pair starts the next one.
            chunks.add(text.substring(start, limit));
            start = limit;
        }
        return chunks;
    }

    private static String join(List<String> chunks) {
        long total = 0;
        for (String chunk : chunks) total += chunk.length();
        if (total > Integer.MAX_VALUE) throw new IllegalArgumentException("Channel text exceeds the JVM string capacity");
        var result = new StringBuilder((int) total);
        for (String chunk : chunks) result.append(chunk);
        return result.toString();
    }
}
