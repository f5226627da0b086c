/*
 * Computes lever detent positions and applies them to drags. `positions` evaluates a rule and
 * collects every finite number within the bounds, normalized through `Bounds.normalized`, into an
 * ascending set without duplicates. `Gesture.move` then halts a drag at the first such node
 * crossed and stays halted until `reset` or `scroll`.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredValue;
import com.daltedex.structured.StructuredValueCodec;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class PanelLeverNodes {
    public static final int MAX_NODES = 128;
    private static final double EPSILON = 1.0e-9;

    private PanelLeverNodes() {}

    public static CompiledRule compile(String source, StructuredLimits limits) {
        // A blank source means no rule, which `positions` treats as having no detents.
        return source == null || source.isBlank() ? null : StructuredRuleCompiler.compileBridge(source, limits);
    }

    public static List<Double> positions(
        CompiledRule rule,
        StructuredRootProvider roots,
        StructuredLimits limits,
        PanelExpressions.Bounds bounds) {
        // No detents are produced for a missing or invalid rule, invalid bounds, or a zero-width
        // range.
        if(rule == null || !rule.valid() || !bounds.valid() || bounds.minimum() == bounds.maximum()) return List.of();
        StructuredResolution resolved = rule.evaluate(roots);
        if(!resolved.hasValue()) return List.of();
        // The `TreeSet` sorts the values ascending and removes duplicates.
        TreeSet<Double> values = new TreeSet<>();
        collect(resolved.value(), limits, bounds, values, 0);
        return List.copyOf(values);
    }

    private static void collect(StructuredValue value, StructuredLimits limits, PanelExpressions.Bounds bounds, Set<Double> output, int depth) {
        // Limits recursion depth to four and total nodes to 128.
        if(depth > 4 || output.size() >= MAX_NODES) return;
        if(value instanceof StructuredValue.NumberValue number) {
            add(number.value().doubleValue(), bounds, output);
            return;
        }
        if(value instanceof StructuredValue.ArrayValue array) {
            // Only the first 128 elements of an array are visited, and each may itself be an array
            // or a string.
            for(int index = 0; index < Math.min(MAX_NODES, array.values().size()); index++) collect(array.values().get(index), limits, bounds, output, depth + 1);
            return;
        }
        if(!(value instanceof StructuredValue.StringValue text)) return;
        String source = text.value().strip();
        String json = source.startsWith("[") ? source : "[" + source + "]";
        StructuredResolution parsed = StructuredValueCodec.parseJson(json, limits);
        // A bracketed string that fails to parse, such as "[1],[2]", is retried wrapped in an
        // outer array.
        if(!parsed.hasValue() && source.startsWith("[")) parsed = StructuredValueCodec.parseJson("[" + source + "]", limits);
        if(parsed.hasValue()) {
            collect(parsed.value(), limits, bounds, output, depth + 1);
            return;
        }
        // Fallback tokenizing on whitespace, commas or semicolons, including full-width forms.
        // Tokens that fail to parse are skipped one by one.
        String[] parts = source.replace('[', ' ').replace(']', ' ').strip().split("[\\s,，;；]+", MAX_NODES + 1);
        for(int index = 0; index < Math.min(MAX_NODES, parts.length); index++) {
            try { add(Double.parseDouble(parts[index]), bounds, output); } catch(NumberFormatException ignored) {}
        }
    }

    private static void add(double value, PanelExpressions.Bounds bounds, Set<Double> output) {
        // Values outside the bounds are discarded, not clamped. With bounds 0..10, a value of 12
        // is dropped.
        if(!Double.isFinite(value) || value < bounds.minimum() || value > bounds.maximum()) return;
        output.add(bounds.normalized(value));
    }

    /** Stops a drag at the first node it crosses and holds it there until the gesture is reset. */
    public static final class Gesture {
        private boolean stopped;

        public void reset() {
            stopped = false;
        }

        public double scroll(double current, double target) {
            if(!Double.isFinite(target)) return current;
            // Scrolling clears any stop, so the lever jumps straight to the clamped target.
            reset();
            return Math.clamp(target, 0, 1);
        }

        public double move(double current, double target, List<Double> positions) {
            if(stopped || !Double.isFinite(target)) return current;
            target = Math.clamp(target, 0, 1);
            // With no nodes, or a move within 1e-9, the target is returned unchanged and the
            // gesture does not stop.
            if(positions.isEmpty() || Math.abs(target - current) <= EPSILON) return target;
            boolean increasing = target > current;
            double stop = target;
            boolean found = false;
            for(double position : positions) {
                // A node at the current position is skipped so a lever resting on a detent can
                // leave it.
                if(!Double.isFinite(position) || position < 0 || position > 1 || Math.abs(position - current) <= EPSILON) continue;
                boolean between = increasing ? position > current && position <= target : position < current && position >= target;
                // Picks the node nearest to the current position in the direction of travel. For
                // example, from 0.8 to 0.1 with nodes [0.25, 0.5, 0.75], the result is 0.75.
                if(between && (!found || (increasing ? position < stop : position > stop))) {
                    stop = position;
                    found = true;
                }
            }
            // Once a node is hit, later `move` calls return the current value until `reset`.
            stopped = found;
            return stop;
        }
    }
}
