// Stand-in for DataFixerUpper: a serialized value together with its format.
package com.mojang.serialization;

/**
 * Lacks DataFixerUpper's Dynamic accessors for fields and numbers.
 */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;
    public Dynamic(DynamicOps<T> ops, T value) { this.ops = ops; this.value = value == null ? ops.empty() : value; }
    public Dynamic(DynamicOps<T> ops) { this(ops, ops.empty()); }
    public DynamicOps<T> getOps() { return ops; }
    public T getValue() { return value; }
    public <U> Dynamic<U> convert(DynamicOps<U> out) { return new Dynamic<>(out, ops.convertTo(out, value)); }
}
