/*
 * Grants this mod's advancements to server players and registers an item sub-predicate that
 * advancement data can use to match currency tickets. Each named helper passes a fixed advancement
 * id to award. award looks the advancement up on the player's server and grants it through a
 * single criterion name. The predicate type is queued in a static block when the class loads.
 * register must then be called with the mod event bus so the queued entry reaches the registry.
 */
package com.daltedex.advancement;

import com.daltedex.item.TicketItem;
import com.mojang.serialization.Codec;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.critereon.ItemSubPredicate;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AFNAdvancements {
    public static final ResourceLocation ROOT = id("root");
    public static final ResourceLocation PORTABLE_MAP_BROADCAST = id("portable_map_broadcast");
    public static final ResourceLocation HIDDEN_CONFIGURATOR = id("hidden_configurator");
    public static final ResourceLocation AUTH_CARD_READER = id("auth_card_reader");
    public static final ResourceLocation PAGER_MESSAGE = id("pager_message");
    public static final ResourceLocation CURRENCY_TICKET = id("currency_ticket");

    /**
     * Criterion name that award grants; the advancement data must define a criterion under this
     * name for award to complete it.
     */
    private static final String IMPOSSIBLE_CRITERION = "trigger";
    private static final DeferredRegister<ItemSubPredicate.Type<?>> ITEM_PREDICATES =
            DeferredRegister.create(Registries.ITEM_SUB_PREDICATE_TYPE, "create_afn");

    static {
        // Codec.unit gives the predicate no fields, so data refers to it by the id
        // create_afn:currency_ticket, and it tests each stack with TicketItem.isCurrency.
        ITEM_PREDICATES.register(CURRENCY_TICKET.getPath(), () ->
                new ItemSubPredicate.Type<>(Codec.unit((ItemSubPredicate) TicketItem::isCurrency)));
    }

    private AFNAdvancements() {
    }

    public static void register(IEventBus modEventBus) {
        ITEM_PREDICATES.register(modEventBus);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("create_afn", path);
    }

    public static void award(ServerPlayer player, ResourceLocation advancementId) {
        if (player == null || advancementId == null) return;
        MinecraftServer server = player.server;
        if (server == null) return;
        AdvancementHolder advancement = server.getAdvancements().get(advancementId);
        if (advancement == null) return;
        PlayerAdvancements progress = player.getAdvancements();
        // Checking isDone first makes repeat calls do nothing once the advancement is complete; a
        // null player or id, a missing server or an unknown advancement id returns earlier without
        // error.
        if (!progress.getOrStartProgress(advancement).isDone()) {
            progress.award(advancement, IMPOSSIBLE_CRITERION);
        }
    }

    public static void portableMapBroadcast(ServerPlayer player) {
        award(player, PORTABLE_MAP_BROADCAST);
    }

    public static void hiddenConfigurator(ServerPlayer player) {
        award(player, HIDDEN_CONFIGURATOR);
    }

    public static void authCardReader(ServerPlayer player) {
        award(player, AUTH_CARD_READER);
    }

    public static void pagerMessage(ServerPlayer player) {
        award(player, PAGER_MESSAGE);
    }

    public static void currencyTicketStored(ServerPlayer player) {
        award(player, CURRENCY_TICKET);
    }
}
