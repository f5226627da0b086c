/*
 * Exposes a panel module's current wireless payload and its strength.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.network.AFNWirelessPayload;

public interface AFNPanelValue {
	AFNWirelessPayload afnPanelPayload();

	int afnPanelStrength();
}
