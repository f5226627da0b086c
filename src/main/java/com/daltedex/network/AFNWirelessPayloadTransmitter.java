package com.daltedex.network;

import com.simibubi.create.content.redstone.link.IRedstoneLinkable;

/** A runtime owner that can emit a wireless payload. */
public interface AFNWirelessPayloadTransmitter extends AFNWirelessEndpoint, IRedstoneLinkable {
    /**
     * Returns the payload this owner currently emits.
     */
    AFNWirelessPayload afnWirelessPayload();
}
