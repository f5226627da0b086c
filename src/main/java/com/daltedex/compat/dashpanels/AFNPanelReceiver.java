/*
 * Adds the write side for payload snapshots and strength to AFNPanelValue.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.network.AFNWirelessPayloadSnapshot;

public interface AFNPanelReceiver extends AFNPanelValue {
	void acceptPanelPayload(AFNWirelessPayloadSnapshot payload);

	void setPanelStrength(int strength);
}
