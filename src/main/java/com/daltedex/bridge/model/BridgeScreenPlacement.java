package com.daltedex.bridge.model;

import java.util.UUID;

/**
 * Where a channel's screen sits: a non-negative origin and a size of at least one in each direction.
 */
public record BridgeScreenPlacement(UUID channelId, int x, int y, int width, int height) {

    public BridgeScreenPlacement {
        if (channelId == null) {
            throw new IllegalArgumentException("channelId");
        }
        // Only the lower bounds are checked here; the upper extent is not limited by this record.
        if (x < 0 || y < 0 || width < 1 || height < 1) {
            throw new IllegalArgumentException("invalid screen placement");
        }
    }
}
