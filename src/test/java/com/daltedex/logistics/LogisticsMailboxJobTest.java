/*
 * Builds small Create logistics networks and drives the mailboxes on them. network puts a barrel
 * of apples under an upward packager with a stock link on its east side. placeBound tunes a
 * mailbox item to that link, places it and sneak-uses it so its menu is open. tune clicks a
 * frequency board into the first socket, and endpoint joins the same frequency through the public
 * channel API. The logistics tests order three apples and check the barrel drops from 10 to 7; the
 * stock test reads the JSON sent for twelve apples.
 */
package com.daltedex.logistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelReception;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.block.MailboxFrequencySockets;
import com.daltedex.block.entity.LogisticsMailboxBlockEntity;
import com.daltedex.data.BoardData;
import com.daltedex.mailbox.SignalActivationSettings;
import com.daltedex.menu.LogisticsMailboxMenu;
import com.daltedex.menu.StockMailboxMenu;
import com.daltedex.network.logistics.LogisticsMailboxActionPayload;
import com.daltedex.network.stock.StockMailboxActionPayload;
import com.daltedex.stock.StockMailboxData;
import com.daltedex.testing.AfnGame;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.packager.PackagerBlock;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Jobs 11 and 12: the logistics and stock mailboxes on a Create logistics network. */
class LogisticsMailboxJobTest {
    /** Bound to a stock link's network, a redstone edge orders the saved default request as a package. */
    @Test
    void redstoneEdgeOrdersTheDefaultRequestFromTheBoundNetwork() {
        ServerLevel level = AfnGame.level();
        BlockPos barrel = new BlockPos(0, 64, 0), link = network(level, barrel, 10);
        ServerPlayer player = AfnGame.join("Clerk", new BlockPos(1, 64, 3));
        BlockPos pos = placeBound(player, new ItemStack(AFNItems.LOGISTICS_MAILBOX.get()), link, barrel.south(3));
        // The save must carry the session token of the menu placeBound left open.
        long token = ((LogisticsMailboxMenu) player.containerMenu).snapshot().sessionToken();

        // The default request is an ITEM kind naming minecraft:apple with count 3, addressed to
        // "home".
        LogisticsMailboxData.Draft draft = new LogisticsMailboxData.Draft(List.of(), "home", 1,
                LogisticsMailboxData.DefaultKind.ITEM, "", List.of("minecraft:apple"), List.of(3));
        AfnGame.receive(player, new LogisticsMailboxActionPayload(pos, token, LogisticsMailboxActionPayload.Action.SAVE,
                LogisticsMailboxData.toTag(draft), "", null, false));
        // A redstone block east of the mailbox gives the redstone edge that orders the default
        // request.
        level.setBlock(pos.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        AfnGame.tick(5);

        // The order went through: the status is "submitted" and 10 − 3 = 7 apples are left in the
        // barrel.
        assertEquals("submitted", ((LogisticsMailboxBlockEntity) level.getBlockEntity(pos)).status());
        assertEquals(7, ((BarrelBlockEntity) level.getBlockEntity(barrel)).getItem(0).getCount());
        // Exactly one item entity appears within two blocks of the barrel: the package, addressed
        // to "home".
        List<ItemEntity> packages = level.getEntitiesOfClass(ItemEntity.class, new AABB(barrel).inflate(2));
        assertEquals(1, packages.size());
        assertEquals("home", PackageItem.getAddress(packages.getFirst().getItem()));
    }

    /** A logistics mailbox driven by wireless text: a sent statement naming an unknown item orders nothing, a valid one is ordered. */
    @Test
    void wirelessStatementIsOrderedAndAnUnknownItemRefused() {
        ServerLevel level = AfnGame.level();
        // This network is built at x 2000 with ten apples.
        BlockPos barrel = new BlockPos(2000, 64, 0), link = network(level, barrel, 10);
        ServerPlayer player = AfnGame.join("Typo", new BlockPos(2001, 64, 3));
        BlockPos pos = placeBound(player, new ItemStack(AFNItems.LOGISTICS_MAILBOX.get()), link, barrel.south(3));
        tune(player, pos, "orders");
        ChannelEndpoint sender = endpoint(pos.south(4), "orders", ChannelMode.SEND);
        // The statement reads item, count, address; an unknown item id must leave the status
        // "invalid" and all 10 apples in place.
        sender.setTransmission(15, new ChannelValue.Text("minecraft:no_such_item, 3, home"));
        AfnGame.tickLinked(3);
        LogisticsMailboxBlockEntity mailbox = (LogisticsMailboxBlockEntity) level.getBlockEntity(pos);
        assertEquals("invalid", mailbox.status());
        assertEquals(10, ((BarrelBlockEntity) level.getBlockEntity(barrel)).getItem(0).getCount());

        // The same statement with a real item orders it: 3 apples leave and 7 remain.
        sender.setTransmission(15, new ChannelValue.Text("minecraft:apple, 3, home"));
        AfnGame.tickLinked(5);
        assertEquals("submitted", mailbox.status());
        assertEquals(7, ((BarrelBlockEntity) level.getBlockEntity(barrel)).getItem(0).getCount());
    }

    /** A stock mailbox on the network samples its stock each period and sends it as JSON to a receiver on its frequency. */
    @Test
    void stockMailboxSendsTheNetworksStockAsJsonEachPeriod() {
        ServerLevel level = AfnGame.level();
        BlockPos barrel = new BlockPos(1000, 64, 0), link = network(level, barrel, 12);
        ServerPlayer player = AfnGame.join("Stocker", new BlockPos(1001, 64, 3));
        BlockPos pos = placeBound(player, new ItemStack(AFNItems.STOCK_MAILBOX.get()), link, barrel.south(3));
        long token = ((StockMailboxMenu) player.containerMenu).snapshot().sessionToken();
        StockMailboxData.Settings settings = new StockMailboxData.Settings(false, List.of(new ItemStack(Items.APPLE)), true, 20,
                StockMailboxData.OutputFormat.JSON, false, false, StockMailboxData.SourceMode.NETWORK, SignalActivationSettings.DEFAULT);
        // Saved with the session token of the menu placeBound opened, before the frequency is
        // tuned.
        AfnGame.receive(player, new StockMailboxActionPayload(pos, token, StockMailboxActionPayload.Action.SAVE, StockMailboxData.toTag(settings), false));
        tune(player, pos, "stock");
        ChannelEndpoint receiver = endpoint(pos.south(4), "stock", ChannelMode.RECEIVE);
        // Counts the ticks on which any strength is heard and keeps the last text value received.
        int pulses = 0;
        String json = null;
        for (int i = 0; i < 45; i++) {
            AfnGame.tickLinked(1);
            ChannelReception heard = receiver.reception();
            if (heard.strength() > 0) pulses++;
            if (heard.value().isPresent()) json = ((ChannelValue.Text) heard.value().get().value()).value();
        }

        // Strength is heard on some of the 45 ticks but not all, so the mailbox sends in pulses
        // rather than holding a constant signal.
        assertTrue(pulses > 0 && pulses < 45, "pulses: " + pulses);
        // The JSON lists the 12 apples with a total of 12 and truncated false.
        assertEquals("{\"items\":[{\"id\":\"minecraft:apple\",\"count\":12}],\"total\":12,\"truncated\":false}", json);
    }

    /** A barrel of apples under a packager with a stock link on its side; returns the link. */
    static BlockPos network(ServerLevel level, BlockPos barrel, int apples) {
        // The barrel gets the requested number of apples in its first slot.
        level.setBlock(barrel, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
        ((BarrelBlockEntity) level.getBlockEntity(barrel)).setItem(0, new ItemStack(Items.APPLE, apples));
        // The packager sits on the barrel, facing up.
        level.setBlock(barrel.above(), AllBlocks.PACKAGER.getDefaultState().setValue(PackagerBlock.FACING, Direction.UP), Block.UPDATE_ALL);
        // The stock link is wall-mounted on the packager's east side, facing east; two ticks run
        // before the link's position is returned.
        level.setBlock(barrel.above().east(), AllBlocks.STOCK_LINK.getDefaultState().setValue(PackagerLinkBlock.FACE, AttachFace.WALL)
                .setValue(PackagerLinkBlock.FACING, Direction.EAST), Block.UPDATE_ALL);
        AfnGame.tick(2);
        return barrel.above().east();
    }

    /** Tunes the item on the link, places it on a barrel at the given spot and sneak-uses it. */
    static BlockPos placeBound(ServerPlayer player, ItemStack item, BlockPos link, BlockPos support) {
        player.level().setBlock(support, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
        player.setShiftKeyDown(false);
        // Without sneaking, using the item on the link's east face tunes it to that link.
        AfnGame.useWith(player, item, link, Direction.EAST);
        player.setShiftKeyDown(true);
        // While sneaking, the use on the support's top places the mailbox one block up, and the
        // empty-hand sneak-use on it opens its menu.
        AfnGame.use(player, support, Direction.UP);
        AfnGame.useWith(player, ItemStack.EMPTY, support.above(), Direction.UP);
        player.setShiftKeyDown(false);
        return support.above();
    }

    /** Clicks a frequency board into the mailbox's first socket. */
    static void tune(ServerPlayer player, BlockPos pos, String frequency) {
        BlockState state = player.level().getBlockState(pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, board(frequency));
        // The click point is the socket surface for this state, offset from the block's lower
        // corner, so the use lands on the first socket.
        AfnGame.use(player, pos, Direction.UP, Vec3.atLowerCornerOf(pos).add(MailboxFrequencySockets.forState(state).surface(state, true)));
    }

    /** Another mod's device on the frequency, joined through the public channel API. */
    static ChannelEndpoint endpoint(BlockPos pos, String frequency, ChannelMode mode) {
        // The endpoint gets a random identity and is attached before it is returned.
        ChannelEndpoint endpoint = AFNChannelApi.createEndpoint(AfnGame.level(), pos,
                ChannelFrequencyPair.single(board(frequency)), mode, ChannelIdentity.random());
        endpoint.attach();
        return endpoint;
    }

    /**
     * Builds a frequency board whose data holds only this frequency.
     */
    static ItemStack board(String frequency) {
        return BoardData.empty().withFrequency(frequency).applyTo(new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
    }
}
