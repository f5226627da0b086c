/*
 * Compiles three panel-map expressions, rotation, scale and a fixed text, and evaluates them
 * against a root provider, replacing non-numeric or out-of-range numbers with the caller's
 * fallback. The union of roots referenced by the compiled rules is exposed through dependencies.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredValue;
import com.daltedex.structured.StructuredValueCodec;

import java.util.HashSet;
import java.util.Set;

public final class PanelMapProgram {
    private final CompiledRule rotation;
    private final CompiledRule scale;
    private final CompiledRule fixed;
    private final String literal;
    private final StructuredLimits limits;
    private final Set<String> dependencies;

    public PanelMapProgram(String rotation, String scale, String fixed, StructuredLimits limits) {
        // A blank rotation compiles as "0" and a blank scale as "64"; the arguments must be
        // non-null, since isBlank and contains are called on them.
        this.rotation = StructuredRuleCompiler.compileBridgeSignalStrength(rotation.isBlank() ? "0" : rotation, limits);
        this.scale = StructuredRuleCompiler.compileBridgeSignalStrength(scale.isBlank() ? "64" : scale, limits);
        this.fixed = fixed.contains("${")
            ? StructuredRuleCompiler.compileBridge(fixed, limits) : null;
        this.literal = fixed;
        this.limits = limits;
        var names = new HashSet<String>();
        add(names, this.rotation);
        add(names, this.scale);
        if (this.fixed != null) add(names, this.fixed);
        dependencies = Set.copyOf(names);
    }

    public Set<String> dependencies() { return dependencies; }

    public double rotation(StructuredRootProvider context, double fallback) {
        var value = number(rotation, context);
        // IEEEremainder folds the angle into -180 to 180 degrees, so 270 becomes -90 and 400
        // becomes 40.
        return Double.isFinite(value) ? Math.IEEEremainder(value, 360.0D) : fallback;
    }

    public double scale(StructuredRootProvider context, double fallback) {
        var value = number(scale, context);
        // A missing or non-numeric result arrives as NaN and falls back just like a value outside
        // 0.001 to 60,000,000.
        return Double.isFinite(value) && value >= 0.001D && value <= 60_000_000D ? value : fallback;
    }

    public String fixed(StructuredRootProvider context) {
        // Text without ${ was never compiled and is returned as written.
        if (fixed == null) return literal;
        StructuredResolution resolved = fixed.evaluate(context);
        if (!resolved.hasValue()) return "";
        if (resolved.value() instanceof StructuredValue.StringValue text) return text.value();
        // Non-string values are rendered as stable JSON; a value that cannot be encoded yields an
        // empty string, as does a rule with no value.
        var encoded = StructuredValueCodec.stableJson(resolved.value(), limits, false);
        return encoded.valid() ? encoded.text() : "";
    }

    private static void add(Set<String> names, CompiledRule rule) {
        names.addAll(rule.referencedRoots());
        names.addAll(rule.referencedStrengthRoots());
    }

    private static double number(CompiledRule rule, StructuredRootProvider context) {
        StructuredResolution resolved = rule.evaluate(context);
        return resolved.hasValue() && resolved.value() instanceof StructuredValue.NumberValue number
            ? number.value().doubleValue() : Double.NaN;
    }
}
