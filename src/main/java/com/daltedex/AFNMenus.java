/*
 * Declares the menu types for "create_afn" in a deferred register, one per menu the mod opens.
 * Each type is built with IMenuTypeExtension.create, whose factory receives the window id, the
 * player inventory and a RegistryFriendlyByteBuf carrying any extra data written when the menu was
 * opened. Each menu constructor must therefore read that buffer in the order the opener writes it.
 * register(bus) attaches the register to the mod event bus so that the types are created during
 * registry setup.
 */
package com.daltedex;

import com.daltedex.blueprint.BlueprintEditorMenu;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.dynamicfilter.DynamicFilterMenu;
import com.daltedex.menu.DeviceMenu;
import com.daltedex.menu.HiddenTerminalMenu;
import com.daltedex.menu.LogisticsMailboxMenu;
import com.daltedex.menu.PortableMapTerminalMenu;
import com.daltedex.menu.StockMailboxMenu;
import com.daltedex.menu.TicketStorageMenu;
import com.daltedex.pager.PagerMenu;
import com.daltedex.trading.cashregister.CashRegisterMenu;
import com.daltedex.trading.train.TrainCustomerMenu;
import com.daltedex.trading.train.TrainTradeScheduleMenu;
import com.daltedex.trading.ui.TradeCounterMenu;
import com.daltedex.typewriter.TypewriterMenu;
import com.daltedex.xaero.XaeroReceiverMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AFNMenus {
    /**
     * Uses the general DeferredRegister keyed by Registries.MENU, since NeoForge has no
     * specialised register for menus.
     */
    private static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(Registries.MENU, "create_afn");

    /**
     * A holder's get() only works after the menu registry has been populated, so these fields must
     * not be resolved during static initialisation.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TypewriterMenu>> PORTABLE_TYPEWRITER =
        MENUS.register("portable_typewriter", () -> IMenuTypeExtension.create(TypewriterMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<DeviceMenu>> DEVICE =
        MENUS.register("device", () -> IMenuTypeExtension.create(DeviceMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<BridgeMenu>> BRIDGE =
        MENUS.register("bridge", () -> IMenuTypeExtension.create(BridgeMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<PortableMapTerminalMenu>> PORTABLE_MAP_TERMINAL =
        MENUS.register("portable_map_terminal", () -> IMenuTypeExtension.create(PortableMapTerminalMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<LogisticsMailboxMenu>> LOGISTICS_MAILBOX =
        MENUS.register("logistics_mailbox", () -> IMenuTypeExtension.create(LogisticsMailboxMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<StockMailboxMenu>> STOCK_MAILBOX =
        MENUS.register("stock_mailbox", () -> IMenuTypeExtension.create(StockMailboxMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<HiddenTerminalMenu>> HIDDEN_TERMINAL =
        MENUS.register("hidden_terminal", () -> IMenuTypeExtension.create(HiddenTerminalMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<BlueprintEditorMenu>> BLUEPRINT_EDITOR =
        MENUS.register("blueprint_editor", () -> IMenuTypeExtension.create(BlueprintEditorMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<PagerMenu>> CHANNEL_PAGER =
        MENUS.register("channel_pager", () -> IMenuTypeExtension.create(PagerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<DynamicFilterMenu>> DYNAMIC_FILTER =
        MENUS.register("dynamic_filter", () -> IMenuTypeExtension.create(DynamicFilterMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<XaeroReceiverMenu>> XAERO_RECEIVER =
        MENUS.register("xaero_receiver", () -> IMenuTypeExtension.create(XaeroReceiverMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<TicketStorageMenu>> TICKET_STORAGE =
        MENUS.register("ticket_storage", () -> IMenuTypeExtension.create(TicketStorageMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<TradeCounterMenu>> TRADE_COUNTER =
        MENUS.register("trade_counter", () -> IMenuTypeExtension.create(TradeCounterMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<CashRegisterMenu>> CASH_REGISTER =
        MENUS.register("cash_register", () -> IMenuTypeExtension.create(CashRegisterMenu::new));

    /**
     * The schedule menu and the customer menu below are separate types, each with its own id and
     * factory.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TrainTradeScheduleMenu>> TRAIN_TRADE_SCHEDULE =
        MENUS.register("train_trade_schedule", () -> IMenuTypeExtension.create(TrainTradeScheduleMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<TrainCustomerMenu>> TRAIN_CUSTOMER =
        MENUS.register("train_customer", () -> IMenuTypeExtension.create(TrainCustomerMenu::new));

    private AFNMenus() {
    }

    public static void register(IEventBus bus) {
        // Without this call no menu type is registered, and opening any of these menus would fail
        // to resolve its holder.
        MENUS.register(bus);
    }
}
