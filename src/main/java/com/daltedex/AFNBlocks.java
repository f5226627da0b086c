/*
 * Registers the mod's blocks under create_afn, each with its own hardness, blast resistance,
 * sound, map colour and light settings. Two helpers cover the repeated families: device builds the
 * four ticketing devices, which differ only in DeviceKind, and wirelessControl builds the three
 * wireless controls. mailboxProperties supplies the shared settings for the three mailbox
 * variants. Light levels are read from block state properties, so these blocks glow only in
 * certain states. Nothing is created until register attaches BLOCKS to the mod event bus, and
 * AFNBlockEntities reads these holders when it builds its types.
 */
package com.daltedex;

import com.daltedex.block.DeviceFeedback;
import com.daltedex.block.DeviceKind;
import com.daltedex.block.LogisticsMailboxBlock;
import com.daltedex.block.MailboxBlock;
import com.daltedex.block.MailboxKind;
import com.daltedex.block.StockMailboxBlock;
import com.daltedex.block.TicketingDeviceBlock;
import com.daltedex.block.WirelessControlBlock;
import com.daltedex.blueprint.BlueprintEditorBlock;
import com.daltedex.bridge.AdaptiveBridgeBlock;
import com.daltedex.trading.cashregister.CashRegisterBlock;
import com.daltedex.trading.counter.TradeCounterBlock;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AFNBlocks {
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("create_afn");

    public static final DeferredBlock<TicketingDeviceBlock> INVOICE_MACHINE = device(
            "invoice_machine",
            DeviceKind.INVOICE_MACHINE
    );

    /**
     * strength(3.5F, 6.0F) sets hardness 3.5 and blast resistance 6.0. noOcclusion keeps the block
     * from culling the faces of its neighbours.
     */
    public static final DeferredBlock<TradeCounterBlock> TRADE_COUNTER = BLOCKS.register(
            "trade_counter",
            () -> new TradeCounterBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(3.5F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion())
    );

    /**
     * Gives light level 0 while STATUS is OFF and 7 for every other status.
     */
    public static final DeferredBlock<CashRegisterBlock> CASH_REGISTER = BLOCKS.register(
            "cash_register",
            () -> new CashRegisterBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.GOLD)
                    .strength(3.5F, 6.0F)
                    .sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(CashRegisterBlock.STATUS) == CashRegisterBlock.Status.OFF ? 0 : 7)
                    .noOcclusion())
    );

    public static final DeferredBlock<TicketingDeviceBlock> TICKET_VALIDATOR = device(
            "ticket_validator",
            DeviceKind.TICKET_VALIDATOR
    );

    public static final DeferredBlock<TicketingDeviceBlock> AUTH_CARD_READER = device(
            "auth_card_reader",
            DeviceKind.AUTH_CARD_READER
    );

    public static final DeferredBlock<TicketingDeviceBlock> IDENTITY_PILLAR = device(
            "identity_pillar",
            DeviceKind.IDENTITY_PILLAR
    );

    public static final DeferredBlock<AdaptiveBridgeBlock> BRIDGE = BLOCKS.register(
            "bridge",
            () -> new AdaptiveBridgeBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(3.5F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion())
    );

    /**
     * Each mailbox variant calls mailboxProperties on its own, so it gets a separate Properties
     * object; only the MailboxKind passed in differs.
     */
    public static final DeferredBlock<MailboxBlock> MAILBOX = BLOCKS.register("mailbox",
            () -> new MailboxBlock(mailboxProperties(), MailboxKind.STANDARD));

    public static final DeferredBlock<MailboxBlock> DIRECTIONAL_MAILBOX = BLOCKS.register("directional_mailbox",
            () -> new MailboxBlock(mailboxProperties(), MailboxKind.DIRECTIONAL));

    public static final DeferredBlock<MailboxBlock> MODULATING_MAILBOX = BLOCKS.register("modulating_mailbox",
            () -> new MailboxBlock(mailboxProperties(), MailboxKind.MODULATING));

    /**
     * Gives light level 8 while POWERED is true and 0 otherwise; the stock mailbox below reads its
     * own POWERED property the same way.
     */
    public static final DeferredBlock<LogisticsMailboxBlock> LOGISTICS_MAILBOX = BLOCKS.register(
            "logistics_mailbox",
            () -> new LogisticsMailboxBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_BROWN)
                    .strength(2.5F, 4.0F)
                    .sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(LogisticsMailboxBlock.POWERED) ? 8 : 0)
                    .noOcclusion())
    );

    public static final DeferredBlock<StockMailboxBlock> STOCK_MAILBOX = BLOCKS.register(
            "stock_mailbox",
            () -> new StockMailboxBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_BROWN)
                    .strength(2.5F, 4.0F)
                    .sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(StockMailboxBlock.POWERED) ? 8 : 0)
                    .noOcclusion())
    );

    public static final DeferredBlock<BlueprintEditorBlock> BLUEPRINT_EDITOR = BLOCKS.register("blueprint_editor",
            () -> new BlueprintEditorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(3.5F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()));

    public static final DeferredBlock<WirelessControlBlock> WIRELESS_BUTTON = wirelessControl(
            "wireless_button", WirelessControlBlock.Kind.BUTTON);
    public static final DeferredBlock<WirelessControlBlock> WIRELESS_SWITCH = wirelessControl(
            "wireless_switch", WirelessControlBlock.Kind.SWITCH);
    public static final DeferredBlock<WirelessControlBlock> WIRELESS_THROTTLE = wirelessControl(
            "wireless_throttle", WirelessControlBlock.Kind.THROTTLE);

    private static DeferredBlock<WirelessControlBlock> wirelessControl(String id, WirelessControlBlock.Kind kind) {
        // With one argument, strength sets hardness and blast resistance both to 2.5. The Kind
        // goes to the create factory instead of a constructor.
        return BLOCKS.register(id, () -> WirelessControlBlock.create(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(2.5F)
                .sound(SoundType.METAL)
                .noOcclusion(), kind));
    }

    private AFNBlocks() {
    }

    private static DeferredBlock<TicketingDeviceBlock> device(String id, DeviceKind kind) {
        // The light lambda captures kind, so each registered device keeps its own rule. The auth
        // card reader lights only on SUCCESS, while every other kind lights on any feedback except
        // IDLE. For example, a ticket validator in SUCCESS gives 7, and an auth card reader in any
        // state other than SUCCESS gives 0. Every kind gives 0 when IDLE.
        return BLOCKS.register(id, () -> new TicketingDeviceBlock(kind, BlockBehaviour.Properties.of()
                .strength(3.5F, 6.0F)
                .sound(SoundType.METAL)
                .lightLevel(state -> kind == DeviceKind.AUTH_CARD_READER
                        ? state.getValue(TicketingDeviceBlock.FEEDBACK) == DeviceFeedback.SUCCESS ? 7 : 0
                        : state.getValue(TicketingDeviceBlock.FEEDBACK) == DeviceFeedback.IDLE ? 0 : 7)
                .noOcclusion()));
    }

    private static BlockBehaviour.Properties mailboxProperties() {
        // Returns a new Properties on every call, so no builder object is shared between the
        // mailbox blocks.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.TERRACOTTA_BROWN)
                .strength(2.5F, 4.0F)
                .sound(SoundType.METAL)
                .lightLevel(state -> state.getValue(MailboxBlock.POWERED) ? 8 : 0)
                .noOcclusion();
    }

    public static void register(IEventBus modEventBus) {
        // Same alias as in AFNBlockEntities: the old adaptive_bridge_test block id resolves to
        // bridge, so lookups by the old id find the bridge block.
        BLOCKS.addAlias(DalteDex.id("adaptive_bridge_test"), DalteDex.id("bridge"));
        BLOCKS.register(modEventBus);
    }
}
