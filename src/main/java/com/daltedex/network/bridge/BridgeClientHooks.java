/*
 * Receives Bridge payloads on the client and routes each one to the open Bridge screen, the
 * player's open Bridge menu, the map terrain source or the world-map input handler. The handlers
 * that target a screen go through receivingScreen, so a help screen drawn on top hands payloads to
 * the screen beneath it. A snapshot falls back to the menu when no matching screen is showing.
 */
package com.daltedex.network.bridge;

import com.daltedex.bridge.BridgeMenu;
import com.daltedex.client.BridgeWorldMapInput;
import com.daltedex.client.map.BridgeMapTerrainSource;
import com.daltedex.client.screen.AFNHelpScreen;
import com.daltedex.client.screen.BridgeScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Client-side receive entry points for Bridge network payloads.
 */
public final class BridgeClientHooks {
    private BridgeClientHooks() {}

    /**
     * Drops the snapshot unless the player's open container is a BridgeMenu that isFor this
     * payload. A matching BridgeScreen then takes it through acceptSnapshot; otherwise the menu
     * stores it with updateSnapshot.
     */
    public static void accept(BridgeSnapshotPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || !(minecraft.player.containerMenu instanceof BridgeMenu menu)
                || !menu.isFor(payload)) return;
        if (receivingScreen(minecraft) instanceof BridgeScreen screen && screen.isFor(payload))
            screen.acceptSnapshot(payload);
        else menu.updateSnapshot(payload);
    }

    public static void acceptMapRefresh(BridgeMapRefreshPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || payload == null) return;
        // The payload's mask, already clamped by the record's constructor, selects which terrain
        // source gets a single refresh.
        BridgeMapTerrainSource.requestOneShotRefresh(minecraft,
                BridgeMapTerrainSource.selectedSource(payload.mapSourceMask()));
    }

    public static void acceptMapPan(BridgeMapPanAckPayload payload) {
        BridgeWorldMapInput.acceptPan(payload);
    }

    /**
     * Colour tables go to any BridgeScreen found, with no player check and no isFor match.
     */
    public static void acceptScreenColors(BridgeScreenColorsPayload.Table payload) {
        if (receivingScreen(Minecraft.getInstance()) instanceof BridgeScreen screen)
            screen.acceptScreenColors(payload);
    }

    public static void acceptRuleResult(BridgeRuleResultPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || !(payload != null)) return;
        if (receivingScreen(minecraft) instanceof BridgeScreen screen)
            screen.acceptRuleResult(payload);
    }

    private static Screen receivingScreen(Minecraft minecraft) {
        // The AFN help screen sits over its parent screen, which receives the payloads.
        if (minecraft.screen instanceof AFNHelpScreen help) return help.parentScreen();
        return minecraft.screen;
    }

}
