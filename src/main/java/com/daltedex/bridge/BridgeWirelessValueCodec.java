/*
 * Translates bridge information values to and from wireless values. Reals, text and booleans map
 * one to one. A coordinate is sent as a three-component real in x, y, z order, so it decodes back
 * as a plain real value rather than a coordinate, and player values are never encoded.
 */
package com.daltedex.bridge;

import com.daltedex.bridge.model.InformationValue;
import com.daltedex.network.AFNWirelessValue;

import java.util.List;
import java.util.Optional;

/** Converts between bridge information values and wireless values; player values are not encoded. */
final class BridgeWirelessValueCodec {
    private BridgeWirelessValueCodec() {
    }

    static Optional<AFNWirelessValue> encode(InformationValue value) {
        if (value == null) return Optional.empty();
        // There is no default branch, so a new value type needs a case here before this compiles.
        return switch (value) {
            case InformationValue.RealValue v ->
                    Optional.of(new AFNWirelessValue.Real(v.values()));
            case InformationValue.TextValue v ->
                    Optional.of(new AFNWirelessValue.Text(v.value()));
            case InformationValue.BooleanValue v ->
                    Optional.of(new AFNWirelessValue.Bool(v.value()));
            case InformationValue.CoordinateValue v ->
                    Optional.of(new AFNWirelessValue.Real(
                            List.of(v.x(), v.y(), v.z())));
            case InformationValue.PlayerValue ignored -> Optional.empty();
        };
    }

    static Optional<InformationValue> decode(AFNWirelessValue value) {
        // A null value decodes to empty.
        if (value == null) return Optional.empty();
        return switch (value) {
            case AFNWirelessValue.Real v ->
                    Optional.of(new InformationValue.RealValue(v.components()));
            case AFNWirelessValue.Text v ->
                    Optional.of(new InformationValue.TextValue(v.value()));
            case AFNWirelessValue.Bool v ->
                    Optional.of(new InformationValue.BooleanValue(v.value()));
        };
    }
}
