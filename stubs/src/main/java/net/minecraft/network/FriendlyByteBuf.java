// Stand-in for Minecraft: a ByteBuf wrapper with Minecraft's read/write helpers (varints, strings, UUIDs, NBT...).
package net.minecraft.network;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

public class FriendlyByteBuf extends ByteBuf {
    public static final int DEFAULT_NBT_QUOTA = 2097152;
    public static final short MAX_STRING_LENGTH = Short.MAX_VALUE;
    public static final int MAX_COMPONENT_STRING_LENGTH = 262144;
    private static final Gson GSON = new Gson();
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public ByteBuf unwrapSource() { return source; }

    public static int getVarIntSize(int v) { return VarInt.getByteSize(v); }
    public static int getVarLongSize(long v) { return VarLong.getByteSize(v); }

    public int readVarInt() { return VarInt.read(source); }
    public long readVarLong() { return VarLong.read(source); }
    public FriendlyByteBuf writeVarInt(int v) { VarInt.write(source, v); return this; }
    public FriendlyByteBuf writeVarLong(long v) { VarLong.write(source, v); return this; }

    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) { return Utf8String.read(source, maxLength); }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) { Utf8String.write(source, s, maxLength); return this; }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }

    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }
    public ChunkPos readChunkPos() { return new ChunkPos(readLong()); }
    public FriendlyByteBuf writeChunkPos(ChunkPos pos) { writeLong(pos.toLong()); return this; }
    public SectionPos readSectionPos() { return SectionPos.of(readLong()); }
    public FriendlyByteBuf writeSectionPos(SectionPos pos) { writeLong(pos.asLong()); return this; }
    public GlobalPos readGlobalPos() { return GlobalPos.STREAM_CODEC.decode(this); }
    public void writeGlobalPos(GlobalPos pos) { GlobalPos.STREAM_CODEC.encode(this, pos); }
    public Vec3 readVec3() { return new Vec3(readDouble(), readDouble(), readDouble()); }
    public void writeVec3(Vec3 v) { writeDouble(v.x); writeDouble(v.y); writeDouble(v.z); }
    public Vector3f readVector3f() { return new Vector3f(readFloat(), readFloat(), readFloat()); }
    public void writeVector3f(Vector3f v) { writeFloat(v.x()); writeFloat(v.y()); writeFloat(v.z()); }
    public Quaternionf readQuaternion() { return new Quaternionf(readFloat(), readFloat(), readFloat(), readFloat()); }
    public void writeQuaternion(Quaternionf q) { writeFloat(q.x); writeFloat(q.y); writeFloat(q.z); writeFloat(q.w); }

    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH)); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { writeUtf(id.toString()); return this; }
    public <T> ResourceKey<T> readResourceKey(ResourceKey<? extends net.minecraft.core.Registry<T>> registry) { return ResourceKey.create(registry, readResourceLocation()); }
    public void writeResourceKey(ResourceKey<?> key) { writeResourceLocation(key.location()); }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public <E extends Enum<E>> EnumSet<E> readEnumSet(Class<E> type) {
        E[] all = type.getEnumConstants();
        BitSet bits = readFixedBitSet(all.length);
        EnumSet<E> set = EnumSet.noneOf(type);
        for (int i = 0; i < all.length; i++) if (bits.get(i)) set.add(all[i]);
        return set;
    }
    public <E extends Enum<E>> void writeEnumSet(EnumSet<E> set, Class<E> type) {
        E[] all = type.getEnumConstants();
        BitSet bits = new BitSet(all.length);
        for (int i = 0; i < all.length; i++) bits.set(i, set.contains(all[i]));
        writeFixedBitSet(bits, all.length);
    }

    public byte[] readByteArray() { return readByteArray(readableBytes()); }
    public byte[] readByteArray(int maxSize) {
        int n = readVarInt();
        if (n > maxSize) throw new DecoderException("ByteArray with size " + n + " is bigger than allowed " + maxSize);
        byte[] b = new byte[n];
        readBytes(b);
        return b;
    }
    public FriendlyByteBuf writeByteArray(byte[] b) { writeVarInt(b.length); writeBytes(b); return this; }
    public int[] readVarIntArray() { return readVarIntArray(readableBytes()); }
    public int[] readVarIntArray(int maxSize) {
        int n = readVarInt();
        if (n > maxSize) throw new DecoderException("VarIntArray with size " + n + " is bigger than allowed " + maxSize);
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = readVarInt();
        return a;
    }
    public FriendlyByteBuf writeVarIntArray(int[] a) { writeVarInt(a.length); for (int v : a) writeVarInt(v); return this; }
    /**
     * This stub does not check the length it reads; Minecraft rejects a count above
     * readableBytes()/8 with a DecoderException before allocating, but here any count read is
     * allocated.
     */
    public long[] readLongArray() { int n = readVarInt(); long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = readLong(); return a; }
    public FriendlyByteBuf writeLongArray(long[] a) { writeVarInt(a.length); for (long v : a) writeLong(v); return this; }

    public BitSet readBitSet() { return BitSet.valueOf(readLongArray()); }
    public void writeBitSet(BitSet bits) { writeLongArray(bits.toLongArray()); }
    public BitSet readFixedBitSet(int size) { byte[] b = new byte[(size + 7) / 8]; readBytes(b); return BitSet.valueOf(b); }
    public void writeFixedBitSet(BitSet bits, int size) {
        if (bits.length() > size) throw new EncoderException("BitSet is larger than expected size (" + bits.length() + ">" + size + ")");
        byte[] b = bits.toByteArray();
        writeBytes(java.util.Arrays.copyOf(b, (size + 7) / 8));
    }

    public Date readDate() { return new Date(readLong()); }
    public FriendlyByteBuf writeDate(Date d) { writeLong(d.getTime()); return this; }
    public Instant readInstant() { return Instant.ofEpochMilli(readLong()); }
    public void writeInstant(Instant i) { writeLong(i.toEpochMilli()); }

    public CompoundTag readNbt() {
        Tag tag = readNbt(NbtAccounter.create(DEFAULT_NBT_QUOTA));
        if (tag != null && !(tag instanceof CompoundTag)) throw new DecoderException("Not a compound tag: " + tag);
        return (CompoundTag) tag;
    }
    public Tag readNbt(NbtAccounter accounter) { return readNbt(source, accounter); }
    public FriendlyByteBuf writeNbt(Tag tag) { writeNbt(source, tag); return this; }

    public static Tag readNbt(ByteBuf buf, NbtAccounter accounter) {
        try {
            Tag tag = NbtIo.readAnyTag(new ByteBufInputStream(buf), accounter);
            return tag.getId() == Tag.TAG_END ? null : tag;
        } catch (IOException e) {
            throw new EncoderException(e);
        }
    }

    public static void writeNbt(ByteBuf buf, Tag tag) {
        if (tag == null) tag = EndTag.INSTANCE;
        try {
            NbtIo.writeAnyTag(tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new EncoderException(e);
        }
    }

    public <T> T readJsonWithCodec(Codec<T> codec) {
        JsonElement json = GSON.fromJson(readUtf(), JsonElement.class);
        return codec.parse(JsonOps.INSTANCE, json).getOrThrow(DecoderException::new);
    }
    public <T> void writeJsonWithCodec(Codec<T> codec, T value) {
        writeUtf(GSON.toJson(codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow(EncoderException::new)));
    }
    public <T> T readWithCodecTrusted(DynamicOps<Tag> ops, Codec<T> codec) {
        return codec.parse(ops, readNbt(NbtAccounter.unlimitedHeap())).getOrThrow(DecoderException::new);
    }
    public <T> void writeWithCodec(DynamicOps<Tag> ops, Codec<T> codec, T value) {
        writeNbt(codec.encodeStart(ops, value).getOrThrow(EncoderException::new));
    }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, StreamDecoder<? super FriendlyByteBuf, T> reader) {
        int n = readVarInt();
        C c = factory.apply(n);
        for (int i = 0; i < n; i++) c.add(reader.decode(this));
        return c;
    }
    public <T> void writeCollection(Collection<T> c, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        writeVarInt(c.size());
        for (T t : c) writer.encode(this, t);
    }
    public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> reader) { return readCollection(ArrayList::new, reader); }
    public <K, V, M extends Map<K, V>> M readMap(IntFunction<M> factory, StreamDecoder<? super FriendlyByteBuf, K> k, StreamDecoder<? super FriendlyByteBuf, V> v) {
        int n = readVarInt();
        M m = factory.apply(n);
        for (int i = 0; i < n; i++) m.put(k.decode(this), v.decode(this));
        return m;
    }
    public <K, V> Map<K, V> readMap(StreamDecoder<? super FriendlyByteBuf, K> k, StreamDecoder<? super FriendlyByteBuf, V> v) { return readMap(HashMap::new, k, v); }
    public <K, V> void writeMap(Map<K, V> m, StreamEncoder<? super FriendlyByteBuf, K> k, StreamEncoder<? super FriendlyByteBuf, V> v) {
        writeVarInt(m.size());
        m.forEach((a, b) -> { k.encode(this, a); v.encode(this, b); });
    }
    public void readWithCount(java.util.function.Consumer<FriendlyByteBuf> reader) { int n = readVarInt(); for (int i = 0; i < n; i++) reader.accept(this); }
    public <T> Optional<T> readOptional(StreamDecoder<? super FriendlyByteBuf, T> reader) { return readBoolean() ? Optional.of(reader.decode(this)) : Optional.empty(); }
    public <T> void writeOptional(Optional<T> value, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        if (value.isPresent()) { writeBoolean(true); writer.encode(this, value.get()); } else writeBoolean(false);
    }
    public <T> T readNullable(StreamDecoder<? super FriendlyByteBuf, T> reader) { return readBoolean() ? reader.decode(this) : null; }
    public <T> void writeNullable(T value, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        if (value != null) { writeBoolean(true); writer.encode(this, value); } else writeBoolean(false);
    }
    public <T> T readById(IntFunction<T> byId) { return byId.apply(readVarInt()); }
    public <T> FriendlyByteBuf writeById(ToIntFunction<T> toId, T value) { return writeVarInt(toId.applyAsInt(value)); }

    // ---- delegation to the wrapped buffer ----

    @Override
    public boolean equals(java.lang.Object p0) {
        return source.equals(p0);
    }

    @Override
    public java.lang.String toString(int p0, int p1, java.nio.charset.Charset p2) {
        return source.toString(p0, p1, p2);
    }

    @Override
    public java.lang.String toString(java.nio.charset.Charset p0) {
        return source.toString(p0);
    }

    @Override
    public java.lang.String toString() {
        return source.toString();
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public int compareTo(io.netty.buffer.ByteBuf p0) {
        return source.compareTo(p0);
    }

    @Override
    public int indexOf(int p0, int p1, byte p2) {
        return source.indexOf(p0, p1, p2);
    }

    @Override
    public boolean getBoolean(int p0) {
        return source.getBoolean(p0);
    }

    @Override
    public byte getByte(int p0) {
        return source.getByte(p0);
    }

    @Override
    public short getShort(int p0) {
        return source.getShort(p0);
    }

    @Override
    public char getChar(int p0) {
        return source.getChar(p0);
    }

    @Override
    public int getInt(int p0) {
        return source.getInt(p0);
    }

    @Override
    public long getLong(int p0) {
        return source.getLong(p0);
    }

    @Override
    public float getFloat(int p0) {
        return source.getFloat(p0);
    }

    @Override
    public double getDouble(int p0) {
        return source.getDouble(p0);
    }

    @Override
    public FriendlyByteBuf clear() {
        source.clear();
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int p0, byte[] p1, int p2, int p3) {
        source.getBytes(p0, p1, p2, p3);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int p0, java.nio.ByteBuffer p1) {
        source.getBytes(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int p0, io.netty.buffer.ByteBuf p1) {
        source.getBytes(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int p0, byte[] p1) {
        source.getBytes(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int p0, io.netty.buffer.ByteBuf p1, int p2, int p3) {
        source.getBytes(p0, p1, p2, p3);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int p0, io.netty.buffer.ByteBuf p1, int p2) {
        source.getBytes(p0, p1, p2);
        return this;
    }

    @Override
    public int getBytes(int p0, java.nio.channels.FileChannel p1, long p2, int p3) throws java.io.IOException {
        return source.getBytes(p0, p1, p2, p3);
    }

    @Override
    public int getBytes(int p0, java.nio.channels.GatheringByteChannel p1, int p2) throws java.io.IOException {
        return source.getBytes(p0, p1, p2);
    }

    @Override
    public FriendlyByteBuf getBytes(int p0, java.io.OutputStream p1, int p2) throws java.io.IOException {
        source.getBytes(p0, p1, p2);
        return this;
    }

    @Override
    public io.netty.buffer.ByteBuf copy(int p0, int p1) {
        return source.copy(p0, p1);
    }

    @Override
    public io.netty.buffer.ByteBuf copy() {
        return source.copy();
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public FriendlyByteBuf writeInt(int p0) {
        source.writeInt(p0);
        return this;
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public FriendlyByteBuf setBoolean(int p0, boolean p1) {
        source.setBoolean(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setByte(int p0, int p1) {
        source.setByte(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setChar(int p0, int p1) {
        source.setChar(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setShort(int p0, int p1) {
        source.setShort(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setInt(int p0, int p1) {
        source.setInt(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setLong(int p0, long p1) {
        source.setLong(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setFloat(int p0, float p1) {
        source.setFloat(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setDouble(int p0, double p1) {
        source.setDouble(p0, p1);
        return this;
    }

    @Override
    public io.netty.buffer.ByteBuf unwrap() {
        return source.unwrap();
    }

    @Override
    public FriendlyByteBuf capacity(int p0) {
        source.capacity(p0);
        return this;
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public io.netty.buffer.ByteBuf slice() {
        return source.slice();
    }

    @Override
    public io.netty.buffer.ByteBuf slice(int p0, int p1) {
        return source.slice(p0, p1);
    }

    @Override
    public io.netty.buffer.ByteBuf duplicate() {
        return source.duplicate();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public FriendlyByteBuf writeLong(long p0) {
        source.writeLong(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeByte(int p0) {
        source.writeByte(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShort(int p0) {
        source.writeShort(p0);
        return this;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(byte[] p0) {
        return source.readBytes(p0);
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf p0) {
        return source.readBytes(p0);
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(int p0) {
        return source.readBytes(p0);
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf p0, int p1) {
        return source.readBytes(p0, p1);
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf p0, int p1, int p2) {
        return source.readBytes(p0, p1, p2);
    }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel p0, int p1) throws java.io.IOException {
        return source.readBytes(p0, p1);
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(java.io.OutputStream p0, int p1) throws java.io.IOException {
        return source.readBytes(p0, p1);
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(java.nio.ByteBuffer p0) {
        return source.readBytes(p0);
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(byte[] p0, int p1, int p2) {
        return source.readBytes(p0, p1, p2);
    }

    @Override
    public int readBytes(java.nio.channels.FileChannel p0, long p1, int p2) throws java.io.IOException {
        return source.readBytes(p0, p1, p2);
    }

    @Override
    public int writeBytes(java.nio.channels.FileChannel p0, long p1, int p2) throws java.io.IOException {
        return source.writeBytes(p0, p1, p2);
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] p0) {
        source.writeBytes(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] p0, int p1, int p2) {
        source.writeBytes(p0, p1, p2);
        return this;
    }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel p0, int p1) throws java.io.IOException {
        return source.writeBytes(p0, p1);
    }

    @Override
    public int writeBytes(java.io.InputStream p0, int p1) throws java.io.IOException {
        return source.writeBytes(p0, p1);
    }

    @Override
    public FriendlyByteBuf writeBytes(io.netty.buffer.ByteBuf p0) {
        source.writeBytes(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(io.netty.buffer.ByteBuf p0, int p1) {
        source.writeBytes(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(io.netty.buffer.ByteBuf p0, int p1, int p2) {
        source.writeBytes(p0, p1, p2);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(java.nio.ByteBuffer p0) {
        source.writeBytes(p0);
        return this;
    }

    @Override
    public java.nio.ByteOrder order() {
        return source.order();
    }

    @Override
    public io.netty.buffer.ByteBuf order(java.nio.ByteOrder p0) {
        return source.order(p0);
    }

    @Override
    public boolean isWritable(int p0) {
        return source.isWritable(p0);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public FriendlyByteBuf writeChar(int p0) {
        source.writeChar(p0);
        return this;
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public FriendlyByteBuf writeFloat(float p0) {
        source.writeFloat(p0);
        return this;
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public FriendlyByteBuf writeDouble(double p0) {
        source.writeDouble(p0);
        return this;
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public FriendlyByteBuf skipBytes(int p0) {
        source.skipBytes(p0);
        return this;
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    @Override
    public int getUnsignedShort(int p0) {
        return source.getUnsignedShort(p0);
    }

    @Override
    public FriendlyByteBuf writeBoolean(boolean p0) {
        source.writeBoolean(p0);
        return this;
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int p0) {
        return source.isReadable(p0);
    }

    @Override
    public FriendlyByteBuf setIndex(int p0, int p1) {
        source.setIndex(p0, p1);
        return this;
    }

    @Override
    public io.netty.buffer.ByteBuf readSlice(int p0) {
        return source.readSlice(p0);
    }

    @Override
    public io.netty.buffer.ByteBuf asReadOnly() {
        return source.asReadOnly();
    }

    @Override
    public io.netty.buffer.ByteBuf retainedSlice() {
        return source.retainedSlice();
    }

    @Override
    public io.netty.buffer.ByteBuf retainedSlice(int p0, int p1) {
        return source.retainedSlice(p0, p1);
    }

    @Override
    public io.netty.buffer.ByteBuf retainedDuplicate() {
        return source.retainedDuplicate();
    }

    @Override
    public io.netty.buffer.ByteBuf readRetainedSlice(int p0) {
        return source.readRetainedSlice(p0);
    }

    @Override
    public io.netty.buffer.ByteBuf discardReadBytes() {
        return source.discardReadBytes();
    }

    @Override
    public io.netty.buffer.ByteBuf discardSomeReadBytes() {
        return source.discardSomeReadBytes();
    }

    @Override
    public FriendlyByteBuf resetReaderIndex() {
        source.resetReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf markWriterIndex() {
        source.markWriterIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf resetWriterIndex() {
        source.resetWriterIndex();
        return this;
    }

    @Override
    public int ensureWritable(int p0, boolean p1) {
        return source.ensureWritable(p0, p1);
    }

    @Override
    public FriendlyByteBuf ensureWritable(int p0) {
        source.ensureWritable(p0);
        return this;
    }

    @Override
    public short getUnsignedByte(int p0) {
        return source.getUnsignedByte(p0);
    }

    @Override
    public int getUnsignedShortLE(int p0) {
        return source.getUnsignedShortLE(p0);
    }

    @Override
    public int getMedium(int p0) {
        return source.getMedium(p0);
    }

    @Override
    public int getMediumLE(int p0) {
        return source.getMediumLE(p0);
    }

    @Override
    public int getUnsignedMedium(int p0) {
        return source.getUnsignedMedium(p0);
    }

    @Override
    public int getUnsignedMediumLE(int p0) {
        return source.getUnsignedMediumLE(p0);
    }

    @Override
    public int getIntLE(int p0) {
        return source.getIntLE(p0);
    }

    @Override
    public long getUnsignedInt(int p0) {
        return source.getUnsignedInt(p0);
    }

    @Override
    public long getUnsignedIntLE(int p0) {
        return source.getUnsignedIntLE(p0);
    }

    @Override
    public long getLongLE(int p0) {
        return source.getLongLE(p0);
    }

    @Override
    public java.lang.CharSequence getCharSequence(int p0, int p1, java.nio.charset.Charset p2) {
        return source.getCharSequence(p0, p1, p2);
    }

    @Override
    public FriendlyByteBuf setShortLE(int p0, int p1) {
        source.setShortLE(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setMedium(int p0, int p1) {
        source.setMedium(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setMediumLE(int p0, int p1) {
        source.setMediumLE(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setIntLE(int p0, int p1) {
        source.setIntLE(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setLongLE(int p0, long p1) {
        source.setLongLE(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int p0, byte[] p1, int p2, int p3) {
        source.setBytes(p0, p1, p2, p3);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int p0, java.nio.ByteBuffer p1) {
        source.setBytes(p0, p1);
        return this;
    }

    @Override
    public int setBytes(int p0, java.io.InputStream p1, int p2) throws java.io.IOException {
        return source.setBytes(p0, p1, p2);
    }

    @Override
    public int setBytes(int p0, java.nio.channels.ScatteringByteChannel p1, int p2) throws java.io.IOException {
        return source.setBytes(p0, p1, p2);
    }

    @Override
    public int setBytes(int p0, java.nio.channels.FileChannel p1, long p2, int p3) throws java.io.IOException {
        return source.setBytes(p0, p1, p2, p3);
    }

    @Override
    public FriendlyByteBuf setBytes(int p0, io.netty.buffer.ByteBuf p1, int p2) {
        source.setBytes(p0, p1, p2);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int p0, io.netty.buffer.ByteBuf p1, int p2, int p3) {
        source.setBytes(p0, p1, p2, p3);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int p0, io.netty.buffer.ByteBuf p1) {
        source.setBytes(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int p0, byte[] p1) {
        source.setBytes(p0, p1);
        return this;
    }

    @Override
    public short getShortLE(int p0) {
        return source.getShortLE(p0);
    }

    @Override
    public FriendlyByteBuf setZero(int p0, int p1) {
        source.setZero(p0, p1);
        return this;
    }

    @Override
    public int setCharSequence(int p0, java.lang.CharSequence p1, java.nio.charset.Charset p2) {
        return source.setCharSequence(p0, p1, p2);
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public java.lang.CharSequence readCharSequence(int p0, java.nio.charset.Charset p1) {
        return source.readCharSequence(p0, p1);
    }

    @Override
    public FriendlyByteBuf writeShortLE(int p0) {
        source.writeShortLE(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMedium(int p0) {
        source.writeMedium(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMediumLE(int p0) {
        source.writeMediumLE(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeIntLE(int p0) {
        source.writeIntLE(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLongLE(long p0) {
        source.writeLongLE(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeZero(int p0) {
        source.writeZero(p0);
        return this;
    }

    @Override
    public int writeCharSequence(java.lang.CharSequence p0, java.nio.charset.Charset p1) {
        return source.writeCharSequence(p0, p1);
    }

    @Override
    public int bytesBefore(int p0, int p1, byte p2) {
        return source.bytesBefore(p0, p1, p2);
    }

    @Override
    public int bytesBefore(int p0, byte p1) {
        return source.bytesBefore(p0, p1);
    }

    @Override
    public int bytesBefore(byte p0) {
        return source.bytesBefore(p0);
    }

    @Override
    public int forEachByte(int p0, int p1, io.netty.util.ByteProcessor p2) {
        return source.forEachByte(p0, p1, p2);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor p0) {
        return source.forEachByte(p0);
    }

    @Override
    public int forEachByteDesc(int p0, int p1, io.netty.util.ByteProcessor p2) {
        return source.forEachByteDesc(p0, p1, p2);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor p0) {
        return source.forEachByteDesc(p0);
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer(int p0, int p1) {
        return source.nioBuffer(p0, p1);
    }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int p0, int p1) {
        return source.internalNioBuffer(p0, p1);
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int p0, int p1) {
        return source.nioBuffers(p0, p1);
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public FriendlyByteBuf retain() {
        source.retain();
        return this;
    }

    @Override
    public FriendlyByteBuf retain(int p0) {
        source.retain(p0);
        return this;
    }

    @Override
    public io.netty.buffer.ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public FriendlyByteBuf readerIndex(int p0) {
        source.readerIndex(p0);
        return this;
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public FriendlyByteBuf writerIndex(int p0) {
        source.writerIndex(p0);
        return this;
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public FriendlyByteBuf markReaderIndex() {
        source.markReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf touch() {
        source.touch();
        return this;
    }

    @Override
    public FriendlyByteBuf touch(java.lang.Object p0) {
        source.touch(p0);
        return this;
    }

    @Override
    public boolean release(int p0) {
        return source.release(p0);
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public int refCnt() {
        return source.refCnt();
    }

}
