/*
 * Checks that the layout loads and that the confirm box under trainDock ends within coordinates 0
 * and 1 of sizes.train, used as width and height.
 */
package com.daltedex.trading.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TradeUiLayoutTest {
    @Test
    void layoutLoadsAndTheConfirmButtonFitsTheTrainScreen() {
        TradeUiLayout.Box confirm = TradeUiLayout.box("trainDock", "confirm");
        assertTrue(confirm.right() <= TradeUiLayout.coord(0, "sizes", "train"));
        assertTrue(confirm.bottom() <= TradeUiLayout.coord(1, "sizes", "train"));
    }
}
