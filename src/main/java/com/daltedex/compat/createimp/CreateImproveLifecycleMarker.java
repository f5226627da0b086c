/*
 * Empty marker interface: it declares no methods, so implementing it only tags a type.
 */
package com.daltedex.compat.createimp;

public interface CreateImproveLifecycleMarker {}
