/*
 * Attaches client renderers to the mod's entity and block entity types when NeoForge fires the
 * renderer registration event. The annotation limits this subscriber to the physical client. Each
 * call pairs a registered type, read through its holder's get(), with a constructor reference that
 * the game later calls as the renderer factory. The get() calls depend on this event firing after
 * the types have been registered.
 */
package com.daltedex.client;

import com.daltedex.AFNBlockEntities;
import com.daltedex.client.render.BridgeBlockEntityRenderer;
import com.daltedex.client.render.CashRegisterRenderer;
import com.daltedex.client.render.TicketingDeviceBlockEntityRenderer;
import com.daltedex.client.render.TradeCounterRenderer;
import com.daltedex.client.render.WirelessControlRenderer;
import com.daltedex.ticket.PlacedTicketPile;
import com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Registers entity and block entity renderers on the client.
 */
@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class AFNClientBlockEntityRenderers {
    /**
     * Never instantiated; the event bus only calls the static handler.
     */
    private AFNClientBlockEntityRenderers() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The ticket pile entity gets a renderer that draws nothing, so the type still has a
        // renderer entry but is never drawn through the entity pipeline.
        event.registerEntityRenderer(PlacedTicketPile.TYPE.get(), NoopRenderer::new);
        // Each block entity renderer constructor must accept the provider context that the game
        // passes when it builds renderers.
        event.registerBlockEntityRenderer(AFNBlockEntities.TICKETING_DEVICE.get(),
                TicketingDeviceBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(AFNBlockEntities.TRADE_COUNTER.get(), TradeCounterRenderer::new);
        event.registerBlockEntityRenderer(AFNBlockEntities.CASH_REGISTER.get(), CashRegisterRenderer::new);
        event.registerBlockEntityRenderer(AFNBlockEntities.BRIDGE.get(), BridgeBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(AFNBlockEntities.WIRELESS_CONTROL.get(),
                WirelessControlRenderer::new);
        // The mailboxes use Create's generic smart block entity renderer.
        event.registerBlockEntityRenderer(AFNBlockEntities.MAILBOX.get(),
                SmartBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(AFNBlockEntities.LOGISTICS_MAILBOX.get(),
                SmartBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(AFNBlockEntities.STOCK_MAILBOX.get(),
                SmartBlockEntityRenderer::new);
    }
}
