/*
 * Declares the "create_afn" items in a deferred item register. These are board, ticket and tool
 * items with their own classes, plus block items for the blocks held in AFNBlocks. Most tools and
 * containers stack to 1, tickets stack to 64, and the simple block items keep the default
 * properties. register adds an id alias before attaching the register to the bus, and isBoard and
 * isAuthBoard let other code test a stack by its item class.
 */
package com.daltedex;

import com.daltedex.dynamicfilter.DynamicFilterItem;
import com.daltedex.item.FrequencyBoardItem;
import com.daltedex.item.HiddenTerminalConfiguratorItem;
import com.daltedex.item.LogisticsMailboxBlockItem;
import com.daltedex.item.PortableMapTerminalItem;
import com.daltedex.item.StockMailboxBlockItem;
import com.daltedex.item.TicketCardHolderItem;
import com.daltedex.item.TicketDieItem;
import com.daltedex.item.TicketItem;
import com.daltedex.item.TicketStorageItem;
import com.daltedex.pager.PagerItem;
import com.daltedex.trading.train.TrainTradeScheduleItem;
import com.daltedex.typewriter.TypewriterItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AFNItems {
    private static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("create_afn");

    /**
     * The two boards share FrequencyBoardItem and differ only in the boolean given to the
     * constructor; isAuthBoard tells them apart through isAuthenticated.
     */
    public static final DeferredItem<FrequencyBoardItem> FREQUENCY_BOARD =
        ITEMS.register("frequency_board", () -> new FrequencyBoardItem(false,
            new Item.Properties().stacksTo(1)));

    public static final DeferredItem<FrequencyBoardItem> AUTH_FREQUENCY_BOARD =
        ITEMS.register("auth_frequency_board", () -> new FrequencyBoardItem(true,
            new Item.Properties().stacksTo(1)));

    /**
     * Tickets stack to 64, unlike the wallet, card holder and die, which stack to 1.
     */
    public static final DeferredItem<TicketItem> TICKET =
        ITEMS.register("ticket", () -> new TicketItem(new Item.Properties().stacksTo(64)));

    /**
     * The field is typed as Item rather than TicketDieItem, so callers see only the Item type
     * without a cast.
     */
    public static final DeferredItem<Item> TICKET_DIE =
        ITEMS.register("ticket_die", () -> new TicketDieItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<TicketStorageItem> TICKET_WALLET =
        ITEMS.register("ticket_wallet", () -> new TicketStorageItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<TicketCardHolderItem> CARD_HOLDER =
        ITEMS.register("card_holder", () -> new TicketCardHolderItem(new Item.Properties().stacksTo(1)));

    /**
     * registerSimpleBlockItem pairs the block holder with a plain BlockItem registered under the
     * same name.
     */
    public static final DeferredItem<BlockItem> WIRELESS_BUTTON =
        ITEMS.registerSimpleBlockItem("wireless_button", AFNBlocks.WIRELESS_BUTTON, new Item.Properties());

    public static final DeferredItem<BlockItem> WIRELESS_SWITCH =
        ITEMS.registerSimpleBlockItem("wireless_switch", AFNBlocks.WIRELESS_SWITCH, new Item.Properties());

    public static final DeferredItem<BlockItem> WIRELESS_THROTTLE =
        ITEMS.registerSimpleBlockItem("wireless_throttle", AFNBlocks.WIRELESS_THROTTLE, new Item.Properties());

    public static final DeferredItem<BlockItem> INVOICE_MACHINE =
        ITEMS.registerSimpleBlockItem("invoice_machine", AFNBlocks.INVOICE_MACHINE, new Item.Properties());

    public static final DeferredItem<BlockItem> TRADE_COUNTER =
        ITEMS.registerSimpleBlockItem("trade_counter", AFNBlocks.TRADE_COUNTER, new Item.Properties());

    public static final DeferredItem<BlockItem> CASH_REGISTER =
        ITEMS.registerSimpleBlockItem("cash_register", AFNBlocks.CASH_REGISTER, new Item.Properties());

    public static final DeferredItem<TrainTradeScheduleItem> TRAIN_TRADE_SCHEDULE =
        ITEMS.register("train_trade_schedule", () -> new TrainTradeScheduleItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<BlockItem> TICKET_VALIDATOR =
        ITEMS.registerSimpleBlockItem("ticket_validator", AFNBlocks.TICKET_VALIDATOR, new Item.Properties());

    public static final DeferredItem<BlockItem> AUTH_CARD_READER =
        ITEMS.registerSimpleBlockItem("auth_card_reader", AFNBlocks.AUTH_CARD_READER, new Item.Properties());

    public static final DeferredItem<BlockItem> IDENTITY_PILLAR =
        ITEMS.registerSimpleBlockItem("identity_pillar", AFNBlocks.IDENTITY_PILLAR, new Item.Properties());

    public static final DeferredItem<BlockItem> BRIDGE =
        ITEMS.registerSimpleBlockItem("bridge", AFNBlocks.BRIDGE, new Item.Properties());

    public static final DeferredItem<BlockItem> MAILBOX =
        ITEMS.registerSimpleBlockItem("mailbox", AFNBlocks.MAILBOX, new Item.Properties());

    public static final DeferredItem<BlockItem> DIRECTIONAL_MAILBOX =
        ITEMS.registerSimpleBlockItem("directional_mailbox", AFNBlocks.DIRECTIONAL_MAILBOX, new Item.Properties());

    public static final DeferredItem<BlockItem> MODULATING_MAILBOX =
        ITEMS.registerSimpleBlockItem("modulating_mailbox", AFNBlocks.MODULATING_MAILBOX, new Item.Properties());

    /**
     * The block is resolved inside the supplier, which runs during item registration after blocks
     * are registered, so AFNBlocks.LOGISTICS_MAILBOX is bound by then.
     */
    public static final DeferredItem<LogisticsMailboxBlockItem> LOGISTICS_MAILBOX =
        ITEMS.register("logistics_mailbox", () -> new LogisticsMailboxBlockItem(
            (Block) AFNBlocks.LOGISTICS_MAILBOX.get(), new Item.Properties()));

    public static final DeferredItem<StockMailboxBlockItem> STOCK_MAILBOX =
        ITEMS.register("stock_mailbox", () -> new StockMailboxBlockItem(
            (Block) AFNBlocks.STOCK_MAILBOX.get(), new Item.Properties()));

    /**
     * No Item.Properties are passed here, so the stack size and other properties come from
     * TypewriterItem.
     */
    public static final DeferredItem<TypewriterItem> PORTABLE_TYPEWRITER =
        ITEMS.register("portable_typewriter", TypewriterItem::new);

    public static final DeferredItem<PortableMapTerminalItem> PORTABLE_MAP_TERMINAL =
        ITEMS.register("portable_map_terminal", () -> new PortableMapTerminalItem(new Item.Properties()));

    public static final DeferredItem<PagerItem> CHANNEL_PAGER =
        ITEMS.register("channel_pager", () -> new PagerItem(new Item.Properties().stacksTo(1)));

    /**
     * The registry path is "hidden_channel_configurator" and differs from the field name; models,
     * lang keys and saved stacks use the path.
     */
    public static final DeferredItem<HiddenTerminalConfiguratorItem> HIDDEN_TERMINAL_CONFIGURATOR =
        ITEMS.register("hidden_channel_configurator", () -> new HiddenTerminalConfiguratorItem(
            new Item.Properties()));

    public static final DeferredItem<DynamicFilterItem> DYNAMIC_FILTER =
        ITEMS.register("dynamic_filter", () -> new DynamicFilterItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<BlockItem> BLUEPRINT_EDITOR =
        ITEMS.registerSimpleBlockItem("blueprint_editor", AFNBlocks.BLUEPRINT_EDITOR, new Item.Properties());

    private AFNItems() {
    }

    public static void register(IEventBus bus) {
        // The adaptive_bridge_test id resolves to the bridge entry, so references saved under that
        // id load as the bridge item.
        ITEMS.addAlias(DalteDex.id("adaptive_bridge_test"), DalteDex.id("bridge"));
        ITEMS.register(bus);
    }

    public static boolean isBoard(ItemStack stack) {
        // True for both board variants and for any subclass of FrequencyBoardItem.
        return stack.getItem() instanceof FrequencyBoardItem;
    }

    public static boolean isAuthBoard(ItemStack stack) {
        // A stack holding any other item gives false before isAuthenticated is reached.
        return stack.getItem() instanceof FrequencyBoardItem board && board.isAuthenticated();
    }
}
