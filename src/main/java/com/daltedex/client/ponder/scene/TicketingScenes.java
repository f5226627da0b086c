/*
 * Scripts three Ponder tutorial scenes for ticketing devices: a ticket validator, a card reader
 * beside a door, and an identity pillar. Each public method receives a SceneBuilder and
 * SceneBuildingUtil, lays a base plate, picks grid positions, and plays a fixed timeline in which
 * overlay text and click hints alternate with idle ticks. Device reactions are not simulated; the
 * script sets FEEDBACK and door block states directly and calls AFNPonderSceneSupport helpers to
 * configure boards and to switch dust, lamps and link power. Slot and swipe positions are derived
 * from fractional offsets within a block.
 */
package com.daltedex.client.ponder.scene;

import com.daltedex.block.DeviceFeedback;
import com.daltedex.block.TicketingDeviceBlock;
import com.daltedex.block.TicketingFrequencySlot;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class TicketingScenes {
    /**
     * No instances are made; the class only holds static scene scripts.
     */
    private TicketingScenes() {
    }

    /**
     * Validator scene: installs the board pair in two visible steps, wires a local dust-and-lamp
     * line and a remote link, then shows one successful ticket use as a short pulse.
     */
    public static void validation(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("ticket_validator_validation", "Using the Ticket Validator");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(.84f);
        scene.showBasePlate();
        scene.idle(10);

        BlockPos validator = util.grid().at(4, 1, 2);
        BlockPos localDust = util.grid().at(5, 1, 2);
        BlockPos localLamp = util.grid().at(6, 1, 2);
        BlockPos remoteLink = util.grid().at(2, 1, 4);
        BlockPos remoteLamp = util.grid().at(1, 1, 4);
        // The ticket is signed with both the credential and the station board, so it matches the
        // pair that ends up in the validator and in the remote link.
        ItemStack credential = AFNPonderSceneSupport.authBoard("station.access", "站区通行");
        ItemStack station = AFNPonderSceneSupport.board("station.open");
        ItemStack ticket = AFNPonderSceneSupport.signedTicket(credential, station, "站区通行票", 1);

        // Facing is set to north before the block is shown, so the north surface used for the
        // ticket hint further down is the face the validator presents.
        scene.world().modifyBlock(validator,
                state -> state.setValue(TicketingDeviceBlock.FACING, Direction.NORTH), false);
        scene.world().showSection(util.select().position(validator), Direction.DOWN);
        scene.idle(15);

        Vec3 firstSlot = topSlot(validator, TicketingFrequencySlot.VALIDATOR_A);
        Vec3 secondSlot = topSlot(validator, TicketingFrequencySlot.VALIDATOR_B);
        scene.overlay().showText(70)
                .text("Configure the two top slots, using a bound Authentication Board in at least one.")
                .attachKeyFrame()
                .pointAt(util.vector().topOf(validator))
                .placeNearTarget();
        scene.overlay().showControls(firstSlot, Pointing.DOWN, 24).withItem(credential).rightClick();
        scene.idle(10);
        // The pair is installed twice to mirror the two clicks: first with only the credential and
        // an empty second slot, then with both boards.
        AFNPonderSceneSupport.installDevicePair(scene, util, validator, credential, ItemStack.EMPTY);
        scene.idle(18);
        scene.overlay().showControls(secondSlot, Pointing.DOWN, 24).withItem(station).rightClick();
        scene.idle(10);
        AFNPonderSceneSupport.installDevicePair(scene, util, validator, credential, station);
        scene.idle(38);

        scene.world().showSection(util.select().fromTo(localDust, localLamp), Direction.DOWN);
        // The remote link is configured once with true and once with false, one board per call,
        // before it is shown, so it appears already set to the same pair.
        AFNPonderSceneSupport.installLinkBoard(scene, util, remoteLink, true, credential);
        AFNPonderSceneSupport.installLinkBoard(scene, util, remoteLink, false, station);
        scene.world().showSection(util.select().fromTo(remoteLamp, remoteLink), Direction.DOWN);

        Vec3 ticketPoint = util.vector().blockSurface(validator, Direction.NORTH).add(0, .25, 0);
        scene.overlay().showText(65)
                .text("Right-click the validator with a verification ticket that matches its frequency pair.")
                .attachKeyFrame()
                .pointAt(ticketPoint)
                .placeNearTarget();
        scene.idle(42);
        scene.overlay().showControls(ticketPoint, Pointing.DOWN, 25).withItem(ticket).rightClick();
        scene.idle(26);

        // A copy goes into slot 0 so the ticket stack shown in the overlays stays a separate stack
        // from the one the device now holds.
        scene.world().modifyBlockEntity(validator, TicketingDeviceBlockEntity.class,
                device -> device.inventoryForMenu().setStackInSlot(0, ticket.copy()));
        scene.world().modifyBlock(validator,
                state -> state.setValue(TicketingDeviceBlock.FEEDBACK, DeviceFeedback.SUCCESS), false);
        // Dust at 15, the highest redstone level, and both lamps on; after idle(20) everything is
        // switched back off, so the output reads as a brief pulse.
        AFNPonderSceneSupport.setDust(scene, localDust, 15);
        AFNPonderSceneSupport.setLamp(scene, localLamp, true);
        AFNPonderSceneSupport.setLinkPowered(scene, remoteLink, true);
        AFNPonderSceneSupport.setLamp(scene, remoteLamp, true);
        scene.effects().indicateSuccess(validator);
        scene.effects().indicateRedstone(localLamp);
        scene.effects().indicateRedstone(remoteLamp);
        scene.overlay().showLine(PonderPalette.GREEN, util.vector().topOf(validator),
                util.vector().topOf(remoteLink), 20);
        scene.overlay().showText(70)
                .colored(PonderPalette.GREEN)
                .text("The validator collects one ticket, emits a redstone pulse, and sends a wireless signal.")
                .attachKeyFrame()
                .pointAt(util.vector().topOf(validator).add(0, .5, 0))
                .placeNearTarget();
        scene.idle(20);

        // Every output the success step turned on is turned off and FEEDBACK returns to IDLE,
        // leaving the scene in the state it started in.
        AFNPonderSceneSupport.setDust(scene, localDust, 0);
        AFNPonderSceneSupport.setLamp(scene, localLamp, false);
        AFNPonderSceneSupport.setLinkPowered(scene, remoteLink, false);
        AFNPonderSceneSupport.setLamp(scene, remoteLamp, false);
        scene.world().modifyBlock(validator,
                state -> state.setValue(TicketingDeviceBlock.FEEDBACK, DeviceFeedback.IDLE), false);
        scene.idle(55);
    }

    /**
     * Slot fields are in sixteenths of a block; face() is used as the height because these slots
     * sit on the top face. Example: x=4, face=16, z=8 at block (4,1,2) gives (4.25, 2.0, 2.5).
     */
    private static Vec3 topSlot(BlockPos pos, TicketingFrequencySlot slot) {
        return Vec3.atLowerCornerOf(pos).add(slot.x() / 16.0, slot.face() / 16.0, slot.z() / 16.0);
    }

    /**
     * Card reader scene: the reader is configured before it appears, then a swipe opens the door
     * and powers a remote link and lamp; nothing is reset at the end.
     */
    public static void cardReaderAccessControl(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("auth_card_reader_access_control", "Controlling Doors with a Card Reader");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(.84f);
        scene.showBasePlate();
        scene.idle(10);

        // The reader sits one block up, level with the upper door half, with the two support
        // blocks behind it at z=3.
        BlockPos reader = util.grid().at(4, 2, 2);
        BlockPos supportLower = util.grid().at(4, 1, 3);
        BlockPos supportUpper = util.grid().at(4, 2, 3);
        BlockPos doorLower = util.grid().at(5, 1, 3);
        BlockPos doorUpper = util.grid().at(5, 2, 3);
        BlockPos invoice = util.grid().at(2, 1, 5);
        BlockPos remoteLink = util.grid().at(6, 1, 5);
        BlockPos remoteLamp = util.grid().at(7, 1, 5);

        ItemStack credential = AFNPonderSceneSupport.authBoard("station.access", "站区通行");
        ItemStack station = AFNPonderSceneSupport.board("station.open");
        ItemStack validTicket = AFNPonderSceneSupport.signedTicket(credential, station, "站区通行票", 1);
        // Unlike the validator scene, the pair is installed off screen, so the reader is shown
        // already configured.
        AFNPonderSceneSupport.installDevicePair(scene, util, reader, credential, station);

        scene.world().showSection(util.select().position(supportLower), Direction.DOWN);
        scene.world().showSection(util.select().position(supportUpper), Direction.DOWN);
        scene.world().showSection(util.select().position(reader), Direction.DOWN);
        scene.world().showSection(util.select().position(doorLower), Direction.DOWN);
        scene.world().showSection(util.select().position(doorUpper), Direction.DOWN);
        scene.idle(15);

        scene.overlay().showOutline(PonderPalette.RED, "guarded_door",
                util.select().fromTo(doorLower, doorUpper), 70);
        scene.overlay().showText(70)
                .text("Authentication card readers lock nearby doors")
                .attachKeyFrame()
                .pointAt(util.vector().centerOf(doorLower))
                .placeNearTarget();
        scene.idle(80);

        // The invoice block gets the same pair and serves as the spot for the ticket hint, which
        // has no click.
        AFNPonderSceneSupport.installDevicePair(scene, util, invoice, credential, station);
        scene.world().showSection(util.select().position(invoice), Direction.DOWN);
        scene.idle(12);
        scene.overlay().showControls(util.vector().topOf(invoice), Pointing.DOWN, 55)
                .withItem(validTicket);
        scene.overlay().showText(70)
                .text("Use a ticket signed for the reader's frequency pair at the swipe groove.")
                .attachKeyFrame()
                .pointAt(util.vector().topOf(invoice))
                .placeNearTarget();
        scene.idle(80);

        // The swipe hint points at the groove offset from swipePoint rather than at the block's
        // center.
        scene.overlay().showControls(swipePoint(reader), Pointing.DOWN, 45)
                .withItem(validTicket)
                .rightClick();
        scene.idle(8);
        scene.world().modifyBlock(reader,
                state -> state.setValue(TicketingDeviceBlock.FEEDBACK, DeviceFeedback.SUCCESS), false);
        // Each door half is its own block state, so both must be set OPEN and POWERED or the door
        // would render half open.
        scene.world().modifyBlock(doorLower,
                state -> state.setValue(DoorBlock.OPEN, true).setValue(DoorBlock.POWERED, true), false);
        scene.world().modifyBlock(doorUpper,
                state -> state.setValue(DoorBlock.OPEN, true).setValue(DoorBlock.POWERED, true), false);

        // The remote link is configured and shown only after the swipe, so it appears together
        // with the transmission.
        AFNPonderSceneSupport.installLinkBoard(scene, util, remoteLink, true, credential);
        AFNPonderSceneSupport.installLinkBoard(scene, util, remoteLink, false, station);
        scene.world().showSection(util.select().fromTo(remoteLink, remoteLamp), Direction.DOWN);
        AFNPonderSceneSupport.setLinkPowered(scene, remoteLink, true);
        AFNPonderSceneSupport.setLamp(scene, remoteLamp, true);
        scene.effects().indicateSuccess(reader);
        scene.effects().indicateRedstone(doorLower);
        scene.effects().indicateRedstone(remoteLamp);
        scene.overlay().showLine(PonderPalette.GREEN,
                util.vector().centerOf(reader).add(0, .25, 0),
                util.vector().centerOf(remoteLink).add(0, .25, 0), 70);
        scene.overlay().showText(70)
                .colored(PonderPalette.GREEN)
                .text("The reader opens nearby doors and transmits on both installed frequencies. It returns the ticket.")
                .attachKeyFrame()
                .pointAt(util.vector().centerOf(reader))
                .placeNearTarget();
        // The final idle ends the scene with the door open and the lamp still lit.
        scene.idle(80);
    }

    /**
     * Fixed offsets from the block's lower corner; for a reader at (4,2,2) this yields (4.23,
     * 2.55, 2.81).
     */
    static Vec3 swipePoint(BlockPos reader) {
        // Position of the swipe groove on the reader.
        return Vec3.atLowerCornerOf(reader).add(.23, .55, .81);
    }

    /**
     * Identity pillar scene on a smaller 5-wide plate with no view scaling; a single bound board
     * drives both the pillar and the receiving link.
     */
    public static void identityPillar(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("identity_pillar_access", "Using the Identity Pillar");
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();

        BlockPos pillar = util.grid().at(1, 1, 1);
        BlockPos receiver = util.grid().at(3, 1, 2);
        BlockPos lamp = util.grid().at(3, 1, 3);
        ItemStack board = AFNPonderSceneSupport.authBoard("station.access", "站区通行");
        scene.world().showSection(util.select().position(pillar), Direction.DOWN);
        scene.world().showSection(util.select().fromTo(receiver, lamp), Direction.DOWN);
        // The receiver gets only the auth board, matching the pillar, which below also gets that
        // board and an empty second slot.
        AFNPonderSceneSupport.installLinkBoard(scene, util, receiver, true, board);
        scene.idle(12);

        // Front slots sit on a vertical face, so y() gives the height and face() the depth;
        // topSlot instead uses face() as the height. Example: y=8, x=4, face=0 at (1,1,1) gives
        // (1.25, 1.5, 1.0).
        var socket = TicketingFrequencySlot.PILLAR_A;
        Vec3 slot = Vec3.atLowerCornerOf(pillar).add(socket.x() / 16.0, socket.y() / 16.0,
                socket.face() / 16.0);
        scene.overlay().showText(65)
                .text("Fit a bound Authentication Board into a front slot.")
                .pointAt(slot).placeNearTarget();
        scene.overlay().showControls(slot, Pointing.DOWN, 25).withItem(board).rightClick();
        scene.idle(12);
        AFNPonderSceneSupport.installDevicePair(scene, util, pillar, board, ItemStack.EMPTY);
        scene.idle(58);

        // Fixed point on the pillar body, away from the front slot, so the empty-hand click is
        // aimed at the pillar and not the socket.
        Vec3 body = Vec3.atLowerCornerOf(pillar).add(.5, .85, .32);
        scene.overlay().showText(70).text("Right-click the pillar itself with an empty hand. It checks your access.")
                .attachKeyFrame().pointAt(body).placeNearTarget();
        scene.idle(45);
        scene.overlay().showControls(body, Pointing.DOWN, 24).rightClick();
        scene.idle(25);

        scene.overlay().showText(72)
                .text("With read access, the light turns green and the pillar sends a redstone pulse on its frequency.")
                .attachKeyFrame().pointAt(util.vector().topOf(lamp)).placeNearTarget();
        // Success is shown for 20 ticks, then the link, lamp and FEEDBACK return to their idle
        // states before the closing pause.
        scene.world().modifyBlock(pillar,
                state -> state.setValue(TicketingDeviceBlock.FEEDBACK, DeviceFeedback.SUCCESS), false);
        AFNPonderSceneSupport.setLinkPowered(scene, receiver, true);
        AFNPonderSceneSupport.setLamp(scene, lamp, true);
        scene.effects().indicateRedstone(receiver);
        scene.idle(20);
        AFNPonderSceneSupport.setLinkPowered(scene, receiver, false);
        AFNPonderSceneSupport.setLamp(scene, lamp, false);
        scene.world().modifyBlock(pillar,
                state -> state.setValue(TicketingDeviceBlock.FEEDBACK, DeviceFeedback.IDLE), false);
        scene.idle(52);
    }
}
