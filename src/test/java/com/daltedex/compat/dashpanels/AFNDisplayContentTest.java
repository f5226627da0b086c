/*
 * Exercises AFNDisplayContent, which holds the last wireless payload and its signal strength. The
 * first constructor flag keeps the payload after activation ends; the second limits content to a
 * single number. accept returns true only when something stored changed. An empty or null snapshot
 * drops the strength to 0. setStrength clamps to 0–15, and save and load round-trip both fields.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.network.AFNWirelessValue;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AFNDisplayContentTest {
    /**
     * Fixed UUIDs and sequence 3 make two snapshots with the same value and strength compare
     * equal.
     */
    private static AFNWirelessPayloadSnapshot snapshot(AFNWirelessValue value, int strength) {
        return AFNWirelessPayloadSnapshot.of(new AFNWirelessPayload(new UUID(0L, 1L), new UUID(0L, 2L), 3L, value), strength);
    }

    private static AFNWirelessValue number(double value) {
        return new AFNWirelessValue.Real(List.of(value));
    }

    @Test
    void acceptReportsOnlyRealChanges() {
        AFNDisplayContent content = new AFNDisplayContent(false, false);
        AFNWirelessPayloadSnapshot received = snapshot(new AFNWirelessValue.Text("hi"), 7);
        assertTrue(content.accept(received));
        assertEquals(7, content.strength());
        assertEquals(received.payload(), content.payload());
        // Accepting the same snapshot again changes nothing, so accept returns false.
        assertFalse(content.accept(received));
        // Without retain, the end of activation clears the payload.
        assertTrue(content.accept(AFNWirelessPayloadSnapshot.empty()));
        assertNull(content.payload());
        assertEquals(0, content.strength());
    }

    @Test
    void retainedContentKeepsLastPayloadAndNumericRejectsText() {
        AFNDisplayContent content = new AFNDisplayContent(true, true);
        AFNWirelessPayloadSnapshot received = snapshot(number(42.0), 15);
        content.accept(received);
        // Null is treated like an empty snapshot: with retain set, the payload stays and only the
        // strength falls to 0.
        assertTrue(content.accept(null));
        assertEquals(received.payload(), content.payload());
        assertEquals(0, content.strength());
        // A two-element Real is refused in numeric mode, just like text. Refusals return false and
        // leave the earlier payload in place.
        assertFalse(content.accept(snapshot(new AFNWirelessValue.Real(List.of(1.0, 2.0)), 5)));
        assertFalse(content.accept(snapshot(new AFNWirelessValue.Text("42"), 5)));
        assertEquals(received.payload(), content.payload());
    }

    @Test
    void strengthIsClampedAndReportsChange() {
        AFNDisplayContent content = new AFNDisplayContent(false, false);
        // 40 is clamped to 15. Setting 15 again then reports no change.
        assertTrue(content.setStrength(40));
        assertEquals(15, content.strength());
        assertFalse(content.setStrength(15));
        // -3 is clamped to 0, which counts as a change from 15.
        assertTrue(content.setStrength(-3));
        assertEquals(0, content.strength());
    }

    @Test
    void saveAndLoadRoundTrip() {
        AFNDisplayContent content = new AFNDisplayContent(true, false);
        content.accept(snapshot(new AFNWirelessValue.Text("Delivery ready"), 9));
        CompoundTag tag = new CompoundTag();
        content.save(tag);
        AFNDisplayContent loaded = new AFNDisplayContent(true, false);
        loaded.load(tag);
        assertEquals(content.payload(), loaded.payload());
        assertEquals(9, loaded.strength());
        // A numeric content refuses a stored text payload.
        AFNDisplayContent numeric = new AFNDisplayContent(true, true);
        // Loading the stored text into numeric content leaves the payload null.
        numeric.load(tag);
        assertNull(numeric.payload());
    }
}
