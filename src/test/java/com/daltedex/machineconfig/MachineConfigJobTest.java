/*
 * Tests machine configuration end to end in a test world. In the first test, a mailbox on a
 * packager receives text over a shared board frequency and writes the address field to the
 * packager. In the other two, Create kinetic and logistics machines are written directly through
 * MachineConfigService and read back from their own block-entity fields or behaviours. The written
 * helper places a block, writes to it from the cell to its west facing east and asserts the write
 * was accepted, so each test only checks the read-back. The token helper opens the mailbox screen
 * to get the session token that the action payload carries.
 */
package com.daltedex.machineconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.block.MailboxFrequencySockets;
import com.daltedex.block.MailboxMode;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.block.entity.MailboxBlockEntity.AutomationMode;
import com.daltedex.data.BoardData;
import com.daltedex.network.mailbox.MailboxActionPayload;
import com.daltedex.network.mailbox.MailboxSnapshotPayload;
import com.daltedex.testing.AfnGame;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.actors.roller.RollerBlockEntity;
import com.simibubi.create.content.kinetics.crank.ValveHandleBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.kinetics.speedController.SpeedControllerBlockEntity;
import com.simibubi.create.content.kinetics.transmission.sequencer.Instruction;
import com.simibubi.create.content.kinetics.transmission.sequencer.InstructionSpeedModifiers;
import com.simibubi.create.content.kinetics.transmission.sequencer.SequencedGearshiftBlockEntity;
import com.simibubi.create.content.kinetics.transmission.sequencer.SequencerInstructions;
import com.simibubi.create.content.logistics.depot.EjectorBlockEntity;
import com.simibubi.create.content.logistics.packagePort.PackagePortBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;

import java.util.List;
import java.util.Vector;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Text a receiving mailbox gets over the air is written to the machine it sits on. */
class MachineConfigJobTest {
    /**
     * Two transmissions are sent in turn on one channel. The first sets the packager address. The
     * second names a field the packager has no use for, so the address must stay and the mailbox
     * must record a rejection.
     */
    @Test
    void receivedTextSetsThePackagerAddressAndAnUnknownFieldIsRefused() {
        ServerLevel level = AfnGame.level();
        BlockPos machine = new BlockPos(0, 64, 40);
        level.setBlock(machine, AllBlocks.PACKAGER.getDefaultState(), Block.UPDATE_ALL);
        ServerPlayer player = AfnGame.join("Engineer", new BlockPos(2, 64, 42));
        // A sneak-use places the mailbox on the packager's top face, which is why its position is
        // machine.above().
        player.setShiftKeyDown(true);
        AfnGame.useWith(player, new ItemStack(AFNItems.MAILBOX.get()), machine, Direction.UP);
        BlockPos pos = machine.above();
        // The same board stack both tunes the mailbox socket and builds the transmitter's
        // frequency pair, so both sit on the "depot" channel.
        ItemStack board = BoardData.empty().withFrequency("depot").applyTo(new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
        player.setShiftKeyDown(false);
        player.setItemInHand(InteractionHand.MAIN_HAND, board.copy()); // into the mailbox's first socket
        // The click point is the block's lower corner plus the socket's surface offset for the
        // mailbox's current state, so the use lands on that socket and not elsewhere on the block.
        AfnGame.use(player, pos, Direction.UP, Vec3.atLowerCornerOf(pos)
                .add(MailboxFrequencySockets.forState(level.getBlockState(pos)).surface(level.getBlockState(pos), true)));
        // This saves RECEIVE mode with OUTPUT automation, the setting under which this test
        // expects received text to be written to the machine beneath. The token is taken by
        // opening the screen just before.
        AfnGame.receive(player, new MailboxActionPayload(pos, token(player, pos), MailboxMode.RECEIVE, AutomationMode.OUTPUT, false, "", ""));
        // a transmitter on the same board
        ChannelEndpoint station = AFNChannelApi.createEndpoint(level, new BlockPos(6, 64, 40),
                ChannelFrequencyPair.single(board), ChannelMode.SEND, ChannelIdentity.random());
        station.attach();

        // The transmission has strength 15 and a JSON object whose key names the packager field to
        // set. Five linked ticks give it time to arrive and be applied.
        station.setTransmission(15, new ChannelValue.Text("{\"address\": \"Depot-A\"}"));
        AfnGame.tickLinked(5);
        PackagerBlockEntity packager = (PackagerBlockEntity) level.getBlockEntity(machine);
        assertEquals("Depot-A", packager.signBasedAddress);

        // Here the packager has no "colour" field. The address keeps the earlier value, and the
        // mailbox's last write summary begins with the unknown_field rejection code.
        station.setTransmission(15, new ChannelValue.Text("{\"colour\": \"red\"}"));
        AfnGame.tickLinked(5);
        assertEquals("Depot-A", packager.signBasedAddress);
        assertTrue(((MailboxBlockEntity) level.getBlockEntity(pos)).lastWriteResultSummary().startsWith("rejected: unknown_field"));
    }

    /**
     * Each machine is written through the written helper and then read back. Numeric texts are
     * checked against the machine's own value field. Named options are checked against the index
     * held by its scroll behaviour; for example, "rotate_never_place" on the bearing is expected
     * to leave index 2.
     */
    @Test
    void createKineticMachinesTakeWritesAndReadBack() {
        ServerLevel level = AfnGame.level();
        BlockPos controller = written(level, AllBlocks.ROTATION_SPEED_CONTROLLER.get(), new BlockPos(0, 64, 70), "64");
        assertEquals(64, ((SpeedControllerBlockEntity) level.getBlockEntity(controller)).targetSpeed.getValue());
        BlockPos motor = written(level, AllBlocks.CREATIVE_MOTOR.get(), new BlockPos(4, 64, 70), "128");
        assertEquals(128, ((CreativeMotorBlockEntity) level.getBlockEntity(motor)).generatedSpeed.getValue());
        BlockPos deployer = written(level, AllBlocks.DEPLOYER.get(), new BlockPos(8, 64, 70), "mode punch");
        BlockEntity deployerEntity = level.getBlockEntity(deployer);
        // The deployer is read through its adapter's snapshot, not a block-entity field, so this
        // also checks that the snapshot maps the written mode back as EnumValue(1).
        assertEquals(new MachineConfigValue.EnumValue(1),
                MachineConfigService.adapterFor(deployerEntity).snapshot(level, deployerEntity).get("mode"));
        BlockPos windmill = written(level, AllBlocks.WINDMILL_BEARING.get(), new BlockPos(12, 64, 70), "counter_clockwise");
        assertEquals(1, scrollAt(level, windmill));
        BlockPos bearing = written(level, AllBlocks.MECHANICAL_BEARING.get(), new BlockPos(16, 64, 70), "rotate_never_place");
        assertEquals(2, scrollAt(level, bearing));
        BlockPos clockwork = written(level, AllBlocks.CLOCKWORK_BEARING.get(), new BlockPos(20, 64, 70), "minute_first");
        assertEquals(1, scrollAt(level, clockwork));
        BlockPos piston = written(level, AllBlocks.STICKY_MECHANICAL_PISTON.get(), new BlockPos(24, 64, 70), "move_never_place");
        assertEquals(2, scrollAt(level, piston));
        BlockPos assembler = written(level, AllBlocks.CART_ASSEMBLER.get(), new BlockPos(28, 64, 70), "rotation_locked");
        assertEquals(2, scrollAt(level, assembler));
        BlockPos roller = written(level, AllBlocks.MECHANICAL_ROLLER.get(), new BlockPos(32, 64, 70), "wide_fill");
        assertEquals(2, ((RollerBlockEntity) level.getBlockEntity(roller)).mode.getValue());
        BlockPos engine = written(level, AllBlocks.STEAM_ENGINE.get(), new BlockPos(36, 64, 70), "counter_clockwise");
        assertEquals(1, scrollAt(level, engine));
        BlockPos valve = written(level, AllBlocks.COPPER_VALVE_HANDLE.get(), new BlockPos(40, 64, 70), "90");
        assertEquals(90, ((ValveHandleBlockEntity) level.getBlockEntity(valve)).angleInput.getValue());
        // "turn 45 back" is expected to become one TURN_ANGLE instruction with the BACK modifier
        // and value 45, followed by an END instruction. Comparing serialized forms checks type,
        // modifier and value of every step together.
        BlockPos gearshift = written(level, AllBlocks.SEQUENCED_GEARSHIFT.get(), new BlockPos(44, 64, 70), "turn 45 back");
        Vector<Instruction> steps = ((SequencedGearshiftBlockEntity) level.getBlockEntity(gearshift)).getInstructions();
        assertEquals(Instruction.serializeAll(new Vector<>(List.of(
                        new Instruction(SequencerInstructions.TURN_ANGLE, InstructionSpeedModifiers.BACK, 45),
                        new Instruction(SequencerInstructions.END)))),
                Instruction.serializeAll(steps));
        // A negative angle is refused, not replaced by the default 90.
        assertFalse(MachineConfigService.write(level, gearshift.west(), Direction.EAST, "turn -45").result().isAccepted());
    }

    /**
     * Reads the ScrollValueBehaviour value of the block entity at pos. It is used for machines
     * whose option is held as a scroll index rather than a field of their own.
     */
    private static int scrollAt(ServerLevel level, BlockPos pos) {
        return BlockEntityBehaviour.get(level.getBlockEntity(pos), ScrollValueBehaviour.TYPE).getValue();
    }

    /**
     * These writes are JSON objects that name their field. The ejector target is read back as a
     * BlockPos, the saw and basin results through their filter, and the frogport and postbox
     * addresses from the port's address filter.
     */
    @Test
    void createLogisticsMachinesTakeWritesAndReadBack() {
        ServerLevel level = AfnGame.level();
        // The target_pos array is given as x, y, z and must come back as exactly BlockPos(3, 65,
        // 60).
        BlockPos ejector = written(level, AllBlocks.WEIGHTED_EJECTOR.get(), new BlockPos(0, 64, 60), "{\"target_pos\": [3, 65, 60]}");
        assertEquals(new BlockPos(3, 65, 60), ((EjectorBlockEntity) level.getBlockEntity(ejector)).getTargetPosition());
        BlockPos diode = written(level, AllBlocks.PULSE_REPEATER.get(), new BlockPos(4, 64, 60), "{\"delay\": 40}");
        assertEquals(40, scrollAt(level, diode));
        BlockPos tunnel = written(level, AllBlocks.BRASS_TUNNEL.get(), new BlockPos(8, 64, 60), "{\"mode\": \"round_robin\"}");
        assertEquals(2, scrollAt(level, tunnel));
        BlockPos arm = written(level, AllBlocks.MECHANICAL_ARM.get(), new BlockPos(12, 64, 60), "{\"mode\": \"prefer_first\"}");
        assertEquals(2, scrollAt(level, arm));
        BlockPos saw = written(level, AllBlocks.MECHANICAL_SAW.get(), new BlockPos(16, 64, 60), "{\"result\": \"minecraft:paper\"}");
        // Saw and basin take an item id as "result"; their FilteringBehaviour filter stack must
        // then be that item.
        assertTrue(BlockEntityBehaviour.get(level, saw, FilteringBehaviour.TYPE).getFilter().is(Items.PAPER));
        BlockPos basin = written(level, AllBlocks.BASIN.get(), new BlockPos(20, 64, 60), "{\"result\": \"minecraft:bread\"}");
        assertTrue(BlockEntityBehaviour.get(level, basin, FilteringBehaviour.TYPE).getFilter().is(Items.BREAD));
        BlockPos frogport = written(level, AllBlocks.PACKAGE_FROGPORT.get(), new BlockPos(24, 64, 60), "{\"address\": \"Dock-A\"}");
        assertEquals("Dock-A", ((PackagePortBlockEntity) level.getBlockEntity(frogport)).addressFilter);
        // The postbox comes in dyed variants and white is used here. It is read as a
        // PackagePortBlockEntity, like the frogport, so both are checked through addressFilter.
        BlockPos postbox = written(level, AllBlocks.PACKAGE_POSTBOXES.get(DyeColor.WHITE).get(), new BlockPos(28, 64, 60), "{\"address\": \"Mail-B\"}");
        assertEquals("Mail-B", ((PackagePortBlockEntity) level.getBlockEntity(postbox)).addressFilter);
    }

    /** Places the machine and writes the text to it as a device on its west side does (a bare value goes to the primary field; most of these adapters take no "field value" shorthand); the write must be accepted. */
    private static BlockPos written(ServerLevel level, Block block, BlockPos pos, String text) {
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        // Writing from pos.west() with Direction.EAST aims the write at the machine from its west
        // neighbour.
        MachineConfigResult result = MachineConfigService.write(level, pos.west(), Direction.EAST, text).result();
        // The failure message carries the text and the result summary, so a refused write shows
        // which text failed and why.
        assertTrue(result.isAccepted(), text + ": " + result.summary());
        return pos;
    }

    /** Sneak-uses the mailbox with an empty hand: its screen opens with a snapshot whose session token is returned. */
    private static long token(ServerPlayer player, BlockPos pos) {
        // Shift is held only for the empty-hand use and released after it, so later uses are plain
        // clicks. getLast takes the snapshot this use produced rather than an earlier one.
        player.setShiftKeyDown(true);
        AfnGame.useWith(player, ItemStack.EMPTY, pos, Direction.UP);
        player.setShiftKeyDown(false);
        return AfnGame.sent(player, MailboxSnapshotPayload.class).getLast().sessionToken();
    }
}
