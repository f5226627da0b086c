/*
 * Evaluates four compiled expressions (a lower bound, an upper bound and two node positions) into
 * a State that splits a value range into three bands. The constructor compiles the sources once
 * and records every root they read, as values or as strengths. evaluate reads those roots, falling
 * back to the previous bounds or to third-points when a result is unusable, and State then clamps
 * and orders the nodes. segmentFill converts a normalized level into the fill of one segment of a
 * column.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredValue;

import java.util.HashSet;
import java.util.Set;

public final class PanelEnergyColumnProgram {
    public record State(PanelExpressions.Bounds bounds, double firstNode, double secondNode) {
        public static final State DEFAULTS = new State(new PanelExpressions.Bounds(0.0D, 100.0D, true),
            100.0D / 3.0D, 200.0D / 3.0D);

        /**
         * Invalid bounds throw; otherwise both nodes are clamped into range and swapped if
         * reversed, so firstNode <= secondNode always holds. A non-finite node clamps to the
         * minimum.
         */
        public State {
            if (!bounds.valid()) throw new IllegalArgumentException("Invalid energy column bounds");
            firstNode = bounds.clamp(firstNode);
            secondNode = bounds.clamp(secondNode);
            if (firstNode > secondNode) {
                double swap = firstNode;
                firstNode = secondNode; secondNode = swap;
            }
        }

        public double normalized(double value) { return bounds.normalized(value); }
        /**
         * Returns 0 below firstNode, 1 from firstNode up to secondNode, and 2 at or above
         * secondNode; with the default nodes on 0..100, a value of 50 falls in band 1. Equal nodes
         * leave band 1 empty.
         */
        public int band(double value) {
            double clamped = bounds.clamp(value);
            return clamped < firstNode ? 0 : clamped < secondNode ? 1 : 2;
        }
    }

    private final CompiledRule lower;
    private final CompiledRule upper;
    private final CompiledRule first;
    private final CompiledRule second;
    private final Set<String> dependencies;

    public PanelEnergyColumnProgram(String lower, String upper, String firstNode,
                                    String secondNode, StructuredLimits limits) {
        // Blank bound sources compile as 0 and 100, while blank node sources get no rule at all,
        // which number turns into NaN.
        this.lower = compile(lower, "0", limits);
        this.upper = compile(upper, "100", limits);
        this.first = firstNode == null || firstNode.isBlank() ? null : compile(firstNode, "", limits);
        this.second = secondNode == null || secondNode.isBlank() ? null : compile(secondNode, "", limits);
        // Value roots and strength roots both count as dependencies, so a change to either kind of
        // input is reported.
        var roots = new HashSet<String>();
        for (CompiledRule rule : new CompiledRule[]{this.lower, this.upper, this.first, this.second}) {
            if (rule != null) {
                roots.addAll(rule.referencedRoots());
                roots.addAll(rule.referencedStrengthRoots());
            }
        }
        dependencies = Set.copyOf(roots);
    }

    public Set<String> dependencies() { return dependencies; }

    public State evaluate(StructuredRootProvider roots, State previous) {
        PanelExpressions.Bounds bounds = new PanelExpressions.Bounds(
            number(lower, roots), number(upper, roots), true);
        // Bounds that fail to evaluate or come out reversed keep the previous range, which State
        // guarantees is valid, so the State constructor below cannot throw.
        if (!bounds.valid()) bounds = previous.bounds();
        double a = number(first, roots), b = number(second, roots);
        // Missing or non-finite nodes default to the one-third and two-thirds points, e.g. about
        // 33.33 and 66.67 on 0..100.
        return new State(bounds,
            Double.isFinite(a) ? a : bounds.valueAt(1.0D / 3.0D),
            Double.isFinite(b) ? b : bounds.valueAt(2.0D / 3.0D));
    }

    /**
     * Splits a 0..1 level across count equal segments and returns how full one segment is. With
     * normalized 0.6 and count 4, segment 1 gives 1.0, segment 2 gives 2.4 - 2 = 0.4, and segment
     * 3 gives 0. An out-of-range segment, a non-positive count or a non-finite level gives 0.
     */
    public static double segmentFill(double normalized, int segment, int count) {
        if (!Double.isFinite(normalized) || count <= 0 || segment < 0 || segment >= count)
            return 0.0D;
        return Math.clamp(normalized * count - segment, 0.0D, 1.0D);
    }

    private static CompiledRule compile(String source, String fallback, StructuredLimits limits) {
        return StructuredRuleCompiler.compileBridgeSignalStrength(
            source == null || source.isBlank() ? fallback : source, limits);
    }

    private static double number(CompiledRule rule, StructuredRootProvider roots) {
        if (rule == null) return Double.NaN;
        StructuredResolution resolution = rule.evaluate(roots);
        if (resolution.hasValue() && resolution.value() instanceof StructuredValue.NumberValue numeric) {
            double number = numeric.value().doubleValue();
            // A nonzero decimal that rounds to 0.0 as a double is reported as NaN rather than
            // zero; results too large for a double become infinite and are rejected by the
            // finiteness checks in evaluate and Bounds.
            return number == 0.0D && numeric.value().signum() != 0 ? Double.NaN : number;
        }
        return Double.NaN;
    }
}
