/*
 * Binds each of the mod's menu types to a screen constructor when NeoForge collects menu screens.
 * The same handler also installs packet handlers and other client hooks. The game builds a screen
 * from the menu, the player inventory and a title whenever the matching menu opens. Two pager
 * packet handlers are registered here: one routes server snapshots to the open pager menu, and the
 * other routes lectern visuals to a loaded block entity.
 */
package com.daltedex.client;

import com.daltedex.AFNMenus;
import com.daltedex.client.screen.BlueprintEditorScreen;
import com.daltedex.client.screen.BridgeScreen;
import com.daltedex.client.screen.DeviceContainerScreen;
import com.daltedex.client.screen.DynamicFilterScreen;
import com.daltedex.client.screen.HiddenTerminalScreen;
import com.daltedex.client.screen.InvoiceWorkbenchScreen;
import com.daltedex.client.screen.LogisticsMailboxScreen;
import com.daltedex.client.screen.PagerScreen;
import com.daltedex.client.screen.PortableMapTerminalConfigScreen;
import com.daltedex.client.screen.StockMailboxScreen;
import com.daltedex.client.screen.TicketStorageScreen;
import com.daltedex.client.screen.TypewriterScreen;
import com.daltedex.client.xaero.XaeroReceiverScreen;
import com.daltedex.dynamicfilter.DynamicFilterMenu;
import com.daltedex.pager.PagerLecternDisplayAccess;
import com.daltedex.pager.PagerMenu;
import com.daltedex.pager.PagerPackets;
import com.daltedex.pager.PagerQuickInput;
import com.daltedex.trading.ui.client.CounterTradeScreen;
import com.daltedex.trading.ui.client.TrainCustomerScreen;
import com.daltedex.trading.ui.client.TrainTradeScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Registers screen factories for AFN menu types and installs the related
 * client-side hooks.
 */
@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class AFNClientMenuScreens {
    /**
     * Never instantiated; the event bus only calls the static handler.
     */
    private AFNClientMenuScreens() {
    }

    @SubscribeEvent
    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        // One device menu type serves several kinds, so the menu's kind is checked when the screen
        // is created. Invoice machines get the invoice workbench screen and every other kind gets
        // the generic device container screen.
        event.register(AFNMenus.DEVICE.get(), (menu, inv, title) ->
                menu.kind().isInvoiceMachine()
                        ? new InvoiceWorkbenchScreen(menu, inv, title)
                        : new DeviceContainerScreen(menu, inv, title));
        event.register(AFNMenus.TICKET_STORAGE.get(),
                (menu, inv, title) -> new TicketStorageScreen(menu, inv, title));
        event.register(AFNMenus.TRADE_COUNTER.get(),
                (menu, inv, title) -> new CounterTradeScreen(menu, inv, title));
        event.register(AFNMenus.CASH_REGISTER.get(),
                (menu, inv, title) -> new com.daltedex.client.screen.CashRegisterScreen(menu, inv, title));
        event.register(AFNMenus.TRAIN_CUSTOMER.get(),
                (menu, inv, title) -> new TrainCustomerScreen(menu, inv, title));
        event.register(com.daltedex.AFNMenus.TRAIN_TRADE_SCHEDULE.get(),
                (menu, inv, title) -> new TrainTradeScreen(menu, inv, title));
        // These two install calls set up client hooks that are not screen registrations; this
        // handler only serves as their startup point.
        TradeCounterClient.install();
        com.daltedex.client.render.GroundTicketRenderer.install();
        event.register(com.daltedex.AFNMenus.XAERO_RECEIVER.get(),
                (menu, inv, title) -> new XaeroReceiverScreen(menu, inv, title));
        event.register(AFNMenus.BRIDGE.get(),
                (menu, inv, title) -> new BridgeScreen(menu, inv, title));
        event.register(AFNMenus.PORTABLE_MAP_TERMINAL.get(),
                (menu, inv, title) -> new PortableMapTerminalConfigScreen(menu, inv, title));

        // Pager snapshots go to the open pager menu they belong to; lectern
        // visuals update the display stack of a loaded lectern in this dimension.
        PagerPackets.installClientSnapshot(snapshot -> {
            LocalPlayer player = Minecraft.getInstance().player;
            // With no local player there is no open menu to update, so the snapshot is dropped.
            if (player == null) {
                return;
            }
            // Both the container id and the pager id must match. A snapshot for a menu that has
            // since been closed, or for a different pager, is therefore never applied to whatever
            // menu is open now.
            if (player.containerMenu instanceof PagerMenu menu
                    && menu.containerId == snapshot.containerId()
                    && menu.pagerId().equals(snapshot.pagerId())) {
                menu.acceptSnapshot(snapshot);
            }
        });
        PagerPackets.installClientLecternVisual(visual -> {
            ClientLevel level = Minecraft.getInstance().level;
            // The visual is dropped unless the client is in the named dimension and the chunk at
            // the position is loaded. Checking the chunk first means getBlockEntity is only asked
            // about loaded positions.
            if (level == null || !level.dimension().location().equals(visual.dimension())
                    || !level.hasChunkAt(visual.pos())) {
                return;
            }
            Object block = level.getBlockEntity(visual.pos());
            // Only block entities that implement PagerLecternDisplayAccess take the display stack;
            // any other block entity, or none, leaves the world unchanged.
            if (block instanceof PagerLecternDisplayAccess lectern) {
                lectern.dalteDex$setPagerDisplayStack(visual.visual());
            }
        });
        event.register(AFNMenus.CHANNEL_PAGER.get(),
                (menu, inv, title) -> new PagerScreen(menu, inv, title));
        // The ringtone audio and quick input hooks are installed once, together with the pager
        // screen registration.
        PagerRingtoneAudio.install();
        PagerQuickInput.install();

        event.register(AFNMenus.LOGISTICS_MAILBOX.get(),
                (menu, inv, title) -> new LogisticsMailboxScreen(menu, inv, title));
        event.register(AFNMenus.STOCK_MAILBOX.get(),
                (menu, inv, title) -> new StockMailboxScreen(menu, inv, title));

        event.register(AFNMenus.PORTABLE_TYPEWRITER.get(),
                (menu, inv, title) -> new TypewriterScreen(menu, inv, title));
        event.register(AFNMenus.HIDDEN_TERMINAL.get(),
                (menu, inv, title) -> new HiddenTerminalScreen(menu, inv, title));
        // The explicit type arguments fix the menu type as Create's AttributeFilterMenu, which is
        // what the registered type carries. The factory then casts to DynamicFilterMenu, so the
        // menu this type creates must be that subclass, or opening the screen throws a
        // ClassCastException.
        event.<com.simibubi.create.content.logistics.filter.AttributeFilterMenu, DynamicFilterScreen>register(AFNMenus.DYNAMIC_FILTER.get(),
                (menu, inv, title) -> new DynamicFilterScreen((DynamicFilterMenu) menu, inv, title));

        // The blueprint editor's client hooks are installed before its screen factory is
        // registered.
        BlueprintEditorClient.install();
        event.register(AFNMenus.BLUEPRINT_EDITOR.get(),
                (menu, inv, title) -> new BlueprintEditorScreen(menu, inv, title));

    }
}
