/*
 * Turns a compiled rule's result into a list of distinct joystick snap nodes in normalized
 * rectangle coordinates, and moves a stick toward one of them. `compile` supplies the rule.
 * `positions` evaluates it and walks the result with `collect`, which pairs consecutive numbers,
 * descends into nested arrays and re-reads strings as JSON or as delimited text. Each pair goes
 * through `add`, which normalizes it with `Rectangle.normalized` and drops duplicates. Callers
 * then use `nearest` to pick a target and call `step` repeatedly to approach it.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredValue;
import com.daltedex.structured.StructuredValueCodec;

import java.util.ArrayList;
import java.util.List;

public final class PanelJoystickNodes {
    /**
     * Upper bound on collected nodes; `collect` stops adding once the result list reaches this
     * size.
     */
    public static final int MAX_NODES = 128;

    /**
     * Largest distance moved per `step` call, in normalized units. For example, going from (0,0)
     * to (1,0) takes 13 calls: after 12 calls x is 0.96, and the remaining 0.04 snaps to the
     * target.
     */
    public static final double RETURN_SPEED = 0.08;

    private PanelJoystickNodes() {}

    public static CompiledRule compile(String source, StructuredLimits limits) {
        // A blank or null source compiles as the single node "0,0", so a joystick always has a
        // rule to evaluate.
        return StructuredRuleCompiler.compileBridge(source == null || source.isBlank() ? "0,0" : source, limits);
    }

    public static List<PanelJoystickProgram.Pair> positions(CompiledRule rule, StructuredRootProvider roots, StructuredLimits limits, PanelJoystickProgram.Rectangle rectangle) {
        // `Rectangle.normalized` dereferences both corners, so an invalid rectangle yields no
        // nodes at all rather than the fallback node.
        if(rectangle == null || !rectangle.valid()) return List.of();
        List<PanelJoystickProgram.Pair> result = new ArrayList<>();
        if(rule != null && rule.valid()) {
            StructuredResolution resolved = rule.evaluate(roots);
            if(resolved.hasValue()) collect(resolved.value(), limits, rectangle, result, 0);
        }
        // When the rule gave nothing usable, a single node is placed where absolute (0,0)
        // normalizes. For a rectangle from (-1,-1) to (1,1) that is (0.5,0.5).
        if(result.isEmpty()) result.add(rectangle.normalized(new PanelJoystickProgram.Pair(0, 0)));
        return List.copyOf(result);
    }

    private static void collect(StructuredValue value, StructuredLimits limits, PanelJoystickProgram.Rectangle rectangle, List<PanelJoystickProgram.Pair> result, int depth) {
        // Nesting deeper than four levels is ignored, which bounds recursion on deeply nested or
        // self-expanding string input.
        if(depth > 4 || result.size() >= MAX_NODES) return;
        if(value instanceof StructuredValue.ArrayValue array) {
            List<StructuredValue> values = array.values();
            for(int index = 0; index < Math.min(256, values.size()) && result.size() < MAX_NODES; index++) {
                // Two adjacent numbers form one point. In [1,2,3] the pair (1,2) is taken, and the
                // lone 3 is passed to `collect`, which ignores bare numbers.
                if(values.get(index) instanceof StructuredValue.NumberValue x && index + 1 < values.size() && values.get(index + 1) instanceof StructuredValue.NumberValue y) {
                    add(new PanelJoystickProgram.Pair(x.value().doubleValue(), y.value().doubleValue()), rectangle, result);
                    // Skips the y element that was just consumed.
                    index++;
                } else collect(values.get(index), limits, rectangle, result, depth + 1);
            }
            return;
        }
        if(!(value instanceof StructuredValue.StringValue text)) return;
        String source = text.value().strip();
        // Bare text such as "1,2" is wrapped to parse as an array. Bracketed text that fails, such
        // as "[1,2],[3,4]", gets a second try wrapped in an outer array.
        StructuredResolution parsed = StructuredValueCodec.parseJson(source.startsWith("[") ? source : "[" + source + "]", limits);
        if(!parsed.hasValue() && source.startsWith("[")) parsed = StructuredValueCodec.parseJson("[" + source + "]", limits);
        if(parsed.hasValue()) {
            collect(parsed.value(), limits, rectangle, result, depth + 1);
            return;
        }
        // Fallback when JSON parsing fails: brackets are blanked and tokens are split on
        // whitespace, commas or semicolons, including full-width forms. The split limit of 257 and
        // the bound of 256 allow at most 128 pairs. A pair with a non-numeric token is skipped
        // alone.
        String[] parts = source.replace('[', ' ').replace(']', ' ').strip().split("[\\s,，;；]+", 257);
        for(int index = 0; index + 1 < Math.min(256, parts.length); index += 2) {
            try {
                add(new PanelJoystickProgram.Pair(Double.parseDouble(parts[index]), Double.parseDouble(parts[index + 1])), rectangle, result);
            } catch(NumberFormatException ignored) {}
        }
    }

    private static void add(PanelJoystickProgram.Pair pair, PanelJoystickProgram.Rectangle rectangle, List<PanelJoystickProgram.Pair> result) {
        if(!pair.valid()) return;
        PanelJoystickProgram.Pair node = rectangle.normalized(pair);
        // Duplicates are detected by record equality after normalization, so distinct inputs that
        // clamp to the same point keep only the first.
        if(!result.contains(node)) result.add(node);
    }

    /**
     * Returns null for an empty list; on equal distances the earlier node wins.
     */
    public static PanelJoystickProgram.Pair nearest(double x, double y, List<PanelJoystickProgram.Pair> nodes) {
        PanelJoystickProgram.Pair result = null;
        double best = Double.POSITIVE_INFINITY;
        for(PanelJoystickProgram.Pair node : nodes) {
            double distance = Math.hypot(node.x() - x, node.y() - y);
            if(distance < best) {
                best = distance;
                result = node;
            }
        }
        return result;
    }

    public static PanelJoystickProgram.Pair step(double x, double y, PanelJoystickProgram.Pair target) {
        double dx = target.x() - x;
        double dy = target.y() - y;
        double distance = Math.hypot(dx, dy);
        // Snapping when within one step avoids overshooting and oscillating around the target.
        if(distance <= RETURN_SPEED) return target;
        double scale = RETURN_SPEED / distance;
        return new PanelJoystickProgram.Pair(x + dx * scale, y + dy * scale);
    }
}
