/*
 * Holds the value types and the compiled configuration for a joystick control. `Pair` serves for
 * both absolute and normalized points. `Rectangle` maps absolute points into [0,1] with
 * `normalized` and back with `output`. `Program` compiles the two corner rules and a
 * `PanelExpressions` signal, and collects every root those rules read. `rectangle` evaluates the
 * corners on each call, and a corner is null when its rule gives no usable pair, so callers must
 * check `Rectangle.valid` before mapping.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredValue;
import com.daltedex.structured.StructuredValueCodec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PanelJoystickProgram {
    private PanelJoystickProgram() {}

    public record Pair(double x, double y) {
        public boolean valid() {
            return Double.isFinite(x) && Double.isFinite(y);
        }

        public List<Double> components() {
            return List.of(x, y);
        }
    }

    public record Rectangle(Pair from, Pair to) {
        public boolean valid() {
            return from != null && to != null && from.valid() && to.valid();
        }

        /**
         * Precondition: `valid()` holds, since both corners are dereferenced. Each axis is mapped
         * independently.
         */
        public Pair normalized(Pair value) {
            return new Pair(normalize(from.x(), to.x(), value.x()), normalize(from.y(), to.y(), value.y()));
        }

        private static double normalize(double from, double to, double value) {
            // A zero-width axis has no position, so it reports the centre.
            if(from == to) return .5;
            // `from` may exceed `to`, which reverses the axis. For example, from 10 to 0 with
            // value 2 gives (2-10)/(-10) = 0.8.
            value = Math.clamp(value, Math.min(from, to), Math.max(from, to));
            double range = to - from;
            // If `to - from` overflows to infinity, for example with corners at ±Double.MAX_VALUE,
            // every term is halved first so the quotient stays finite. The final clamp keeps the
            // result in [0,1].
            return Math.clamp(Double.isFinite(range) ? (value - from) / range : (value * .5 - from * .5) / (to * .5 - from * .5), 0, 1);
        }

        /**
         * Inverse of `normalized`; returns null when a corner is missing or non-finite.
         */
        public Pair output(double x, double y, boolean integer) {
            if(!valid()) return null;
            double outputX = axis(from.x(), to.x(), x, integer);
            double outputY = axis(from.y(), to.y(), y, integer);
            return new Pair(outputX, outputY);
        }

        private static double axis(double from, double to, double position, boolean integer) {
            // A non-finite position falls back to the centre, 0.5.
            double amount = Math.clamp(Double.isFinite(position) ? position : .5, 0, 1);
            // Linear interpolation between the corners. For example, from -1 to 1 with amount 0.25
            // gives -0.5.
            double value = from * (1 - amount) + to * amount;
            // HALF_UP rounds halves away from zero, so -0.5 becomes -1 and 2.5 becomes 3.
            return integer ? BigDecimal.valueOf(value).setScale(0, RoundingMode.HALF_UP).doubleValue() : value;
        }
    }

    public static final class Program {
        private final CompiledRule from;
        private final CompiledRule to;
        private final PanelExpressions.Program signal;
        private final StructuredLimits limits;
        private final Set<String> dependencies;

        /**
         * Blank corner rules default to "-1,-1" and "1,1". The signal is compiled with its first
         * two `Config` values fixed to "0" and "1", alongside the caller's strength and condition.
         */
        public Program(String from, String to, String strength, String condition, StructuredLimits limits) {
            this.limits = limits;
            this.from = StructuredRuleCompiler.compileBridge(from == null || from.isBlank() ? "-1,-1" : from, limits);
            this.to = StructuredRuleCompiler.compileBridge(to == null || to.isBlank() ? "1,1" : to, limits);
            signal = PanelExpressions.compile(new PanelExpressions.Config("0", "1", strength, condition), limits);
            Set<String> values = new HashSet<>();
            addDependencies(values, this.from);
            addDependencies(values, this.to);
            // Dependencies are the union of plain and strength roots over both corner rules and
            // every field rule of the signal, stored as an immutable set.
            for(PanelExpressions.Field field : PanelExpressions.Field.values()) addDependencies(values, signal.rule(field));
            dependencies = Set.copyOf(values);
        }

        public boolean valid() {
            return from.valid() && to.valid() && signal.valid();
        }

        public Set<String> dependencies() {
            return dependencies;
        }

        public boolean active(StructuredRootProvider roots) {
            return signal.active(roots);
        }

        public int strength(StructuredRootProvider roots) {
            return signal.signalStrength(roots);
        }

        /**
         * Corners are re-evaluated against the current roots on every call, so the rectangle can
         * change between calls.
         */
        public Rectangle rectangle(StructuredRootProvider roots) {
            return new Rectangle(PanelJoystickProgram.pair(from, roots, limits), PanelJoystickProgram.pair(to, roots, limits));
        }

        private static void addDependencies(Set<String> values, CompiledRule rule) {
            if(rule == null) return;
            values.addAll(rule.referencedRoots());
            values.addAll(rule.referencedStrengthRoots());
        }
    }

    private static Pair pair(CompiledRule rule, StructuredRootProvider roots, StructuredLimits limits) {
        StructuredResolution resolved = rule.evaluate(roots);
        return resolved.hasValue() ? pair(resolved.value(), limits) : null;
    }

    private static Pair pair(StructuredValue value, StructuredLimits limits) {
        // Only an array of exactly two numbers is accepted here; longer arrays are rejected rather
        // than truncated.
        if(value instanceof StructuredValue.ArrayValue array && array.values().size() == 2 && array.values().get(0) instanceof StructuredValue.NumberValue x && array.values().get(1) instanceof StructuredValue.NumberValue y) {
            Pair result = new Pair(x.value().doubleValue(), y.value().doubleValue());
            return result.valid() ? result : null;
        }
        if(value instanceof StructuredValue.StringValue text) {
            String source = text.value().strip();
            // Bare text is wrapped in brackets so "3,4" parses as an array. A parsed array is
            // checked again by the branch above.
            StructuredResolution parsed = StructuredValueCodec.parseJson(source.startsWith("[") ? source : "[" + source + "]", limits);
            if(parsed.hasValue() && parsed.value() instanceof StructuredValue.ArrayValue) return pair(parsed.value(), limits);
            // The split limit of 3 makes any third token produce length 3, so "1 2 3" is rejected.
            String[] values = source.replace('[', ' ').replace(']', ' ').strip().split("[\\s,，;；]+", 3);
            if(values.length != 2) return null;
            try {
                Pair result = new Pair(Double.parseDouble(values[0]), Double.parseDouble(values[1]));
                return result.valid() ? result : null;
            } catch(NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }
}
