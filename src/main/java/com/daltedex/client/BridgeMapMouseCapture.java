package com.daltedex.client;

/** Mixin contract for clearing buffered mouse movement of the map view. */
public interface BridgeMapMouseCapture {
    /** Discards any accumulated mouse movement so no stale delta reaches the map. */
    void dalteDex$clearMapMouseMovement();
}
