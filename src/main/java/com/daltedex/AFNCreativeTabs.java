/*
 * Registers one creative tab that lists the mod's items in a fixed order. The tab is placed after
 * the spawn egg tab and uses the auth frequency board as its icon. MAIN fills only once register
 * attaches TABS to the mod event bus. Both the icon and the item list are built lazily through
 * lambdas, so the AFNItems entries they read must be registered by the time the tab is shown.
 */
package com.daltedex;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AFNCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "create_afn");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register("main", () ->
            CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.create_afn.main"))
                    .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
                    .icon(() -> new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()))
                    .displayItems((parameters, output) -> {
                        // Entries appear in the tab in the order they are accepted. That order
                        // runs from frequency boards and wireless controls through tickets,
                        // trading, ticketing devices and mailboxes to the terminals and tools at
                        // the end.
                        output.accept(AFNItems.FREQUENCY_BOARD.get());
                        output.accept(AFNItems.AUTH_FREQUENCY_BOARD.get());
                        output.accept(AFNItems.WIRELESS_BUTTON.get());
                        output.accept(AFNItems.WIRELESS_SWITCH.get());
                        output.accept(AFNItems.WIRELESS_THROTTLE.get());
                        output.accept(AFNItems.PORTABLE_TYPEWRITER.get());
                        output.accept(AFNItems.TICKET.get());
                        output.accept(AFNItems.TICKET_DIE.get());
                        output.accept(AFNItems.TICKET_WALLET.get());
                        output.accept(AFNItems.CARD_HOLDER.get());
                        output.accept(AFNItems.INVOICE_MACHINE.get());
                        output.accept(AFNItems.TRADE_COUNTER.get());
                        output.accept(AFNItems.CASH_REGISTER.get());
                        output.accept(AFNItems.TRAIN_TRADE_SCHEDULE.get());
                        output.accept(AFNItems.TICKET_VALIDATOR.get());
                        output.accept(AFNItems.AUTH_CARD_READER.get());
                        output.accept(AFNItems.IDENTITY_PILLAR.get());
                        output.accept(AFNItems.BRIDGE.get());
                        output.accept(AFNItems.MAILBOX.get());
                        output.accept(AFNItems.DIRECTIONAL_MAILBOX.get());
                        output.accept(AFNItems.MODULATING_MAILBOX.get());
                        output.accept(AFNItems.LOGISTICS_MAILBOX.get());
                        output.accept(AFNItems.STOCK_MAILBOX.get());
                        output.accept(AFNItems.PORTABLE_MAP_TERMINAL.get());
                        output.accept(AFNItems.CHANNEL_PAGER.get());
                        output.accept(AFNItems.HIDDEN_TERMINAL_CONFIGURATOR.get());
                        output.accept(AFNItems.DYNAMIC_FILTER.get());
                        output.accept(AFNItems.BLUEPRINT_EDITOR.get());
                    })
                    .build()
    );

    private AFNCreativeTabs() {
    }

    public static void register(IEventBus modEventBus) {
        // Until this attaches TABS to the mod event bus, MAIN holds no tab.
        TABS.register(modEventBus);
    }
}
