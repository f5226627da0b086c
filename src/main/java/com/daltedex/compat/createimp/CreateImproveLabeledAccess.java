package com.daltedex.compat.createimp;

/**
 * Accessor methods carry the dalteDex$ prefix to stay clear of target names.
 */
public interface CreateImproveLabeledAccess {
    String dalteDex$getFrequencyText();

    boolean dalteDex$isReceiver();

    int dalteDex$getTransmittedSignal();

    void dalteDex$acceptBridgePower(int power);

    void dalteDex$detachNativeNetwork();
}
