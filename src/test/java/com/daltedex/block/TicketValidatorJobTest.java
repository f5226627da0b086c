/*
 * Checks ticket validators end to end. validator places one on a barrel and clicks a board into
 * its first jack, authBoard builds an owner-bound board that the other block tests also use, and
 * ticket issues a signed ticket from a board. One test hands the validator a ticket signed by its
 * own board and expects it stored in slot 0 of a 27-slot inventory, with a pulse on the north side
 * that ends within 21 ticks. The other hands it a ticket from a second owner's board on the same
 * frequency and expects a refusal.
 */
package com.daltedex.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.data.BoardData;
import com.daltedex.testing.AfnGame;
import com.daltedex.ticket.TicketService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A ticket validator takes the tickets its owner's board signed, stores them and pulses; others are refused. */
class TicketValidatorJobTest {
    /** A validator placed by its owner at x on a barrel, with the owner's auth board on "gate" in its first jack. */
    private static TicketingDeviceBlockEntity validator(ServerPlayer owner, ItemStack board, int x) {
        // z is fixed at 3 and only x varies, so validators in different tests stay apart.
        BlockPos pos = new BlockPos(x, 64, 3);
        AfnGame.level().setBlock(pos.below(), Blocks.BARREL.defaultBlockState(), 3);
        AfnGame.useWith(owner, new ItemStack(AFNItems.TICKET_VALIDATOR.get()), pos.below(), Direction.UP);
        // The board is held in the main hand so the jack click below inserts it.
        owner.setItemInHand(InteractionHand.MAIN_HAND, board);
        // The first jack is on the top face, 10.1875 px across the validator facing north.
        AfnGame.use(owner, pos, Direction.UP, new Vec3(x + 10.1875 / 16, 64 + 15.4375 / 16, 3.5));
        return (TicketingDeviceBlockEntity) AfnGame.level().getBlockEntity(pos);
    }

    static ItemStack authBoard(ServerPlayer owner, String frequency) {
        // The board is bound to the player's UUID and profile name, so the tickets it signs belong
        // to that player.
        return BoardData.empty().withFrequency(frequency).bind(owner.getUUID(), owner.getGameProfile().getName())
                .applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
    }

    private static ItemStack ticket(ItemStack board) {
        // orElseThrow fails the test if issuing produced no signed ticket.
        return TicketService.issue(AfnGame.level(), new ItemStack(AFNItems.TICKET.get()), board).signedTicket().orElseThrow();
    }

    @Test
    void aSignedTicketIsStoredAndPulses() {
        ServerLevel level = AfnGame.level();
        ServerPlayer owner = AfnGame.join("Keeper", new BlockPos(0, 64, 0));
        ItemStack board = authBoard(owner, "gate");
        TicketingDeviceBlockEntity device = validator(owner, board, 0);
        ServerPlayer rider = AfnGame.join("Rider", new BlockPos(1, 64, 0));

        AfnGame.useWith(rider, ticket(board), device.getBlockPos(), Direction.NORTH);

        // The rider's hand is emptied, so the validator took the single ticket.
        assertTrue(rider.getMainHandItem().isEmpty());
        assertEquals(1, device.inventoryForMenu().getStackInSlot(0).getCount());
        assertEquals(27, device.inventoryForMenu().getSlots());
        // The pulse comes out on the validator's north side and is gone after 21 ticks.
        assertTrue(level.hasNeighborSignal(device.getBlockPos().north()));
        AfnGame.tick(21);
        assertFalse(level.hasNeighborSignal(device.getBlockPos().north()));
    }

    @Test
    void aTicketSignedByAnotherOwnersBoardOnTheSameFrequencyIsRefused() {
        ServerPlayer owner = AfnGame.join("Keeper2", new BlockPos(10, 64, 0));
        TicketingDeviceBlockEntity device = validator(owner, authBoard(owner, "gate"), 10);
        ServerPlayer forger = AfnGame.join("Forger", new BlockPos(11, 64, 0));
        ItemStack foreign = ticket(authBoard(forger, "gate"));

        AfnGame.useWith(forger, foreign, device.getBlockPos(), Direction.NORTH);

        // The foreign ticket stays in the forger's hand, nothing is stored, FAILURE is shown and
        // no pulse is given.
        assertEquals(1, forger.getMainHandItem().getCount());
        assertTrue(device.inventoryForMenu().getStackInSlot(0).isEmpty());
        assertEquals(DeviceFeedback.FAILURE, device.getBlockState().getValue(TicketingDeviceBlock.FEEDBACK));
        assertFalse(AfnGame.level().hasNeighborSignal(device.getBlockPos().north()));
    }
}
