/*
 * Fixed capability table for the four device kinds: each constant sets five flags in constructor
 * order, and callers read them through the accessors. The external frequency pair is the one
 * capability derived from identity instead of a flag.
 */
package com.daltedex.block;

public enum DeviceKind {
    /**
     * Flag order follows the constructor: wireless receiver, configurable transmitter, container,
     * redstone pulse, owner-only access; e.g. the invoice machine is only a container with
     * owner-only access.
     */
    INVOICE_MACHINE(false, false, true, false, true),
    TICKET_VALIDATOR(true, true, true, true, false),
    AUTH_CARD_READER(false, true, false, true, false),
    IDENTITY_PILLAR(false, true, false, true, false);

    private final boolean wirelessReceiver;
    private final boolean configurableTransmitter;
    private final boolean container;
    private final boolean redstonePulse;
    private final boolean ownerOnlyAccess;

    DeviceKind(boolean wirelessReceiver, boolean configurableTransmitter, boolean container,
            boolean redstonePulse, boolean ownerOnlyAccess) {
        this.wirelessReceiver = wirelessReceiver;
        this.configurableTransmitter = configurableTransmitter;
        this.container = container;
        this.redstonePulse = redstonePulse;
        this.ownerOnlyAccess = ownerOnlyAccess;
    }

    public boolean hasWirelessReceiver() {
        return wirelessReceiver;
    }

    public boolean hasConfigurableTransmitter() {
        return configurableTransmitter;
    }

    public boolean hasContainer() {
        return container;
    }

    public boolean emitsRedstonePulse() {
        return redstonePulse;
    }

    public boolean ownerOnlyAccess() {
        return ownerOnlyAccess;
    }

    public boolean isInvoiceMachine() {
        return this == INVOICE_MACHINE;
    }

    /**
     * Any kind other than the invoice machine gets the pair, including kinds added later, since no
     * flag controls it.
     */
    public boolean hasExternalFrequencyPair() {
        return !isInvoiceMachine();
    }
}
