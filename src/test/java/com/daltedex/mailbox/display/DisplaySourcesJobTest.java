/*
 * Checks the mod's display sources in a test world. A note block, a stock link named through the
 * named-network registry, a stock ticker tuned to that link, a mailbox holding "hello" and a trade
 * counter are set up. For each, the shown helper puts a Display Link on top of the source, aims it
 * at a fresh target mailbox, picks the create_afn source by id and returns the text the target
 * holds after a refresh. The level and player fields are shared by all helpers. Targets stand in
 * their own row at z 20, two blocks apart, so no two links share a target.
 */
package com.daltedex.mailbox.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.block.MailboxMode;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.logistics.NamedLogisticsNetworks;
import com.daltedex.network.mailbox.MailboxActionPayload;
import com.daltedex.network.mailbox.MailboxSnapshotPayload;
import com.daltedex.testing.AfnGame;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.logistics.packager.PackagerBlock;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlock;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlock;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.neoforged.neoforge.network.handling.PayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The mod's display sources, each read by a Create Display Link into a mailbox (the mailbox_content target). */
class DisplaySourcesJobTest {
    private final ServerLevel level = AfnGame.level();
    private final ServerPlayer player = AfnGame.join("Signwriter", new BlockPos(4, 64, 4));

    @Test
    void displayLinksWriteEachSourcesLineIntoAMailbox() {
        BlockPos note = new BlockPos(0, 64, 0);
        level.setBlock(note, Blocks.NOTE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        BlockPos link = stockLink(new BlockPos(2, 64, 0));
        // The network's name, as a machine-config write to the link records it.
        NamedLogisticsNetworks.get(level).resolveOrCreate("Depot",
                () -> BlockEntityBehaviour.get(level, link, LogisticallyLinkedBehaviour.TYPE).freqId);
        ItemStack tickerItem = new ItemStack(AllBlocks.STOCK_TICKER.get().asItem());
        // The ticker item is used on the link before it is placed, so the ticker placed next
        // carries that network.
        AfnGame.useWith(player, tickerItem, link, Direction.EAST); // tunes the ticker to the link's network
        BlockPos ticker = place(tickerItem, new BlockPos(6, 64, 0));
        BlockPos mailbox = place(new ItemStack(AFNItems.MAILBOX.get()), new BlockPos(8, 64, 0));
        // The empty-hand sneak-use opens the mailbox screen, whose snapshot supplies the session
        // token for the save below.
        player.setShiftKeyDown(true);
        AfnGame.useWith(player, ItemStack.EMPTY, mailbox, Direction.UP);
        long token = AfnGame.sent(player, MailboxSnapshotPayload.class).getLast().sessionToken();
        // TRANSCEIVE mode with content "hello" is saved, so the mailbox_content source has text to
        // read.
        NetworkRegistry.handle(new MailboxActionPayload(mailbox, token, MailboxMode.TRANSCEIVE, MailboxBlockEntity.AutomationMode.NONE,
                false, "", "hello"), new PayloadContext(player, PacketFlow.SERVERBOUND));
        BlockPos counter = place(new ItemStack(AFNItems.TRADE_COUNTER.get()), new BlockPos(10, 64, 0));

        assertEquals("0", shown(note, "note_block", 0));
        assertEquals("Depot", shown(link, "stock_link_network", 1));
        assertEquals("Depot", shown(ticker, "stock_ticker_network", 2));
        assertEquals("hello", shown(mailbox, "mailbox_content", 3));
        // The trade counter status is a JSON object; only its leading "open" key is checked.
        String status = shown(counter, "trade_counter_status", 4);
        assertTrue(status.startsWith("{\"open\":"), status);
    }

    /** A packager on a barrel with a stock link on its east side; returns the link. */
    private BlockPos stockLink(BlockPos barrel) {
        level.setBlock(barrel, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
        // The packager faces up off the barrel and the stock link hangs on the packager's east
        // face as a wall attachment. One tick passes before the link's position is returned.
        level.setBlock(barrel.above(), AllBlocks.PACKAGER.getDefaultState().setValue(PackagerBlock.FACING, Direction.UP), Block.UPDATE_ALL);
        level.setBlock(barrel.above().east(), AllBlocks.STOCK_LINK.getDefaultState().setValue(PackagerLinkBlock.FACE, AttachFace.WALL)
                .setValue(PackagerLinkBlock.FACING, Direction.EAST), Block.UPDATE_ALL);
        AfnGame.tick(1);
        return barrel.above().east();
    }

    private BlockPos place(ItemStack item, BlockPos barrel) {
        level.setBlock(barrel, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
        player.setShiftKeyDown(true);
        AfnGame.useWith(player, item, barrel, Direction.UP);
        player.setShiftKeyDown(false);
        return barrel.above();
    }

    /**
     * A Display Link on top of the source, aimed at a fresh mailbox with the named source chosen (what Create's
     * link item and configuration screen set); returns what the mailbox shows after the link's refresh.
     */
    private String shown(BlockPos source, String sourceId, int row) {
        // Targets go at x = row * 2, z 20. For example, row 3 puts the barrel at (6, 64, 20) and
        // the target mailbox at (6, 65, 20).
        BlockPos target = place(new ItemStack(AFNItems.MAILBOX.get()), new BlockPos(row * 2, 64, 20));
        BlockPos at = source.above();
        level.setBlock(at, AllBlocks.DISPLAY_LINK.getDefaultState().setValue(DisplayLinkBlock.FACING, Direction.UP), Block.UPDATE_ALL);
        DisplayLinkBlockEntity link = (DisplayLinkBlockEntity) level.getBlockEntity(at);
        // target and activeSource are set directly, in place of Create's link item and screen. The
        // source is looked up by its create_afn id, such as create_afn:note_block.
        link.target(target);
        link.activeSource = DisplaySource.get(ResourceLocation.fromNamespaceAndPath("create_afn", sourceId));
        // The test waits 101 ticks so the link's refresh has run before the target's content is
        // read.
        AfnGame.tick(101);
        return ((MailboxBlockEntity) level.getBlockEntity(target)).content();
    }
}
