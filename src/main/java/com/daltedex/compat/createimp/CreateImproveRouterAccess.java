/*
 * Declares a single no-argument, no-result method for the implementing type.
 */
package com.daltedex.compat.createimp;

public interface CreateImproveRouterAccess {
    void dalteDex$clearNativeVirtualLinkables();
}
