/*
 * Tests AFNEnergyColumnModule. A received number is scaled to a 0–1 fill, clamped at full, and a
 * colour is chosen by range. Non-numeric input leaves the column empty in the first colour. rgb
 * parses "#RRGGBB" into an opaque ARGB int and returns the fallback for any other text.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.network.AFNWirelessValue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class AFNEnergyColumnModuleTest {
    /**
     * Builds a vertical column and, when a value is given, feeds it once at strength 15. Null
     * leaves the column with no payload.
     */
    private static AFNEnergyColumnModule column(AFNWirelessValue value) {
        AFNEnergyColumnModule module = new AFNEnergyColumnModule(null, 0, 0, AFNEnergyColumnModule.Variant.VERTICAL);
        if (value != null) module.acceptPanelPayload(AFNWirelessPayloadSnapshot.of(
            new AFNWirelessPayload(new UUID(0L, 1L), new UUID(0L, 2L), 0L, value), 15));
        return module;
    }

    private static AFNWirelessValue number(double value) {
        return new AFNWirelessValue.Real(List.of(value));
    }

    @Test
    void valueIsNormalisedAndColouredByItsRange() {
        AFNEnergyColumnModule low = column(number(10.0));
        // 10 gives 0.1 and falls in the first colour range, and 50 gives 0.5 and falls in the
        // second. This matches a 0–100 span.
        assertEquals(0.1, low.normalized(), 1e-9);
        assertEquals(0xFFE04A3F, low.displayColor());
        AFNEnergyColumnModule middle = column(number(50.0));
        assertEquals(0.5, middle.normalized(), 1e-9);
        assertEquals(0xFFF2C94C, middle.displayColor());
        // Above the upper bound the column is full and in the third range.
        AFNEnergyColumnModule over = column(number(250.0));
        assertEquals(1.0, over.normalized(), 1e-9);
        assertEquals(0xFF5BC96A, over.displayColor());
    }

    @Test
    void withoutANumberTheColumnIsEmpty() {
        // A Text value is not a number, so hasValue is false and the fill is 0.
        AFNEnergyColumnModule empty = column(new AFNWirelessValue.Text("full"));
        assertFalse(empty.hasValue());
        assertEquals(0.0, empty.normalized());
        assertEquals(0xFFE04A3F, empty.displayColor());
    }

    @Test
    void colourTextFallsBackWhenInvalid() {
        // The six hex digits become the low 24 bits, with alpha FF added on top.
        assertEquals(0xFF00FF00, AFNEnergyColumnModule.rgb("#00FF00", 1));
        // The three-digit form and non-hex digits are both invalid, so the fallback of 1 is
        // returned unchanged.
        assertEquals(1, AFNEnergyColumnModule.rgb("0F0", 1));
        assertEquals(1, AFNEnergyColumnModule.rgb("GG0000", 1));
    }
}
