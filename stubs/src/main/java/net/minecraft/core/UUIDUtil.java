// Stand-in for Minecraft: UUID codecs and conversions to and from int arrays.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.IntStream;

public final class UUIDUtil {
    private UUIDUtil() {}

    /**
     * Encodes as a list of ints; Minecraft's codec uses an int stream, which NBT stores as an int
     * array.
     */
    public static final Codec<UUID> CODEC = Codec.INT.listOf().comapFlatMap(
            l -> l.size() == 4 ? DataResult.success(uuidFromIntArray(l.stream().mapToInt(Integer::intValue).toArray()))
                    : DataResult.error(() -> "Input is not a list of 4 ints"),
            u -> Arrays.stream(uuidToIntArray(u)).boxed().toList());
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.comapFlatMap(s -> {
        try { return DataResult.success(UUID.fromString(s)); } catch (IllegalArgumentException e) { return DataResult.error(() -> "Invalid UUID " + s); }
    }, UUID::toString);
    public static final Codec<UUID> AUTHLIB_CODEC = Codec.withAlternative(CODEC, STRING_CODEC);
    public static final Codec<UUID> LENIENT_CODEC = AUTHLIB_CODEC;
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = new StreamCodec<>() {
        public UUID decode(ByteBuf buf) { return new UUID(buf.readLong(), buf.readLong()); }
        public void encode(ByteBuf buf, UUID id) { buf.writeLong(id.getMostSignificantBits()); buf.writeLong(id.getLeastSignificantBits()); }
    };
    public static final int UUID_BYTES = 16;

    public static UUID uuidFromIntArray(int[] v) {
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public static int[] uuidToIntArray(UUID uuid) {
        long m = uuid.getMostSignificantBits(), l = uuid.getLeastSignificantBits();
        return new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l};
    }

    public static byte[] uuidToByteArray(UUID uuid) {
        byte[] b = new byte[16];
        java.nio.ByteBuffer.wrap(b).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return b;
    }

    public static UUID createOfflinePlayerUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static IntStream none() { return IntStream.empty(); }
}
