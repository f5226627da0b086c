/*
 * Drives the ticket wallet and the card holder dye recipe through the running test game. A wallet
 * in an inventory slot is opened by the belt-wallet payload. Deposits and withdrawals are sent
 * from a client-side copy of the storage menu and handled as if they came from that player, and
 * the server menu's feedback bits give the outcome. Each wallet test first deposits five ten-coin
 * notes from the cursor, so the balance is 50 before any withdrawal.
 */
package com.daltedex.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.data.BoardData;
import com.daltedex.network.OpenBeltWalletPayload;
import com.daltedex.network.TicketStorageAction;
import com.daltedex.testing.AfnGame;
import com.daltedex.ticket.InvoiceSettings;
import com.daltedex.ticket.TicketFace;
import com.daltedex.ticket.TicketService;
import com.daltedex.ticket.TicketStorageTransfer;
import com.daltedex.ticket.TicketType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.neoforged.neoforge.network.handling.PayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The wallet opened by its key takes currency notes, pays out amounts it can make exactly; a card holder is dyed. */
class TicketWalletJobTest {
    /**
     * One client-side menu per player, built on that player's first action and reused afterwards;
     * each test joins a player under its own name.
     */
    private static final Map<ServerPlayer, TicketStorageMenu> CLIENT_MENUS = new HashMap<>();

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.handle(payload, new PayloadContext(player, PacketFlow.SERVERBOUND));
    }

    /** Ten-coin notes signed by the player's own auth board, as an invoice machine's die prints them. */
    private static ItemStack notes(ServerPlayer issuer, int count) {
        // The auth board is bound to the issuer, so the notes carry that player's own signature.
        // orElseThrow fails the test if overwrite yields no signed ticket, and copyWithCount then
        // sets the stack size, so a count of 5 gives five notes of value 10.
        ItemStack board = BoardData.empty().withFrequency("bank").bind(issuer.getUUID(), "Banker")
                .applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
        return TicketService.overwrite(AfnGame.level(), new ItemStack(AFNItems.TICKET.get()), board,
                ChannelFrequencyPair.of(board, ItemStack.EMPTY),
                new InvoiceSettings("Coin", "10", TicketFace.BLANK, TicketType.CURRENCY)).signedTicket().orElseThrow()
                .copyWithCount(count);
    }

    /** The client's menu, built from the open data, with the revision and cursor the server synced to it, sends the action. */
    private static TicketStorageTransfer.Status act(ServerPlayer player, TicketStorageAction.Kind kind, int source, String amount) {
        TicketStorageMenu menu = (TicketStorageMenu) player.containerMenu;
        TicketStorageMenu client = CLIENT_MENUS.computeIfAbsent(player, p ->
                AFNMenus.TICKET_STORAGE.get().create(menu.containerId, p.getInventory(), p.getOpenMenuData()));
        // Data slot 0 holds the storage revision, and the client's action is built from this
        // state, so it has to match what the server holds.
        client.setData(0, menu.storageRevision());
        // A copy, so the client and server menus never share one carried stack.
        client.setCarried(menu.getCarried().copy());
        send(player, client.action(kind, source, TicketStorageMenu.CURSOR, amount));
        // Only the low four bits of the feedback value are read, as an ordinal into Status.
        return TicketStorageTransfer.Status.values()[menu.feedback() & 0xf];
    }

    private static ServerPlayer walletHolder(String name, int x) {
        ServerPlayer player = AfnGame.join(name, new BlockPos(x, 64, 20));
        player.getInventory().setItem(4, new ItemStack(AFNItems.TICKET_WALLET.get()));
        send(player, OpenBeltWalletPayload.INSTANCE);
        TicketStorageMenu menu = assertInstanceOf(TicketStorageMenu.class, player.containerMenu);
        menu.setCarried(notes(player, 5));
        // Depositing from the cursor empties it and gives the balance of 50 that both tests below
        // start from.
        assertEquals(TicketStorageTransfer.Status.OK, act(player, TicketStorageAction.Kind.DEPOSIT, TicketStorageMenu.CURSOR, ""));
        return player;
    }

    @Test
    void theKeyOpensTheWalletWhichTakesDepositsAndPaysOut() {
        ServerPlayer player = walletHolder("Saver", 30);
        TicketStorageMenu menu = (TicketStorageMenu) player.containerMenu;
        assertTrue(menu.getCarried().isEmpty());
        // compareTo rather than equals, so values such as 50 and 50.00 count as the same balance
        // whatever their scale.
        assertEquals(0, new BigDecimal("50").compareTo(menu.contents().get(0).currency().balance()));

        assertEquals(TicketStorageTransfer.Status.OK, act(player, TicketStorageAction.Kind.TAKE, 0, "20"));
        assertEquals(0, new BigDecimal("30").compareTo(menu.contents().get(0).currency().balance()));
        // Counts notes across every main inventory stack; withdrawing 20 in ten-coin notes yields
        // 2.
        int notesHeld = player.getInventory().items.stream().filter(s -> s.is(AFNItems.TICKET.get())).mapToInt(ItemStack::getCount).sum();
        assertEquals(2, notesHeld);
    }

    @Test
    void anAmountTheNotesCannotMakeExactlyIsRefused() {
        ServerPlayer player = walletHolder("Spender", 32);
        TicketStorageMenu menu = (TicketStorageMenu) player.containerMenu;

        // 15 is not a multiple of the note value of 10, so the whole withdrawal is refused: the
        // balance stays 50 and no note reaches the inventory.
        assertEquals(TicketStorageTransfer.Status.INEXACT, act(player, TicketStorageAction.Kind.TAKE, 0, "15"));
        assertEquals(0, new BigDecimal("50").compareTo(menu.contents().get(0).currency().balance()));
        assertFalse(player.getInventory().items.stream().anyMatch(s -> s.is(AFNItems.TICKET.get())));
    }

    @Test
    void theDyeRecipeColoursACardHolder() {
        AfnGame.server();
        // The recipe as the game loads it: data/create_afn/recipe/card_holder_dye.json through its serializer.
        var serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse("create_afn:card_holder_dye"));
        // The serializer's codec() is a MapCodec; its codec() view parses a plain JSON object, and
        // getOrThrow fails the test on a parse error.
        CraftingRecipe recipe = (CraftingRecipe) serializer.codec().codec().parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"type\":\"create_afn:card_holder_dye\",\"category\":\"misc\"}")).getOrThrow();
        ItemStack holder = new ItemStack(AFNItems.CARD_HOLDER.get());
        // The holder sits in the top-left cell and the dye in the bottom-right, with the two other
        // cells empty; the dye is a new DyeItem instance for blue, not the registered item.
        CraftingInput grid = CraftingInput.of(2, 2, List.of(holder, ItemStack.EMPTY, ItemStack.EMPTY,
                new ItemStack(new DyeItem(DyeColor.BLUE, new Item.Properties()))));

        assertTrue(recipe.matches(grid, AfnGame.level()));
        ItemStack dyed = recipe.assemble(grid, AfnGame.level().registryAccess());
        assertTrue(dyed.is(AFNItems.CARD_HOLDER.get()));
        // getTextureDiffuseColor carries an alpha byte, so it is masked to the low 24 bits before
        // being compared with the stored RGB.
        assertEquals(DyeColor.BLUE.getTextureDiffuseColor() & 0xffffff, dyed.get(DataComponents.DYED_COLOR).rgb());
    }
}
