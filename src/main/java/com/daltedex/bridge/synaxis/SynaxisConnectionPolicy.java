package com.daltedex.bridge.synaxis;

import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.ChannelType;

public final class SynaxisConnectionPolicy {
    private SynaxisConnectionPolicy() {
    }

    // A channel with legacy Synaxis activation structurally activates every
    // non-activation port, except receive ports of frequency channels.
    public static boolean structurallyActivates(
            final BridgeChannel channel,
            final SynaxisPortDescriptor port) {
        // Example: on a FREQUENCY channel a PUBLISH port is activated but a RECEIVE port is not;
        // on other types both are. ACTIVATE ports never are.
        return channel != null
                && port != null
                && channel.legacySynaxisActivation()
                && port.direction() != SynaxisPortDirection.ACTIVATE
                && (channel.type() != ChannelType.FREQUENCY
                || port.direction() != SynaxisPortDirection.RECEIVE);
    }
}
