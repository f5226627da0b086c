/*
 * Turns a channel's optional value and a serialised interaction mode into an immutable View.
 * resolve parses the mode, with unknown strings falling back to DEFAULT, and computes the visible
 * text. It then picks a value family, a validity flag, a switch state, numeric components or a map
 * target, depending on the mode. A View also builds the replacement values for interactions:
 * whole-switch and per-component toggles, chart clicks and map clicks. Only static members are
 * exposed.
 */
package com.daltedex.client.render;

import com.daltedex.bridge.model.BridgeMapData;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeSwitchValue;
import com.daltedex.bridge.model.InformationValue;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Resolves the selected mode, value semantics and control state of a channel. */
public final class UnifiedChannelPresentation {
    private UnifiedChannelPresentation() {
    }

    /** Serialised modes understood by {@link Mode#parse(String)}. */
    public enum Mode {
        DEFAULT("default"), SWITCH("switch"), BAR("bar"), BAR_HORIZONTAL("bar_horizontal"),
        GAUGE("gauge"), MAP("map"), LOGISTICS("logistics"), STOCK("stock"), DIALOGUE("dialogue");

        private final String serializedName;

        Mode(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * Null becomes an empty string, which matches no mode. Input is stripped and lower-cased,
         * so " Gauge " gives GAUGE. Any unknown text gives DEFAULT rather than an error.
         */
        public static Mode parse(String value) {
            String normalised = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
            for (Mode mode : values()) {
                if (mode.serializedName.equals(normalised)) return mode;
            }
            return DEFAULT;
        }
    }

    /** Value family used by the selected mode; this is not a second mode enum. */
    public enum Semantic { RAW, SWITCH, NUMERIC, MAP, LOGISTICS, STOCK, DIALOGUE }

    /** Immutable resolved presentation of a channel value. */
    public record View(
            boolean valuePresent, InformationValue storedValue, Mode mode, Semantic semantic, String visibleText,
            boolean valid, boolean switchOn, List<Double> numericValues, Optional<BridgeMapPoint> mapTarget) {
        /**
         * Normalises nulls to DEFAULT, RAW, "", an immutable empty list and Optional.empty(). It
         * enforces that a stored value exists exactly when valuePresent is true. List.copyOf also
         * rejects null list elements.
         */
        public View {
            mode = Objects.requireNonNullElse(mode, Mode.DEFAULT);
            semantic = Objects.requireNonNullElse(semantic, Semantic.RAW);
            visibleText = visibleText == null ? "" : visibleText;
            numericValues = List.copyOf(numericValues == null ? List.of() : numericValues);
            mapTarget = mapTarget == null ? Optional.empty() : mapTarget;
            if (valuePresent) {
                Objects.requireNonNull(storedValue, "Present channel value");
            } else if (storedValue != null) {
                throw new IllegalArgumentException("Absent presentation cannot retain a value");
            }
        }

        /**
         * An invalid view or a view that is off toggles to true; only a valid view that is on
         * toggles to false.
         */
        public InformationValue.BooleanValue toggledValue() {
            return new InformationValue.BooleanValue(!valid || !switchOn);
        }

        /** A plain boolean counts as one component; a numeric vector has one component per entry. */
        public int switchComponentCount() {
            return numericValues.isEmpty() ? 1 : numericValues.size();
        }

        /**
         * With no components, only index 0 can be on, and only if switchOn is set. Otherwise the
         * component must be nonzero. For [0.0, 2.5], index 1 is on, while index 0 and any index
         * out of range are off.
         */
        public boolean switchOn(int index) {
            return numericValues.isEmpty()
                    ? index == 0 && switchOn
                    : index >= 0 && index < numericValues.size() && numericValues.get(index) != 0.0D;
        }

        /**
         * Per-component toggling is handed to BridgeSwitchValue together with the stored value,
         * which is null for absent views.
         */
        public InformationValue toggledValue(int index) {
            return BridgeSwitchValue.toggle(storedValue, index);
        }

        /** Builds the stored value for a clicked chart position. */
        public InformationValue.RealValue chartValue(double value, boolean integerInteraction) {
            // NaN and infinities are rejected before a value is built; the integer flag is passed
            // straight to quantized.
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Chart interaction value must be finite");
            }
            return new InformationValue.RealValue(value).quantized(integerInteraction);
        }

        public InformationValue.RealValue mapValue(BridgeMapPoint point, boolean integerInteraction) {
            Objects.requireNonNull(point, "Map interaction point");
            return point.asRealValue().quantized(integerInteraction);
        }
    }

    /**
     * A null Optional is treated as empty and then unwrapped into a value plus a presence flag.
     */
    public static View resolve(Optional<InformationValue> value, String interactionMode) {
        Optional<InformationValue> safeValue = value == null ? Optional.empty() : value;
        return resolve(safeValue.orElse(null), safeValue.isPresent(), Mode.parse(interactionMode));
    }

    public static View resolve(InformationValue value, boolean present, Mode mode) {
        // Present with no value is an error, and absent discards any value passed in. Either way
        // the View invariant on storedValue holds.
        if (present && value == null) {
            throw new IllegalArgumentException("Present channel value is required");
        }
        if (!present) {
            value = null;
        }
        Mode safeMode = Objects.requireNonNullElse(mode, Mode.DEFAULT);
        String visible = visibleText(value);
        return switch (safeMode) {
            // Raw display: always valid, never on, with no components or target.
            case DEFAULT -> new View(present, value, safeMode, Semantic.RAW, visible,
                    true, false, List.of(), Optional.empty());
            // Valid when the value yields switch components or is a plain boolean. The on state
            // comes from the first component, or else from the boolean. Components [0.0, 1.0] give
            // on = false even though switchOn(1) is true.
            case SWITCH -> {
                List<Double> components = BridgeSwitchValue.components(value);
                boolean valid = !components.isEmpty() || value instanceof InformationValue.BooleanValue;
                boolean on = components.isEmpty()
                        ? value instanceof InformationValue.BooleanValue boolValue && boolValue.value()
                        : components.getFirst() != 0.0D;
                yield new View(present, value, safeMode, Semantic.SWITCH, visible,
                        valid, on, components, Optional.empty());
            }
            // Valid only when the value is numeric or parses as numeric. Otherwise the component
            // list falls back to [0.0], so bar and gauge views still have one component.
            case BAR, BAR_HORIZONTAL, GAUGE -> {
                Optional<List<Double>> numeric = numericValue(value);
                yield new View(present, value, safeMode, Semantic.NUMERIC, visible,
                        numeric.isPresent(), false, numeric.orElseGet(() -> List.of(0.0D)), Optional.empty());
            }
            // Valid exactly when a map target could be extracted.
            case MAP -> {
                Optional<BridgeMapPoint> target = mapTarget(value);
                yield new View(present, value, safeMode, Semantic.MAP, visible,
                        target.isPresent(), false, List.of(), target);
            }
            // The logistics, stock and dialogue modes accept only a present TextValue as valid;
            // other values keep their visible text but are marked invalid.
            case LOGISTICS -> new View(present, value, safeMode, Semantic.LOGISTICS, visible,
                    present && value instanceof InformationValue.TextValue, false, List.of(), Optional.empty());
            case STOCK -> new View(present, value, safeMode, Semantic.STOCK, visible,
                    present && value instanceof InformationValue.TextValue, false, List.of(), Optional.empty());
            case DIALOGUE -> new View(present, value, safeMode, Semantic.DIALOGUE, visible,
                    present && value instanceof InformationValue.TextValue, false, List.of(), Optional.empty());
        };
    }

    /**
     * Numbers use their display formatting, and coordinates are joined as "x,y,z" with each axis
     * formatted the same way. Players show their cached name. Null and any other type give "".
     */
    public static String visibleText(InformationValue value) {
        if (value instanceof InformationValue.RealValue real) return real.asDisplayText();
        if (value instanceof InformationValue.TextValue text) return text.value();
        if (value instanceof InformationValue.BooleanValue boolValue) return Boolean.toString(boolValue.value());
        if (value instanceof InformationValue.CoordinateValue coordinate) {
            return InformationValue.RealValue.formatDisplay(coordinate.x()) + "," +
                    InformationValue.RealValue.formatDisplay(coordinate.y()) + "," +
                    InformationValue.RealValue.formatDisplay(coordinate.z());
        }
        if (value instanceof InformationValue.PlayerValue player) return player.cachedName();
        return "";
    }

    /**
     * A RealValue yields its own values. A TextValue is parsed, and a parse failure
     * (IllegalArgumentException) yields empty, so the view becomes invalid instead of throwing.
     * Every other type yields empty.
     */
    private static Optional<List<Double>> numericValue(InformationValue value) {
        if (value instanceof InformationValue.RealValue real) return Optional.of(real.values());
        if (value instanceof InformationValue.TextValue text) {
            try {
                return Optional.of(InformationValue.RealValue.parseText(text.value()).values());
            } catch (IllegalArgumentException ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * An empty result marks a MAP view invalid.
     */
    private static Optional<BridgeMapPoint> mapTarget(InformationValue value) {
        // Any supported map shape exposes its first point as the target.
        return BridgeMapData.fromInformation(value).firstPoint();
    }
}
