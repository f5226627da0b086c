/*
 * Feeds client world events into the bridge map terrain and texture caches and tears them down on
 * disconnect. Chunk loads pass the chunk position to the terrain source. Each client tick, after
 * the tick's own work, lets the terrain source and then the texture cache advance. Logout resets
 * five map stores so that no terrain, textures, shapes or decals carry over to the next session.
 */
package com.daltedex.client;

import com.daltedex.client.map.BridgeMapTerrainSource;
import com.daltedex.client.render.BigBridgeMapTextureCache;
import com.daltedex.client.render.BridgeMapShapeGeometry;
import com.daltedex.client.render.BridgeMapTerrainCache;
import com.daltedex.client.render.BridgeScreenDecalBuffers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Forwards client chunk loads and ticks to the bridge map terrain and texture
 * caches, and clears those caches on logout.
 */
@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class AFNClientMapAtlasEvents {
    private AFNClientMapAtlasEvents() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // ChunkEvent.Load also fires for server levels in the same process, so only client levels
        // are forwarded.
        if (event.getLevel() instanceof ClientLevel level) {
            BridgeMapTerrainSource.observeChunkLoad(level, event.getChunk().getPos());
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Both caches receive the same client instance, and the terrain source runs before the
        // texture cache within each tick.
        Minecraft minecraft = Minecraft.getInstance();
        BridgeMapTerrainSource.clientTick(minecraft);
        BigBridgeMapTextureCache.clientTick(minecraft);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        BigBridgeMapTextureCache.logout();
        BridgeMapTerrainSource.logout();
        BridgeMapTerrainCache.clear();
        BridgeMapShapeGeometry.clear();
        BridgeScreenDecalBuffers.logout();
    }
}
