/*
 * Keeps a table of rule entries keyed by input id, rebuilt by update and evaluated lazily by
 * output. update reuses an entry's compiled rule while its syntax and the limits stay the same,
 * and compiles a new one otherwise; blank syntax means no rule, so the raw value passes through.
 * evaluate caches each result. While a rule runs, references to other entries by name are resolved
 * by evaluating those entries recursively, and the evaluating flag turns a loop into a
 * cyclic-reference diagnostic. The names map gives rules access to sibling inputs, and the first
 * input with a given name wins.
 */
package com.daltedex.item;

import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.UnifiedChannelValueInput;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredProjection;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredValue;
import com.daltedex.structured.StructuredValueCodec;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** UUID-keyed holder-local rules. */
public final class PortableMapTerminalRules {

    /**
     * Record equality covers every component, including received, so update rebuilds whenever any
     * field of any input differs.
     */
    public record Input(UUID id, String name, AFNWirelessValue raw, String syntax, int strength,
                        AFNWirelessValue received) {
        /**
         * Leaves received null, so a named lookup of a rule-less input falls back to its raw
         * value.
         */
        public Input(UUID id, String name, AFNWirelessValue raw, String syntax, int strength) {
            this(id, name, raw, syntax, strength, null);
        }
    }

    /**
     * Mutable cache slot. input is replaced when the syntax is unchanged, rule is null for blank
     * syntax, result is null until evaluated, and evaluating is true only while this entry's rule
     * runs.
     */
    private static final class Entry {
        Input input;
        final CompiledRule rule;
        StructuredProjection.Result result;
        boolean evaluating;

        Entry(Input input, CompiledRule rule) {
            this.input = input;
            this.rule = rule;
        }
    }

    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    /**
     * Maps each non-blank name to the first entry carrying it; it is cleared and refilled together
     * with entries.
     */
    private final Map<String, Entry> names = new LinkedHashMap<>();
    private StructuredLimits limits;
    private List<Input> inputs = List.of();

    public void update(List<Input> next, StructuredLimits nextLimits) {
        // Returns early only when both the limits and the whole input list are equal by value.
        if (Objects.equals(limits, nextLimits) && inputs.equals(next)) {
            return;
        }
        // Computed before limits is overwritten; a null nextLimits then throws from
        // requireNonNull.
        boolean changedLimits = !Objects.equals(limits, nextLimits);
        limits = Objects.requireNonNull(nextLimits);
        // Snapshot taken so old entries can still be found after both maps are cleared.
        Map<UUID, Entry> previous = new LinkedHashMap<>(entries);
        entries.clear();
        names.clear();
        for (Input input : next) {
            Entry entry = previous.get(input.id());
            // The compiled rule depends on both syntax and limits. A new id, changed limits or
            // different syntax each force a recompile, while the same syntax under equal limits
            // keeps the old CompiledRule.
            if (entry == null || changedLimits || !entry.input.syntax().equals(input.syntax())) {
                entry = new Entry(input, input.syntax().isBlank() ? null
                        : StructuredRuleCompiler.compileMulti(input.syntax(), limits));
            } else {
                // The cached result is dropped because raw, strength or received, or any entry
                // this rule names, may have changed.
                entry.input = input;
                entry.result = null;
                entry.evaluating = false;
            }
            entries.put(input.id(), entry);
            if (!input.name().isBlank()) {
                // If two inputs are both named "a", references to "a" resolve to the earlier one
                // in the list.
                names.putIfAbsent(input.name(), entry);
            }
        }
        inputs = List.copyOf(next);
    }

    public StructuredProjection.Result output(UUID id) {
        Entry entry = entries.get(id);
        // An unknown id gets an empty MISSING_PATH result, which is not cached.
        return entry == null ? unavailable(StructuredDiagnostic.MISSING_PATH) : evaluate(entry);
    }

    private StructuredProjection.Result evaluate(Entry entry) {
        // A cached result lasts until the next update that rebuilds or resets this entry.
        if (entry.result != null) {
            return entry.result;
        }
        // Reached when a reference chain leads back to an entry that is still running. If A names
        // B and B names A, B's lookup of A gets CYCLIC_REFERENCE, and B's named() turns that into
        // an error resolution.
        if (entry.evaluating) {
            return unavailable(StructuredDiagnostic.CYCLIC_REFERENCE);
        }
        if (entry.rule == null) {
            // A null raw value gives an empty Optional with no diagnostic.
            return entry.result = new StructuredProjection.Result(Optional.ofNullable(entry.input.raw()),
                    StructuredDiagnostic.NONE, "");
        }
        // The flag is set before the rule runs. finally clears it even if the rule throws, and
        // because result then stays null, a later call retries.
        entry.evaluating = true;
        try {
            entry.result = entry.rule.evaluateWireless(new StructuredRootProvider() {
                @Override
                public StructuredResolution root() {
                    return StructuredValueCodec.viewWireless(entry.input.raw(), limits);
                }

                @Override
                public StructuredResolution named(String name) {
                    Entry target = names.get(name);
                    if (target == null) {
                        return StructuredResolution.missing();
                    }
                    // A self-reference by name resolves to the entry's own raw value instead of
                    // counting as a cycle.
                    if (target == entry) {
                        return root();
                    }
                    // A rule-less target with a received value exposes received. Without one, it
                    // falls through to evaluate, which returns its raw value.
                    if (target.rule == null && target.input.received() != null) {
                        return StructuredValueCodec.viewWireless(target.input.received(), limits);
                    }
                    StructuredProjection.Result value = evaluate(target);
                    // A failed target passes its diagnostic and detail up to the referencing rule.
                    if (value.diagnostic() != StructuredDiagnostic.NONE) {
                        return StructuredResolution.error(value.diagnostic(), value.detail());
                    }
                    // An empty result is viewed as null.
                    return StructuredValueCodec.viewWireless(value.value().orElse(null), limits);
                }

                @Override
                public StructuredResolution strength(String name) {
                    // A null name means the strength of the entry being evaluated.
                    Entry target = name == null ? entry : names.get(name);
                    return target == null ? StructuredResolution.missing()
                            : StructuredResolution.value(new StructuredValue.NumberValue(
                            BigDecimal.valueOf(target.input.strength())));
                }
            });
            return entry.result;
        } finally {
            entry.evaluating = false;
        }
    }

    /**
     * Parses text into a wireless value. Absent input and value kinds other than real, boolean or
     * text give null.
     */
    public static AFNWirelessValue parseInput(String source) {
        UnifiedChannelValueInput.Parsed parsed = UnifiedChannelValueInput.parse(source);
        if (!parsed.present()) {
            return null;
        }
        return switch (parsed.value()) {
            case InformationValue.RealValue real -> new AFNWirelessValue.Real(real.values());
            case InformationValue.BooleanValue bool -> new AFNWirelessValue.Bool(bool.value());
            case InformationValue.TextValue text -> new AFNWirelessValue.Text(text.value());
            default -> null;
        };
    }

    /**
     * Text values are formatted through UnifiedChannelValueInput; every other value uses
     * AFNWirelessValue.asText.
     */
    static String retainedInput(AFNWirelessValue value) {
        return value instanceof AFNWirelessValue.Text text
                ? UnifiedChannelValueInput.format(new InformationValue.TextValue(text.value()))
                : AFNWirelessValue.asText(value);
    }

    private static StructuredProjection.Result unavailable(StructuredDiagnostic diagnostic) {
        return new StructuredProjection.Result(Optional.empty(), diagnostic, "");
    }
}
