/*
 * Defines the closed set of typed values a parsed command can carry for a field. display renders
 * each value as text. Because the interface is sealed, the switch needs no default branch, and a
 * new variant will not compile until it is handled there. EnumValue stores only an ordinal, so
 * display shows the number, not a constant name.
 */
package com.daltedex.machineconfig;

import java.util.List;
import java.util.stream.Collectors;

public sealed interface MachineConfigValue permits MachineConfigValue.NumberValue,
        MachineConfigValue.DecimalValue,
        MachineConfigValue.EnumValue,
        MachineConfigValue.TextValue,
        MachineConfigValue.PositionValue,
        MachineConfigValue.PositionsValue,
        MachineConfigValue.BooleanValue {
    record NumberValue(long value) implements MachineConfigValue {}
    /** A decimal value; must be finite. */
    record DecimalValue(double value) implements MachineConfigValue {
        public DecimalValue {
            // Rejecting NaN and infinity at construction guarantees that every DecimalValue holds
            // a finite number.
            if (!Double.isFinite(value)) throw new IllegalArgumentException("non-finite decimal");
        }
    }
    record EnumValue(int ordinal) implements MachineConfigValue {}
    record TextValue(String text) implements MachineConfigValue {}
    record PositionValue(int x, int y, int z) implements MachineConfigValue {}
    record PositionsValue(List<PositionValue> positions) implements MachineConfigValue {
        public PositionsValue {
            // A null list becomes empty, and List.copyOf gives an unmodifiable copy that later
            // changes by the caller cannot reach.
            positions = positions == null ? List.of() : List.copyOf(positions);
        }
    }
    record BooleanValue(boolean value) implements MachineConfigValue {}

    default String display() {
        return switch (this) {
            case NumberValue value -> Long.toString(value.value());
            case DecimalValue value -> Double.toString(value.value());
            case EnumValue value -> Integer.toString(value.ordinal());
            case TextValue value -> value.text();
            // A single position is space-separated, such as "1 2 3", unlike the list form.
            case PositionValue value -> value.x() + " " + value.y() + " " + value.z();
            // Positions (1,2,3) and (4,5,6) render as "[[1,2,3],[4,5,6]]". An empty list renders
            // as "[]".
            case PositionsValue value -> value.positions().stream()
                    .map(position -> "[" + position.x() + "," + position.y() + "," + position.z() + "]")
                    .collect(Collectors.joining(",", "[", "]"));
            case BooleanValue value -> Boolean.toString(value.value());
        };
    }
}
