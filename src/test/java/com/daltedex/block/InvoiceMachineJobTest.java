/*
 * Follows the invoice machine from menu to press. The first test places the machine, loads an
 * owner board into its menu and saves a template. It then molds a ticket die by sending HOLD_MOLD
 * while moving game time forward, and puts the die into a press that stamps a blank ticket on a
 * depot, whose result must verify. The second test signs a ticket directly through TicketService,
 * swaps its owner UUID in the stored tag and expects verification to fail. act must follow an open
 * DeviceMenu, as it reads the menu's current snapshot; DiePress is a press carrying a die
 * behaviour.
 */
package com.daltedex.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.menu.DeviceMenu;
import com.daltedex.network.device.DeviceActionPayload;
import com.daltedex.testing.AfnGame;
import com.daltedex.ticket.InvoiceSettings;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketDieBehaviour;
import com.daltedex.ticket.TicketFace;
import com.daltedex.ticket.TicketService;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.kinetics.press.PressingBehaviour;
import com.simibubi.create.content.logistics.depot.DepotBehaviour;
import com.simibubi.create.content.logistics.depot.DepotItemHandler;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.PayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The invoice machine's menu saves a template and molds a signed die; the die in a press stamps verifiable tickets. */
class InvoiceMachineJobTest {
    /**
     * The machine sits at x=60; after it is removed, the depot goes four blocks east at x=64, with
     * the press two blocks above the depot.
     */
    private static final BlockPos MACHINE = new BlockPos(60, 64, 3);
    private static final BlockPos DEPOT = new BlockPos(64, 64, 3);

    /** A workbench action as the open screen sends it, with the session and revision of its last snapshot. */
    private static void act(ServerPlayer player, DeviceActionPayload.Action action, InvoiceSettings settings) {
        // The cast assumes the player's open menu is the machine's DeviceMenu; reading a fresh
        // snapshot on each call carries its latest session token, revision and selected template.
        DeviceMenu menu = (DeviceMenu) player.containerMenu;
        var snapshot = menu.snapshot();
        NetworkRegistry.handle(DeviceActionPayload.workbenchAction(MACHINE, snapshot.sessionToken(), action,
                snapshot.invoiceRevision(), snapshot.invoiceTemplates().selectedId(), settings),
                new PayloadContext(player, PacketFlow.SERVERBOUND));
    }

    @Test
    void aSavedTemplateIsMoldedIntoASignedDie() {
        ServerLevel level = AfnGame.level();
        ServerPlayer owner = AfnGame.join("Printer", new BlockPos(60, 64, 0));
        level.setBlock(MACHINE.below(), Blocks.BARREL.defaultBlockState(), 3);
        // The machine is placed on the barrel's top, then an empty-handed use on its north face
        // opens the menu.
        AfnGame.useWith(owner, new ItemStack(AFNItems.INVOICE_MACHINE.get()), MACHINE.below(), Direction.UP);
        AfnGame.useWith(owner, ItemStack.EMPTY, MACHINE, Direction.NORTH);
        DeviceMenu menu = assertInstanceOf(DeviceMenu.class, owner.containerMenu);
        // Setting the carried stack and then a PICKUP click on INVOICE_BOARD_A puts the board into
        // that slot, as a mouse click would.
        menu.setCarried(TicketValidatorJobTest.authBoard(owner, "tram"));
        menu.clicked(DeviceMenu.INVOICE_BOARD_A, 0, ClickType.PICKUP, owner);

        InvoiceSettings ride = new InvoiceSettings("Tram ride", "", TicketFace.BLANK);
        act(owner, DeviceActionPayload.Action.SAVE_INVOICE, ride);
        TicketingDeviceBlockEntity machine = (TicketingDeviceBlockEntity) level.getBlockEntity(MACHINE);
        // The saved settings are read back through the currently selected template id and must
        // equal what was sent.
        assertEquals(ride, machine.invoiceTemplates().settings(machine.invoiceTemplates().selectedId()).orElseThrow());

        menu.setCarried(new ItemStack(AFNItems.TICKET_DIE.get()));
        // The blank die is placed in the material slot the mold consumes.
        menu.clicked(DeviceMenu.MOLD_MATERIAL, 0, ClickType.PICKUP, owner);
        act(owner, DeviceActionPayload.Action.MAKE_TICKET_DIE, InvoiceSettings.DEFAULT);
        // Game time passes without ticking the machine: its depot's tick reads the held paper through the
        // TicketDepotAccessor mixin, which the stand-in host does not apply (the cast fails).
        for (int held = 0; held <= DeviceMenu.MOLD_DURATION; held += 10) {
            // Each pass adds 10 to game time and sends HOLD_MOLD; held runs from 0 through
            // MOLD_DURATION inclusive, so the total time passes MOLD_DURATION, e.g. five passes
            // and 50 ticks for a duration of 40.
            level.setGameTime(level.getGameTime() + 10);
            act(owner, DeviceActionPayload.Action.HOLD_MOLD, InvoiceSettings.DEFAULT);
        }

        ItemStack die = menu.getSlot(DeviceMenu.MOLD_RESULT).getItem();
        // The mold used up the material and left the finished die in MOLD_RESULT.
        assertTrue(die.is(AFNItems.TICKET_DIE.get()) && menu.getSlot(DeviceMenu.MOLD_MATERIAL).getItem().isEmpty());
        // The die's signed data takes its owner from the board, its title from the saved template
        // and its frequency from the board.
        TicketData signed = TicketData.parse(die.get(AFNDataComponents.TICKET_DATA)).orElseThrow();
        assertEquals(owner.getUUID(), signed.owner());
        assertEquals("Tram ride", signed.title());
        assertEquals("tram", signed.frequency());

        // The die goes into a turning press over a depot; a transmitter on the die's frequency pair lets it stamp
        // (matching other stacks of the same board is RedstoneLinkNetworkHandlerMixin's routing, not applied here).
        owner.closeContainer();
        // The machine is removed before the depot and press are placed.
        level.removeBlock(MACHINE, false);
        level.setBlock(DEPOT, AllBlocks.DEPOT.get().defaultBlockState(), 3);
        level.setBlock(DEPOT.above(2), AllBlocks.MECHANICAL_PRESS.get().defaultBlockState(), 3);
        // The press is built by hand and set as the block entity so that it carries the die
        // behaviour.
        DiePress press = new DiePress(DEPOT.above(2), level.getBlockState(DEPOT.above(2)));
        level.setBlockEntity(press);
        // A speed of 64 keeps the press turning so it can stroke.
        press.setSpeed(64);
        // Using the die on the press loads it, which the hasDie check confirms.
        AfnGame.useWith(owner, die, DEPOT.above(2), Direction.NORTH);
        assertTrue(TicketDieBehaviour.of(press).hasDie());
        // A sender on the die's own frequency pair at full strength 15 gives the press the signal
        // it needs to stamp.
        ChannelEndpoint power = AFNChannelApi.createEndpoint(level, DEPOT.east(), signed.frequencies(),
                ChannelMode.SEND, ChannelIdentity.random());
        power.attach();
        power.setTransmittedStrength(15);

        // A funnel hands the depot a blank ticket and, after one stroke, takes the stamped one.
        DepotItemHandler depot = BlockEntityBehaviour.get(level, DEPOT, DepotBehaviour.TYPE).itemHandler;
        // simulate false commits the insert into the depot's single slot.
        depot.insertItem(0, new ItemStack(AFNItems.TICKET.get()), false);
        // One pressing cycle of ticks lets the press complete one stroke on the ticket.
        AfnGame.tick(PressingBehaviour.CYCLE);
        ItemStack ticket = depot.extractItem(0, 1, false);
        TicketService.VerificationResult verified = TicketService.verify(level, ticket);
        // The stamped ticket verifies and names the die's owner.
        assertTrue(verified.valid());
        assertEquals(owner.getUUID(), verified.ticket().orElseThrow().owner());
    }

    @Test
    void aTicketRelabelledAsAnotherIssuersIsRefused() {
        ServerLevel level = AfnGame.level();
        ServerPlayer forger = AfnGame.join("Forger", new BlockPos(70, 64, 0));
        ItemStack board = TicketValidatorJobTest.authBoard(forger, "tram");
        // What the machine's die carries and the press copies onto each ticket.
        ItemStack ticket = TicketService.overwrite(level, new ItemStack(AFNItems.TICKET.get()), board,
                ChannelFrequencyPair.of(board, ItemStack.EMPTY), new InvoiceSettings("Tram ride", "", TicketFace.BLANK))
                .signedTicket().orElseThrow();
        assertTrue(TicketService.verify(level, ticket).valid());

        // The tag is copied and the copy set back, so only owner_uuid differs from what was
        // signed.
        CompoundTag forged = ticket.get(AFNDataComponents.TICKET_DATA).copy();
        forged.putUUID("owner_uuid", UUID.randomUUID());
        ticket.set(AFNDataComponents.TICKET_DATA, forged);
        // Changing the owner alone is enough to make verification report INVALID_TICKET.
        assertEquals(TicketService.ResultCode.INVALID_TICKET, TicketService.verify(level, ticket).code());
    }

    /** The press as TicketWorkbenchPressMixin makes it (the host applies no mixins): a die slot whose stamp answers tryProcessOnBelt for blank tickets. */
    private static final class DiePress extends MechanicalPressBlockEntity {
        DiePress(BlockPos pos, BlockState state) {
            // Uses Create's own press block entity type, so the world treats it as an ordinary
            // mechanical press.
            super(AllBlockEntityTypes.MECHANICAL_PRESS.get(), pos, state);
        }

        @Override
        public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
            super.addBehaviours(behaviours);
            // The die behaviour is appended after Create's own behaviours.
            behaviours.add(new TicketDieBehaviour(this));
        }

        @Override
        public boolean tryProcessOnBelt(TransportedItemStack input, List<ItemStack> output, boolean simulate) {
            TicketDieBehaviour die = TicketDieBehaviour.of(this);
            // Falls back to Create's processing when there is no die behaviour, no die is loaded,
            // or the input isn't a blank ticket.
            if (die == null || !die.hasDie() || !TicketDieBehaviour.isBlankTicket(input.stack))
                return super.tryProcessOnBelt(input, output, simulate);
            // stamp receives the simulate flag, so a simulated check and the real stroke go
            // through the same method.
            return die.stamp(input, output, simulate);
        }

        @Override
        public void onPressingCompleted() {
            // When a stroke completes, this releases the die's reservation and does not call the
            // superclass method.
            TicketDieBehaviour.of(this).forgetReservation();
        }
    }
}
