/*
 * Checks that channel text crosses a byte buffer unchanged, and that the configurable code-point
 * limit is enforced on both write and read.
 */
package com.daltedex.network;

import com.daltedex.api.channel.ChannelTextLimits;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ChannelTextCodecTest {
    /**
     * The limit is global state, so each test restores the default afterwards.
     */
    @AfterEach
    void restoreLimit() {
        ChannelTextLimits.configure(ChannelTextLimits.DEFAULT_CODE_POINTS);
    }

    @Test
    void textRoundTripsOverTheWire() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Mixes a non-ASCII letter, a supplementary-plane character and a newline.
        ChannelTextCodec.write(buf, "Tür 𝄞 offen\n");
        assertEquals("Tür 𝄞 offen\n", ChannelTextCodec.read(buf));
    }

    @Test
    void textOverTheLimitIsRefusedOnBothSides() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // This text is written under the default limit. The limit then drops to 4, so the
        // five-code-point text is refused on encode, and the copy already written is refused on
        // decode.
        ChannelTextCodec.write(buf, "12345");
        ChannelTextLimits.configure(4);
        assertThrows(EncoderException.class, () -> ChannelTextCodec.write(new FriendlyByteBuf(Unpooled.buffer()), "12345"));
        assertThrows(DecoderException.class, () -> ChannelTextCodec.read(buf));
    }
}
