/*
 * Runs on each client disconnect through NeoForge's logging-out event and empties six client
 * stores in one pass. Each store is reached through a static call, so its contents are not
 * released along with the level and are emptied here instead.
 */
package com.daltedex.client;

import com.daltedex.client.acl.ClientAclDirectoryCache;
import com.daltedex.client.map.BridgeMapEntityOverlay;
import com.daltedex.client.screen.BridgeChannelSelectionMemory;
import com.daltedex.history.ClientHistoryCache;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Clears client-side history, ACL, channel selection and map terminal caches
 * when the player logs out.
 */
@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class AFNClientHistoryEvents {
    /**
     * Never instantiated; the event bus only calls the static handler.
     */
    private AFNClientHistoryEvents() {
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientHistoryCache.clear();
        ClientAclDirectoryCache.clear();
        BridgeChannelSelectionMemory.clear();
        PortableMapTerminalClientBridge.clear();
        BridgeMapEntityOverlay.clear();
        PortableMapTerminalInput.clear();
    }
}
