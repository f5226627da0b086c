/*
 * Tests how AFNDisplayModule turns text into a message and how its gauge normalises a number.
 * Pager JSON fills avatar, name and message. Text that is not such JSON keeps an empty avatar and
 * name and is shown as it is.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.network.AFNWirelessValue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AFNDisplayModuleTest {
    private static AFNDisplayModule.Message message(String text) {
        return AFNDisplayModule.message(new AFNWirelessValue.Text(text));
    }

    @Test
    void radioReadsPagerJson() {
        assertEquals(new AFNDisplayModule.Message("item:minecraft:apple", "Warehouse", "Delivery ready"),
            message("{\"avatar\":\"item:minecraft:apple\",\"name\":\"Warehouse\",\"message\":\"Delivery ready\"}"));
        // The messages array is joined with spaces, and an object entry becomes "key xCount",
        // giving "Stock minecraft:apple x8". A missing avatar reads as "".
        assertEquals(new AFNDisplayModule.Message("", "Warehouse", "Stock minecraft:apple x8"),
            message("{\"name\":\"Warehouse\",\"messages\":[\"Stock\",{\"minecraft:apple\":8}]}"));
    }

    @Test
    void plainOrBrokenTextIsAnonymous() {
        assertEquals(new AFNDisplayModule.Message("", "", "Temperature 42 C"), message("Temperature 42 C"));
        // Truncated JSON is shown verbatim rather than partly parsed.
        assertEquals(new AFNDisplayModule.Message("", "", "{\"name\":"), message("{\"name\":"));
    }

    @Test
    void gaugeShowsItsNumberBetweenTheBoundsAndKeepsIt() {
        AFNDisplayModule gauge = new AFNDisplayModule(null, 0, 0, AFNDisplayModule.Kind.FAN_GAUGE);
        // With no value received, normalized is NaN.
        assertTrue(Double.isNaN(gauge.normalized()));
        gauge.acceptPanelPayload(AFNWirelessPayloadSnapshot.of(new AFNWirelessPayload(
            new UUID(0L, 1L), new UUID(0L, 2L), 0L, new AFNWirelessValue.Real(List.of(25.0))), 15));
        // An empty snapshot after the number does not clear it, so 25 still normalises to 0.25.
        gauge.acceptPanelPayload(AFNWirelessPayloadSnapshot.empty());
        assertEquals(0.25, gauge.normalized(), 1e-9);
    }
}
