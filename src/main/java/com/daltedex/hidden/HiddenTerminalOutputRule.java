/*
 * Evaluates user-written structured rules against a channel value, either as display text or as a
 * signal strength from 0 to 15, and checks rule sources for validity. Both evaluation paths read
 * the enabled flag, the configuration revision and a limits snapshot, and drop every cached rule
 * when the revision changes. They then compile through a separate cache per rule kind and evaluate
 * against a provider that exposes the value and the strength as the rule's root. The two caches
 * are shared static maps, kept near a combined size of 256.
 */
package com.daltedex.hidden;

import com.daltedex.api.channel.ChannelValue;
import com.daltedex.mailbox.SignalActivationRuntime;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredProjection;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredRulesConfig;
import com.daltedex.structured.StructuredValueCodec;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Applies a terminal or mailbox rule to a channel value.
 *
 * <p>Compiled rules are cached per configuration revision and limits.  Any
 * failure while compiling or evaluating a rule yields an empty result instead
 * of propagating.
 */
public final class HiddenTerminalOutputRule {
    /**
     * This bound covers both caches combined. trimCache runs after each insert, so concurrent
     * callers can briefly see more entries than this.
     */
    private static final int MAX_COMPILED_RULES = 256;
    /**
     * Input rules and strength rules are compiled by different compiler methods, so the same
     * source text is cached once in each map.
     */
    private static final ConcurrentMap<CacheKey, CompiledRule> COMPILED = new ConcurrentHashMap<>();
    private static final ConcurrentMap<CacheKey, CompiledRule> STRENGTH_COMPILED = new ConcurrentHashMap<>();
    /**
     * Long.MIN_VALUE marks that no revision has been seen yet, so the first call clears the
     * still-empty caches and records the current revision.
     */
    private static volatile long cacheRevision = Long.MIN_VALUE;

    private HiddenTerminalOutputRule() {}

    public static String apply(String source, ChannelValue value) {
        return apply(source, value, 0);
    }

    /**
     * strength becomes the rule's root strength. The two-argument overload passes 0.
     */
    public static String apply(String source, ChannelValue value, int strength) {
        if (source == null || source.isBlank()) return "";
        try {
            if (!StructuredRulesConfig.enabled()) return "";
            long revision = StructuredRulesConfig.configurationRevision();
            StructuredLimits limits = StructuredRulesConfig.snapshotLimits();
            invalidateIfNeeded(revision);
            CacheKey key = new CacheKey(source, revision, limits);
            // Compiles only on a cache miss. A failing compile throws out of computeIfAbsent and
            // is turned into "" by the catch below.
            CompiledRule rule = COMPILED.computeIfAbsent(key,
                    ignored -> StructuredRuleCompiler.compileSingleInput(source, limits));
            trimCache();
            if (!rule.valid()) return "";
            // A null value is exposed as an absent root. Otherwise the native view is built inside
            // the supplier, when the provider requests it.
            StructuredRootProvider provider = StructuredRootProvider.single(() -> value == null
                    ? StructuredResolution.absent() : nativeView(value, limits), () -> strength);
            StructuredProjection.Result projected = rule.evaluateWireless(provider);
            if (!projected.present()) return "";
            return AFNWirelessValue.asText(projected.value().orElseThrow());
        } catch (RuntimeException | LinkageError ignored) {
            return "";
        }
    }

    public static String evaluate(String source, ChannelValue value) { return apply(source, value); }

    /**
     * Native terminal row value -> structured rule -> signal-strength number.
     * A blank rule passes the received strength through; disabled rules,
     * invalid rules and rules reading the root strength yield zero.
     */
    public static int outputStrength(String source, ChannelValue value, int receivedStrength) {
        // Clamps to 0..15 first, so 20 becomes 15 and -3 becomes 0. A zero result returns 0 at
        // once, even for a blank rule.
        int received = Math.max(0, Math.min(15, receivedStrength));
        if (received == 0) return 0;
        if (source == null || source.isBlank()) return received;
        try {
            if (!StructuredRulesConfig.enabled()) return 0;
            long revision = StructuredRulesConfig.configurationRevision();
            StructuredLimits limits = StructuredRulesConfig.snapshotLimits();
            invalidateIfNeeded(revision);
            CacheKey key = new CacheKey(source, revision, limits);
            CompiledRule rule = STRENGTH_COMPILED.computeIfAbsent(key,
                    ignored -> StructuredRuleCompiler.compileSingleSignalStrength(source, limits));
            trimCache();
            // A strength rule that reads the root strength yields 0, even though received is
            // supplied to the provider below.
            if (!rule.valid() || rule.usesRootStrength()) return 0;
            StructuredRootProvider provider = StructuredRootProvider.single(() -> value == null
                    ? StructuredResolution.absent() : nativeView(value, limits), () -> received);
            return SignalActivationRuntime.numericStrength(rule.evaluate(provider));
        } catch (RuntimeException | LinkageError ignored) {
            return 0;
        }
    }

    /**
     * Compiles fresh without touching the caches and ignores the enabled flag. A blank source
     * counts as valid because outputStrength passes the strength straight through for it.
     */
    public static boolean validOutputStrength(String source) {
        if (source == null || source.isBlank()) return true;
        try {
            StructuredLimits limits = StructuredRulesConfig.snapshotLimits();
            CompiledRule rule = StructuredRuleCompiler.compileSingleSignalStrength(source, limits);
            return rule.valid() && !rule.usesRootStrength();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Shares the input-rule cache with apply. This method has no try block, so a compile or config
     * exception propagates to the caller instead of becoming false.
     */
    public static boolean readsStrength(String source) {
        if (source == null || source.isBlank() || !StructuredRulesConfig.enabled()) return false;
        long revision = StructuredRulesConfig.configurationRevision();
        StructuredLimits limits = StructuredRulesConfig.snapshotLimits();
        invalidateIfNeeded(revision);
        CompiledRule rule = COMPILED.computeIfAbsent(new CacheKey(source, revision, limits),
                ignored -> StructuredRuleCompiler.compileSingleInput(source, limits));
        trimCache();
        return rule.valid() && rule.usesRootStrength();
    }

    private static StructuredResolution nativeView(ChannelValue value, StructuredLimits limits) {
        // The switch covers the three ChannelValue cases. Real and Text views are bounded by
        // limits; the Bool view takes none.
        return switch (value) {
            case ChannelValue.Real real -> StructuredValueCodec.viewReal(real.components(), limits);
            case ChannelValue.Text text -> StructuredValueCodec.viewText(text.value(), limits);
            case ChannelValue.Bool bool -> StructuredValueCodec.viewBoolean(bool.value());
        };
    }

    /**
     * A volatile read skips the lock in the common case. The re-check under the class lock ensures
     * only one thread clears the caches for a new revision, and the new revision is published only
     * after both maps are empty.
     */
    private static void invalidateIfNeeded(long revision) {
        long previous = cacheRevision;
        if (previous == revision) return;
        synchronized (HiddenTerminalOutputRule.class) {
            if (cacheRevision != revision) {
                COMPILED.clear();
                STRENGTH_COMPILED.clear();
                cacheRevision = revision;
            }
        }
    }

    /**
     * Evicts in map iteration order, not by age, and drains the input cache before the strength
     * cache. For example, with 200 input and 60 strength entries, four input entries are removed.
     */
    private static void trimCache() {
        if (COMPILED.size() + STRENGTH_COMPILED.size() <= MAX_COMPILED_RULES) return;
        for (CacheKey candidate : COMPILED.keySet()) {
            COMPILED.remove(candidate);
            if (COMPILED.size() + STRENGTH_COMPILED.size() <= MAX_COMPILED_RULES) return;
        }
        for (CacheKey candidate : STRENGTH_COMPILED.keySet()) {
            STRENGTH_COMPILED.remove(candidate);
            if (COMPILED.size() + STRENGTH_COMPILED.size() <= MAX_COMPILED_RULES) return;
        }
    }

    /**
     * Limits are part of the key, so changed limits force a recompile even within one revision.
     * Both apply paths have already rejected a null source before building a key.
     */
    private record CacheKey(String source, long revision, StructuredLimits limits) {
        private CacheKey {
            Objects.requireNonNull(source, "rule source"); Objects.requireNonNull(limits, "structured limits");
        }
    }
}
