/*
 * Hands a stock mailbox snapshot to the open StockMailboxScreen, looking through an open help
 * screen to the screen beneath it, and drops the snapshot otherwise.
 */
package com.daltedex.client;

import com.daltedex.client.screen.AFNHelpScreen;
import com.daltedex.client.screen.StockMailboxScreen;
import com.daltedex.network.stock.StockMailboxSnapshotPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class StockMailboxClientHooks {
	private StockMailboxClientHooks() {
	}

	public static void accept(StockMailboxSnapshotPayload payload) {
		Minecraft minecraft = Minecraft.getInstance();
		Screen target = minecraft.screen instanceof AFNHelpScreen help
			? help.parentScreen()
			: minecraft.screen;
		// isFor keeps a snapshot for another mailbox position from reaching this screen.
		if (target instanceof StockMailboxScreen screen
			&& screen.isFor(payload.pos()))
			screen.acceptSnapshot(payload);
	}
}
