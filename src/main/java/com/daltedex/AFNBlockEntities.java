/*
 * Registers the block entity types for the create_afn namespace, binding each type to its
 * constructor and to the AFNBlocks entries that may host it. Each type is built inside a supplier,
 * so the block holders are read with get() only when the registry event runs it, after the blocks
 * exist. register must attach BLOCK_ENTITIES to the mod event bus before any holder here resolves.
 * registerCapabilities then exposes the ticketing device's automation inventory to item-handling
 * blocks.
 */
package com.daltedex;

import com.daltedex.block.entity.LogisticsMailboxBlockEntity;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.block.entity.StockMailboxBlockEntity;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.block.entity.WirelessControlBlockEntity;
import com.daltedex.blueprint.BlueprintEditorBlockEntity;
import com.daltedex.bridge.AdaptiveBridgeBlockEntity;
import com.daltedex.trading.cashregister.CashRegisterBlockEntity;
import com.daltedex.trading.counter.TradeCounterBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AFNBlockEntities {
    /**
     * Deferred register for block entity types in the create_afn namespace; no entry exists until
     * it is attached to the mod event bus in register.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "create_afn");

    /**
     * One block entity type serves all four ticketing device blocks, so each of them gets a
     * TicketingDeviceBlockEntity. The get() calls run only inside the supplier during
     * registration, once the blocks are registered. build(null) attaches no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TicketingDeviceBlockEntity>>
            TICKETING_DEVICE = BLOCK_ENTITIES.register("ticketing_device", () ->
            BlockEntityType.Builder.of(
                    TicketingDeviceBlockEntity::new,
                    AFNBlocks.INVOICE_MACHINE.get(),
                    AFNBlocks.TICKET_VALIDATOR.get(),
                    AFNBlocks.AUTH_CARD_READER.get(),
                    AFNBlocks.IDENTITY_PILLAR.get()
            ).build(null)
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TradeCounterBlockEntity>>
            TRADE_COUNTER = BLOCK_ENTITIES.register("trade_counter", () ->
            BlockEntityType.Builder.of(
                    TradeCounterBlockEntity::new,
                    AFNBlocks.TRADE_COUNTER.get()
            ).build(null)
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CashRegisterBlockEntity>>
            CASH_REGISTER = BLOCK_ENTITIES.register("cash_register", () ->
            BlockEntityType.Builder.of(
                    CashRegisterBlockEntity::new,
                    AFNBlocks.CASH_REGISTER.get()
            ).build(null)
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AdaptiveBridgeBlockEntity>>
            BRIDGE = BLOCK_ENTITIES.register("bridge", () ->
            BlockEntityType.Builder.of(
                    AdaptiveBridgeBlockEntity::new,
                    AFNBlocks.BRIDGE.get()
            ).build(null)
    );

    /**
     * The three mailbox variants share one MailboxBlockEntity type; a block left out of this list
     * cannot host an entity of this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MailboxBlockEntity>>
            MAILBOX = BLOCK_ENTITIES.register("mailbox", () ->
            BlockEntityType.Builder.of(
                    MailboxBlockEntity::new,
                    AFNBlocks.MAILBOX.get(), AFNBlocks.DIRECTIONAL_MAILBOX.get(), AFNBlocks.MODULATING_MAILBOX.get()
            ).build(null)
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LogisticsMailboxBlockEntity>>
            LOGISTICS_MAILBOX = BLOCK_ENTITIES.register("logistics_mailbox", () ->
            BlockEntityType.Builder.of(
                    LogisticsMailboxBlockEntity::new,
                    AFNBlocks.LOGISTICS_MAILBOX.get()
            ).build(null)
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StockMailboxBlockEntity>>
            STOCK_MAILBOX = BLOCK_ENTITIES.register("stock_mailbox", () ->
            BlockEntityType.Builder.of(
                    StockMailboxBlockEntity::new,
                    AFNBlocks.STOCK_MAILBOX.get()
            ).build(null)
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<
            BlueprintEditorBlockEntity>> BLUEPRINT_EDITOR = BLOCK_ENTITIES.register("blueprint_editor",
            () -> BlockEntityType.Builder.of(BlueprintEditorBlockEntity::new,
                    AFNBlocks.BLUEPRINT_EDITOR.get()).build(null));

    /**
     * Button, switch and throttle share one type, matching the three blocks that
     * AFNBlocks.wirelessControl registers.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WirelessControlBlockEntity>>
            WIRELESS_CONTROL = BLOCK_ENTITIES.register("wireless_control", () ->
            BlockEntityType.Builder.of(
                    WirelessControlBlockEntity::new,
                    AFNBlocks.WIRELESS_BUTTON.get(), AFNBlocks.WIRELESS_SWITCH.get(), AFNBlocks.WIRELESS_THROTTLE.get()
            ).build(null)
    );

    private AFNBlockEntities() {
    }

    public static void register(IEventBus modEventBus) {
        // Maps the old adaptive_bridge_test id onto bridge, so lookups by the old id, such as data
        // saved with it, resolve to the bridge type. AFNBlocks adds the same alias for the block.
        // The alias is added before the register is attached to the bus.
        BLOCK_ENTITIES.addAlias(DalteDex.id("adaptive_bridge_test"), DalteDex.id("bridge"));
        BLOCK_ENTITIES.register(modEventBus);
    }

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Exposes the ticketing device's automation inventory as an item handler. The side
        // argument is ignored, so every face, and a null side, gets the same handler.
        // TICKETING_DEVICE is the only type given a capability here.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, TICKETING_DEVICE.get(),
                (device, side) -> device.inventoryForAutomation());
    }
}
