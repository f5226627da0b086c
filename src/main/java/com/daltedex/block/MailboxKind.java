/*
 * Defines the three mailbox kinds, each fixing whether its mode is configurable and whether it
 * supports long signals; only STANDARD has both, and every other kind counts as a spatial
 * receiver.
 */
package com.daltedex.block;

/** The placed mailbox models. */
public enum MailboxKind {
    STANDARD(true, true),
    DIRECTIONAL(false, false),
    MODULATING(false, false);

    private final boolean configurableMode;
    private final boolean supportsLongSignal;

    MailboxKind(boolean configurableMode, boolean supportsLongSignal) {
        this.configurableMode = configurableMode;
        this.supportsLongSignal = supportsLongSignal;
    }

    public boolean configurableMode() {
        return configurableMode;
    }

    public boolean supportsLongSignal() {
        return supportsLongSignal;
    }

    /**
     * True for DIRECTIONAL and MODULATING; only STANDARD returns false.
     */
    public boolean spatialReceiver() {
        return this != STANDARD;
    }
}
