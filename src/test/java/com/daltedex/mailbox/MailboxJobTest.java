/*
 * Drives mailboxes in a test world as a player would. Mailboxes are placed by sneak-use on a
 * support block, tuned by clicking an item into a frequency socket, and set up by handing
 * server-bound payloads straight to the network registry. Each payload sent carries a session
 * token, which is taken by first sneak-using the mailbox with an empty hand and reading the last
 * snapshot sent. The tests cover delivery from sender to receiver, hearing by side and by range,
 * rule transforms, timed pulses, and refusals for a reused session, a malformed rule, a reversed
 * range and a mailbox broken while its rule is queued.
 */
package com.daltedex.mailbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.block.MailboxBlock;
import com.daltedex.block.MailboxFrequencySockets;
import com.daltedex.block.MailboxMode;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.block.entity.MailboxBlockEntity.AutomationMode;
import com.daltedex.network.mailbox.MailboxActionPayload;
import com.daltedex.network.mailbox.MailboxRangePayload;
import com.daltedex.network.mailbox.MailboxRulePayload;
import com.daltedex.network.mailbox.MailboxRuleResultPayload;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredRuleScheduler;
import com.daltedex.structured.StructuredRuleWork;
import com.daltedex.network.mailbox.MailboxSnapshotPayload;
import com.daltedex.testing.AfnGame;
import com.simibubi.create.AllItems;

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

/** Jobs 8-10: the plain, directional and modulating mailboxes, their screen's payloads and rules. */
class MailboxJobTest {
    /** A plain mailbox reads the note block it sits on and sends it; a receiver gives redstone and writes its display target. */
    @Test
    void mailboxOnANoteBlockSendsItsReadingToAReceiverThatPowersAndWritesItsTarget() {
        ServerLevel level = AfnGame.level();
        BlockPos note = new BlockPos(0, 64, 0), barrel = new BlockPos(4, 64, 0);
        level.setBlock(note, Blocks.NOTE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(barrel, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer player = AfnGame.join("Poster", new BlockPos(2, 64, 2));
        // The sender sits on the note block and the target mailbox on the barrel. The receiver is
        // placed on top of the target, so the target is the block the receiver writes to.
        BlockPos sender = place(player, note), target = place(player, barrel), receiver = place(player, target);
        // A redstone block east of the sender powers it; the receiver is later expected to report
        // strength 15.
        level.setBlock(sender.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);

        player.setShiftKeyDown(false);
        // After this wrench use and the tuning, the receiver is in TRANSMIT mode, so the configure
        // call below is what sets it to RECEIVE.
        AfnGame.useWith(player, new ItemStack(AllItems.WRENCH.get()), receiver, Direction.UP);
        // Both mailboxes get an apple in their first socket, which puts them on the same
        // frequency.
        for (BlockPos mailbox : new BlockPos[] {sender, receiver}) tune(player, mailbox, new ItemStack(Items.APPLE));
        assertEquals(MailboxMode.TRANSMIT, level.getBlockState(receiver).getValue(MailboxBlock.MODE));
        // INPUT automation with source create_afn:note_block has the sender read the note block
        // beneath it. OUTPUT on the receiver has it write what it hears to the target mailbox
        // below.
        configure(player, sender, MailboxMode.TRANSMIT, AutomationMode.INPUT, "create_afn:note_block");
        configure(player, receiver, MailboxMode.RECEIVE, AutomationMode.OUTPUT, "");
        // Forty ticks leave room for reading, sending, receiving and the write to the target. All
        // three mailboxes then hold the note's reading "0".
        AfnGame.tick(40);

        MailboxBlockEntity in = (MailboxBlockEntity) level.getBlockEntity(receiver);
        assertEquals("0", ((MailboxBlockEntity) level.getBlockEntity(sender)).content());
        assertEquals("0", in.content());
        assertEquals(15, in.receivedStrength());
        assertTrue(level.getBlockState(receiver).getValue(MailboxBlock.POWERED));
        assertEquals("0", ((MailboxBlockEntity) level.getBlockEntity(target)).content());
    }

    /** A directional mailbox hears a sender in front, not behind; a modulating one only within its range. */
    @Test
    void directionalHearsBySideAndModulatingByRange() {
        ServerLevel level = AfnGame.level();
        BlockPos barrel = new BlockPos(1000, 64, 0), senderBarrel = new BlockPos(1005, 64, 0);
        level.setBlock(barrel, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(senderBarrel, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer player = AfnGame.join("Listener", new BlockPos(1002, 64, 2));
        // The sender is a plain mailbox on its own barrel at x 1005, five blocks east of the
        // listeners' barrel, and is powered by the redstone block beside it.
        BlockPos sender = place(player, AFNItems.MAILBOX.get().getDefaultInstance(), senderBarrel, Direction.UP);
        level.setBlock(sender.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        // The two directional mailboxes are mounted on the barrel's east and west faces, so one
        // points toward the sender and one away. Only the east one is expected to hear.
        BlockPos facing = place(player, AFNItems.DIRECTIONAL_MAILBOX.get().getDefaultInstance(), barrel, Direction.EAST);
        BlockPos away = place(player, AFNItems.DIRECTIONAL_MAILBOX.get().getDefaultInstance(), barrel, Direction.WEST);
        BlockPos modulating = place(player, AFNItems.MODULATING_MAILBOX.get().getDefaultInstance(), barrel, Direction.UP);
        AfnGame.tick(10);
        assertTrue(received(level, facing) > 0);
        assertEquals(0, received(level, away));
        assertEquals(15, received(level, modulating));

        // The range is set to 1 to 3, minimum first. The modulating mailbox at (1000, 65, 0) is
        // five blocks from the sender at (1005, 65, 0), so it now receives 0.
        receive(player, new MailboxRangePayload(modulating, token(player, modulating), 1, 3));
        AfnGame.tick(10);
        assertEquals(0, received(level, modulating));
    }

    /** The mailbox_rule payload transforms what the mailbox sends; a timed mailbox pulses on its own. */
    @Test
    void ruleTransformsTheOutputAndATimedMailboxPulses() {
        ServerLevel level = AfnGame.level();
        BlockPos barrel = new BlockPos(2000, 64, 0);
        level.setBlock(barrel, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer player = AfnGame.join("Ruler", new BlockPos(2002, 64, 2));
        BlockPos pos = place(player, barrel);
        MailboxBlockEntity mailbox = (MailboxBlockEntity) level.getBlockEntity(pos);
        // This saves TRANSMIT mode with content "hello" and no automation, using the payload form
        // with an extra trailing argument. The rule ${upper($)} then applies upper to the content,
        // so the effective content becomes "HELLO".
        receive(player, new MailboxActionPayload(pos, token(player, pos), MailboxMode.TRANSMIT, AutomationMode.NONE, false, "", "hello", 1));
        receive(player, new MailboxRulePayload(pos, token(player, pos), 1, "${upper($)}"));
        // Over 60 single ticks, this counts ticks with a nonzero local transmission. A pulsing
        // mailbox must be on for some ticks but not all, so a count of 0 or 60 fails.
        int pulses = 0;
        for (int i = 0; i < 60; i++) {
            AfnGame.tick(1);
            if (mailbox.localTransmittedStrength() > 0) pulses++;
        }

        // committed() on the last rule result shows the rule was accepted before its effect is
        // checked.
        assertTrue(AfnGame.sent(player, MailboxRuleResultPayload.class).getLast().committed());
        assertEquals("HELLO", AFNWirelessValue.asText(mailbox.effectiveContentValue()));
        assertTrue(pulses > 0 && pulses < 60, "pulses: " + pulses);
    }

    /** Faults: a malformed rule is kept with its diagnostic and the mailbox sends nothing; a save on a used session and a reversed range are refused. */
    @Test
    void badRuleIsDiagnosedAndAUsedSessionIsRefused() {
        ServerLevel level = AfnGame.level();
        BlockPos barrel = new BlockPos(3000, 64, 0);
        level.setBlock(barrel, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer player = AfnGame.join("Faulty", new BlockPos(3002, 64, 2));
        BlockPos pos = place(player, barrel);
        MailboxBlockEntity mailbox = (MailboxBlockEntity) level.getBlockEntity(pos);
        // One token is used for two saves. The first is applied; the second, on a session already
        // used, is refused, so the content stays "hello".
        long token = token(player, pos);
        receive(player, new MailboxActionPayload(pos, token, MailboxMode.TRANSMIT, AutomationMode.NONE, false, "", "hello"));
        receive(player, new MailboxActionPayload(pos, token, MailboxMode.TRANSMIT, AutomationMode.NONE, false, "", "bye"));
        assertEquals("hello", mailbox.content());

        // This rule lacks its closing parenthesis. After two ticks, the last result payload
        // reports INVALID_EXPRESSION and the effective content is null, so nothing is sent.
        receive(player, new MailboxRulePayload(pos, token(player, pos), 1, "${upper($}"));
        AfnGame.tick(2);
        MailboxRuleResultPayload result = AfnGame.sent(player, MailboxRuleResultPayload.class).getLast();
        assertEquals(StructuredDiagnostic.INVALID_EXPRESSION, result.diagnostic());
        assertNull(mailbox.effectiveContentValue());

        BlockPos modulating = place(player, AFNItems.MODULATING_MAILBOX.get().getDefaultInstance(), barrel, Direction.EAST);
        // A minimum of 9 above a maximum of 3 is a reversed range. It is refused, and the maximum
        // stays at DEFAULT_MAXIMUM_RANGE.
        receive(player, new MailboxRangePayload(modulating, token(player, modulating), 9, 3));
        assertEquals(MailboxBlockEntity.DEFAULT_MAXIMUM_RANGE, ((MailboxBlockEntity) level.getBlockEntity(modulating)).maximumRange());
    }

    /** Fault: a rule host whose evaluation breaks a mailbox with a queued rule; the server tick goes on. */
    @Test
    void breakingAMailboxWhoseRuleIsQueuedDoesNotCrashTheTick() {
        ServerLevel level = AfnGame.level();
        BlockPos barrel = new BlockPos(4000, 64, 0);
        level.setBlock(barrel, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer player = AfnGame.join("Breaker", new BlockPos(4002, 64, 2));
        BlockPos pos = place(player, barrel);
        AfnGame.tick(2);
        // This work item reports itself valid. When evaluated, it removes the mailbox block and
        // returns an empty batch. It is queued before the rule payload below, so the tick then
        // reaches a rule whose mailbox no longer exists.
        StructuredRuleScheduler.enqueue(level, new StructuredRuleWork() {
            @Override public boolean afn$isStructuredRuleWorkValid() { return true; }
            @Override public Batch afn$evaluateStructuredRules(int maxRules, int maxNodeVisits) {
                level.removeBlock(pos, false);
                return Batch.EMPTY;
            }
        });
        receive(player, new MailboxRulePayload(pos, token(player, pos), 1, "${upper($)}"));
        AfnGame.tick(1);
        // Getting here shows the tick ended without throwing; the block is air because the work
        // item removed it.
        assertTrue(level.getBlockState(pos).isAir());
    }

    /**
     * Returns the strength the mailbox at pos last received; a MailboxBlockEntity must be at pos,
     * or the cast fails.
     */
    static int received(ServerLevel level, BlockPos pos) {
        return ((MailboxBlockEntity) level.getBlockEntity(pos)).receivedStrength();
    }

    static BlockPos place(ServerPlayer player, BlockPos support) {
        return place(player, new ItemStack(AFNItems.MAILBOX.get()), support, Direction.UP);
    }

    /**
     * Returns the cell beside support on the given face, which is where the use places the
     * mailbox.
     */
    static BlockPos place(ServerPlayer player, ItemStack mailbox, BlockPos support, Direction face) {
        player.setShiftKeyDown(true); // a plain click on a note block tunes it
        AfnGame.useWith(player, mailbox, support, face);
        return support.relative(face);
    }

    /** Clicks the item into the mailbox's first frequency socket. */
    static void tune(ServerPlayer player, BlockPos pos, ItemStack item) {
        // The item goes into the main hand because the use clicks with it. The click point is the
        // lower corner plus the first socket's surface offset for the mailbox's current state.
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        AfnGame.use(player, pos, Direction.UP, Vec3.atLowerCornerOf(pos)
                .add(MailboxFrequencySockets.forState(player.level().getBlockState(pos)).surface(player.level().getBlockState(pos), true)));
    }

    /** Sneak-uses the mailbox (the screen's snapshot) and saves the screen's settings. */
    static void configure(ServerPlayer player, BlockPos pos, MailboxMode mode, AutomationMode automation, String source) {
        receive(player, new MailboxActionPayload(pos, token(player, pos), mode, automation, false, source, ""));
    }

    /** Sneak-uses the mailbox with an empty hand: its screen opens with a snapshot whose session token is returned. */
    static long token(ServerPlayer player, BlockPos pos) {
        player.setShiftKeyDown(true);
        AfnGame.useWith(player, ItemStack.EMPTY, pos, Direction.UP);
        player.setShiftKeyDown(false);
        return AfnGame.sent(player, MailboxSnapshotPayload.class).getLast().sessionToken();
    }

    /**
     * Hands the payload to its registered handler with a server-bound context for this player, as
     * if the player had sent it.
     */
    static void receive(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.handle(payload, new PayloadContext(player, PacketFlow.SERVERBOUND));
    }
}

