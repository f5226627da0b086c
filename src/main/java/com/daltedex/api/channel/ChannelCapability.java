/*
 * Optional channel features that callers can probe with AFNChannelApi.supports.
 */
package com.daltedex.api.channel;

/** Probeable capability. */
public enum ChannelCapability {
    SIGNAL_STRENGTH,
    TYPED_VALUES,
    DYNAMIC_MODE,
    LONG_SIGNAL
}
