/*
 * Redstone-linkable contract with an AFN network activation flag and an attachment setter.
 */
package com.daltedex.network;

import com.simibubi.create.content.redstone.link.IRedstoneLinkable;

public interface AFNExternalLinkable extends IRedstoneLinkable {

    boolean activatesAfnNetwork();

    void setAfnNetworkAttached(boolean attached);
}
