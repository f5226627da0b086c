/*
 * Declares the four Ponder tags for this mod, gives each a title, description and icon item, then
 * fills them with component ids. The network tag is the only one added to the index, and it
 * receives every listed component through addAllContent. The routing, authentication and ticketing
 * tags hold overlapping subsets, so some items appear under several tags. Scene registration in
 * AFNPonderScenes refers to these same constants.
 */
package com.daltedex.client.ponder;

import com.daltedex.AFNItems;
import com.daltedex.DalteDex;

import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public final class AFNPonderTags {
    /**
     * Ids are built by DalteDex.id. Both the scene tagging and the tag contents use these four
     * constants, so changing one value moves its scenes and its item list together.
     */
    public static final ResourceLocation ADVANCED_FREQUENCY_NETWORK = DalteDex.id("advanced_frequency_network");
    public static final ResourceLocation FREQUENCY_ROUTING = DalteDex.id("frequency_routing");
    public static final ResourceLocation AUTHENTICATION = DalteDex.id("authentication");
    public static final ResourceLocation TICKETING = DalteDex.id("ticketing");

    private AFNPonderTags() {
    }

    public static void register(PonderTagRegistrationHelper<ResourceLocation> helper) {
        // Only this tag calls addToIndex, which puts it on Ponder's tag index; the other three are
        // registered without that call.
        helper.registerTag(ADVANCED_FREQUENCY_NETWORK)
                .addToIndex()
                .item((ItemLike) AFNItems.FREQUENCY_BOARD.get(), true, false)
                .title("Advanced Frequency Network")
                .description("Hierarchical frequencies, authenticated routing, bridge and Mailbox information, and ticketing")
                .register();
        // Routing and authentication both use frequency boards as icon items: the plain board here
        // and the authenticated one below.
        helper.registerTag(FREQUENCY_ROUTING)
                .item((ItemLike) AFNItems.FREQUENCY_BOARD.get(), true, false)
                .title("Frequency Routing")
                .description("Addresses, matching rules, aliases, and Bridge and Mailbox information routing")
                .register();
        helper.registerTag(AUTHENTICATION)
                .item((ItemLike) AFNItems.AUTH_FREQUENCY_BOARD.get(), true, false)
                .title("Authentication and Access")
                .description("Ownership, permissions, and protected frequency routing")
                .register();
        helper.registerTag(TICKETING)
                .item((ItemLike) AFNItems.TICKET.get(), true, false)
                .title("Ticketing and Identity")
                .description("Issuing credentials, validating tickets, and access devices")
                .register();

        // Runs after all four tags are registered and places the twelve components listed in
        // addAllContent into the network tag.
        addAllContent(helper, ADVANCED_FREQUENCY_NETWORK);

        // Five routing members; the authenticated board also joins the authentication tag below.
        helper.addToTag(FREQUENCY_ROUTING)
                .add(AFNItems.FREQUENCY_BOARD.getId())
                .add(AFNItems.AUTH_FREQUENCY_BOARD.getId())
                .add(AFNItems.BRIDGE.getId())
                .add(AFNItems.DYNAMIC_FILTER.getId())
                .add(AFNItems.MAILBOX.getId());
        helper.addToTag(AUTHENTICATION)
                .add(AFNItems.AUTH_FREQUENCY_BOARD.getId())
                .add(AFNItems.AUTH_CARD_READER.getId())
                .add(AFNItems.IDENTITY_PILLAR.getId());
        // Ticketing shares the card reader and identity pillar with authentication, so those two
        // belong to three tags once the network tag is counted.
        helper.addToTag(TICKETING)
                .add(AFNItems.TRADE_COUNTER.getId())
                .add(AFNItems.TRAIN_TRADE_SCHEDULE.getId())
                .add(AFNItems.TICKET.getId())
                .add(AFNItems.INVOICE_MACHINE.getId())
                .add(AFNItems.TICKET_VALIDATOR.getId())
                .add(AFNItems.AUTH_CARD_READER.getId())
                .add(AFNItems.IDENTITY_PILLAR.getId());
    }

    /**
     * Lists every component id added to any tag in this class; an item that appears under several
     * tags is added separately to each tag.
     */
    private static void addAllContent(PonderTagRegistrationHelper<ResourceLocation> helper, ResourceLocation tag) {
        helper.addToTag(tag)
                .add(AFNItems.TRADE_COUNTER.getId())
                .add(AFNItems.TRAIN_TRADE_SCHEDULE.getId())
                .add(AFNItems.FREQUENCY_BOARD.getId())
                .add(AFNItems.AUTH_FREQUENCY_BOARD.getId())
                .add(AFNItems.TICKET.getId())
                .add(AFNItems.INVOICE_MACHINE.getId())
                .add(AFNItems.TICKET_VALIDATOR.getId())
                .add(AFNItems.AUTH_CARD_READER.getId())
                .add(AFNItems.IDENTITY_PILLAR.getId())
                .add(AFNItems.BRIDGE.getId())
                .add(AFNItems.DYNAMIC_FILTER.getId())
                .add(AFNItems.MAILBOX.getId());
    }
}
