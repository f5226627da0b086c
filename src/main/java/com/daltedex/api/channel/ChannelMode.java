/*
 * Direction policy: SEND may only transmit, RECEIVE may only listen, and TRANSCEIVE may do both,
 * as reported by canSend and canReceive.
 */
package com.daltedex.api.channel;

/** AFN direction policy of a channel. */
public enum ChannelMode {
    SEND(true, false),
    RECEIVE(false, true),
    TRANSCEIVE(true, true);

    private final boolean sends;
    private final boolean receives;

    ChannelMode(boolean sends, boolean receives) {
        this.sends = sends;
        this.receives = receives;
    }

    public boolean canSend() {
        return sends;
    }

    public boolean canReceive() {
        return receives;
    }
}
