/*
 * Drives each menu in the mod through a route a player takes on the server: using an item, placing
 * and clicking a block, or sending a packet. Each route runs with a fresh server player. If the
 * route leaves that player in a menu other than the inventory, its type, container id and open
 * data go to draw. Draw rebuilds the menu on the client player, builds the registered screen,
 * inits and renders it, and records the type. The recorded types must then equal a fixed set.
 */
package com.daltedex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.xaero.XaeroReceiverPackets;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.handling.PayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Each menu opened from its server path gets its registered screen, which inits at 427x240 and draws a frame. */
class ClientScreensJobTest {
    /**
     * Started when the test instance is built; the players created in join and the blocks placed
     * by the routes live in this server's overworld.
     */
    private final MinecraftServer server = Launcher.start(Dist.CLIENT);
    private final Minecraft client = Minecraft.getInstance();
    /**
     * Menu types whose screen rendered without throwing, compared with the expected set at the
     * end.
     */
    private final Set<MenuType<?>> drawn = new HashSet<>();
    /**
     * East coordinate of the last joined player; join adds 8 before placing, so each route works
     * on its own spot.
     */
    private int x;

    @Test
    void everyMenuScreenOpensFromItsServerPathAndDrawsAFrame() {
        // Draw uses the client player's inventory and sets its open menu, so a client level and a
        // local player must exist before any route runs.
        ClientLevel level = new ClientLevel(null, Level.OVERWORLD);
        client.level = level;
        client.player = new LocalPlayer(client, level, null, new GameProfile(UUID.randomUUID(), "Viewer"));

        // Sneaking is turned on before the use; the other item routes differ only in which item is
        // used.
        open(p -> { p.setShiftKeyDown(true); useItem(p, AFNItems.PORTABLE_TYPEWRITER.get()); });
        open(p -> useItem(p, AFNItems.PORTABLE_MAP_TERMINAL.get()));
        open(p -> useItem(p, AFNItems.CHANNEL_PAGER.get()));
        open(p -> useItem(p, AFNItems.DYNAMIC_FILTER.get()));
        open(p -> useItem(p, AFNItems.TICKET_WALLET.get()));
        // Place leaves the hand empty, so the following click on the top face at below(p) is an
        // empty-handed use.
        open(p -> { place(p, AFNItems.INVOICE_MACHINE.get()); click(p, Vec3.atCenterOf(below(p)), Direction.UP); });
        // For these blocks sneaking is turned on after placing, so only the opening click is made
        // while sneaking.
        open(p -> { place(p, AFNItems.TICKET_VALIDATOR.get()); p.setShiftKeyDown(true); click(p, Vec3.atCenterOf(below(p)), Direction.UP); });
        open(p -> { place(p, AFNItems.LOGISTICS_MAILBOX.get()); p.setShiftKeyDown(true); click(p, Vec3.atCenterOf(below(p)), Direction.UP); });
        open(p -> { place(p, AFNItems.STOCK_MAILBOX.get()); p.setShiftKeyDown(true); click(p, Vec3.atCenterOf(below(p)), Direction.UP); });
        open(p -> { place(p, AFNItems.BLUEPRINT_EDITOR.get()); click(p, Vec3.atCenterOf(below(p)), Direction.UP); });
        open(p -> { place(p, AFNItems.BRIDGE.get()); p.setShiftKeyDown(true); click(p, Vec3.atCenterOf(below(p)), Direction.UP); });
        // The cash register is clicked on its south face, not on the top.
        open(p -> { place(p, AFNItems.CASH_REGISTER.get()); p.setShiftKeyDown(true); click(p, Vec3.atCenterOf(below(p)), Direction.SOUTH); });
        open(p -> {
            // The owner installs an auth board bound to them in slot A, then clicks the front panel.
            place(p, AFNItems.TRADE_COUNTER.get());
            ItemStack board = new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get());
            board.set(AFNDataComponents.OWNER, p.getUUID());
            p.setItemInHand(InteractionHand.MAIN_HAND, board);
            Vec3 corner = Vec3.atLowerCornerOf(below(p));
            // Offsets are in sixteenths of a block from the lower corner. The first hit is at
            // about 0.68, 0.37 and 0.44 (10.85/16, 5.875/16, 7.1/16). The second is on the north
            // face, 10/16 = 0.625 up and 14.75/16 ≈ 0.92 along z.
            click(p, corner.add(10.85 / 16, 5.875 / 16, 7.1 / 16), Direction.UP);
            click(p, corner.add(0.5, 10.0 / 16, 14.75 / 16), Direction.NORTH);
        });
        open(p -> {
            // Flag 3 is the usual neighbour update plus client sync; the redstone lamp is the
            // block the configurator is used on here.
            server.overworld().setBlock(below(p), Blocks.REDSTONE_LAMP.defaultBlockState(), 3);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AFNItems.HIDDEN_TERMINAL_CONFIGURATOR.get()));
            click(p, Vec3.atCenterOf(below(p)), Direction.UP); // adds the hidden face
            click(p, Vec3.atCenterOf(below(p)), Direction.UP); // opens it
        });
        // This menu has no item or block route in this test; a serverbound request packet is
        // handled as if this player had sent it.
        open(p -> NetworkRegistry.handle(new XaeroReceiverPackets.Request(1), new PayloadContext(p, PacketFlow.SERVERBOUND)));
        // A customer's menu needs a Create train with a trader: built here from the open data TrainCustomerMenu.open writes.
        RegistryFriendlyByteBuf offers = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        // The bytes must follow the order and types the menu's reader expects. In order: a varint,
        // a boolean, an encoded ticket stack, then two strings capped at 64 and 96 characters.
        offers.writeVarInt(1).writeBoolean(true);
        ItemStack.STREAM_CODEC.encode(offers, new ItemStack(AFNItems.TICKET.get()));
        offers.writeUtf("2", 64).writeUtf("Coins", 96);
        // Drawn directly with container id 1, because no server route opens this menu here.
        draw(AFNMenus.TRAIN_CUSTOMER.get(), 1, offers);

        // TrainTradeScreen moves its slots through TradeSlotPositionMixin, an interface that mixin adds to Slot and
        // that the stand-in host cannot apply: the schedule's menu is opened and built on the client, its screen not drawn.
        ServerPlayer trader = join();
        useItem(trader, AFNItems.TRAIN_TRADE_SCHEDULE.get());
        // The schedule's menu is built from the trader's open data, and only its type is checked.
        // It never enters drawn, which is why TRAIN_TRADE_SCHEDULE is not in the expected set.
        assertEquals(AFNMenus.TRAIN_TRADE_SCHEDULE.get(), AFNMenus.TRAIN_TRADE_SCHEDULE.get()
                .create(trader.containerMenu.containerId, client.player.getInventory(), trader.getOpenMenuData()).getType());

        Set<MenuType<?>> expected = new HashSet<>();
        for (var menu : java.util.List.of(AFNMenus.PORTABLE_TYPEWRITER, AFNMenus.DEVICE, AFNMenus.BRIDGE, AFNMenus.PORTABLE_MAP_TERMINAL,
                AFNMenus.LOGISTICS_MAILBOX, AFNMenus.STOCK_MAILBOX, AFNMenus.HIDDEN_TERMINAL, AFNMenus.BLUEPRINT_EDITOR,
                AFNMenus.CHANNEL_PAGER, AFNMenus.DYNAMIC_FILTER, AFNMenus.XAERO_RECEIVER, AFNMenus.TICKET_STORAGE,
                AFNMenus.TRADE_COUNTER, AFNMenus.CASH_REGISTER, AFNMenus.TRAIN_CUSTOMER)) expected.add(menu.get());
        // Drawn is a set, so routes that open the same menu type count once. A route that leaves
        // the player in the inventory menu records nothing, and the failure here shows that type
        // as missing.
        assertEquals(expected, drawn);
    }

    /** A new player runs the server path; the client menu is built from the open data and its screen drawn. */
    private void open(Consumer<ServerPlayer> path) {
        // A new player per route keeps held items, sneaking and open menus from one route out of
        // the next.
        ServerPlayer player = join();
        path.accept(player);
        AbstractContainerMenu served = player.containerMenu;
        // Only a route that changed the open menu is drawn; getOpenMenuData supplies the bytes the
        // server wrote when opening it.
        if (served != player.inventoryMenu) draw(served.getType(), served.containerId, player.getOpenMenuData());
    }

    private ServerPlayer join() {
        // The name uses x before join raises it: the first player is "P0" standing at x = 8, and
        // the next is "P8" at x = 16.
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "P" + x));
        player.setPos(x += 8, 65, 60);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void draw(MenuType<?> type, int id, RegistryFriendlyByteBuf data) {
        // The menu is rebuilt on the client from the same id and data a client receives, so a
        // reader that disagrees with the server's writer fails here.
        AbstractContainerMenu menu = type.create(id, client.player.getInventory(), data);
        client.player.containerMenu = menu;
        // Looked up by menu type among the screens the client start registered.
        MenuScreens.ScreenConstructor factory = RegisterMenuScreensEvent.screens().get(type);
        Screen screen = (Screen) factory.create(menu, client.player.getInventory(), Component.literal("menu"));
        screen.init(client, 427, 240);
        // The mouse sits at (200, 120), about the middle of the screen, with partial tick 0; 256
        // is the buffer's initial capacity.
        screen.render(new GuiGraphics(client, MultiBufferSource.immediate(new ByteBufferBuilder(256))), 200, 120, 0);
        // Recorded only after init and render have both returned without throwing.
        drawn.add(type);
    }

    private static BlockPos below(ServerPlayer player) {
        return player.blockPosition().below();
    }

    private static void useItem(ServerPlayer player, Item item) {
        ItemStack stack = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The same stack placed in the hand is passed to useItem, which uses it in the air and not
        // on a block.
        player.gameMode.useItem(player, player.level(), stack, InteractionHand.MAIN_HAND);
    }

    private static void place(ServerPlayer player, Item block) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(block));
        // The block item is used on the top face of the block under the player. The hand is then
        // cleared, so later clicks are empty-handed unless a route sets an item.
        click(player, Vec3.atCenterOf(below(player)), Direction.UP);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    private static void click(ServerPlayer player, Vec3 at, Direction face) {
        // The hit always names the block under the player; only the hit point and face vary, and
        // the hit is not marked as inside the block.
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(at, face, below(player), false));
    }
}
