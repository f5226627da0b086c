package com.daltedex.bridge.synaxis;

import com.daltedex.bridge.BridgeBlockEntity;

/**
 * The only surface AFN requires from Synaxis. An implementation is installed
 * only when the optional integration is present.
 */
public interface SynaxisDriver {
    /**
     * Exceptions and linkage errors thrown here only disable this endpoint for the current driver
     * generation.
     */
    SynaxisEndpointHandle attach(BridgeBlockEntity bridge, SynaxisEndpointSnapshot snapshot);

    interface SynaxisEndpointHandle extends AutoCloseable {
        /**
         * Called from the bridge's tick while it is loaded.
         */
        void tick();

        /**
         * Called with the recompiled endpoint snapshot after the bridge's
         * channel configuration changes.
         */
        void configurationChanged(SynaxisEndpointSnapshot snapshot);

        /**
         * Releases resources owned by this handle; must not remove AFN's saved
         * bridge.
         */
        @Override
        void close();
    }
}
