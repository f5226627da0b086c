/*
 * Wires up client-side item rendering: it gives selected items lazily built custom renderers and
 * registers item property predicates that feed model overrides. It also adds a dye tint for the
 * card holder and registers standalone models so they get baked. After baking, it wraps each
 * listed item's inventory model in DynamicItemBakedModel. The handlers run in the loader's event
 * order: extensions and properties first, then extra models during model registration, then the
 * wrapping once the baked map exists. Only the wrapping depends on models baked by an earlier
 * step.
 */
package com.daltedex.client;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.client.render.DynamicItemBakedModel;
import com.daltedex.client.render.FrequencyBoardItemRenderer;
import com.daltedex.client.render.PagerItemRenderer;
import com.daltedex.client.render.PortableMapTerminalItemRenderer;
import com.daltedex.client.render.TicketCardHolderRenderer;
import com.daltedex.client.render.TicketDieRenderer;
import com.daltedex.client.render.TicketItemRenderer;
import com.daltedex.client.render.TypewriterRenderer;
import com.daltedex.data.WirelessPanelTitle;
import com.daltedex.item.PortableMapTerminalData;
import com.daltedex.trading.ui.client.TradeConductorVisuals;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "create_afn", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AFNClientModels {

    /**
     * Standalone locations are not tied to any item or block state, so these only exist after
     * baking because onRegisterAdditionalModels registers each of them.
     */
    public static final ModelResourceLocation PAGER_EMISSIVE =
            ModelResourceLocation.standalone(DalteDex.id("item/channel_pager_emissive"));
    public static final ModelResourceLocation PORTABLE_TERMINAL_EMISSIVE =
            ModelResourceLocation.standalone(DalteDex.id("item/portable_map_terminal_emissive"));
    /**
     * Only the two handle positions 0 and 1 are built and registered, so a throttle has exactly an
     * idle and a lit handle model.
     */
    public static final ModelResourceLocation THROTTLE_IDLE = throttleHandle(0);
    public static final ModelResourceLocation THROTTLE_LIT = throttleHandle(1);
    public static final ModelResourceLocation TICKET_WORKBENCH_PLATEN =
            ModelResourceLocation.standalone(DalteDex.id("block/invoice_machine_platen"));

    /**
     * Builds the standalone handle location by appending the power to the path; power 1 yields
     * ".../wireless_throttle/position_1". A value other than 0 or 1 names a model that is never
     * registered here.
     */
    private static ModelResourceLocation throttleHandle(final int power) {
        return ModelResourceLocation.standalone(DalteDex.id(
                "block/wireless_controls/wireless_throttle/position_" + power));
    }

    /**
     * Kept private because it is only referenced when it is registered for baking below.
     */
    private static final ModelResourceLocation HIDDEN_TERMINAL_COPY =
            ModelResourceLocation.standalone(DalteDex.id(
                    "item/hidden_channel_configurator_copy"));
    /**
     * Each extension builds its renderer on the first getCustomRenderer call and then returns the
     * same instance. One extension object therefore means one renderer, however many items it is
     * registered for.
     */
    private static final IClientItemExtensions BOARD_EXTENSIONS = new IClientItemExtensions() {
        private FrequencyBoardItemRenderer renderer;

        @Override
        public FrequencyBoardItemRenderer getCustomRenderer() {
            if (renderer == null) {
                renderer = new FrequencyBoardItemRenderer();
            }
            return renderer;
        }
    };
    private static final IClientItemExtensions TICKET_EXTENSIONS = new IClientItemExtensions() {
        private TicketItemRenderer renderer;

        @Override
        public TicketItemRenderer getCustomRenderer() {
            if (renderer == null) {
                renderer = new TicketItemRenderer();
            }
            return renderer;
        }
    };
    private static final IClientItemExtensions CARD_EXTENSIONS = new IClientItemExtensions() {
        private TicketCardHolderRenderer renderer;

        @Override
        public TicketCardHolderRenderer getCustomRenderer() {
            if (renderer == null) {
                renderer = new TicketCardHolderRenderer();
            }
            return renderer;
        }
    };
    private static final IClientItemExtensions DIE_EXTENSIONS = new IClientItemExtensions() {
        private TicketDieRenderer renderer;

        @Override
        public TicketDieRenderer getCustomRenderer() {
            if (renderer == null) {
                renderer = new TicketDieRenderer();
            }
            return renderer;
        }
    };
    private static final IClientItemExtensions PORTABLE_TERMINAL_EXTENSIONS =
            new IClientItemExtensions() {
                private PortableMapTerminalItemRenderer renderer;

                @Override
                public PortableMapTerminalItemRenderer getCustomRenderer() {
                    if (renderer == null) {
                        renderer = new PortableMapTerminalItemRenderer();
                    }
                    return renderer;
                }
            };
    private static final IClientItemExtensions PAGER_EXTENSIONS = new IClientItemExtensions() {
        private PagerItemRenderer renderer;

        @Override
        public PagerItemRenderer getCustomRenderer() {
            if (renderer == null) {
                renderer = new PagerItemRenderer();
            }
            return renderer;
        }
    };

    private AFNClientModels() {
    }

    @SubscribeEvent
    public static void onRegisterClientExtensions(final RegisterClientExtensionsEvent event) {
        // The typewriter extension is created inline here, so its renderer belongs to this
        // registration alone. It uses the same lazy first-call creation as the shared fields.
        event.registerItem(new IClientItemExtensions() {
            private TypewriterRenderer renderer;

            @Override
            public TypewriterRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new TypewriterRenderer();
                }
                return renderer;
            }
        }, AFNItems.PORTABLE_TYPEWRITER.get());
        // Both board items get the same extension object, so they share a single
        // FrequencyBoardItemRenderer.
        event.registerItem(BOARD_EXTENSIONS, AFNItems.FREQUENCY_BOARD.get());
        event.registerItem(BOARD_EXTENSIONS, AFNItems.AUTH_FREQUENCY_BOARD.get());
        event.registerItem(TICKET_EXTENSIONS, AFNItems.TICKET.get());
        event.registerItem(DIE_EXTENSIONS, AFNItems.TICKET_DIE.get());
        event.registerItem(CARD_EXTENSIONS, AFNItems.CARD_HOLDER.get());
        // Predicates return 1 or 0 so that model override thresholds can switch variants. Here
        // "filled" is 1 exactly when the stack carries ticket data, and "dyed" is 1 when it
        // carries a dye colour.
        ItemProperties.register(AFNItems.CARD_HOLDER.get(), DalteDex.id("filled"),
                (stack, level, entity, seed) -> stack.has(AFNDataComponents.TICKET_DATA) ? 1F : 0F);
        ItemProperties.register(AFNItems.CARD_HOLDER.get(), DalteDex.id("dyed"),
                (stack, level, entity, seed) -> stack.has(DataComponents.DYED_COLOR) ? 1F : 0F);
        event.registerItem(PORTABLE_TERMINAL_EXTENSIONS, AFNItems.PORTABLE_MAP_TERMINAL.get());
        event.registerItem(PAGER_EXTENSIONS, AFNItems.CHANNEL_PAGER.get());
        // The three remote items share one "has_title" predicate. The stack's custom name is
        // passed to WirelessPanelTitle.fromName as returned, which may be absent, and the
        // predicate yields 1 only when the resulting title is non-empty.
        for (final var remote : List.of(
                AFNItems.WIRELESS_BUTTON, AFNItems.WIRELESS_SWITCH, AFNItems.WIRELESS_THROTTLE)) {
            ItemProperties.register(remote.get(), DalteDex.id("has_title"),
                    (stack, level, entity, seed) -> WirelessPanelTitle.fromName(
                            stack.get(DataComponents.CUSTOM_NAME)
                    ).isEmpty() ? 0F : 1F);
        }
        // Reads the terminal data from the stack on each evaluation, so the model follows the
        // stored active flag without any caching.
        ItemProperties.register(AFNItems.PORTABLE_MAP_TERMINAL.get(), DalteDex.id("active"),
                (stack, level, entity, seed) -> PortableMapTerminalData.from(stack).active()
                        ? 1F : 0F);
        // Ignores the stack and reads shared HiddenTerminalVisuals state, so every configurator
        // stack shows the copy variant at the same time.
        ItemProperties.register(AFNItems.HIDDEN_TERMINAL_CONFIGURATOR.get(),
                DalteDex.id("copy"),
                (stack, level, entity, seed) -> HiddenTerminalVisuals.copyActive() ? 1F : 0F);
    }

    @SubscribeEvent
    public static void onRegisterItemColors(final RegisterColorHandlersEvent.Item event) {
        // Only tint layer 0 is coloured, using the stack's dye or -1 when undyed. As ARGB, -1 is
        // opaque white, which leaves the texture unchanged; all other layers always get -1.
        event.register((stack, index) -> index == 0
                ? DyedItemColor.getOrDefault(stack, -1)
                : -1, AFNItems.CARD_HOLDER.get());
    }

    @SubscribeEvent
    public static void onRegisterAdditionalModels(final ModelEvent.RegisterAdditional event) {
        // The typewriter renderer registers its own models from the same event.
        TypewriterRenderer.register(event);
        event.register(THROTTLE_IDLE);
        event.register(THROTTLE_LIT);
        event.register(TICKET_WORKBENCH_PLATEN);
        // The die and conductor parts expose plain model locations, which are turned into
        // standalone locations here so they are baked.
        event.register(ModelResourceLocation.standalone(TicketDieRenderer.HEAD.modelLocation()));
        event.register(ModelResourceLocation.standalone(TicketDieRenderer.LAMP.modelLocation()));
        event.register(ModelResourceLocation.standalone(TradeConductorVisuals.HAT.modelLocation()));
        event.register(ModelResourceLocation.standalone(TradeConductorVisuals.VISOR.modelLocation()));
        event.register(PAGER_EMISSIVE);
        event.register(PORTABLE_TERMINAL_EMISSIVE);
        event.register(HIDDEN_TERMINAL_COPY);
    }

    @SubscribeEvent
    public static void onModifyBakingResult(final ModelEvent.ModifyBakingResult event) {
        // Replaces the baked inventory model of each listed item with a wrapper. The lookup uses
        // inventory variants, so each id must match the item's registry name for the wrap to take
        // effect.
        wrap(event.getModels(), ModelResourceLocation.inventory(DalteDex.id("frequency_board")));
        wrap(event.getModels(), ModelResourceLocation.inventory(DalteDex.id(
                "auth_frequency_board")));
        wrap(event.getModels(), ModelResourceLocation.inventory(DalteDex.id(
                "portable_typewriter")));
        wrap(event.getModels(), ModelResourceLocation.inventory(DalteDex.id("ticket")));
        wrap(event.getModels(), ModelResourceLocation.inventory(DalteDex.id("ticket_die")));
        wrap(event.getModels(), ModelResourceLocation.inventory(DalteDex.id("card_holder")));
        wrap(event.getModels(), ModelResourceLocation.inventory(DalteDex.id(
                "portable_map_terminal")));
        wrap(event.getModels(), ModelResourceLocation.inventory(DalteDex.id("channel_pager")));
    }

    /**
     * A location absent from the baked map is left untouched, so a missing model does nothing
     * instead of failing. A model that is already a DynamicItemBakedModel is not wrapped again, so
     * running this twice over the same map cannot nest wrappers.
     */
    private static void wrap(final Map<ModelResourceLocation, BakedModel> models,
                             final ModelResourceLocation location) {
        final BakedModel model = models.get(location);
        if (model != null && !(model instanceof DynamicItemBakedModel)) {
            models.put(location, new DynamicItemBakedModel(model));
        }
    }
}
