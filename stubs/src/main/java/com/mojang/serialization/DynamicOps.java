// Stand-in for DataFixerUpper: how one serialized format (NBT, JSON) builds and reads values.
// Maps are keyed by strings here.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number value);
    T createString(String value);
    T createList(Stream<T> values);
    T createMap(Map<String, T> values);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    /** The entries of a map value, in order. */
    DataResult<Map<String, T>> getMapEntries(T input);

    default T emptyMap() { return createMap(new LinkedHashMap<>()); }
    default T emptyList() { return createList(Stream.empty()); }
    default T createByte(byte value) { return createNumeric(value); }
    default T createShort(short value) { return createNumeric(value); }
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }
    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
    default Number getNumberValue(T input, Number defaultValue) { return getNumberValue(input).result().orElse(defaultValue); }
    default DataResult<List<T>> getList(T input) { return getStream(input).map(Stream::toList); }

    default DataResult<T> mergeToMap(T map, String key, T value) {
        Map<String, T> out = new LinkedHashMap<>();
        if (map != null && !map.equals(empty())) {
            DataResult<Map<String, T>> entries = getMapEntries(map);
            if (entries.isError()) return DataResult.error(() -> "Not a map: " + map);
            out.putAll(entries.getOrThrow());
        }
        out.put(key, value);
        return DataResult.success(createMap(out));
    }

    default DataResult<T> get(T input, String key) {
        return getMapEntries(input).flatMap(m -> {
            T value = m.get(key);
            return value != null ? DataResult.success(value) : DataResult.error(() -> "No element " + key + " in the map " + input);
        });
    }

    /** Converts a value of this format into another format. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        // Here convertTo is a default that tries map, list, string and number in that order, and
        // the first reading that succeeds wins; in DataFixerUpper each format implements its own
        // convertTo.
        if (input == null || input.equals(empty())) return out.empty();
        DataResult<Map<String, T>> map = getMapEntries(input);
        if (map.isSuccess()) {
            Map<String, U> converted = new LinkedHashMap<>();
            map.getOrThrow().forEach((k, v) -> converted.put(k, convertTo(out, v)));
            return out.createMap(converted);
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) return out.createList(list.getOrThrow().map(v -> convertTo(out, v)));
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) return out.createString(string.getOrThrow());
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) {
            Number n = number.getOrThrow();
            if (n instanceof Byte b) return out.createByte(b);
            if (n instanceof Short s) return out.createShort(s);
            if (n instanceof Integer i) return out.createInt(i);
            if (n instanceof Long l) return out.createLong(l);
            if (n instanceof Float f) return out.createFloat(f);
            return out.createDouble(n.doubleValue());
        }
        return out.empty();
    }
}
