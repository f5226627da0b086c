/*
 * Declares one method that takes an untyped network object and an owner key string.
 */
package com.daltedex.compat.createimp;

public interface CreateImproveLabeledHandlerAccess {
    void dalteDex$removeNativeMember(Object network, String ownerKey);
}
