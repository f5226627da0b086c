/*
 * Bootstraps the create_afn mod: NeoForge constructs the annotated class with this mod's event bus
 * and container, and the constructor wires everything in one pass. It registers config specs
 * first, then game-bus listeners and services, then content and Display Link source registrations
 * on the mod bus, then network registrar listeners. It finishes with a common-setup task and the
 * optional integrations. Many calls only hand listeners to a bus, so their work happens later,
 * when those events fire. The static id helper builds resource locations in the mod's namespace.
 */
package com.daltedex;

import com.daltedex.advancement.AFNAdvancements;
import com.daltedex.blueprint.BlueprintConfig;
import com.daltedex.blueprint.BlueprintEditorPackets;
import com.daltedex.blueprint.BlueprintEditorService;
import com.daltedex.blueprint.BlueprintRuntime;
import com.daltedex.blueprint.compat.create.CreateBlueprintCapturePackets;
import com.daltedex.blueprint.compat.create.CreateBlueprintCompatibility;
import com.daltedex.bridge.synaxis.AFNSynaxisBootstrap;
import com.daltedex.compat.bigcannons.BigCannonsCompat;
import com.daltedex.compat.create.TableClothPricePackets;
import com.daltedex.compat.create.display.StockNetworkDisplaySources;
import com.daltedex.compat.dashpanels.DashpanelsBootstrap;
import com.daltedex.compat.dieselgenerators.DieselDisplaySources;
import com.daltedex.compat.electroenergetics.ElectroDisplaySources;
import com.daltedex.compat.flightcontrol.FlightControlCompat;
import com.daltedex.compat.netmusic.display.NetMusicDisplaySources;
import com.daltedex.compat.propulsion.PropulsionDisplaySources;
import com.daltedex.compat.radar.RadarCompat;
import com.daltedex.compat.simulated.SimulatedNavigationCompat;
import com.daltedex.compat.simulated.SimulatedNavigationDisplaySources;
import com.daltedex.compat.vanilla.display.VanillaDisplaySources;
import com.daltedex.dynamicfilter.DynamicFilterAttributes;
import com.daltedex.hidden.HiddenTerminalService;
import com.daltedex.history.AFNHistoryAttachments;
import com.daltedex.information.ChannelInformationConfig;
import com.daltedex.information.InformationFlowScheduler;
import com.daltedex.information.InformationPacketTransport;
import com.daltedex.item.PortableMapTerminalService;
import com.daltedex.machineconfig.MachineConfigBootstrap;
import com.daltedex.mailbox.display.MailboxDisplayCompat;
import com.daltedex.network.AFNPackets;
import com.daltedex.network.GroundTicketPackets;
import com.daltedex.network.MapEntityPackets;
import com.daltedex.network.OpenBeltWalletPayload;
import com.daltedex.network.TicketStorageAction;
import com.daltedex.network.acl.AFNAclPackets;
import com.daltedex.network.bridge.BridgePackets;
import com.daltedex.network.device.DevicePackets;
import com.daltedex.network.hidden.HiddenTerminalPackets;
import com.daltedex.network.history.AFNHistoryPackets;
import com.daltedex.network.logistics.LogisticsMailboxPackets;
import com.daltedex.network.mailbox.MailboxPackets;
import com.daltedex.network.remote.LongSignalQuotaPackets;
import com.daltedex.network.stock.StockMailboxPackets;
import com.daltedex.network.terminal.PortableMapTerminalPackets;
import com.daltedex.pager.PagerPackets;
import com.daltedex.pager.PagerQuickInputPackets;
import com.daltedex.pager.PagerRingtonePackets;
import com.daltedex.pager.PagerService;
import com.daltedex.remote.AFNPhysicalStructureAdapter;
import com.daltedex.remote.AFNRemoteConfig;
import com.daltedex.remote.AFNRemoteQuotaCommands;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AFNSchematicSecurity;
import com.daltedex.structured.StructuredRuleScheduler;
import com.daltedex.structured.StructuredRulesConfig;
import com.daltedex.ticket.GroundTicketPiles;
import com.daltedex.ticket.PlacedTicketPile;
import com.daltedex.ticket.TicketCardHolderDyeRecipe;
import com.daltedex.ticket.TicketWorkbenchMountedStorage;
import com.daltedex.trading.TradeCounterInteraction;
import com.daltedex.trading.cashregister.CashRegisterPackets;
import com.daltedex.trading.train.TrainTradePackets;
import com.daltedex.trading.train.TrainTradeTimetable;
import com.daltedex.trading.train.TrainTrades;
import com.daltedex.trading.ui.TradeUiPackets;
import com.daltedex.xaero.XaeroReceiverData;
import com.daltedex.xaero.XaeroReceiverPackets;
import com.daltedex.xaero.XaeroReceiverService;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * The annotation value must match the mod id declared in the mod metadata so the loader can find
 * and construct this entry class.
 */
@Mod(DalteDex.MOD_ID)
public final class DalteDex {
    /**
     * Also the namespace used by id; the config file names below hard-code the same string.
     */
    public static final String MOD_ID = "create_afn";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Runs once during mod loading; registry and setup events fire after the constructor returns,
     * so listeners and registrations are attached here ahead of them.
     */
    public DalteDex(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, AFNDiagnosticsConfig.SPEC, "create_afn-diagnostics.toml");
        AFNDiagnosticsConfig.register(modBus);
        container.registerConfig(ModConfig.Type.SERVER, AFNRemoteConfig.SERVER_SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, AFNRemoteConfig.CLIENT_SPEC);
        // The explicit file name gives this second SERVER config its own file, separate from the
        // default-named server config registered just above.
        container.registerConfig(ModConfig.Type.SERVER, BlueprintConfig.SPEC,
                "create_afn-blueprint-server.toml");
        StructuredRulesConfig.register(modBus);
        ChannelInformationConfig.register(modBus);
        // NeoForge.EVENT_BUS carries in-game events such as command registration and player
        // interaction, while modBus carries this mod's lifecycle and registration events.
        NeoForge.EVENT_BUS.addListener(AFNRemoteQuotaCommands::onRegisterCommands);
        // HIGH priority makes this listener run before NORMAL-priority listeners of the same
        // event.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, TrainTrades::interact);
        AFNRemoteWakeService.register(modBus);
        PortableMapTerminalService.register();
        PagerService.register();
        HiddenTerminalService.register();
        BlueprintRuntime.register();
        // Method references are subscribed by the event type their parameter declares, so tick and
        // stopped are called for their own events.
        NeoForge.EVENT_BUS.addListener(BlueprintEditorService::tick);
        NeoForge.EVENT_BUS.addListener(BlueprintEditorService::stopped);
        StructuredRuleScheduler.register();
        InformationFlowScheduler.register();
        InformationPacketTransport.register(modBus);

        // Optional Simulated integration: only register when the mod is
        // present.
        if (ModList.get().isLoaded("simulated")) {
            SimulatedNavigationCompat.register(modBus);
        }

        AFNPhysicalStructureAdapter.initialize();

        AFNDataComponents.register(modBus);
        AFNAdvancements.register(modBus);
        AFNBlocks.register(modBus);
        AFNItems.register(modBus);
        PlacedTicketPile.register(modBus);
        GroundTicketPiles.register(modBus);
        TicketCardHolderDyeRecipe.register(modBus);
        AFNBlockEntities.register(modBus);
        AFNMenus.register(modBus);
        AFNCreativeTabs.register(modBus);
        DashpanelsBootstrap.register(modBus);

        DynamicFilterAttributes.register(modBus);

        // Register AFN's Display Link data sources; they are attached to
        // their blocks during common setup below.
        VanillaDisplaySources.register(modBus);
        NetMusicDisplaySources.register(modBus);
        FlightControlCompat.registerNavigationDisplaySources(modBus);
        BigCannonsCompat.registerDisplaySources(modBus);
        DieselDisplaySources.register(modBus);
        ElectroDisplaySources.register(modBus);
        PropulsionDisplaySources.register(modBus);
        RadarCompat.registerDisplaySources(modBus);
        SimulatedNavigationDisplaySources.register(modBus);
        StockNetworkDisplaySources.register(modBus);
        MailboxDisplayCompat.register(modBus);

        // Register AFN-owned history attachment types.
        AFNHistoryAttachments.register(modBus);

        // Xaero receiver support spans both buses: data registration and the packet registrar go
        // on the mod bus, and the service registers itself separately.
        XaeroReceiverData.register(modBus);
        modBus.addListener(XaeroReceiverPackets::register);
        XaeroReceiverService.register();

        modBus.addListener(AFNBlockEntities::registerCapabilities);

        TicketWorkbenchMountedStorage.register(modBus);

        // Each registrar method is subscribed to the event type its parameter declares and is
        // called when that event fires on the mod bus; the constructor only queues them.
        modBus.addListener(AFNPackets::register);
        modBus.addListener(AFNHistoryPackets::register);
        modBus.addListener(AFNAclPackets::register);
        modBus.addListener(DevicePackets::register);
        modBus.addListener(TicketStorageAction::register);
        modBus.addListener(GroundTicketPackets::register);
        modBus.addListener(OpenBeltWalletPayload::register);
        modBus.addListener(TableClothPricePackets::register);
        modBus.addListener(TradeCounterInteraction::register);
        modBus.addListener(TradeUiPackets::register);
        modBus.addListener(CashRegisterPackets::register);
        modBus.addListener(TrainTradePackets::register);
        modBus.addListener(BridgePackets::register);
        modBus.addListener(MailboxPackets::register);
        modBus.addListener(LogisticsMailboxPackets::register);
        modBus.addListener(StockMailboxPackets::register);
        modBus.addListener(PortableMapTerminalPackets::register);
        modBus.addListener(MapEntityPackets::register);
        modBus.addListener(PagerPackets::register);
        modBus.addListener(PagerQuickInputPackets::register);
        modBus.addListener(PagerRingtonePackets::register);
        modBus.addListener(HiddenTerminalPackets::register);
        modBus.addListener(LongSignalQuotaPackets::register);
        modBus.addListener(BlueprintEditorPackets::register);
        modBus.addListener(CreateBlueprintCapturePackets::register);
        // Common setup can run off the main thread alongside other mods; enqueueWork queues this
        // block to run afterwards on the main thread. By then registries are filled, so the blocks
        // that display sources attach to already exist.
        modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
            CreateBlueprintCompatibility.registerSafeWriters();
            TrainTradeTimetable.register();
            MachineConfigBootstrap.registerAll();
            // Each attach step relies on the matching register call made earlier in the
            // constructor.
            VanillaDisplaySources.attachToBlocks();
            NetMusicDisplaySources.attachToBlocks();
            FlightControlCompat.attachNavigationDisplaySources();
            BigCannonsCompat.attachDisplaySources();
            DieselDisplaySources.attach();
            ElectroDisplaySources.attach();
            PropulsionDisplaySources.attach();
            RadarCompat.attachDisplaySources();
            SimulatedNavigationDisplaySources.attach();
            StockNetworkDisplaySources.attachToBlocks();
            // Optional Sable blueprint adapter, looked up reflectively so it
            // is only loaded when the mod is present.
            if (ModList.get().isLoaded("sable_schematic_api")) {
                try {
                    Class<?> adapter = Class.forName(
                            "com.daltedex.compat.blueprint.sable.SableBlueprintCompat");
                    // getMethod finds only a public init with no parameters, and the null receiver
                    // means it is called as a static method.
                    adapter.getMethod("init").invoke(null);
                } catch (ClassNotFoundException ignored) {
                    // This catch comes first because ClassNotFoundException is itself a
                    // ReflectiveOperationException; it means the adapter class is absent from the
                    // build.
                    LOGGER.info("[AFN] Optional Sable blueprint integration skipped (adapter not built)");
                } catch (ReflectiveOperationException | LinkageError exception) {
                    // Covers a missing init, an exception thrown by init (wrapped in
                    // InvocationTargetException) or a LinkageError from the adapter's
                    // dependencies; only the exception class name is logged and setup continues.
                    LOGGER.info("[AFN] Optional Sable blueprint integration unavailable: {}",
                            exception.getClass().getSimpleName());
                }
            }
        }));
        // These two are separate common-setup listeners, outside the enqueueWork block above.
        modBus.addListener(MailboxDisplayCompat::onCommonSetup);
        modBus.addListener(AFNSchematicSecurity::onCommonSetup);

        // Optional SynaXis integration.
        AFNSynaxisBootstrap.tryInit(modBus);

        // Optional ComputerCraft bridge, looked up reflectively; prefers
        // init(IEventBus) and falls back to a no-argument init().
        if (ModList.get().isLoaded("computercraft")) {
            try {
                Class<?> compat = Class.forName("com.daltedex.compat.computercraft.AFNComputerCraftCompat");
                try {
                    // The bus-taking init is tried first; if it is absent, the no-argument init is
                    // tried. If neither exists, the second NoSuchMethodException reaches the outer
                    // catch and is logged as a warning.
                    compat.getMethod("init", net.neoforged.bus.api.IEventBus.class).invoke(null, modBus);
                } catch (NoSuchMethodException ignored) {
                    compat.getMethod("init").invoke(null);
                }
                // Reached only after one of the two init calls returned normally.
                LOGGER.info("ComputerCraft detected: registered the optional AFN bridge peripheral");
            } catch (ClassNotFoundException ignored) {
                // Logged at debug level because a build without the optional API classes is an
                // expected case.
                LOGGER.debug("ComputerCraft is present but AFN was built without its optional API classes");
            } catch (ReflectiveOperationException | LinkageError exception) {
                // Logged as a warning with the full exception, covering an init that threw as well
                // as missing methods and linkage failures.
                LOGGER.warn("Unable to initialise AFN's optional ComputerCraft integration", exception);
            }
        }

    }

    /**
     * For example, id("pager") yields create_afn:pager; the path must use valid resource path
     * characters, or ResourceLocation throws.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
