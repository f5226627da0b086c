package com.daltedex.network.hidden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

class HiddenTerminalPayloadsTest {
    private static RegistryFriendlyByteBuf buffer() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
    }

    private static <T> void assertRoundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf buf = buffer();
        codec.encode(buf, payload);
        assertEquals(payload, codec.decode(buf));
        assertFalse(buf.isReadable(), "decode must read exactly what encode wrote");
    }

    @Test
    void configurationSurvivesItsCodec() {
        assertRoundTrip(HiddenTerminalConfigPayload.STREAM_CODEC, new HiddenTerminalConfigPayload(
                new BlockPos(12, -40, 7), Direction.WEST, UUID.randomUUID(), 41L, true,
                "value * 2", true, "> 3", false));
    }

    @Test
    void copyRequestSurvivesItsCodec() {
        assertRoundTrip(HiddenTerminalCopyPayload.STREAM_CODEC,
                new HiddenTerminalCopyPayload(new BlockPos(-3, 70, 900), Direction.SOUTH, true));
    }

    @Test
    void copyStatusSurvivesItsCodec() {
        assertRoundTrip(HiddenTerminalCopyStatusPayload.STREAM_CODEC, new HiddenTerminalCopyStatusPayload(true));
    }

    @Test
    void facesPageSurvivesItsCodec() {
        assertRoundTrip(HiddenTerminalFacesPayload.STREAM_CODEC, new HiddenTerminalFacesPayload(
                -123456789L, 17L, 1, 3, List.of(
                        new HiddenTerminalFacesPayload.FaceView(new BlockPos(1, 2, 3), Direction.UP, "red / blue", true),
                        new HiddenTerminalFacesPayload.FaceView(new BlockPos(1, 2, 3), Direction.DOWN, "", false))));
    }

    @Test
    void pageIndexOutsideThePageCountIsRefusedOnDecode() {
        // The client indexes its page buffer with pageIndex, so a page 2 of 2 must never decode.
        RegistryFriendlyByteBuf buf = buffer();
        buf.writeLong(0L);
        buf.writeLong(1L);
        buf.writeVarInt(2);
        buf.writeVarInt(2);
        buf.writeVarInt(0);
        assertThrows(IllegalArgumentException.class, () -> HiddenTerminalFacesPayload.STREAM_CODEC.decode(buf));
    }

    @Test
    void faceOrdinalPastTheLastDirectionIsRefusedOnDecode() {
        RegistryFriendlyByteBuf buf = buffer();
        buf.writeBlockPos(BlockPos.ZERO);
        buf.writeByte(Direction.values().length);
        buf.writeBoolean(false);
        assertThrows(IllegalArgumentException.class, () -> HiddenTerminalCopyPayload.STREAM_CODEC.decode(buf));
    }
}
