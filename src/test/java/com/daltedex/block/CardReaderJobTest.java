/*
 * Sets up auth card readers and an identity pillar through simulated player clicks and checks the
 * redstone they emit. reader mounts a reader against a barrel and clicks an owner-bound board into
 * its jack. session sneak-uses the reader and takes the token from the newest
 * DeviceSnapshotPayload, which each settings action must carry; send delivers a payload as if from
 * the player. The first test walks one reader through pulse, latch, misclick prevention and long
 * signal, each setting sent before the use it affects; the second links a pillar to a reader
 * through the same board.
 */
package com.daltedex.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.item.TicketCardHolderItem;
import com.daltedex.network.PropulsionBoardViewPayload;
import com.daltedex.network.device.DeviceActionPayload;
import com.daltedex.network.device.DeviceSnapshotPayload;
import com.daltedex.testing.AfnGame;
import com.daltedex.ticket.TicketService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.PayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** An auth card reader opens for its owner's card (pulse, latch, misclick prevention, long signal); a pillar triggers it. */
class CardReaderJobTest {
    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        // SERVERBOUND flow makes the handler treat the payload as coming from this player.
        NetworkRegistry.handle(payload, new PayloadContext(player, PacketFlow.SERVERBOUND));
    }

    /** The reader's first jack, on its east face (3.45 px out), 9.25 px up, 8.5 px across. */
    private static Vec3 jack(BlockPos reader) {
        // Pixel offsets are divided by 16 to get block units; for a reader at x=21, x becomes 21 +
        // 3.45/16 = 21.215625.
        return new Vec3(reader.getX() + 3.45 / 16, reader.getY() + 9.25 / 16, reader.getZ() + 8.5 / 16);
    }

    /** The owner mounts a reader on the east side of a barrel and plugs the board into its first jack. */
    private static TicketingDeviceBlockEntity reader(ServerPlayer owner, ItemStack board, BlockPos pos) {
        // The reader is mounted on a barrel one block west, using the east face of the barrel, so
        // it ends up at pos.
        AfnGame.level().setBlock(pos.west(), Blocks.BARREL.defaultBlockState(), 3);
        AfnGame.useWith(owner, new ItemStack(AFNItems.AUTH_CARD_READER.get()), pos.west(), Direction.EAST);
        // The board is held when the jack is clicked, so the click inserts it.
        owner.setItemInHand(InteractionHand.MAIN_HAND, board);
        AfnGame.use(owner, pos, Direction.EAST, jack(pos));
        return (TicketingDeviceBlockEntity) AfnGame.level().getBlockEntity(pos);
    }

    /** The owner's sneak-use with an empty hand brings the device snapshot, whose token a settings action carries. */
    private static long session(ServerPlayer owner, BlockPos reader) {
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        owner.setShiftKeyDown(true);
        AfnGame.use(owner, reader, Direction.EAST);
        // Sneaking is reset straight away so later uses on the reader are ordinary uses.
        owner.setShiftKeyDown(false);
        // getLast takes the newest snapshot sent to the owner, so each call returns the token of
        // the session it just opened.
        return AfnGame.sent(owner, DeviceSnapshotPayload.class).getLast().sessionToken();
    }

    @Test
    void aCardPulsesOrLatchesTheReaderWhoseSettingsTheOwnerChanges() {
        ServerLevel level = AfnGame.level();
        BlockPos pos = new BlockPos(21, 64, 3);
        ServerPlayer owner = AfnGame.join("Warden", new BlockPos(20, 64, 5));
        // Borrows the owner-bound board helper from the validator test; the reader holds this same
        // board.
        ItemStack board = TicketValidatorJobTest.authBoard(owner, "door");
        TicketingDeviceBlockEntity reader = reader(owner, board, pos);
        ItemStack card = new ItemStack(AFNItems.CARD_HOLDER.get());
        // The card holder must accept a ticket signed by the reader's own board.
        assertTrue(TicketCardHolderItem.insert(card,
                TicketService.issue(level, new ItemStack(AFNItems.TICKET.get()), board).signedTicket().orElseThrow()));

        AfnGame.useWith(owner, card, pos, Direction.EAST);
        // The signal is read at the block east of the reader, the side facing away from the
        // barrel.
        assertTrue(level.hasNeighborSignal(pos.east()));
        // At 20 ticks a second, 61 ticks is one tick past the three seconds.
        AfnGame.tick(61); // three seconds
        assertFalse(level.hasNeighborSignal(pos.east()));

        // Every action takes a fresh session token from session(), which does its own sneak-use
        // first.
        send(owner, DeviceActionPayload.setReaderMode(pos, session(owner, pos), true));
        AfnGame.useWith(owner, card, pos, Direction.EAST);
        AfnGame.tick(100);
        // After 100 ticks, well past the three-second pulse, the signal still holds, so the reader
        // latched.
        assertTrue(level.hasNeighborSignal(pos.east()), "latched");
        // A plain use on the latched reader releases it.
        AfnGame.use(owner, pos, Direction.EAST);
        assertFalse(level.hasNeighborSignal(pos.east()), "unlatched");

        send(owner, DeviceActionPayload.setReaderMisclickPrevention(pos, session(owner, pos), true));
        // With the inventory cleared, the jack click is made empty-handed.
        owner.getInventory().clearContent();
        AfnGame.use(owner, pos, Direction.EAST, jack(pos));
        // With misclick prevention on, the jack click opens no board view and the reader shows
        // FAILURE feedback instead.
        assertTrue(AfnGame.sent(owner, PropulsionBoardViewPayload.class).isEmpty());
        assertEquals(DeviceFeedback.FAILURE, reader.getBlockState().getValue(TicketingDeviceBlock.FEEDBACK));

        send(owner, DeviceActionPayload.setReaderLongSignal(pos, session(owner, pos), true));
        // This setting is checked on the block entity rather than through redstone.
        assertTrue(reader.readerRemoteLongSignal());
    }

    @Test
    void aPillarOnTheSameBoardsTriggersTheReaderForPermittedPlayersOnly() {
        ServerLevel level = AfnGame.level();
        BlockPos pos = new BlockPos(31, 64, 3);
        BlockPos pillar = new BlockPos(31, 64, 8);
        ServerPlayer owner = AfnGame.join("Keeper", new BlockPos(30, 64, 5));
        ItemStack board = TicketValidatorJobTest.authBoard(owner, "gate");
        reader(owner, board, pos);
        // The pillar is placed on top of a barrel, so it stands at pillar.
        level.setBlock(pillar.below(), Blocks.BARREL.defaultBlockState(), 3);
        AfnGame.useWith(owner, new ItemStack(AFNItems.IDENTITY_PILLAR.get()), pillar.below(), Direction.UP);
        owner.setItemInHand(InteractionHand.MAIN_HAND, board);
        // The pillar's first jack faces north, 3.59 px in, 9.78 px up.
        AfnGame.use(owner, pillar, Direction.NORTH, new Vec3(31.5, 64 + 9.78125 / 16, 8 + 3.59375 / 16));

        ServerPlayer stranger = AfnGame.join("Stranger", new BlockPos(30, 64, 8));
        // A bare-handed use on the pillar's top face by a player who holds no right to the board.
        AfnGame.useWith(stranger, ItemStack.EMPTY, pillar, Direction.UP);
        // One tick is given for any transmission to arrive before the reader is checked.
        AfnGame.tick(1);
        assertFalse(level.hasNeighborSignal(pos.east()), "the stranger is not permitted");

        AfnGame.useWith(owner, ItemStack.EMPTY, pillar, Direction.UP);
        // The permitted use lights the pillar's north side at once, and the reader follows one
        // tick later.
        assertTrue(level.hasNeighborSignal(pillar.north()), "the pillar pulses");
        AfnGame.tick(1);
        assertTrue(level.hasNeighborSignal(pos.east()), "the pillar's transmission reached the reader");
    }
}
