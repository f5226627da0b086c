/*
 * Checks that the ticket storage layout loads with 36 inventory slots, each inside the layout's
 * width and height, and with a positive list pitch.
 */
package com.daltedex.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TicketStorageLayoutTest {
    @Test
    void layoutLoadsWithTheWholeInventoryInsideTheFolio() {
        assertEquals(36, TicketStorageLayout.INVENTORY.size());
        for (TicketStorageLayout.InventorySlot slot : TicketStorageLayout.INVENTORY)
            assertTrue(slot.bounds().right() <= TicketStorageLayout.WIDTH
                    && slot.bounds().bottom() <= TicketStorageLayout.HEIGHT, "slot " + slot.index());
        assertTrue(TicketStorageLayout.number("list", "pitch") > 0);
    }
}
