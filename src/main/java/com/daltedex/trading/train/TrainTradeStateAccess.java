/*
 * Exposes a train's trade state from the implementing object.
 */
package com.daltedex.trading.train;

public interface TrainTradeStateAccess {
    TrainTrades.State afnTradeState();
}
