/*
 * Compiles a panel's expression sources (lower bound, upper bound, signal strength and an optional
 * condition) into a Program, and evaluates them against named wireless values. Config normalizes
 * the raw strings, compile builds the Program, and context wraps a name resolver as the
 * StructuredRootProvider the compiled rules read from. That provider caches each name's lookup and
 * decoded view for its lifetime. Bounds turns the two bound results into a range used to clamp,
 * normalize and interpolate values.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.network.AFNWirelessValue;
import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredValue;
import com.daltedex.structured.StructuredValueCodec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public final class PanelExpressions {
    private PanelExpressions() {}

    public enum Field { LOWER, UPPER, STRENGTH, CONDITION }

    public record Config(String lower, String upper, String strength, String condition) {
        public static final Config DEFAULTS = new Config("0", "100", "15", "");

        /**
         * Null or blank numeric sources fall back to their defaults, and a null condition becomes
         * the empty string, which Program treats as no condition. All sources are stripped, so
         * configs differing only in surrounding whitespace are equal.
         */
        public Config {
            lower = source(lower, "0");
            upper = source(upper, "100");
            strength = source(strength, "15");
            condition = condition == null ? "" : condition.strip();
        }

        private static String source(String value, String fallback) {
            return value == null || value.isBlank() ? fallback : value.strip();
        }
    }

    public record Source(AFNWirelessValue value, int strength) {
        /**
         * Strengths outside 0..15 are clamped, e.g. 20 becomes 15 and -3 becomes 0.
         */
        public Source { strength = Math.clamp(strength, 0, 15); }
    }

    public record Bounds(double minimum, double maximum, boolean valid) {
        public Bounds {
            // The valid flag passed in can only be narrowed: non-finite or reversed limits force
            // it false even when the caller passes true.
            valid &= Double.isFinite(minimum) && Double.isFinite(maximum) && minimum <= maximum;
        }

        public double clamp(double value) {
            // Invalid bounds clamp everything to 0; a non-finite input maps to the minimum.
            return valid ? Math.clamp(Double.isFinite(value) ? value : minimum, minimum, maximum) : 0D;
        }

        public double normalized(double value) {
            // An empty range gives 0 instead of dividing by zero.
            if (!valid || minimum == maximum) return 0D;
            double clamped = clamp(value);
            double span = maximum - minimum;
            // When maximum - minimum overflows to infinity, every term is halved before dividing.
            // For example, minimum -Double.MAX_VALUE, maximum Double.MAX_VALUE and value 0 give
            // (MAX/2) / MAX = 0.5.
            double progress = Double.isFinite(span)
                ? (clamped - minimum) / span : (clamped * 0.5D - minimum * 0.5D) / (maximum * 0.5D - minimum * 0.5D);
            return Math.clamp(progress, 0D, 1D);
        }

        public double valueAt(double normalized) {
            if (!valid) return 0D;
            double amount = Math.clamp(Double.isFinite(normalized) ? normalized : 0D, 0D, 1D);
            // Non-finite fractions count as 0 and fractions are clamped to 0..1, and the final
            // clamp stops rounding in the blend from leaving the range. On 10..20, a fraction of
            // 0.25 gives 12.5.
            return clamp(minimum * (1D - amount) + maximum * amount);
        }

        /**
         * Integer output rounds half away from zero through BigDecimal, so 12.5 becomes 13 and
         * -12.5 becomes -13.
         */
        public double outputAt(double normalized, boolean integerOutput) {
            double value = valueAt(normalized);
            return integerOutput
                ? BigDecimal.valueOf(value).setScale(0, RoundingMode.HALF_UP).doubleValue() : value;
        }
    }

    public static Program compile(Config config, StructuredLimits limits) {
        return new Program(Objects.requireNonNull(config), Objects.requireNonNull(limits));
    }

    /**
     * The provider memoizes resolver answers and decoded views in plain maps for as long as it
     * lives, so changed sources are only seen through a new provider.
     */
    public static StructuredRootProvider context(Function<String, Source> resolver,
                                                 StructuredLimits limits) {
        Objects.requireNonNull(resolver); Objects.requireNonNull(limits);
        return new StructuredRootProvider() {
            private final Map<String, Source> sources = new HashMap<>();
            private final Map<String, StructuredValueCodec.LazyView> views
                = new HashMap<>();

            private Source source(String name) {
                // Checking containsKey rather than null caches a null resolver answer too, so an
                // unknown name is resolved only once.
                if (!sources.containsKey(name)) sources.put(name, resolver.apply(name));
                return sources.get(name);
            }

            // Rules can only read named roots; the unnamed root is always missing.
            @Override public StructuredResolution root() { return StructuredResolution.missing(); }

            @Override public StructuredResolution named(String name) {
                if (name == null) return StructuredResolution.missing();
                Source source = source(name);
                if (source == null) return StructuredResolution.missing();
                // A known source without a value resolves as absent, which is distinct from an
                // unknown name, which resolves as missing.
                if (source.value() == null) return StructuredResolution.absent();
                // Each name's wireless value is wrapped in a lazy view once and reused by later
                // reads.
                return views.computeIfAbsent(name,
                    ignored -> StructuredValueCodec.lazyWireless(source.value(), limits)).get();
            }

            @Override public StructuredResolution strength(String name) {
                if (name == null) return StructuredResolution.missing();
                // Strength needs only a known source, not a value, and is reported as a number in
                // 0..15.
                Source source = source(name);
                return source == null ? StructuredResolution.missing()
                    : StructuredResolution.value(new StructuredValue.NumberValue(
                        BigDecimal.valueOf(source.strength())));
            }
        };
    }

    public static final class Program {
        private final Config config;
        private final Map<Field, CompiledRule> rules;
        private final Set<Field> invalid;

        /**
         * The three numeric fields are always compiled, so rules.get never returns null for them
         * and number needs no null check. The condition uses the condition compiler and is
         * compiled only when its source is non-empty.
         */
        private Program(Config config, StructuredLimits limits) {
            this.config = config;
            EnumMap<Field, CompiledRule> compiled = new EnumMap<>(Field.class);
            compiled.put(Field.LOWER,
                StructuredRuleCompiler.compileBridgeSignalStrength(config.lower(), limits));
            compiled.put(Field.UPPER,
                StructuredRuleCompiler.compileBridgeSignalStrength(config.upper(), limits));
            compiled.put(Field.STRENGTH,
                StructuredRuleCompiler.compileBridgeSignalStrength(config.strength(), limits));
            if (!config.condition().isEmpty()) {
                compiled.put(Field.CONDITION,
                    StructuredRuleCompiler.compileBridgeCondition(config.condition(), limits));
            }
            // Every field whose rule failed to compile is recorded, and valid() is true only when
            // this set is empty.
            EnumSet<Field> invalidFields = EnumSet.noneOf(Field.class);
            compiled.forEach((field, rule) -> {
                if (!rule.valid()) invalidFields.add(field);
            });
            this.rules = Map.copyOf(compiled);
            this.invalid = Set.copyOf(invalidFields);
        }

        public Config config() { return config; }
        public boolean valid() { return invalid.isEmpty(); }
        public Set<Field> invalidFields() { return invalid; }
        public CompiledRule rule(Field field) { return rules.get(field); }
        public boolean hasCondition() { return rules.containsKey(Field.CONDITION); }
        /**
         * Only value roots are listed here; strength references are visible only through
         * affectedBy.
         */
        public Set<String> dependencies(Field field) {
            CompiledRule rule = rules.get(field);
            return rule == null ? Set.of() : Set.copyOf(rule.referencedRoots());
        }

        /**
         * True when the field's rule reads name as a value (if value is set) or as a strength (if
         * strength is set); a field without a rule, such as an absent condition, is never
         * affected.
         */
        public boolean affectedBy(Field field, String name, boolean value, boolean strength) {
            CompiledRule rule = rules.get(field);
            return rule != null && ((value && rule.referencedRoots().contains(name))
                || (strength && rule.referencedStrengthRoots().contains(name)));
        }

        /**
         * A NaN from either rule makes the Bounds invalid through its constructor.
         */
        public Bounds bounds(StructuredRootProvider roots) {
            double minimum = number(rules.get(Field.LOWER), roots);
            double maximum = number(rules.get(Field.UPPER), roots);
            return new Bounds(minimum, maximum, true);
        }

        public int signalStrength(StructuredRootProvider roots) {
            double value = number(rules.get(Field.STRENGTH), roots);
            // Non-finite results give 0, and other results are clamped to 0..15 and then
            // truncated, so 7.9 becomes 7 and 20 becomes 15.
            return Double.isFinite(value) ? (int) Math.clamp(value, 0D, 15D) : 0;
        }

        /**
         * Without a condition the program is never active; otherwise only a boolean true counts,
         * so numbers, missing values and absent values all give false.
         */
        public boolean active(StructuredRootProvider roots) {
            CompiledRule rule = rules.get(Field.CONDITION);
            if (rule == null) return false;
            StructuredResolution result = rule.evaluate(roots);
            return result.hasValue() && result.value() instanceof StructuredValue.BooleanValue flag && flag.value();
        }

        private static double number(CompiledRule rule, StructuredRootProvider roots) {
            StructuredResolution result = rule.evaluate(roots);
            if (!result.hasValue() || !(result.value() instanceof StructuredValue.NumberValue numeric))
                return Double.NaN;
            double number = numeric.value().doubleValue();
            // Missing or non-number results, and nonzero values that underflow to 0.0, become NaN.
            return number == 0D && numeric.value().signum() != 0 ? Double.NaN : number;
        }
    }
}
