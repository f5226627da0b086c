package com.daltedex.bridge;

import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeState;

import java.util.List;

/**
 * Limits the number of infinite-range channels to the given maximum.
 * Keeps the first ones in channel order and makes the rest local-only.
 */
final class BridgeLongSignalMigration {
    private BridgeLongSignalMigration() {
    }

    /**
     * Returns true only when at least one channel was actually demoted; a null state or a failed
     * replace changes nothing.
     */
    static boolean trim(BridgeState state, int maximum) {
        if (state == null) {
            return false;
        }
        int retained = 0;
        // A negative maximum is treated as zero, so every infinite-range channel gets demoted.
        int limit = Math.max(0, maximum);
        boolean changed = false;
        // Iterates over a copy because replace changes state.channels() during the loop.
        for (BridgeChannel channel : List.copyOf(state.channels())) {
            if (!channel.infiniteRange()) {
                continue;
            }
            if (retained < limit) {
                retained++;
                continue;
            }
            BridgeChannel localOnly = channel.toBuilder().infiniteRange(false).build();
            if (state.replace(localOnly) == BridgeState.MutationResult.OK) {
                changed = true;
            }
        }
        return changed;
    }
}
