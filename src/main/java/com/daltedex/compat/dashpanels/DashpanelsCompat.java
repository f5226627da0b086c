/*
 * Registers the create_afn panel items and their Dashpanels module types through deferred
 * registers, then attaches setup listeners and client hooks to the mod and game event buses. Each
 * module type is built lazily from a factory that creates one module per panel position. That
 * factory is paired with the item taken from the matching deferred item, so the item entry must
 * exist by the time the module registry resolves its suppliers. register(IEventBus) has to be
 * called during mod construction so both registers are attached before the registry events fire.
 * On the client it also queues a creative-tab change that pulls these items out of the shared
 * Dashpanels modules section and lists them in a section of their own.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.compat.dashpanels.client.AFNActionClient;
import com.daltedex.compat.dashpanels.client.AFNActionRenderer;
import com.daltedex.compat.dashpanels.client.AFNChannelPlaceholderRenderer;
import com.daltedex.compat.dashpanels.client.AFNEnergyColumnRenderer;
import com.daltedex.compat.dashpanels.client.AFNJoystickClient;
import com.daltedex.compat.dashpanels.client.AFNLeverClient;
import com.daltedex.compat.dashpanels.client.AFNMapRenderer;
import com.daltedex.compat.dashpanels.client.AFNPanelDisplayRenderer;
import com.daltedex.compat.dashpanels.client.AFNPanelMoveClient;
import com.daltedex.compat.dashpanels.client.AFNPanelTextInput;
import com.daltedex.compat.dashpanels.client.AFNPanelWiki;
import com.daltedex.compat.dashpanels.client.PanelLinkBoardGui;

import java.util.List;

import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.registry.ModulesRegistry;
import moth.boxxed.panels.index.PanelCreativeTabs;
import moth.boxxed.panels.util.CustomSectionTextured;

import net.mcexpanded.fancytabsections.FancyTabSections;
import net.mcexpanded.fancytabsections.creativetab.ConglomerateOfItems;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registrations for Dashpanels modules.
 */
public final class DashpanelsCompat {
    /**
     * Both registers use the create_afn namespace, so every id below becomes create_afn:<id>, and
     * each module id matches the id of its item.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("create_afn");
    /**
     * Module types go into the Dashpanels module registry rather than a vanilla one, and their
     * suppliers run only when that registry's registration happens.
     */
    private static final DeferredRegister<ModuleType<?>> MODULES =
            DeferredRegister.create(ModulesRegistry.MODULE_REGISTRY, "create_afn");

    /**
     * Each item is a plain Item with default properties; what it does on a panel comes from the
     * module type that names it as its item.
     */
    public static final DeferredItem<Item> CONTROL_LEVER_ITEM =
            ITEMS.registerSimpleItem("afn_control_lever");
    public static final DeferredItem<Item> LONG_CONTROL_LEVER_ITEM =
            ITEMS.registerSimpleItem("afn_long_control_lever");
    public static final DeferredItem<Item> HORIZONTAL_CONTROL_LEVER_ITEM =
            ITEMS.registerSimpleItem("afn_horizontal_control_lever");
    public static final DeferredItem<Item> LONG_HORIZONTAL_CONTROL_LEVER_ITEM =
            ITEMS.registerSimpleItem("afn_long_horizontal_control_lever");
    public static final DeferredItem<Item> FAN_GAUGE_ITEM =
            ITEMS.registerSimpleItem("afn_fan_gauge");
    public static final DeferredItem<Item> CIRCULAR_GAUGE_ITEM =
            ITEMS.registerSimpleItem("afn_circular_gauge");
    public static final DeferredItem<Item> SMALL_RADIO_ITEM =
            ITEMS.registerSimpleItem("afn_small_radio");
    public static final DeferredItem<Item> LARGE_RADIO_ITEM =
            ITEMS.registerSimpleItem("afn_large_radio");
    public static final DeferredItem<Item> SMALL_INFO_ITEM =
            ITEMS.registerSimpleItem("afn_small_info");
    public static final DeferredItem<Item> LARGE_INFO_ITEM =
            ITEMS.registerSimpleItem("afn_large_info");
    public static final DeferredItem<Item> ACTION_BUTTON_ITEM =
            ITEMS.registerSimpleItem("afn_button");
    public static final DeferredItem<Item> ACTION_SWITCH_ITEM =
            ITEMS.registerSimpleItem("afn_switch");
    public static final DeferredItem<Item> PUSH_BUTTON_ITEM =
            ITEMS.registerSimpleItem("afn_push_button");
    public static final DeferredItem<Item> JOYSTICK_ITEM =
            ITEMS.registerSimpleItem("afn_joystick");
    public static final DeferredItem<Item> CHANNEL_PLACEHOLDER_ITEM =
            ITEMS.registerSimpleItem("afn_channel_placeholder");
    public static final DeferredItem<Item> MAP_ITEM = ITEMS.registerSimpleItem("afn_map");
    public static final DeferredItem<Item> LARGE_RADAR_ITEM =
            ITEMS.registerSimpleItem("afn_large_radar");
    public static final DeferredItem<Item> ENERGY_COLUMN_ITEM =
            ITEMS.registerSimpleItem("afn_energy_column");
    public static final DeferredItem<Item> HORIZONTAL_ENERGY_COLUMN_ITEM =
            ITEMS.registerSimpleItem("afn_horizontal_energy_column");
    public static final DeferredItem<Item> LONG_ENERGY_COLUMN_ITEM =
            ITEMS.registerSimpleItem("afn_long_energy_column");
    public static final DeferredItem<Item> LONG_HORIZONTAL_ENERGY_COLUMN_ITEM =
            ITEMS.registerSimpleItem("afn_long_horizontal_energy_column");

    /**
     * The supplier calls CONTROL_LEVER_ITEM.get() only when the registry builds the entry, because
     * the item does not exist yet when this class loads; the constructor reference takes just
     * (panel, position), unlike the variant lambdas that follow.
     */
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNControlLeverModule>> CONTROL_LEVER =
            MODULES.register("afn_control_lever",
                    () -> new ModuleType<>(AFNControlLeverModule::new, CONTROL_LEVER_ITEM.get()));
    /**
     * Each variant lambda passes a fixed variant, so one module class serves all four lever shapes
     * under separate ids.
     */
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNControlLeverModule>> LONG_CONTROL_LEVER =
            MODULES.register("afn_long_control_lever",
                    () -> new ModuleType<>((panel, position) -> new AFNControlLeverModule(panel,
                            position, AFNControlLeverModule.Variant.LONG),
                            LONG_CONTROL_LEVER_ITEM.get()));
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNControlLeverModule>> HORIZONTAL_CONTROL_LEVER =
            MODULES.register("afn_horizontal_control_lever",
                    () -> new ModuleType<>((panel, position) -> new AFNControlLeverModule(panel,
                            position, AFNControlLeverModule.Variant.HORIZONTAL),
                            HORIZONTAL_CONTROL_LEVER_ITEM.get()));
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNControlLeverModule>> LONG_HORIZONTAL_CONTROL_LEVER =
            MODULES.register("afn_long_horizontal_control_lever",
                    () -> new ModuleType<>((panel, position) -> new AFNControlLeverModule(panel,
                            position, AFNControlLeverModule.Variant.LONG_HORIZONTAL),
                            LONG_HORIZONTAL_CONTROL_LEVER_ITEM.get()));
    /**
     * Display modules go through display(), which captures the Kind for the id once and builds a
     * fresh module each time a panel places one.
     */
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNDisplayModule>> FAN_GAUGE =
            display("afn_fan_gauge", FAN_GAUGE_ITEM, AFNDisplayModule.Kind.FAN_GAUGE);
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNDisplayModule>> CIRCULAR_GAUGE =
            display("afn_circular_gauge", CIRCULAR_GAUGE_ITEM, AFNDisplayModule.Kind.CIRCULAR_GAUGE);
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNDisplayModule>> SMALL_RADIO =
            display("afn_small_radio", SMALL_RADIO_ITEM, AFNDisplayModule.Kind.SMALL_RADIO);
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNDisplayModule>> LARGE_RADIO =
            display("afn_large_radio", LARGE_RADIO_ITEM, AFNDisplayModule.Kind.LARGE_RADIO);
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNDisplayModule>> SMALL_INFO =
            display("afn_small_info", SMALL_INFO_ITEM, AFNDisplayModule.Kind.SMALL_INFO);
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNDisplayModule>> LARGE_INFO =
            display("afn_large_info", LARGE_INFO_ITEM, AFNDisplayModule.Kind.LARGE_INFO);
    /**
     * The button passes false and the switch passes true as the third constructor argument, so the
     * two ids share one class and differ only in that flag.
     */
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNActionModule>> ACTION_BUTTON =
            MODULES.register("afn_button",
                    () -> new ModuleType<>((panel, position) -> new AFNActionModule(panel,
                            position, false), ACTION_BUTTON_ITEM.get()));
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNActionModule>> ACTION_SWITCH =
            MODULES.register("afn_switch",
                    () -> new ModuleType<>((panel, position) -> new AFNActionModule(panel,
                            position, true), ACTION_SWITCH_ITEM.get()));
    /**
     * The push button uses the static factory pushButton instead, which has to accept (panel,
     * position) to fit the module factory shape.
     */
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNActionModule>> PUSH_BUTTON =
            MODULES.register("afn_push_button",
                    () -> new ModuleType<>(AFNActionModule::pushButton,
                            PUSH_BUTTON_ITEM.get()));
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNJoystickModule>> JOYSTICK =
            MODULES.register("afn_joystick",
                    () -> new ModuleType<>(AFNJoystickModule::new, JOYSTICK_ITEM.get()));
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNChannelPlaceholderModule>> CHANNEL_PLACEHOLDER =
            MODULES.register("afn_channel_placeholder",
                    () -> new ModuleType<>(AFNChannelPlaceholderModule::new,
                            CHANNEL_PLACEHOLDER_ITEM.get()));
    /**
     * The plain map uses the two-argument constructor while the large radar passes Variant.LARGE,
     * so both ids share AFNMapModule.
     */
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNMapModule>> MAP =
            MODULES.register("afn_map",
                    () -> new ModuleType<>(AFNMapModule::new, MAP_ITEM.get()));
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNMapModule>> LARGE_RADAR =
            MODULES.register("afn_large_radar",
                    () -> new ModuleType<>((panel, position) -> new AFNMapModule(panel, position,
                            AFNMapModule.Variant.LARGE), LARGE_RADAR_ITEM.get()));
    /**
     * The four energy column ids differ only in the variant they pass, the same way the four lever
     * ids do.
     */
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNEnergyColumnModule>> ENERGY_COLUMN =
            MODULES.register("afn_energy_column",
                    () -> new ModuleType<>((panel, position) -> new AFNEnergyColumnModule(
                            panel, position, AFNEnergyColumnModule.Variant.VERTICAL),
                            ENERGY_COLUMN_ITEM.get()));
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNEnergyColumnModule>> HORIZONTAL_ENERGY_COLUMN =
            MODULES.register("afn_horizontal_energy_column",
                    () -> new ModuleType<>((panel, position) -> new AFNEnergyColumnModule(
                            panel, position, AFNEnergyColumnModule.Variant.HORIZONTAL),
                            HORIZONTAL_ENERGY_COLUMN_ITEM.get()));
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNEnergyColumnModule>> LONG_ENERGY_COLUMN =
            MODULES.register("afn_long_energy_column",
                    () -> new ModuleType<>((panel, position) -> new AFNEnergyColumnModule(
                            panel, position, AFNEnergyColumnModule.Variant.LONG_VERTICAL),
                            LONG_ENERGY_COLUMN_ITEM.get()));
    public static final DeferredHolder<ModuleType<?>, ModuleType<AFNEnergyColumnModule>> LONG_HORIZONTAL_ENERGY_COLUMN =
            MODULES.register("afn_long_horizontal_energy_column",
                    () -> new ModuleType<>((panel, position) -> new AFNEnergyColumnModule(
                            panel, position, AFNEnergyColumnModule.Variant.LONG_HORIZONTAL),
                            LONG_HORIZONTAL_ENERGY_COLUMN_ITEM.get()));
    /**
     * Lists every item declared above in creative-tab order. It must stay below the item fields,
     * because static fields initialize top to bottom and List.of rejects the nulls that an earlier
     * position would see. addSection uses this list both to filter the shared section and to fill
     * the new one, so an item left out of it is neither removed from the shared section nor added
     * to the new one.
     */
    private static final List<DeferredItem<Item>> AFN_ITEMS = List.of(CONTROL_LEVER_ITEM,
            LONG_CONTROL_LEVER_ITEM, HORIZONTAL_CONTROL_LEVER_ITEM,
            LONG_HORIZONTAL_CONTROL_LEVER_ITEM, FAN_GAUGE_ITEM, CIRCULAR_GAUGE_ITEM,
            SMALL_RADIO_ITEM, LARGE_RADIO_ITEM, SMALL_INFO_ITEM, LARGE_INFO_ITEM,
            ACTION_BUTTON_ITEM, ACTION_SWITCH_ITEM, PUSH_BUTTON_ITEM, JOYSTICK_ITEM,
            CHANNEL_PLACEHOLDER_ITEM, MAP_ITEM, LARGE_RADAR_ITEM, ENERGY_COLUMN_ITEM,
            HORIZONTAL_ENERGY_COLUMN_ITEM, LONG_ENERGY_COLUMN_ITEM,
            LONG_HORIZONTAL_ENERGY_COLUMN_ITEM);

    /**
     * Private constructor, because the class only holds static registrations.
     */
    private DashpanelsCompat() {
    }

    /**
     * Builds the module entry for one display kind; item.get() stays inside the supplier so the
     * item is looked up only when the module registry resolves it, e.g. FAN_GAUGE pairs
     * Kind.FAN_GAUGE with the afn_fan_gauge item.
     */
    private static DeferredHolder<ModuleType<?>, ModuleType<AFNDisplayModule>> display(
            String id, DeferredItem<Item> item, AFNDisplayModule.Kind kind) {
        return MODULES.register(id,
                () -> new ModuleType<>((panel, position) -> new AFNDisplayModule(panel,
                        position, kind), item.get()));
    }

    /**
     * Registers panel items and modules.
     */
    public static void register(IEventBus eventBus) {
        // Attaching both deferred registers to the mod bus is what makes the static entries above
        // register; without these calls, every get() on them fails.
        ITEMS.register(eventBus);
        MODULES.register(eventBus);
        // PanelLinkBoardAccess listens on the mod bus, whereas the server-started hook below goes
        // on the NeoForge game bus, where ServerStartedEvent is posted.
        eventBus.addListener(PanelLinkBoardAccess::register);
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) ->
                PanelLinkDiagnostics.started());
        // Runs on both physical sides, ahead of the client-only hooks.
        AFNActionModule.init();
        // Client classes are only referenced inside this check, so a dedicated server never runs
        // their init.
        if (FMLEnvironment.dist.isClient()) {
            AFNActionClient.init();
            AFNActionRenderer.init();
            AFNChannelPlaceholderRenderer.init();
            AFNLeverClient.init();
            AFNJoystickClient.init();
            AFNPanelMoveClient.init();
            AFNPanelTextInput.init();
            AFNPanelDisplayRenderer.init();
            AFNMapRenderer.init();
            AFNEnergyColumnRenderer.init();
            PanelLinkBoardGui.init();
            // enqueueWork moves the section change out of the parallel setup dispatch onto the
            // main thread; common setup comes after registration, so the get() calls on the items
            // succeed there.
            eventBus.addListener(
                    (FMLCommonSetupEvent event) -> event.enqueueWork(DashpanelsCompat::addSection));
            // The wiki registration is queued in the same way, as a separate listener.
            eventBus.addListener(
                    (FMLCommonSetupEvent event) -> event.enqueueWork(AFNPanelWiki::register));
        }
    }

    private static void addSection() {
        // Wraps each registry-dependent entry of the shared Dashpanels modules section in a new
        // entry that asks the original for its stacks and drops any stack whose item is in
        // AFN_ITEMS; other entry kinds are kept unchanged. For example, a source that yields
        // another module item and an afn_joystick stack now yields only the former. Each stack is
        // checked against the whole list.
        PanelCreativeTabs.MODULES_SECTION.items().conglomerate.replaceAll(entry ->
                entry instanceof ConglomerateOfItems.RegistryDependentEntry original ?
                        (ConglomerateOfItems.RegistryDependentEntry) registries ->
                                original.add(registries).stream()
                                        .filter(stack -> AFN_ITEMS.stream()
                                                .noneMatch(item1 -> stack.is(item1.get())))
                                        .toList() : entry);
        // The new section is keyed create_afn:afn_modules but uses the Dashpanels texture and is
        // added to the dashpanels tab, so it shows up in the same tab as the section that was just
        // filtered.
        CustomSectionTextured section = new CustomSectionTextured(
                ResourceLocation.fromNamespaceAndPath("create_afn", "afn_modules"));
        section.setTitle(Component.translatable("creativetab.create_afn.afn_modules")
                .withStyle(ChatFormatting.BOLD));
        section.setTexture(ResourceLocation.fromNamespaceAndPath("dashpanels", "dashpanels"));
        // Items are added in AFN_ITEMS order, which sets their order within the section.
        for (DeferredItem<Item> item : AFN_ITEMS) {
            section.add(item);
        }
        FancyTabSections.addSection(
                ResourceLocation.fromNamespaceAndPath("dashpanels", "dashpanels"), section);
    }
}
