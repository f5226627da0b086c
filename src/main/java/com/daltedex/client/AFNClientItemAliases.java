/*
 * Hooks DisplayItemResolver into the client resource reload cycle, so its data is rebuilt whenever
 * client resources load or reload.
 */
package com.daltedex.client;

import com.daltedex.logistics.DisplayItemResolver;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/**
 * Registers a client reload listener that reloads {@link DisplayItemResolver}
 * whenever client resources are reloaded.
 */
@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class AFNClientItemAliases {
    private AFNClientItemAliases() {}

    @SubscribeEvent
    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        // The cast picks ResourceManagerReloadListener, so the lambda only has to supply the
        // synchronous reload method; the resource manager argument is ignored.
        event.registerReloadListener((ResourceManagerReloadListener) resources ->
                DisplayItemResolver.reload());
    }
}
