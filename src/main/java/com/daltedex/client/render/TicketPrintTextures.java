/*
 * Renders ticket faces into 64×32 dynamic textures on demand and returns their texture locations.
 * An access-ordered cache holds at most 96 of them and reuses an evicted entry's slot. get returns
 * null when this frame's 8 new uploads are spent or when the least recently used texture was drawn
 * this frame, so callers must skip the print for that frame. finishFrame advances the frame
 * counter and resets the upload budget, and logout releases every texture.
 */
package com.daltedex.client.render;

import com.daltedex.DalteDex;
import com.daltedex.ticket.TicketFace;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/** Client-side pool of small dynamic ticket print textures, with a limited number of uploads per frame. */
@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class TicketPrintTextures {
    private static final int CAPACITY = 96;
    private static final int UPLOADS_PER_FRAME = 8;
    /**
     * Access order keeps the least recently used print first in iteration; that is the entry get
     * evicts.
     */
    private static final Map<Print, Entry> CACHE = new LinkedHashMap<>(96, 0.75F, true);
    private static long frame;
    private static int uploads;

    private TicketPrintTextures() {}

    /** Print texture with a transparent background. */
    static ResourceLocation get(TicketFace face) { return get(new Print(face.front(), false)); }

    /**
     * Opaque variant of get; it is cached separately because the paper flag is part of the key.
     */
    public static ResourceLocation paper(TicketFace face) { return get(new Print(face.front(), true)); }

    private static ResourceLocation get(Print print) {
        TicketFace face = print.face();
        Entry found = CACHE.get(print);
        if (found != null) {
            found.lastFrame = frame;
            return found.texture;
        }
        if (uploads >= UPLOADS_PER_FRAME) return null;
        // Until the cache is full, entries hold indices 0 to size-1, so size is the next free
        // slot. Once it is full, the evicted entry's index and texture location are reused.
        int index = CACHE.size();
        if (index == CAPACITY) {
            Iterator<Map.Entry<Print, Entry>> eldest = CACHE.entrySet().iterator();
            Map.Entry<Print, Entry> oldest = eldest.next();
            // An entry already used this frame may still be on screen, so nothing is evicted and
            // null is returned.
            if (oldest.getValue().lastFrame == frame) return null;
            index = oldest.getValue().index;
            eldest.remove();
        }
        DynamicTexture texture = new DynamicTexture(64, 32, false);
        NativeImage image = texture.getPixels();
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 64; x++) {
                int argb = face.argbAt(x, y);
                // Paper prints fill fully transparent pixels with a paper colour. NativeImage
                // takes ABGR, so each ARGB value is converted before it is written.
                if (argb == 0 && print.paper()) argb = 0xFFF1E6C9;
                image.setPixelRGBA(x, y, FastColor.ABGR32.fromArgb32(argb));
            }
        ResourceLocation location = DalteDex.id("dynamic/ticket_print/" + index);
        Minecraft.getInstance().getTextureManager().register(location, texture);
        texture.upload();
        CACHE.put(print, new Entry(index, location, frame));
        uploads++;
        return location;
    }

    @SubscribeEvent
    public static void finishFrame(RenderFrameEvent.Post event) {
        frame++;
        uploads = 0;
        TicketItemRenderer.finishFrame();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        CACHE.values().forEach(entry -> textures.release(entry.texture));
        CACHE.clear();
        TicketItemRenderer.clearPrintCache();
    }

    private static final class Entry {
        final int index;
        final ResourceLocation texture;
        long lastFrame;

        Entry(int index, ResourceLocation texture, long lastFrame) {
            this.index = index;
            this.texture = texture;
            this.lastFrame = lastFrame;
        }
    }

    private record Print(TicketFace face, boolean paper) {}
}
