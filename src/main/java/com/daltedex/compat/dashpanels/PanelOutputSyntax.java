/*
 * Turns a panel output expression into one of three modes, chosen once at construction, and
 * produces output values from it; only compiled expressions report dependencies.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.network.AFNWirelessValue;
import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleCompiler;

import java.util.HashSet;
import java.util.Set;

// Panel output expression: blank passes the raw value through, text without ${ is a literal.
public final class PanelOutputSyntax {
    private final CompiledRule rule;
    private final AFNWirelessValue literal;
    private final boolean passthrough;
    private final Set<String> dependencies;

    public PanelOutputSyntax(String expression, StructuredLimits limits) {
        // A null expression is treated as blank, so it passes values through.
        var source = expression == null ? "" : expression;
        passthrough = source.isBlank();
        literal = !passthrough && !source.contains("${") ? new AFNWirelessValue.Text(source) : null;
        rule = !passthrough && literal == null ? StructuredRuleCompiler.compileBridge(source, limits) : null;
        // Pass-through and literal modes depend on no roots.
        if (rule == null) dependencies = Set.of();
        else {
            var names = new HashSet<String>(rule.referencedRoots());
            names.addAll(rule.referencedStrengthRoots());
            dependencies = Set.copyOf(names);
        }
    }

    public Set<String> dependencies() { return dependencies; }

    public AFNWirelessValue evaluate(
        AFNWirelessValue matching, StructuredRootProvider context, boolean active) {
        if (passthrough) return matching;
        if (literal != null) return literal;
        // Compiled rules are evaluated only while active and valid; otherwise, and when the rule
        // yields no value, the result is null.
        return active && rule.valid() ? rule.evaluateWireless(context).value().orElse(null) : null;
    }
}
