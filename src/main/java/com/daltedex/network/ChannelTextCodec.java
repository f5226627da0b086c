package com.daltedex.network;

import com.daltedex.api.channel.ChannelTextLimits;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The one place where channel text goes on the wire. Both sides bound it by the configured
 * ChannelTextLimits, so a peer can neither send nor make us accept longer text.
 */
public final class ChannelTextCodec {
    private ChannelTextCodec() {
    }

    public static void write(FriendlyByteBuf buf, String text) {
        // Null text fails at once rather than writing anything.
        Objects.requireNonNull(text, "Channel text");
        // Checked before writing, so over-long text fails here on the sender instead of at the
        // peer's read.
        if (!ChannelTextLimits.accepts(text)) {
            throw new EncoderException("Channel text exceeds " + ChannelTextLimits.maximumCodePoints() + " code points");
        }
        buf.writeUtf(text, wireBound());
    }

    /** The read is bounded in UTF-16 units first, then checked in code points. */
    public static String read(FriendlyByteBuf buf) {
        String text = buf.readUtf(wireBound());
        if (!ChannelTextLimits.accepts(text)) {
            throw new DecoderException("Channel text exceeds " + ChannelTextLimits.maximumCodePoints() + " code points");
        }
        return text;
    }

    /**
     * The buffer allows three UTF-8 bytes per UTF-16 unit, so a very high configured limit is
     * capped where that product would overflow.
     */
    private static int wireBound() {
        // Example: a limit of 1,000 UTF-16 units stays 1,000. Only limits above 715,827,882 are
        // capped.
        return Math.min(ChannelTextLimits.maximumUtf16Length(), Integer.MAX_VALUE / 3);
    }
}
