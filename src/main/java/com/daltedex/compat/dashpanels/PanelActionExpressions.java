/*
 * Compiles an action's content text and signal-strength text into rules once, then evaluates them
 * against a root provider to produce a wireless value and a strength from 0 to 15. Content without
 * "${" is kept as a fixed text value, and a missing or blank strength defaults to the expression
 * "15". dependencies() reports every root name either rule reads. evaluate returns an Output with
 * a null value and strength 0 when the action is disabled and has any expression, when the content
 * yields no value, or when the strength is not a finite number.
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

import java.util.HashSet;
import java.util.Set;

/** Compiles and evaluates one Dashpanels action's content and signal-strength expressions. */
public final class PanelActionExpressions {
    /**
     * Exactly one of literal and content is non-null: literal holds the fixed text whenever
     * content was not compiled.
     */
    private final AFNWirelessValue literal;
    private final CompiledRule content;
    private final CompiledRule strength;
    private final StructuredLimits limits;
    private final boolean strengthExpression;
    private final Set<String> dependencies;

    public PanelActionExpressions(String content, String strength, StructuredLimits limits) {
        this.limits = limits;
        String text = content == null ? "" : content;
        String numeric = strength == null || strength.isBlank() ? "15" : strength;
        this.content = text.contains("${")
                ? StructuredRuleCompiler.compileBridge(text, limits) : null;
        literal = this.content == null ? new AFNWirelessValue.Text(text) : null;
        this.strength = StructuredRuleCompiler.compileBridgeSignalStrength(numeric, limits);
        // Only a strength containing "${" counts as an expression; the default "15" does not, so a
        // literal strength alone never blocks output while disabled.
        strengthExpression = numeric.contains("${");
        Set<String> names = new HashSet<>();
        if (this.content != null) {
            names.addAll(this.content.referencedRoots());
            names.addAll(this.content.referencedStrengthRoots());
        }
        names.addAll(this.strength.referencedRoots());
        names.addAll(this.strength.referencedStrengthRoots());
        // Set.copyOf freezes the union, so callers cannot alter the dependencies.
        dependencies = Set.copyOf(names);
    }

    public Set<String> dependencies() {
        return dependencies;
    }

    /** Evaluates without binding the produced value to a name. */
    public Output evaluate(StructuredRootProvider context, boolean enabled) {
        return evaluate(context, enabled, null);
    }

    /** Evaluates with selfName bound to the produced value while computing signal strength. */
    public Output evaluate(StructuredRootProvider context, boolean enabled, String selfName) {
        // A disabled action with any expression yields nothing, while one whose content and
        // strength are both literal still evaluates normally.
        if (!enabled && (content != null || strengthExpression)) {
            return new Output(null, 0);
        }
        AFNWirelessValue value = content == null ? literal
                : content.evaluateWireless(context).value().orElse(null);
        if (value == null) {
            return new Output(null, 0);
        }
        StructuredRootProvider strengthContext = context;
        // The context is wrapped only when the strength rule references selfName; that name then
        // reads a lazily encoded view of the value just produced, while every other name and every
        // strength lookup goes to the original context.
        if (selfName != null && strength.references(selfName)) {
            StructuredValueCodec.LazyView current =
                    StructuredValueCodec.lazyWireless(value, limits);
            strengthContext = StructuredRootProvider.named(
                    name -> selfName.equals(name) ? current.get() : context.named(name), context::strength);
        }
        StructuredResolution number = strength.evaluate(strengthContext);
        if (!number.hasValue() || !(number.value() instanceof StructuredValue.NumberValue n)) {
            return new Output(null, 0);
        }
        // After the finiteness check, the value is clamped to 0..15 and truncated by the cast,
        // e.g. 7.9 gives 7, 20 gives 15 and -3 gives 0.
        double signal = n.value().doubleValue();
        // Non-finite strengths produce no output.
        return Double.isFinite(signal)
                ? new Output(value, (int) Math.clamp(signal, 0.0, 15.0))
                : new Output(null, 0);
    }

    public record Output(AFNWirelessValue value, int strength) {
        public boolean ready() {
            return value != null;
        }
    }
}
