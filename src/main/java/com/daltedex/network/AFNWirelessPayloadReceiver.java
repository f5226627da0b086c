/*
 * A link endpoint with an owner id that accepts arbitrated wireless payload snapshots.
 */
package com.daltedex.network;

import com.simibubi.create.content.redstone.link.IRedstoneLinkable;

public interface AFNWirelessPayloadReceiver extends AFNWirelessEndpoint, IRedstoneLinkable {
    void acceptAfnWirelessPayload(AFNWirelessPayloadSnapshot snapshot);
}
