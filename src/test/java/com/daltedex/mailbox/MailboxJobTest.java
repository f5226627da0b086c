package com.daltedex.mailbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.block.MailboxBlock;
import com.daltedex.block.MailboxFrequencySockets;
import com.daltedex.block.MailboxMode;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.block.entity.MailboxBlockEntity.AutomationMode;
import com.daltedex.network.mailbox.MailboxActionPayload;
import com.daltedex.network.mailbox.MailboxSnapshotPayload;
import com.daltedex.testing.AfnGame;
import com.simibubi.create.AllItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.PayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Job 8: a plain mailbox reads the note block it sits on and sends it; a receiver gives redstone and writes its display target. */
class MailboxJobTest {
    @Test
    void mailboxOnANoteBlockSendsItsReadingToAReceiverThatPowersAndWritesItsTarget() {
        ServerLevel level = AfnGame.level();
        BlockPos note = new BlockPos(0, 64, 0), stone = new BlockPos(4, 64, 0);
        level.setBlock(note, Blocks.NOTE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(stone, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer player = AfnGame.join("Poster", new BlockPos(2, 64, 2));
        BlockPos sender = place(player, note), target = place(player, stone), receiver = place(player, target);
        level.setBlock(sender.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);

        player.setShiftKeyDown(false);
        AfnGame.useWith(player, new ItemStack(AllItems.WRENCH.get()), receiver, Direction.UP);
        for (BlockPos mailbox : new BlockPos[] {sender, receiver}) tune(player, mailbox, new ItemStack(Items.APPLE));
        assertEquals(MailboxMode.TRANSMIT, level.getBlockState(receiver).getValue(MailboxBlock.MODE));
        configure(player, sender, MailboxMode.TRANSMIT, AutomationMode.INPUT, "create_afn:note_block");
        configure(player, receiver, MailboxMode.RECEIVE, AutomationMode.OUTPUT, "");
        AfnGame.tick(40);

        MailboxBlockEntity sb = (MailboxBlockEntity) level.getBlockEntity(sender);
        MailboxBlockEntity in = (MailboxBlockEntity) level.getBlockEntity(receiver);
        assertEquals("0", ((MailboxBlockEntity) level.getBlockEntity(sender)).content());
        assertEquals("0", in.content());
        assertEquals(15, in.receivedStrength());
        assertTrue(level.getBlockState(receiver).getValue(MailboxBlock.POWERED));
        assertEquals("0", ((MailboxBlockEntity) level.getBlockEntity(target)).content());
    }

    static BlockPos place(ServerPlayer player, BlockPos support) {
        player.setShiftKeyDown(true); // a plain click on a note block tunes it
        AfnGame.useWith(player, new ItemStack(AFNItems.MAILBOX.get()), support, Direction.UP);
        return support.above();
    }

    /** Clicks the item into the mailbox's first frequency socket. */
    static void tune(ServerPlayer player, BlockPos pos, ItemStack item) {
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        AfnGame.use(player, pos, Direction.UP, Vec3.atLowerCornerOf(pos)
                .add(MailboxFrequencySockets.forState(player.level().getBlockState(pos)).surface(player.level().getBlockState(pos), true)));
    }

    /** Sneak-uses the mailbox (the screen's snapshot) and saves the screen's settings. */
    static void configure(ServerPlayer player, BlockPos pos, MailboxMode mode, AutomationMode automation, String source) {
        player.setShiftKeyDown(true);
        AfnGame.useWith(player, ItemStack.EMPTY, pos, Direction.UP);
        player.setShiftKeyDown(false);
        List<MailboxSnapshotPayload> snapshots = AfnGame.sent(player, MailboxSnapshotPayload.class);
        receive(player, new MailboxActionPayload(pos, snapshots.getLast().sessionToken(), mode, automation, false, source, ""));
    }

    static void receive(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.handle(payload, new PayloadContext(player, PacketFlow.SERVERBOUND));
    }
}

