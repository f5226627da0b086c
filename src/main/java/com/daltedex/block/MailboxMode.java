/*
 * Lists the three mailbox modes, each with its serialized name and whether it may send, receive or
 * both, and gives a fixed cycle order for stepping through them.
 */
package com.daltedex.block;

import net.minecraft.util.StringRepresentable;

public enum MailboxMode implements StringRepresentable {
    TRANSMIT("transmit", true, false),
    RECEIVE("receive", false, true),
    TRANSCEIVE("transceive", true, true);

    private final String serializedName;
    private final boolean sends;
    private final boolean receives;

    MailboxMode(String serializedName, boolean sends, boolean receives) {
        this.serializedName = serializedName;
        this.sends = sends;
        this.receives = receives;
    }

    public boolean canSend() {
        return sends;
    }

    public boolean canReceive() {
        return receives;
    }

    /**
     * Cycles TRANSMIT, RECEIVE, TRANSCEIVE, then back to TRANSMIT, so three calls from any mode
     * return that same mode.
     */
    public MailboxMode next() {
        return switch (this) {
            case TRANSMIT -> RECEIVE;
            case RECEIVE -> TRANSCEIVE;
            case TRANSCEIVE -> TRANSMIT;
        };
    }

    @Override
    public String getSerializedName() {
        // Through StringRepresentable this lowercase text is the mode's serialized form.
        return serializedName;
    }
}
