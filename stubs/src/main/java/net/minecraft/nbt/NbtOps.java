// Stand-in for Minecraft: the NBT format for codecs.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    public Tag empty() { return EndTag.INSTANCE; }

    /**
     * Each boxed type gets its own tag here; Minecraft's NbtOps turns every number into a
     * DoubleTag.
     */
    public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(n.doubleValue());
    }

    public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    public Tag createShort(short v) { return ShortTag.valueOf(v); }
    public Tag createInt(int v) { return IntTag.valueOf(v); }
    public Tag createLong(long v) { return LongTag.valueOf(v); }
    public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }
    public Tag createString(String v) { return StringTag.valueOf(v); }

    public Tag createList(Stream<Tag> values) {
        List<Tag> list = values.toList();
        if (!list.isEmpty()) {
            byte type = list.get(0).getId();
            boolean same = list.stream().allMatch(t -> t.getId() == type);
            if (same && type == Tag.TAG_INT) return new IntArrayTag(list.stream().mapToInt(t -> ((IntTag) t).getAsInt()).toArray());
            if (same && type == Tag.TAG_LONG) return new LongArrayTag(list.stream().mapToLong(t -> ((LongTag) t).getAsLong()).toArray());
            if (same && type == Tag.TAG_BYTE) {
                byte[] b = new byte[list.size()];
                for (int i = 0; i < b.length; i++) b[i] = ((ByteTag) list.get(i)).getAsByte();
                return new ByteArrayTag(b);
            }
            if (!same) {
                // mixed element types are wrapped in compounds, as the format needs one type per list
                ListTag wrapped = new ListTag();
                for (Tag t : list) {
                    // Any compound goes in as is here, even one holding only the key "", which
                    // getStream then unwraps; Minecraft wraps such compounds again.
                    if (t instanceof CompoundTag c) wrapped.add(c);
                    else { CompoundTag c = new CompoundTag(); c.put("", t); wrapped.add(c); }
                }
                return wrapped;
            }
        }
        ListTag tag = new ListTag();
        tag.addAll(list);
        return tag;
    }

    public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::put);
        return tag;
    }

    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number");
    }

    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string");
    }

    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) {
            if (l.getElementType() == Tag.TAG_COMPOUND) {
                return DataResult.success(l.stream().map(t -> {
                    CompoundTag c = (CompoundTag) t;
                    return c.size() == 1 && c.contains("") ? c.get("") : t;
                }));
            }
            return DataResult.success(l.stream());
        }
        if (input instanceof CollectionTag<?> c) return DataResult.success(c.stream().map(t -> (Tag) t));
        return DataResult.error(() -> "Not a list");
    }

    public DataResult<Map<String, Tag>> getMapEntries(Tag input) {
        if (input instanceof CompoundTag c) {
            Map<String, Tag> map = new LinkedHashMap<>();
            for (String k : c.getAllKeys()) map.put(k, c.get(k));
            return DataResult.success(map);
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @SuppressWarnings("unchecked")
    @Override public <U> U convertTo(DynamicOps<U> out, Tag input) {
        if (out == this) return (U) input;
        return DynamicOps.super.convertTo(out, input);
    }

    @Override public String toString() { return "NBT"; }
}
