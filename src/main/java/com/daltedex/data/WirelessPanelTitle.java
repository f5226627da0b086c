/*
 * Checks and normalizes short panel titles of at most 8 code points, and defines the ink colour
 * and glow pair with its save codec and network codec. fromStored and fromName turn any text into
 * either a valid title or an empty string.
 */
package com.daltedex.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.DyeColor;

public final class WirelessPanelTitle {
    public static final int MAX_CHARACTERS = 8;

    private WirelessPanelTitle() {
    }

    public static boolean valid(String title) {
        // Counts code points, not chars, so a surrogate pair counts once. codePoints reports an
        // unpaired surrogate as itself, which the SURROGATE check rejects.
        return title.codePointCount(0, title.length()) <= MAX_CHARACTERS
                && title.codePoints().noneMatch(codePoint -> codePoint == '\u00a7'
                || Character.isISOControl(codePoint)
                || Character.getType(codePoint) == Character.FORMAT
                || Character.getType(codePoint) == Character.SURROGATE
                || codePoint == '\u2028'
                || codePoint == '\u2029');
    }

    public static String truncate(String title, int maximum) {
        int characters = title.codePointCount(0, title.length());
        // offsetByCodePoints keeps the cut from splitting a surrogate pair.
        return characters <= maximum ? title : title.substring(0, title.offsetByCodePoints(0, maximum));
    }

    public static String fromStored(String title) {
        // Trailing whitespace is stripped again because truncation can expose it: 'Abcdefg  x'
        // truncates to 'Abcdefg ' and ends as 'Abcdefg'. A result made only of space characters
        // becomes empty.
        var normalized = truncate(title.strip(), MAX_CHARACTERS).stripTrailing();
        return valid(normalized)
                && normalized.codePoints().anyMatch(codePoint -> !Character.isSpaceChar(codePoint))
                ? normalized : "";
    }

    public static String fromName(Component title) {
        return title == null ? "" : fromStored(title.getString());
    }

    public record Ink(DyeColor color, boolean glowing) {
        public static final Ink DEFAULT = new Ink(DyeColor.BLACK, false);
        /**
         * Both fields are required when decoding.
         */
        public static final Codec<Ink> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                DyeColor.CODEC.fieldOf("color").forGetter(Ink::color),
                Codec.BOOL.fieldOf("glowing").forGetter(Ink::glowing)
        ).apply(instance, Ink::new));
        public static final StreamCodec<ByteBuf, Ink> STREAM_CODEC = StreamCodec.composite(
                DyeColor.STREAM_CODEC,
                Ink::color,
                ByteBufCodecs.BOOL,
                Ink::glowing,
                Ink::new
        );
    }
}
