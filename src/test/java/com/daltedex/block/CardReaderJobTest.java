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

import java.util.List;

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

/** Job 16: an auth card reader opens for its owner's card (pulse, latch, misclick prevention, long signal); a pillar triggers it. */
class CardReaderJobTest {
    private static final BlockPos READER = new BlockPos(21, 64, 3);
    private static final BlockPos PILLAR = new BlockPos(21, 64, 8);

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.handle(payload, new PayloadContext(player, PacketFlow.SERVERBOUND));
    }

    /** The owner's sneak-use with an empty hand brings the device snapshot, whose token a settings action carries. */
    private static long session(ServerPlayer owner) {
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        owner.setShiftKeyDown(true);
        AfnGame.use(owner, READER, Direction.EAST);
        owner.setShiftKeyDown(false);
        List<DeviceSnapshotPayload> sent = AfnGame.sent(owner, DeviceSnapshotPayload.class);
        return sent.getLast().sessionToken();
    }

    @Test
    void aCardOpensTheReaderAndAPillarTriggersItForPermittedPlayers() {
        ServerLevel level = AfnGame.level();
        ServerPlayer owner = AfnGame.join("Warden", new BlockPos(20, 64, 5));
        ItemStack board = TicketValidatorJobTest.authBoard(owner, "door");
        level.setBlock(READER.west(), Blocks.BARREL.defaultBlockState(), 3);
        AfnGame.useWith(owner, new ItemStack(AFNItems.AUTH_CARD_READER.get()), READER.west(), Direction.EAST);
        owner.setItemInHand(InteractionHand.MAIN_HAND, board);
        // The reader's first jack, on its east face (3.45 px out), 9.25 px up, 8.5 px across.
        Vec3 jack = new Vec3(21 + 3.45 / 16, 64 + 9.25 / 16, 3 + 8.5 / 16);
        AfnGame.use(owner, READER, Direction.EAST, jack);
        TicketingDeviceBlockEntity reader = (TicketingDeviceBlockEntity) level.getBlockEntity(READER);
        ItemStack card = new ItemStack(AFNItems.CARD_HOLDER.get());
        assertTrue(TicketCardHolderItem.insert(card,
                TicketService.issue(level, new ItemStack(AFNItems.TICKET.get()), board).signedTicket().orElseThrow()));

        AfnGame.useWith(owner, card, READER, Direction.EAST);
        assertTrue(level.hasNeighborSignal(READER.east()));
        AfnGame.tick(61); // three seconds
        assertFalse(level.hasNeighborSignal(READER.east()));

        send(owner, DeviceActionPayload.setReaderMode(READER, session(owner), true));
        AfnGame.useWith(owner, card, READER, Direction.EAST);
        AfnGame.tick(100);
        assertTrue(level.hasNeighborSignal(READER.east()), "latched");
        AfnGame.use(owner, READER, Direction.EAST);
        assertFalse(level.hasNeighborSignal(READER.east()), "unlatched");

        send(owner, DeviceActionPayload.setReaderMisclickPrevention(READER, session(owner), true));
        owner.getInventory().clearContent();
        AfnGame.use(owner, READER, Direction.EAST, jack);
        assertTrue(AfnGame.sent(owner, PropulsionBoardViewPayload.class).isEmpty());
        assertEquals(DeviceFeedback.FAILURE, reader.getBlockState().getValue(TicketingDeviceBlock.FEEDBACK));

        send(owner, DeviceActionPayload.setReaderLongSignal(READER, session(owner), true));
        assertTrue(reader.readerRemoteLongSignal());

        level.setBlock(PILLAR.below(), Blocks.BARREL.defaultBlockState(), 3);
        AfnGame.useWith(owner, new ItemStack(AFNItems.IDENTITY_PILLAR.get()), PILLAR.below(), Direction.UP);
        owner.setItemInHand(InteractionHand.MAIN_HAND, board);
        // The pillar's first jack faces north, 3.59 px in, 9.78 px up.
        AfnGame.use(owner, PILLAR, Direction.NORTH, new Vec3(21.5, 64 + 9.78125 / 16, 8 + 3.59375 / 16));
        ServerPlayer stranger = AfnGame.join("Stranger", new BlockPos(20, 64, 8));
        AfnGame.useWith(stranger, ItemStack.EMPTY, PILLAR, Direction.UP);
        AfnGame.tick(1);
        assertFalse(level.hasNeighborSignal(READER.east()), "the stranger is not permitted");
        AfnGame.useWith(owner, ItemStack.EMPTY, PILLAR, Direction.UP);
        AfnGame.tick(1);
        assertTrue(level.hasNeighborSignal(READER.east()), "the pillar's transmission latched the reader");
    }
}
