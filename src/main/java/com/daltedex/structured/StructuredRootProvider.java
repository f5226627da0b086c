/*
 * Supplies structured resolutions to rule evaluation through root, named and strength lookups. Two
 * factories build anonymous providers. single serves only root and an unnamed strength query.
 * named serves only named lookups and named strength queries, answering root with missing. Null
 * answers from the supplied functions are turned into absent or missing resolutions, so callers
 * never receive null.
 */
package com.daltedex.structured;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/** Contextual access to structured values owned by a rule execution context. */
public interface StructuredRootProvider {
    StructuredResolution root();
    StructuredResolution named(String name);

    /** Resolves a signal strength for the given name; missing unless a provider supplies one. */
    default StructuredResolution strength(String name) { return StructuredResolution.missing(); }

    static StructuredRootProvider single(Supplier<StructuredResolution> root) { return single(root, null); }

    static StructuredRootProvider single(Supplier<StructuredResolution> root, IntSupplier strength) {
        Objects.requireNonNull(root, "structured root supplier");
        return new StructuredRootProvider() {
            @Override public StructuredResolution root() {
                // The supplier is called on every root() call, with no caching. A null answer
                // becomes absent, whereas the named provider maps null to missing.
                StructuredResolution value = root.get();
                return value == null ? StructuredResolution.absent() : value;
            }
            @Override public StructuredResolution named(String name) { return StructuredResolution.missing(); }
            @Override public StructuredResolution strength(String name) {
                // Only the unnamed query (name == null) is answered. The integer is clamped to
                // 0..15, so 20 becomes 15 and -3 becomes 0.
                if (name != null || strength == null) return StructuredResolution.missing();
                return StructuredResolution.value(new StructuredValue.NumberValue(
                        BigDecimal.valueOf(Math.max(0, Math.min(15, strength.getAsInt()))))); }
        };
    }

    static StructuredRootProvider named(Function<String, StructuredResolution> resolver) {
        return named(resolver, null);
    }

    static StructuredRootProvider named(Function<String, StructuredResolution> resolver,
                                        Function<String, StructuredResolution> strengthResolver) {
        Objects.requireNonNull(resolver, "named structured resolver");
        return new StructuredRootProvider() {
            @Override public StructuredResolution root() { return StructuredResolution.missing(); }
            @Override public StructuredResolution named(String name) {
                StructuredResolution value = resolver.apply(name); return value == null ? StructuredResolution.missing() : value; }
            @Override public StructuredResolution strength(String name) {
                // This is the reverse of single: here a null name yields missing, and only named
                // strength queries reach the resolver.
                if (name == null || strengthResolver == null) return StructuredResolution.missing();
                StructuredResolution value = strengthResolver.apply(name);
                return value == null ? StructuredResolution.missing() : value;
            }
        };
    }
}
