/*
 * Builds three Ponder tutorial scenes for authenticated frequency boards. The first sets them
 * beside ordinary boards, the second walks through owners and access levels, and the third covers
 * protected devices and breaking them. Each public method sets up a 9x9 base plate and then
 * alternates overlays with idle calls, so each caption has finished before the next one appears.
 * Board stacks come from AFNPonderSceneSupport and are placed with its install helpers, always
 * after the block sections they sit on have been shown. The private helpers group pair
 * installation, lever on/off switching and the spawning of labelled villagers.
 */
package com.daltedex.client.ponder.scene;

import com.daltedex.data.BoardData;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static scene builders; the private constructor keeps the class from being
 * instantiated.
 */
public final class AuthFrequencyBoardScenes {
    private AuthFrequencyBoardScenes() {
    }

    /**
     * Builds two rows, each running lever, sender board, receiver board, then lamp. The ordinary
     * row is powered and switched off before the authenticated row is shown, so the same signal
     * path is seen twice, the second time with an identity step added.
     */
    public static void comparison(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("auth_frequency_board_comparison", "Ordinary and Authenticated Boards");
        // Every position used in this class lies within x 1..8 and z 2..6, inside this plate.
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.82f);
        scene.showBasePlate();
        scene.idle(10);

        // The ordinary row sits at z=2 and the authenticated row at z=5. In each row the sender
        // (x=2) and receiver (x=5) are three blocks apart, with no wiring placed between them.
        BlockPos normalLever = util.grid().at(1, 1, 2);
        BlockPos normalSender = util.grid().at(2, 1, 2);
        BlockPos normalReceiver = util.grid().at(5, 1, 2);
        BlockPos normalLamp = util.grid().at(6, 1, 2);
        BlockPos authLever = util.grid().at(1, 1, 5);
        BlockPos authSender = util.grid().at(2, 1, 5);
        BlockPos authReceiver = util.grid().at(5, 1, 5);
        BlockPos authLamp = util.grid().at(6, 1, 5);

        // Both stacks carry the same frequency string, so the two rows differ only in board type
        // and not in address.
        ItemStack normal = AFNPonderSceneSupport.board("车站.东门");
        ItemStack authenticated = AFNPonderSceneSupport.authBoard("车站.东门", "");

        // Point (4.5, 2.4, 0.8) hovers over the middle of the plate's front edge. The
        // unbound-board callout later reuses it, so both item callouts appear in one spot.
        scene.overlay().showControls(util.vector().of(4.5, 2.4, 0.8), Pointing.DOWN, 60)
            .withItem(authenticated);
        scene.overlay().showText(65)
            .text("Authentication Boards use the same sender selectors, receiver paths, aliases, and cross-layer response as ordinary boards")
            .attachKeyFrame()
            .pointAt(util.vector().of(4.5, 2.4, 0.8))
            .placeNearTarget();
        // Each idle runs 10 ticks longer than the overlay before it (65 then 75), leaving a short
        // gap between captions; the same +10 pattern is used throughout the class.
        scene.idle(75);

        // fromTo selects the whole cuboid from lever to lamp, x=1..6 at z=2, so the blocks between
        // sender and receiver appear together with the row.
        scene.world().showSection(util.select().fromTo(normalLever, normalLamp), Direction.DOWN);
        // The same stack goes to both ends, so the sender selector and the receiver address are
        // equal, which is the match the following caption describes.
        installPair(scene, util, normalSender, normalReceiver, normal, normal);
        // The two labels are shown one after the other, each followed by a 50-tick idle that
        // outlasts its 45-tick display, so they never overlap.
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(normalSender), 45,
            "primary_frequency", "车站.东门");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(normalReceiver), 45,
            "primary_frequency", "车站.东门");
        scene.idle(50);
        // activate toggles the lever, and deactivate toggles it again below, so the ordinary row
        // is back to its start state before the authenticated row appears.
        activate(scene, util, normalLever, normalSender, normalReceiver, normalLamp);
        scene.overlay().showText(60)
            .colored(PonderPalette.GREEN)
            .text("Two ordinary boards activate when the sender selector covers the receiver address")
            .pointAt(util.vector().topOf(normalLamp))
            .placeNearTarget();
        scene.idle(70);
        deactivate(scene, util, normalLever, normalSender, normalReceiver, normalLamp);

        scene.world().showSection(util.select().fromTo(authLever, authLamp), Direction.DOWN);
        installPair(scene, util, authSender, authReceiver, authenticated, authenticated);
        // The label takes an extra owner string after the frequency. Both boards show identical
        // values, which is what the later owner-match caption relies on.
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(authSender), 50,
            "auth_frequency", "车站.东门", "站长 Alice");
        scene.idle(55);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(authReceiver), 50,
            "auth_frequency", "车站.东门", "站长 Alice");
        scene.idle(55);
        scene.overlay().showText(65)
            .text("The authenticated pair performs the same selector-to-address comparison first")
            .attachKeyFrame()
            .pointAt(util.vector().topOf(authReceiver))
            .placeNearTarget();
        scene.idle(75);
        // This blue line, 0.35 above the block centres, links sender and receiver before any power
        // is applied. activate later draws a green line along the same path, so the colour change
        // marks delivery.
        scene.overlay().showLine(PonderPalette.BLUE,
            util.vector().centerOf(authSender).add(0.0, 0.35, 0.0),
            util.vector().centerOf(authReceiver).add(0.0, 0.35, 0.0), 65);
        scene.overlay().showText(65)
            .text("After the path matches, an authenticated receiver also checks the sender board's Owner identity")
            .pointAt(util.vector().topOf(authReceiver))
            .placeNearTarget();
        scene.idle(75);
        // The authenticated row is never passed to deactivate, so it stays powered until the scene
        // ends.
        activate(scene, util, authLever, authSender, authReceiver, authLamp);
        scene.overlay().showText(65)
            .colored(PonderPalette.GREEN)
            .text("These two boards share Owner Alice, so the authenticated signal is delivered")
            .pointAt(util.vector().topOf(authLamp))
            .placeNearTarget();
        scene.idle(75);

        scene.overlay().showControls(util.vector().topOf(authReceiver), Pointing.DOWN, 55)
            .withItem(authenticated);
        scene.overlay().showText(70)
            .text("Both boards default to the last segment of the frequency if you can read it. A custom title takes precedence")
            .attachKeyFrame()
            .pointAt(util.vector().topOf(authReceiver))
            .placeNearTarget();
        scene.idle(80);

        // Only a frequency is given here, whereas authBoard also takes a second string argument.
        ItemStack unbound = AFNPonderSceneSupport.unboundAuthBoard("车站.东门");
        // rightClick adds a click hint to the callout at the same front point as the first board
        // callout.
        scene.overlay().showControls(util.vector().of(4.5, 2.4, 0.8), Pointing.DOWN, 55)
            .withItem(unbound)
            .rightClick();
        scene.overlay().showText(70)
            .colored(PonderPalette.RED)
            .text("An unbound Authentication Board cannot become an active credential or initialize protected equipment")
            .pointAt(util.vector().of(4.5, 2.4, 0.8))
            .placeNearTarget();
        scene.idle(80);
    }

    /**
     * Two named villagers stand on opposite sides while one bound board is installed into five
     * devices. Coloured outlines over those devices then illustrate no access (red), READ (blue)
     * and WRITE (green), in that order.
     */
    public static void ownership(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("auth_frequency_board_ownership", "Owners and Access Lists");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.80f);
        scene.showBasePlate();
        scene.idle(10);

        // Two devices sit at z=2, one in the centre at (4,1,4) and two at z=6. This leaves z=4 at
        // x=1 and x=8 free for the actors.
        BlockPos terminal = util.grid().at(2, 1, 2);
        BlockPos invoice = util.grid().at(6, 1, 2);
        BlockPos pillar = util.grid().at(4, 1, 4);
        BlockPos reader = util.grid().at(2, 1, 6);
        BlockPos validator = util.grid().at(6, 1, 6);
        // Both stacks share one frequency and differ only in binding state, so swapping one
        // callout for the other stands for the bind step.
        ItemStack unbound = AFNPonderSceneSupport.unboundAuthBoard("站务.受控区");
        ItemStack bound = AFNPonderSceneSupport.authBoard("站务.受控区", "");

        // The yaws 35 and 215 differ by exactly 180 degrees, so the villagers at x=1 and x=8 face
        // opposite ways along one line. Each spawn also adds a 10-tick idle.
        spawnActor(scene, util, 1.0, 4.0, "Owner Alice", 35.0f);
        spawnActor(scene, util, 8.0, 4.0, "Visitor Eve", 215.0f);

        // The unbound callout lasts 35 ticks, and the 38-tick idle lets it vanish before the bound
        // stack replaces it at the same point.
        scene.overlay().showControls(util.vector().of(4.5, 2.5, 1.0), Pointing.DOWN, 35)
            .withItem(unbound)
            .rightClick();
        scene.idle(38);
        scene.overlay().showControls(util.vector().of(4.5, 2.5, 1.0), Pointing.DOWN, 45)
            .withItem(bound);
        scene.overlay().showText(70)
            .text("Before first use, bind the board in its GUI; the binding player becomes its Owner")
            .attachKeyFrame()
            .pointAt(util.vector().of(4.5, 2.5, 1.0))
            .placeNearTarget();
        scene.idle(80);
        // Point (1.0, 2.4, 4.0) sits just above the villager spawned at x=1, z=4, so owner
        // captions point at that actor; (7.5, 2.0, 4.0) plays the same role for the other
        // villager.
        scene.overlay().showText(70)
            .text("The server stores the Owner UUID as authority and keeps the player name only for display")
            .pointAt(util.vector().of(1.0, 2.4, 4.0))
            .placeNearTarget();
        scene.idle(80);

        // Each device is revealed on its own with position() rather than fromTo, so only these
        // five blocks appear and nothing between them.
        scene.world().showSection(util.select().position(terminal), Direction.DOWN);
        scene.world().showSection(util.select().position(invoice), Direction.DOWN);
        scene.world().showSection(util.select().position(pillar), Direction.DOWN);
        scene.world().showSection(util.select().position(reader), Direction.DOWN);
        scene.world().showSection(util.select().position(validator), Direction.DOWN);
        // All five devices receive the same bound stack, which is why the outlines below can treat
        // them as one protected group.
        AFNPonderSceneSupport.installLinkBoard(scene, util, terminal, true, bound);
        AFNPonderSceneSupport.installCredential(scene, util, invoice, bound);
        // The pillar uses installDevicePair with ItemStack.EMPTY as the second stack, while the
        // other devices get a single stack through installCredential.
        AFNPonderSceneSupport.installDevicePair(scene, util, pillar, bound, ItemStack.EMPTY);
        AFNPonderSceneSupport.installCredential(scene, util, reader, bound);
        AFNPonderSceneSupport.installCredential(scene, util, validator, bound);
        scene.idle(18);

        // The barrier item on the invoice device stands for the visitor's refused interaction.
        scene.overlay().showControls(util.vector().topOf(invoice), Pointing.DOWN, 45)
            .withItem(new ItemStack(Items.BARRIER))
            .rightClick();
        // Four red outlines with distinct keys start together and last 80 ticks, the same as the
        // caption below, so every protected device is highlighted at once. fromTo(reader,
        // validator) spans x=2..6 at z=6.
        scene.overlay().showOutline(PonderPalette.RED, "locked_terminal",
            util.select().position(terminal), 80);
        scene.overlay().showOutline(PonderPalette.RED, "locked_devices",
            util.select().fromTo(reader, validator), 80);
        scene.overlay().showOutline(PonderPalette.RED, "locked_invoice",
            util.select().position(invoice), 80);
        scene.overlay().showOutline(PonderPalette.RED, "locked_pillar",
            util.select().position(pillar), 80);
        scene.overlay().showText(80)
            .colored(PonderPalette.RED)
            .text("Without authorization, Eve cannot inspect or use the bound board, protected terminal, or linked devices")
            .attachKeyFrame()
            .pointAt(util.vector().of(7.5, 2.0, 4.0))
            .placeNearTarget();
        scene.idle(90);

        scene.overlay().showOutline(PonderPalette.GREEN, "owner",
            util.select().position(terminal), 65);
        scene.overlay().showText(65)
            .text("Only the Owner can open the authorization page and change this board's ACL")
            .pointAt(util.vector().topOf(terminal))
            .placeNearTarget();
        scene.idle(75);
        scene.overlay().showText(60)
            .text("NONE removes the player from the ACL and grants no access")
            .pointAt(util.vector().of(7.5, 2.0, 4.0))
            .placeNearTarget();
        scene.idle(70);

        // The READ step uses new outline keys. The earlier red (80) and green (65) outlines have
        // already expired, because the idles after them ran 90 and 75 ticks.
        scene.overlay().showOutline(PonderPalette.BLUE, "read_devices",
            util.select().fromTo(reader, validator), 75);
        scene.overlay().showOutline(PonderPalette.BLUE, "read_terminal",
            util.select().position(terminal), 75);
        scene.overlay().showText(75)
            .colored(PonderPalette.BLUE)
            .text("READ allows inspection and permitted identity actions, but not frequency or device configuration changes")
            .attachKeyFrame()
            .pointAt(util.vector().topOf(reader))
            .placeNearTarget();
        scene.idle(85);

        // The WRITE outlines cover the devices and the invoice, but not the terminal that the READ
        // step outlined.
        scene.overlay().showOutline(PonderPalette.GREEN, "write_devices",
            util.select().fromTo(reader, validator), 75);
        scene.overlay().showOutline(PonderPalette.GREEN, "write_invoice",
            util.select().position(invoice), 75);
        scene.overlay().showText(75)
            .colored(PonderPalette.GREEN)
            .text("WRITE includes READ and allows board frequencies, titles, and device transmitter settings to be edited")
            .pointAt(util.vector().topOf(validator))
            .placeNearTarget();
        scene.idle(85);
        scene.overlay().showText(70)
            .colored(PonderPalette.RED)
            .text("WRITE does not transfer ownership and cannot grant permissions to anyone else")
            .pointAt(util.vector().of(7.5, 2.0, 4.0))
            .placeNearTarget();
        scene.idle(80);

        scene.overlay().showText(65)
            .colored(PonderPalette.GREEN)
            .text("The Owner always retains full read, write, and ACL-management authority")
            .pointAt(util.vector().of(1.0, 2.4, 4.0))
            .placeNearTarget();
        scene.idle(75);
        scene.overlay().showText(75)
            .text("Every interaction is rechecked by the server; the GUI never grants authority by itself")
            .pointAt(util.vector().centerOf(pillar))
            .placeNearTarget();
        scene.idle(85);
    }

    /**
     * A locked authenticated board is installed into five devices and a visitor appears. A pickaxe
     * strike on the card reader then ends with that block being destroyed.
     */
    public static void deviceSecurity(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("auth_frequency_board_device_security", "Protected Devices and Break Alerts");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.80f);
        scene.showBasePlate();
        scene.idle(10);

        BlockPos terminal = util.grid().at(1, 1, 2);
        BlockPos invoice = util.grid().at(3, 1, 2);
        BlockPos validator = util.grid().at(6, 1, 2);
        BlockPos reader = util.grid().at(3, 1, 5);
        BlockPos pillar = util.grid().at(6, 1, 5);
        // Unlike the authBoard calls in the other scenes, this one is given a non-empty second
        // string. Its result only feeds the locked stack built below.
        ItemStack unlockedCredential = AFNPonderSceneSupport.authBoard("站务.受控区", "受控区");
        // BoardData reads the stack's data, sets the installation lock and applies it back. The
        // stack returned by applyTo is the one every callout and install in this scene uses, so
        // each device gets the locked board.
        ItemStack credential = BoardData.from(unlockedCredential)
            .withInstallationLocked(true)
            .applyTo(unlockedCredential);

        // All five blocks are shown before anything is installed, and the 15-tick idle lets them
        // finish dropping in.
        scene.world().showSection(util.select().position(terminal), Direction.DOWN);
        scene.world().showSection(util.select().position(invoice), Direction.DOWN);
        scene.world().showSection(util.select().position(validator), Direction.DOWN);
        scene.world().showSection(util.select().position(reader), Direction.DOWN);
        scene.world().showSection(util.select().position(pillar), Direction.DOWN);
        scene.idle(15);

        // The right-click callout on the terminal comes before the installs, so the sequence reads
        // as placing the board and then each device receiving it.
        scene.overlay().showControls(util.vector().topOf(terminal), Pointing.DOWN, 45)
            .withItem(credential)
            .rightClick();
        AFNPonderSceneSupport.installLinkBoard(scene, util, terminal, true, credential);
        AFNPonderSceneSupport.installCredential(scene, util, invoice, credential);
        AFNPonderSceneSupport.installCredential(scene, util, validator, credential);
        AFNPonderSceneSupport.installCredential(scene, util, reader, credential);
        AFNPonderSceneSupport.installDevicePair(scene, util, pillar, credential, ItemStack.EMPTY);
        scene.overlay().showText(75)
            .text("Install an Authentication Board at an external frequency slot, or in the Mold Workbench's menu.")
            .attachKeyFrame()
            .pointAt(util.vector().topOf(terminal))
            .placeNearTarget();
        scene.idle(85);
        // The visitor appears only after the installation caption, at x=8, z=4 as in the ownership
        // scene.
        spawnActor(scene, util, 8.0, 4.0, "Visitor Eve", 215.0f);

        // fromTo(invoice, pillar) spans x=3..6 and z=2..5. That box contains the invoice,
        // validator, reader and pillar but not the terminal at x=1, so the terminal gets its own
        // outline.
        scene.overlay().showOutline(PonderPalette.RED, "protected_set",
            util.select().fromTo(invoice, pillar), 80);
        scene.overlay().showOutline(PonderPalette.RED, "protected_terminal",
            util.select().position(terminal), 80);
        scene.overlay().showText(80)
            .colored(PonderPalette.RED)
            .text("Most protected devices follow the board ACL. The board owner configures the Mold Workbench. AFN Computers also allow ACL-authorized players.")
            .pointAt(util.vector().of(7.5, 2.0, 4.0))
            .placeNearTarget();
        scene.idle(90);

        // The terminal is outlined again under a new key to single out the locked board.
        scene.overlay().showOutline(PonderPalette.RED, "fixed_board",
            util.select().position(terminal), 75);
        scene.overlay().showText(75)
            .text("Either type of frequency board can be locked to prevent accidental edits or removal.")
            .attachKeyFrame()
            .pointAt(util.vector().topOf(terminal))
            .placeNearTarget();
        scene.idle(85);

        scene.overlay().showOutline(PonderPalette.BLUE, "device_credentials",
            util.select().fromTo(invoice, pillar), 75);
        scene.overlay().showText(75)
            .text("Validators, card readers and identity pillars each have two frequency slots.")
            .pointAt(util.vector().topOf(reader))
            .placeNearTarget();
        scene.idle(85);

        // A left click with an iron pickaxe on the reader stands for the break attempt.
        scene.overlay().showControls(util.vector().topOf(reader), Pointing.DOWN, 45)
            .withItem(new ItemStack(Items.IRON_PICKAXE))
            .leftClick();
        scene.overlay().showOutline(PonderPalette.RED, "break_attempt",
            util.select().position(reader), 65);
        scene.overlay().showText(70)
            .colored(PonderPalette.RED)
            .text("Unlock a slotted frequency board on the Frequency tab before editing or removing it.")
            .attachKeyFrame()
            .pointAt(util.vector().topOf(reader))
            .placeNearTarget();
        scene.idle(80);

        // The reader block is removed from the scene world before the break-handling captions, and
        // the success indicator plays at the emptied position.
        scene.world().destroyBlock(reader);
        scene.effects().indicateSuccess(reader);
        scene.overlay().showText(80)
            .colored(PonderPalette.RED)
            .text("The authorization settings control who can read and write the board.")
            .pointAt(util.vector().centerOf(reader))
            .placeNearTarget();
        scene.idle(90);
        // The barrier callout at the reader's centre marks that no board drops where the block
        // stood.
        scene.overlay().showControls(util.vector().centerOf(reader), Pointing.DOWN, 55)
            .withItem(new ItemStack(Items.BARRIER));
        scene.overlay().showText(70)
            .text("Destroying a configured device clears its installed authentication data without dropping another board")
            .pointAt(util.vector().centerOf(reader))
            .placeNearTarget();
        scene.idle(80);

        // (4.5, 2.2, 4.0) is the middle of the plate rather than one device, because the last
        // caption applies to all of them.
        scene.overlay().showText(75)
            .text("An unlocked board can be removed using the device’s normal controls.")
            .pointAt(util.vector().of(4.5, 2.2, 4.0))
            .placeNearTarget();
        scene.idle(85);
    }

    /**
     * Puts one board at each end of a link, calling installLinkBoard with the same true flag for
     * both.
     */
    private static void installPair(SceneBuilder scene, SceneBuildingUtil util, BlockPos sender,
                                     BlockPos receiver, ItemStack senderBoard, ItemStack receiverBoard) {
        AFNPonderSceneSupport.installLinkBoard(scene, util, sender, true, senderBoard);
        AFNPonderSceneSupport.installLinkBoard(scene, util, receiver, true, receiverBoard);
    }

    /**
     * Powers one row. The lever is toggled rather than set, so a second call without deactivate in
     * between would turn it back off.
     */
    private static void activate(SceneBuilder scene, SceneBuildingUtil util, BlockPos lever,
                                  BlockPos sender, BlockPos receiver, BlockPos lamp) {
        scene.world().toggleRedstonePower(util.select().position(lever));
        AFNPonderSceneSupport.setLinkPowered(scene, sender, true);
        AFNPonderSceneSupport.setLinkPowered(scene, receiver, true);
        AFNPonderSceneSupport.setLamp(scene, lamp, true);
        // The green delivery line uses the same 0.35 offset as the blue preview line, so the two
        // lines coincide.
        scene.overlay().showLine(PonderPalette.GREEN,
            util.vector().centerOf(sender).add(0.0, 0.35, 0.0),
            util.vector().centerOf(receiver).add(0.0, 0.35, 0.0), 55);
        // Effects play on the lever, receiver and lamp; the sender gets none.
        scene.effects().indicateRedstone(lever);
        scene.effects().indicateSuccess(receiver);
        scene.effects().indicateRedstone(lamp);
    }

    /**
     * Reverses activate's steps in the same order, then idles 10 ticks so the row settles before
     * the next section appears.
     */
    private static void deactivate(SceneBuilder scene, SceneBuildingUtil util, BlockPos lever,
                                    BlockPos sender, BlockPos receiver, BlockPos lamp) {
        scene.world().toggleRedstonePower(util.select().position(lever));
        AFNPonderSceneSupport.setLinkPowered(scene, sender, false);
        AFNPonderSceneSupport.setLinkPowered(scene, receiver, false);
        AFNPonderSceneSupport.setLamp(scene, lamp, false);
        scene.idle(10);
    }

    /**
     * Spawns a villager at (x, 1, z) through the vector util, turned to the given yaw and labelled
     * with the given name, then idles 10 ticks.
     */
    private static void spawnActor(SceneBuilder scene, SceneBuildingUtil util, double x, double z,
                                    String name, float rotation) {
        scene.world().createEntity(level -> {
            Villager actor = EntityType.VILLAGER.create(level);
            Vec3 point = util.vector().of(x, 1.0, z);
            actor.setPos(point.x, point.y, point.z);
            // Match previous-tick position and rotation so the actor does not interpolate in from the origin
            actor.xo = point.x;
            actor.yo = point.y;
            actor.zo = point.z;
            // The previous-tick yaw is set as well, for the same reason as the previous position,
            // so the villager does not visibly turn when it appears.
            actor.setYRot(rotation);
            actor.yRotO = rotation;
            // A visible custom name floats above the villager and identifies its role in the
            // captions.
            actor.setCustomName(Component.literal(name));
            actor.setCustomNameVisible(true);
            return actor;
        });
        scene.idle(10);
    }
}
