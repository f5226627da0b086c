/*
 * Declares one hook that receives an x and y screen position.
 */
package com.daltedex.trading.ui.client;

public interface TradeSlotPosition {
	void afn$place(int x, int y);
}
