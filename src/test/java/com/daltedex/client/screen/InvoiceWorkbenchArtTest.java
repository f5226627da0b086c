/*
 * Loads the invoice workbench art and checks that its paper area cuts off the top-left corner
 * pixel but allows painting at the centre, and that a first preset exists for each of four invoice
 * types.
 */
package com.daltedex.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InvoiceWorkbenchArtTest {
    @Test
    void layoutAndPresetsLoad() {
        InvoiceWorkbenchArt art = new InvoiceWorkbenchArt();
        // The paper's corner pixel is cut off, its centre is paintable.
        assertTrue(!art.canPaint(art.paper.x(), art.paper.y()));
        assertTrue(art.canPaint(art.paper.x() + art.paper.width() / 2, art.paper.y() + art.paper.height() / 2));
        // Preset keys are the type name followed by "_1", such as "verify_1".
        for (String type : new String[] {"verify", "currency", "future", "free"})
            assertTrue(InvoiceWorkbenchArt.PRESETS.containsKey(type + "_1"), type);
    }
}
