// Stand-in for Minecraft: a codec format that also carries the registries (for codecs that look up entries).
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

import java.util.Map;
import java.util.stream.Stream;

public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        this.delegate = delegate instanceof RegistryOps<T> r ? r.delegate : delegate;
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate, registries);
    }

    public HolderLookup.Provider registries() { return registries; }
    public DynamicOps<T> delegate() { return delegate; }
    public <U> RegistryOps<U> withParent(DynamicOps<U> ops) { return ops == delegate ? (RegistryOps<U>) this : new RegistryOps<>(ops, registries); }

    public T empty() { return delegate.empty(); }
    public T createNumeric(Number value) { return delegate.createNumeric(value); }
    public T createByte(byte value) { return delegate.createByte(value); }
    public T createShort(short value) { return delegate.createShort(value); }
    public T createInt(int value) { return delegate.createInt(value); }
    public T createLong(long value) { return delegate.createLong(value); }
    public T createFloat(float value) { return delegate.createFloat(value); }
    public T createDouble(double value) { return delegate.createDouble(value); }
    public T createBoolean(boolean value) { return delegate.createBoolean(value); }
    public T createString(String value) { return delegate.createString(value); }
    public T createList(Stream<T> values) { return delegate.createList(values); }
    /**
     * Unlike Minecraft's RegistryOps, which extends DelegatingOps and offers owner and getter
     * lookups for registry codecs, this class has no lookup methods: it only keeps the provider
     * and forwards the listed operations to the unwrapped delegate.
     */
    public T createMap(Map<String, T> values) { return delegate.createMap(values); }
    public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
    public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
    public DataResult<Map<String, T>> getMapEntries(T input) { return delegate.getMapEntries(input); }
    public <U> U convertTo(DynamicOps<U> out, T input) { return delegate.convertTo(out instanceof RegistryOps<U> r ? r.delegate : out, input); }
}
