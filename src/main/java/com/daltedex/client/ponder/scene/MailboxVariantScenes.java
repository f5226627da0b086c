/*
 * Builds Ponder tutorial scenes for mailbox variants: a directional receiver, a modulating
 * receiver and a stock reporter, plus a logistics scene that is handed off to another class. Each
 * scene method scripts a fixed timeline on the SceneBuilder. It reveals block sections, sets
 * mailbox state and content through AFNPonderSceneSupport, and pairs each change with overlays and
 * idle pauses. The two receiver scenes follow one pattern. Every device gets the same two-slot
 * frequency through installPair, then one transmitter and the receiver are switched on together
 * and the result is shown. clearReception runs before the next transmitter appears, so only one
 * sender is active at a time. Calls inside a method must keep their order, because the timeline
 * plays them in sequence.
 */
package com.daltedex.client.ponder.scene;

import com.daltedex.AFNItems;
import com.daltedex.block.MailboxMode;
import com.daltedex.block.StockMailboxBlock;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Holds only static scene entry points and two private helpers; the private constructor keeps it
 * from being instantiated.
 */
public final class MailboxVariantScenes {
    private MailboxVariantScenes() {}

    /**
     * Runs on a 9-wide plate with the receiver at (4,1,4). Test transmitters sit three blocks away
     * straight ahead, diagonally and behind, and each direction case is shown in turn.
     */
    public static void directional(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("directional_mailbox", "Receiving Signals by Direction");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.84F);
        scene.showBasePlate();
        scene.idle(10);

        // Offsets from the receiver: front is 3 blocks toward lower z, angled is 3 lower on both x
        // and z (a 45-degree line), and behind is 3 toward higher z, on the same side as the lamp
        // at z 5.
        BlockPos receiver = util.grid().at(4, 1, 4);
        BlockPos lamp = util.grid().at(4, 1, 5);
        BlockPos front = util.grid().at(4, 1, 1);
        BlockPos angled = util.grid().at(1, 1, 1);
        BlockPos behind = util.grid().at(4, 1, 7);
        ItemStack first = AFNPonderSceneSupport.board("navigation.course");
        ItemStack second = new ItemStack(Items.COMPASS);

        // The receiver and lamp are adjacent along z, so fromTo reveals both at once; transmitters
        // are revealed later, one per case.
        scene.world().showSection(util.select().fromTo(receiver, lamp), Direction.DOWN);
        scene.idle(15);
        scene.overlay()
            .showText(65)
            .text("A Directional Mailbox receives matching signals according to their angle")
            .attachKeyFrame()
            .pointAt(util.vector().centerOf(receiver))
            .placeNearTarget();
        scene.idle(75);
        // The receiver gets the same first and second stacks that installPair later places on
        // every transmitter; this shared pair is what the text calls matching signals.
        installPair(scene, util, receiver, first, second);

        scene.world().showSection(util.select().position(front), Direction.DOWN);
        installPair(scene, util, front, first, second);
        // Content is written to the transmitter before it switches on, and the receiver is later
        // given the identical string, so the label over the receiver matches what was sent.
        AFNPonderSceneSupport.setMailboxContent(scene, util, front, "正前方");
        scene.idle(15);
        // Reception is scripted, not simulated: transmitter state, receiver state, receiver
        // content and lamp are each set explicitly here.
        AFNPonderSceneSupport.setMailboxState(scene, front, MailboxMode.TRANSMIT, true);
        AFNPonderSceneSupport.setMailboxState(scene, receiver, MailboxMode.RECEIVE, true);
        AFNPonderSceneSupport.setMailboxContent(scene, util, receiver, "正前方");
        AFNPonderSceneSupport.setLamp(scene, lamp, true);
        scene.overlay()
            .showLine(
                PonderPalette.GREEN,
                util.vector().centerOf(front),
                util.vector().centerOf(receiver),
                65
            );
        scene.effects().indicateRedstone(front);
        scene.effects().indicateRedstone(receiver);
        scene.overlay()
            .showText(60)
            .text("A transmitter directly in front is received at full strength")
            .pointAt(util.vector().centerOf(front))
            .placeNearTarget();
        scene.idle(70);
        // The label reports 15 for the head-on transmitter, and the diagonal case below reports 8;
        // together they give the worked contrast the angle text describes.
        AFNPonderSceneSupport.showLabel(
            scene,
            util.vector().topOf(receiver),
            40,
            "mailbox_received",
            "15",
            "正前方"
        );
        scene.idle(45);

        // Turns off the front transmitter, the receiver and the lamp. The front block stays
        // visible but inactive, so the next reception can only come from the angled sender.
        clearReception(scene, receiver, lamp, front);
        scene.world().showSection(util.select().position(angled), Direction.DOWN);
        installPair(scene, util, angled, first, second);
        AFNPonderSceneSupport.setMailboxContent(scene, util, angled, "左前方");
        scene.idle(15);
        AFNPonderSceneSupport.setMailboxState(scene, angled, MailboxMode.TRANSMIT, true);
        AFNPonderSceneSupport.setMailboxState(scene, receiver, MailboxMode.RECEIVE, true);
        AFNPonderSceneSupport.setMailboxContent(scene, util, receiver, "左前方");
        AFNPonderSceneSupport.setLamp(scene, lamp, true);
        scene.overlay()
            .showLine(
                PonderPalette.OUTPUT,
                util.vector().centerOf(angled),
                util.vector().centerOf(receiver),
                70
            );
        scene.overlay()
            .showText(70)
            .text("Signals arriving at a shallower angle are weakened before their content is selected")
            .attachKeyFrame()
            .pointAt(util.vector().centerOf(angled))
            .placeNearTarget();
        scene.idle(80);
        AFNPonderSceneSupport.showLabel(
            scene,
            util.vector().topOf(receiver),
            40,
            "mailbox_received",
            "8",
            "左前方"
        );
        scene.idle(45);

        clearReception(scene, receiver, lamp, angled);
        scene.world().showSection(util.select().position(behind), Direction.UP);
        installPair(scene, util, behind, first, second);
        // Only the transmitter is switched on here. The receiver is not set to RECEIVE, the lamp
        // stays dark and no content is written, which is how the scene shows a signal from behind
        // being ignored.
        AFNPonderSceneSupport.setMailboxState(scene, behind, MailboxMode.TRANSMIT, true);
        scene.overlay()
            .showOutline(
                PonderPalette.RED,
                "directional_behind",
                util.select().position(behind),
                65
            );
        scene.overlay()
            .showText(60)
            .text("Signals behind the receiver are ignored")
            .pointAt(util.vector().centerOf(behind))
            .placeNearTarget();
        scene.idle(70);

        scene.overlay()
            .showText(75)
            .text("It is receive-only; the strongest signal after attenuation supplies both redstone strength and channel content")
            .attachKeyFrame()
            .pointAt(util.vector().centerOf(receiver))
            .placeNearTarget();
        scene.idle(85);
        scene.overlay()
            .showText(65)
            .text("Its two slots use the same frequency matching rules as other channel devices")
            .pointAt(util.vector().topOf(receiver))
            .placeNearTarget();
        scene.idle(75);
    }

    /**
     * Uses a larger 11-wide plate and a smaller view scale than the directional scene; the far
     * transmitter sits near the plate's corner at (10,1,10).
     */
    public static void modulating(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("modulating_mailbox", "Receiving Signals by Distance");
        scene.configureBasePlate(0, 0, 11);
        scene.scaleSceneView(0.76F);
        scene.showBasePlate();
        scene.idle(10);

        // Distances from the receiver at (5,1,5): near is 3 blocks along z. Middle is 4 along x
        // and 3 along z, so 5 blocks in a straight line. Far is 5 along x and 5 along z, about
        // 7.07 blocks in a straight line.
        BlockPos receiver = util.grid().at(5, 1, 5);
        BlockPos lamp = util.grid().at(5, 1, 4);
        BlockPos near = util.grid().at(5, 1, 2);
        BlockPos middle = util.grid().at(1, 1, 2);
        BlockPos far = util.grid().at(10, 1, 10);
        ItemStack first = AFNPonderSceneSupport.board("hangar.range");
        ItemStack second = new ItemStack(Items.COPPER_INGOT);

        scene.world().showSection(util.select().fromTo(lamp, receiver), Direction.DOWN);
        installPair(scene, util, receiver, first, second);
        // Sets a minimum range of 3 and a maximum of 7, measured against the distances above. Near
        // sits at the minimum, middle is between the two, and far is just past the maximum. The
        // middle sender at 5 blocks is halfway from 3 to 7, and its label below reads 7 out of 15.
        AFNPonderSceneSupport.setMailboxRanges(scene, util, receiver, 3, 7);
        scene.idle(15);
        scene.overlay()
            .showText(65)
            .text("A Modulating Mailbox changes received strength according to transmitter distance")
            .attachKeyFrame()
            .pointAt(util.vector().centerOf(receiver))
            .placeNearTarget();
        scene.idle(75);
        // Shows a right-click with the mailbox item over the receiver to mark where the ranges are
        // configured; the ranges were already set above, so nothing changes in the world here.
        scene.overlay()
            .showControls(util.vector().topOf(receiver), Pointing.DOWN, 35)
            .withItem(new ItemStack(AFNItems.MODULATING_MAILBOX.get()))
            .rightClick();
        scene.idle(35);
        scene.overlay()
            .showText(65)
            .text("Its configuration sets a minimum and maximum reception range")
            .pointAt(util.vector().topOf(receiver))
            .placeNearTarget();
        scene.idle(75);

        scene.world().showSection(util.select().position(near), Direction.DOWN);
        installPair(scene, util, near, first, second);
        AFNPonderSceneSupport.setMailboxContent(scene, util, near, "近距");
        // Follows the same order as the directional cases: sender content, transmit on, receive
        // on, receiver content, lamp.
        AFNPonderSceneSupport.setMailboxState(scene, near, MailboxMode.TRANSMIT, true);
        AFNPonderSceneSupport.setMailboxState(scene, receiver, MailboxMode.RECEIVE, true);
        AFNPonderSceneSupport.setMailboxContent(scene, util, receiver, "近距");
        AFNPonderSceneSupport.setLamp(scene, lamp, true);
        scene.overlay()
            .showLine(
                PonderPalette.GREEN,
                util.vector().centerOf(near),
                util.vector().centerOf(receiver),
                60
            );
        scene.overlay()
            .showText(60)
            .text("Signals inside the minimum range retain their full strength")
            .pointAt(util.vector().centerOf(near))
            .placeNearTarget();
        scene.idle(70);

        // Clears the near case before the middle sender appears, so the label that follows belongs
        // to the middle transmitter alone.
        clearReception(scene, receiver, lamp, near);
        scene.world().showSection(util.select().position(middle), Direction.DOWN);
        installPair(scene, util, middle, first, second);
        AFNPonderSceneSupport.setMailboxContent(scene, util, middle, "中距");
        AFNPonderSceneSupport.setMailboxState(scene, middle, MailboxMode.TRANSMIT, true);
        AFNPonderSceneSupport.setMailboxState(scene, receiver, MailboxMode.RECEIVE, true);
        AFNPonderSceneSupport.setMailboxContent(scene, util, receiver, "中距");
        AFNPonderSceneSupport.setLamp(scene, lamp, true);
        scene.overlay()
            .showLine(
                PonderPalette.OUTPUT,
                util.vector().centerOf(middle),
                util.vector().centerOf(receiver),
                70
            );
        scene.overlay()
            .showText(70)
            .text("Between both ranges, strength falls in proportion to distance")
            .attachKeyFrame()
            .pointAt(util.vector().centerOf(middle))
            .placeNearTarget();
        scene.idle(80);
        AFNPonderSceneSupport.showLabel(
            scene,
            util.vector().topOf(receiver),
            40,
            "mailbox_received",
            "7",
            "中距"
        );
        scene.idle(45);

        clearReception(scene, receiver, lamp, middle);
        scene.world().showSection(util.select().position(far), Direction.UP);
        installPair(scene, util, far, first, second);
        // Only the far transmitter is powered; the receiver stays off and the lamp dark, matching
        // the out-of-range text.
        AFNPonderSceneSupport.setMailboxState(scene, far, MailboxMode.TRANSMIT, true);
        scene.overlay()
            .showOutline(PonderPalette.RED, "modulating_far", util.select().position(far), 65);
        scene.overlay()
            .showText(60)
            .text("Signals beyond the maximum range are not received")
            .pointAt(util.vector().centerOf(far))
            .placeNearTarget();
        scene.idle(70);

        scene.overlay()
            .showText(75)
            .text("The strongest signal after distance attenuation supplies both redstone strength and channel content")
            .attachKeyFrame()
            .pointAt(util.vector().centerOf(receiver))
            .placeNearTarget();
        scene.idle(85);
        scene.overlay()
            .showText(65)
            .text("Its two slots use the same frequency matching rules as other channel devices")
            .pointAt(util.vector().topOf(receiver))
            .placeNearTarget();
        scene.idle(75);
    }

    /**
     * Delegates entirely to LogisticsMailboxScenes.dispatch, so this entry point plays that scene
     * unchanged.
     */
    public static void logistics(SceneBuilder scene, SceneBuildingUtil util) {
        LogisticsMailboxScenes.dispatch(scene, util);
    }

    /**
     * Sets up a network block, a container with the mailbox directly beside it along z, and a
     * trigger and output placed to either side.
     */
    public static void stock(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("stock_mailbox", "Reporting Inventory to a Channel");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.86F);
        scene.showBasePlate();
        scene.idle(10);

        // Container at z 3 and mailbox at z 4 are adjacent, which the text's container attachment
        // refers to; the network block stands apart at (1,1,2).
        BlockPos network = util.grid().at(1, 1, 2);
        BlockPos container = util.grid().at(4, 1, 3);
        BlockPos mailbox = util.grid().at(4, 1, 4);
        BlockPos trigger = util.grid().at(1, 1, 5);
        BlockPos output = util.grid().at(7, 1, 5);

        scene.world().showSection(util.select().position(network), Direction.DOWN);
        scene.world().showSection(util.select().fromTo(container, mailbox), Direction.DOWN);
        scene.idle(15);
        scene.overlay()
            .showText(70)
            .text("Attach it to a container or tune it to a logistics network, then choose that detection source")
            .attachKeyFrame()
            .pointAt(util.vector().centerOf(mailbox))
            .placeNearTarget();
        scene.idle(80);
        // No idle follows this control hint, so its 35 ticks overlap the text shown next.
        scene.overlay()
            .showControls(util.vector().topOf(mailbox), Pointing.DOWN, 35)
            .withItem(new ItemStack(AFNItems.STOCK_MAILBOX.get()))
            .rightClick();
        scene.overlay()
            .showText(65)
            .text("Select the item types to inspect; an empty selection detects nothing")
            .pointAt(util.vector().centerOf(mailbox))
            .placeNearTarget();
        scene.idle(75);

        scene.world().showSection(util.select().position(trigger), Direction.DOWN);
        scene.world().showSection(util.select().position(output), Direction.DOWN);
        scene.overlay()
            .showLine(
                PonderPalette.OUTPUT,
                util.vector().centerOf(trigger),
                util.vector().centerOf(mailbox),
                40
            );
        scene.idle(20);
        // Sets POWERED on the block state directly, and the final false turns off block-change
        // particles. Nothing later in the scene sets it back to false.
        scene.world()
            .modifyBlock(
                mailbox,
                state -> state.setValue(StockMailboxBlock.POWERED, true),
                false
            );
        // The trigger-to-mailbox line (40 ticks), followed by the mailbox-to-output line (65
        // ticks), traces the request coming in and the signal going out.
        scene.overlay()
            .showLine(
                PonderPalette.GREEN,
                util.vector().centerOf(mailbox),
                util.vector().centerOf(output),
                65
            );
        scene.effects().indicateRedstone(mailbox);
        scene.overlay()
            .showText(80)
            .text("The GUI frequency activates a sample; the two visible model slots select its outgoing channel")
            .attachKeyFrame()
            .pointAt(util.vector().topOf(mailbox))
            .placeNearTarget();
        scene.idle(90);
        scene.overlay()
            .showText(80)
            .text("Periodic sending is also available, with Array, JSON or Map output; idle devices do not scan inventories")
            .pointAt(util.vector().centerOf(mailbox))
            .placeNearTarget();
        scene.idle(90);
    }

    /**
     * Installs the first stack with the flag true and the second with the flag false. Within a
     * scene every call passes the same two stacks, so the pairs on the receiver and all
     * transmitters match.
     */
    private static void installPair(
        SceneBuilder scene,
        SceneBuildingUtil util,
        BlockPos pos,
        ItemStack first,
        ItemStack second
    ) {
        AFNPonderSceneSupport.installMailboxFrequency(scene, util, pos, true, first);
        AFNPonderSceneSupport.installMailboxFrequency(scene, util, pos, false, second);
    }

    /**
     * Switches the sender off, then the receiver, then the lamp, undoing the reception set up for
     * one case. It does not hide the sender, which stays in the world.
     */
    private static void clearReception(
        SceneBuilder scene,
        BlockPos receiver,
        BlockPos lamp,
        BlockPos sender
    ) {
        AFNPonderSceneSupport.setMailboxState(scene, sender, MailboxMode.TRANSMIT, false);
        AFNPonderSceneSupport.setMailboxState(scene, receiver, MailboxMode.RECEIVE, false);
        AFNPonderSceneSupport.setLamp(scene, lamp, false);
    }
}
