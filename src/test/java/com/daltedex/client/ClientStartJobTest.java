/*
 * Starts the client side once, then checks the registries the start events filled. Every menu
 * holder in AFNMenus must have a screen factory, and a fixed set of eight block entity types must
 * have renderers. The wallet key must be registered by name, the card holder must have a colour
 * handler, and at least one ponder plugin must exist.
 */
package com.daltedex.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.item.TicketStorageItem;

import net.createmod.ponder.foundation.PonderIndex;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.junit.jupiter.api.Test;

/** The client start gives every menu type its screen, the drawn block entities their renderers, the belt-wallet key, colours and ponder. */
class ClientStartJobTest {
    @Test
    void clientStartRegistersScreensRenderersAndKeys() throws IllegalAccessException {
        Launcher.start(Dist.CLIENT); // throws naming any start step that failed
        // Public fields are scanned by reflection, so a newly added menu holder is checked without
        // editing this test. field.get(null) only works on static fields, and values that are not
        // DeferredHolder are skipped.
        for (Field field : AFNMenus.class.getFields()) {
            if (field.get(null) instanceof DeferredHolder<?, ?> menu)
                assertTrue(RegisterMenuScreensEvent.screens().containsKey(menu.get()), menu.getId().toString());
        }
        // Only these block entity types are required to have renderers; types outside this list
        // are not checked.
        for (DeferredHolder<?, ?> type : List.of(AFNBlockEntities.TICKETING_DEVICE, AFNBlockEntities.TRADE_COUNTER,
                AFNBlockEntities.CASH_REGISTER, AFNBlockEntities.BRIDGE, AFNBlockEntities.WIRELESS_CONTROL,
                AFNBlockEntities.MAILBOX, AFNBlockEntities.LOGISTICS_MAILBOX, AFNBlockEntities.STOCK_MAILBOX))
            assertTrue(EntityRenderersEvent.RegisterRenderers.blockEntityRenderers().containsKey(type.get()), type.getId().toString());
        assertTrue(RegisterKeyMappingsEvent.mappings().stream().anyMatch(key -> key.getName().equals(TicketStorageItem.OPEN_WALLET_KEY)));
        assertTrue(RegisterColorHandlersEvent.Item.colors().containsKey(AFNItems.CARD_HOLDER.get()));
        assertFalse(PonderIndex.getPlugins().isEmpty());
    }
}
