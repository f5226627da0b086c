/*
 * Client-only mod entry point that listens for client setup and then hands Ponder the plugin that
 * supplies this mod's scenes and tags.
 */
package com.daltedex.client.ponder;

import net.createmod.ponder.foundation.PonderIndex;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@Mod(value = "create_afn", dist = Dist.CLIENT)
public final class AFNPonderClient {
    public AFNPonderClient(IEventBus modBus) {
        // The loader passes the mod event bus into this constructor.
        modBus.addListener(AFNPonderClient::onClientSetup);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        PonderIndex.addPlugin(new AFNPonderPlugin());
    }
}
