// Stand-in for Minecraft: variable-length int encoding on a ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarInt {
    public static final int MAX_VARINT_SIZE = 5;
    private VarInt() {}

    public static int getByteSize(int v) {
        for (int i = 1; i < MAX_VARINT_SIZE; i++) if ((v & -1 << i * 7) == 0) return i;
        return MAX_VARINT_SIZE;
    }

    public static boolean hasContinuationBit(byte b) { return (b & 128) == 128; }

    public static int read(ByteBuf buf) {
        int value = 0, shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 127) << shift++ * 7;
            if (shift > MAX_VARINT_SIZE) throw new RuntimeException("VarInt too big");
        } while (hasContinuationBit(b));
        return value;
    }

    public static ByteBuf write(ByteBuf buf, int value) {
        while ((value & -128) != 0) {
            buf.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        buf.writeByte(value);
        return buf;
    }
}
