/*
 * Routes a mailbox snapshot from the server to the open LogisticsMailboxScreen for the same
 * position, even when a help screen is shown over it; otherwise the snapshot is dropped.
 */
package com.daltedex.client;

import com.daltedex.client.screen.AFNHelpScreen;
import com.daltedex.client.screen.LogisticsMailboxScreen;
import com.daltedex.network.logistics.LogisticsMailboxSnapshotPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class LogisticsMailboxClientHooks {
    private LogisticsMailboxClientHooks() {
    }

    public static void accept(LogisticsMailboxSnapshotPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // With the help overlay open, its parent screen is the one that gets checked.
        Screen receiver = minecraft.screen instanceof AFNHelpScreen help
                ? help.parentScreen()
                : minecraft.screen;
        if (receiver instanceof LogisticsMailboxScreen screen && screen.isFor(payload.pos())) {
            screen.acceptSnapshot(payload);
        }
    }
}
