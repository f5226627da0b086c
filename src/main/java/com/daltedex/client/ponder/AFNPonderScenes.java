/*
 * Maps each component of the mod, plus Create's redstone link, to its Ponder storyboards. Each
 * storyboard pairs a schematic location, a scene-building method and the tags that scene carries.
 * Each forComponents call opens a chain for one item or a pair of items, and each addStoryBoard in
 * that chain adds one more scene for them. Several scene methods are reused across components, and
 * several schematics are shared by unrelated scenes, so a schematic's name does not always match
 * the component it documents.
 */
package com.daltedex.client.ponder;

import com.daltedex.AFNItems;
import com.daltedex.client.ponder.scene.AuthFrequencyBoardScenes;
import com.daltedex.client.ponder.scene.BridgeScenes;
import com.daltedex.client.ponder.scene.DynamicFilterScenes;
import com.daltedex.client.ponder.scene.FrequencyBoardScenes;
import com.daltedex.client.ponder.scene.MailboxScenes;
import com.daltedex.client.ponder.scene.MailboxVariantScenes;
import com.daltedex.client.ponder.scene.TicketScenes;
import com.daltedex.client.ponder.scene.TicketingScenes;
import com.daltedex.client.ponder.scene.TradeCounterScenes;
import com.daltedex.client.ponder.scene.TrainTradeScenes;

import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.minecraft.resources.ResourceLocation;

public final class AFNPonderScenes {
    private AFNPonderScenes() {
    }

    /**
     * Called through AFNPonderPlugin.registerScenes. String schematic paths are resolved in this
     * plugin's create_afn namespace, while the two ResourceLocation values below point into
     * Create's namespace.
     */
    public static void register(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // Names a Create component, not an item of this mod, so some frequency scenes also appear
        // when pondering Create's redstone link.
        var redstoneLink = ResourceLocation.fromNamespaceAndPath("create", "redstone_link");
        // A schematic from Create's own namespace, reused as the stage for the train trade,
        // automatic trade counter and ticket futures scenes.
        var highLogisticsPostbox = ResourceLocation.fromNamespaceAndPath("create", "high_logistics/package_postbox");

        // Five train trade scenes, all staged on Create's postbox schematic and tagged only as
        // ticketing; the chain order is the order in which they are listed.
        helper.forComponents(AFNItems.TRAIN_TRADE_SCHEDULE.getId())
                .addStoryBoard(highLogisticsPostbox, TrainTradeScenes::appointment, AFNPonderTags.TICKETING)
                .addStoryBoard(highLogisticsPostbox, TrainTradeScenes::automaticTrade, AFNPonderTags.TICKETING)
                .addStoryBoard(highLogisticsPostbox, TrainTradeScenes::playerTrade, AFNPonderTags.TICKETING)
                .addStoryBoard(highLogisticsPostbox, TrainTradeScenes::futures, AFNPonderTags.TICKETING)
                .addStoryBoard(highLogisticsPostbox, TrainTradeScenes::privateTrain, AFNPonderTags.TICKETING);

        // Trade counter scenes mix two schematics: three borrow the frequency board basics layout
        // and the automatic one uses the postbox stage.
        helper.forComponents(AFNItems.TRADE_COUNTER.getId())
                .addStoryBoard("frequency_board/basics", TradeCounterScenes::configuration, AFNPonderTags.TICKETING)
                .addStoryBoard(highLogisticsPostbox, TradeCounterScenes::automatic, AFNPonderTags.TICKETING)
                .addStoryBoard("frequency_board/basics", TradeCounterScenes::storage, AFNPonderTags.TICKETING)
                .addStoryBoard("frequency_board/basics", TradeCounterScenes::mailbox, AFNPonderTags.TICKETING);

        // Each frequency board scene has its own schematic and carries both the network and
        // routing tags.
        helper.forComponents(AFNItems.FREQUENCY_BOARD.getId())
                .addStoryBoard("frequency_board/basics", FrequencyBoardScenes::basics,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING)
                .addStoryBoard("frequency_board/hierarchy", FrequencyBoardScenes::hierarchy,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING)
                .addStoryBoard("frequency_board/patterns", FrequencyBoardScenes::patterns,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING)
                .addStoryBoard("frequency_board/slot_rules", FrequencyBoardScenes::slotRules,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING);

        // Only the comparison scene takes the routing tag; ownership and device security are
        // tagged for network and authentication alone.
        helper.forComponents(AFNItems.AUTH_FREQUENCY_BOARD.getId())
                .addStoryBoard("auth_frequency_board/comparison", AuthFrequencyBoardScenes::comparison,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING,
                        AFNPonderTags.AUTHENTICATION)
                .addStoryBoard("auth_frequency_board/ownership", AuthFrequencyBoardScenes::ownership,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.AUTHENTICATION)
                .addStoryBoard("auth_frequency_board/device_security", AuthFrequencyBoardScenes::deviceSecurity,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.AUTHENTICATION);

        // Attaches the basics and slot rules frequency board scenes and the auth comparison scene
        // to Create's redstone link. They are the same methods registered for the boards above,
        // added to one more component.
        helper.forComponents(redstoneLink)
                .addStoryBoard("frequency_board/basics", FrequencyBoardScenes::basics,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING)
                .addStoryBoard("frequency_board/slot_rules", FrequencyBoardScenes::slotRules,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING)
                .addStoryBoard("auth_frequency_board/comparison", AuthFrequencyBoardScenes::comparison,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING,
                        AFNPonderTags.AUTHENTICATION);

        // The invoice machine and the ticket both list these five scenes. Casting and printing
        // share one schematic, while verification, currency and futures borrow the card reader,
        // frequency board and postbox stages.
        helper.forComponents(AFNItems.INVOICE_MACHINE.getId(), AFNItems.TICKET.getId())
                .addStoryBoard("invoice_machine/issuing", TicketScenes::casting, AFNPonderTags.TICKETING)
                .addStoryBoard("invoice_machine/issuing", TicketScenes::printing, AFNPonderTags.TICKETING)
                .addStoryBoard("auth_card_reader/access_control", TicketScenes::verification, AFNPonderTags.TICKETING)
                .addStoryBoard("frequency_board/basics", TicketScenes::currency, AFNPonderTags.TICKETING)
                .addStoryBoard(highLogisticsPostbox, TicketScenes::futures, AFNPonderTags.TICKETING);

        // The validator, identity pillar and card reader each get one TicketingScenes scene with
        // the same three tags.
        helper.forComponents(AFNItems.TICKET_VALIDATOR.getId())
                .addStoryBoard("ticket_validator/validation", TicketingScenes::validation,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.TICKETING, AFNPonderTags.AUTHENTICATION);

        helper.forComponents(AFNItems.IDENTITY_PILLAR.getId())
                .addStoryBoard("identity_pillar/access", TicketingScenes::identityPillar,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.TICKETING, AFNPonderTags.AUTHENTICATION);

        // Uses the same access control schematic that TicketScenes::verification borrows above.
        helper.forComponents(AFNItems.AUTH_CARD_READER.getId())
                .addStoryBoard("auth_card_reader/access_control", TicketingScenes::cardReaderAccessControl,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.TICKETING, AFNPonderTags.AUTHENTICATION);

        // Only the unified channels scene adds the authentication tag to the bridge's two scenes.
        helper.forComponents(AFNItems.BRIDGE.getId())
                .addStoryBoard("bridge/expansion", BridgeScenes::expansion,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING)
                .addStoryBoard("bridge/unified_channels", BridgeScenes::unifiedChannels,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING,
                        AFNPonderTags.AUTHENTICATION);

        // Four mailbox scenes, each on its own schematic, all tagged for network and routing.
        helper.forComponents(AFNItems.MAILBOX.getId())
                .addStoryBoard("mailbox/redstone", MailboxScenes::redstone, AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING)
                .addStoryBoard("mailbox/information", MailboxScenes::information, AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING)
                .addStoryBoard("mailbox/automatic_input", MailboxScenes::automaticInput, AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING)
                .addStoryBoard("mailbox/automatic_output", MailboxScenes::automaticOutput, AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING);

        // The dynamic filter has a single scene and, like the mailboxes, carries no authentication
        // tag.
        helper.forComponents(AFNItems.DYNAMIC_FILTER.getId())
                .addStoryBoard("dynamic_filter/filtering", DynamicFilterScenes::filtering,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING);

        // Each mailbox variant gets a single scene from MailboxVariantScenes, tagged for network
        // and routing like the base mailbox.
        helper.forComponents(AFNItems.DIRECTIONAL_MAILBOX.getId())
                .addStoryBoard("directional_mailbox/reception", MailboxVariantScenes::directional,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING);
        helper.forComponents(AFNItems.MODULATING_MAILBOX.getId())
                .addStoryBoard("modulating_mailbox/reception", MailboxVariantScenes::modulating,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING);
        helper.forComponents(AFNItems.LOGISTICS_MAILBOX.getId())
                .addStoryBoard("logistics_mailbox/dispatch", MailboxVariantScenes::logistics,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING);
        helper.forComponents(AFNItems.STOCK_MAILBOX.getId())
                .addStoryBoard("stock_mailbox/reporting", MailboxVariantScenes::stock,
                        AFNPonderTags.ADVANCED_FREQUENCY_NETWORK, AFNPonderTags.FREQUENCY_ROUTING);
    }
}
