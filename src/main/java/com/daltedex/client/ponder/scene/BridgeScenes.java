/*
 * Builds two Ponder scenes for the adaptive bridge block. One grows a bridge screen from a single
 * block into a three-wide, two-tall panel. The other walks through channel activation, reception
 * by another bridge and by Create links, the secondary-frequency modes and the Synaxis rear ports.
 * Both scenes call configureScreen to rewrite connection flags and structure data for a rectangle
 * of bridge blocks before those blocks are shown, so they appear already joined. The idle calls
 * between overlays set the pacing, so each text or label gets time on screen before the next one
 * starts.
 */
package com.daltedex.client.ponder.scene;

import com.daltedex.bridge.AdaptiveBridgeBlock;
import com.daltedex.bridge.AdaptiveBridgeBlockEntity;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

/**
 * Bridge structure and channel-routing showcases.
 */
public final class BridgeScenes {
    /**
     * Only static scene builders live here, so the class is never instantiated.
     */
    private BridgeScenes() {}

    /** Structure expansion scene. */
    public static void expansion(SceneBuilder s, SceneBuildingUtil u) {
        s.title("bridge_expansion", "Expanding the AFN Bridge");
        // A 7×7 plate from the origin holds a screen at most three blocks wide, starting at x=2,
        // which fills x=2..4.
        s.configureBasePlate(0, 0, 7);
        s.showBasePlate();
        s.idle(10);

        // The navigation position is one block above primary at (2,2,3); it later becomes the
        // top-left corner of the 3×2 screen.
        BlockPos primary = u.grid().at(2, 1, 3);
        BlockPos navigation = primary.above();
        // A 1×1 screen gets x=0 and y=0 with width and height 1, so LEFT, RIGHT, TOP and BOTTOM
        // are all false: an isolated block.
        configureScreen(s, primary, Direction.SOUTH, 1, 1);
        s.world().showSection(u.select().position(primary), Direction.DOWN);
        s.idle(25);
        // The text points at the empty space above primary, where the upper row appears later in
        // the scene.
        s.overlay().showText(120)
                .text("Bridges can be expanded horizontally and vertically")
                .attachKeyFrame()
                .pointAt(u.vector().centerOf(navigation))
                .placeNearTarget();

        // Reconfiguring from primary with width 3 turns it into the left edge: x=0 gives
        // LEFT=false and RIGHT=true, x=1 gets both sides, and x=2 gets LEFT=true and RIGHT=false.
        configureScreen(s, primary, Direction.SOUTH, 3, 1);
        // The new blocks are configured before they slide in, so they never appear as separate
        // single screens.
        s.world().showSection(u.select().fromTo(primary.east(), primary.east(2)), Direction.WEST);
        s.idle(40);
        // The whole 3×2 rectangle is recomputed from navigation downward, so the primary row
        // becomes row y=1 and its TOP flags turn true, overwriting the earlier 3×1 settings.
        configureScreen(s, navigation, Direction.SOUTH, 3, 2);
        s.world().showSection(u.select().fromTo(navigation, navigation.east(2)), Direction.DOWN);
        s.idle(90);
    }


    /**
     * Walks a width×height rectangle whose top-left is start. x steps along
     * AdaptiveBridgeBlock.screenRightFor(facing) and y steps downward. Each block's flags say
     * whether a neighbour in the same rectangle lies on that side. For width 3 and height 2, block
     * x=1, y=1 gets LEFT, RIGHT and TOP true and BOTTOM false. A width or height of zero runs no
     * iterations and changes nothing.
     */
    private static void configureScreen(SceneBuilder s, BlockPos start, Direction facing, int width, int height) {
        Direction screenRight = AdaptiveBridgeBlock.screenRightFor(facing);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // below(y) makes rows grow downward, so start must be the top row of the screen.
                BlockPos position = start.relative(screenRight, x).below(y);
                // The loop counters change on each pass, so effectively final copies are needed
                // for the two lambdas below.
                final int localX = x;
                final int localY = y;
                s.world().modifyBlock(position, state -> state
                        .setValue(AdaptiveBridgeBlock.FACING, facing)
                        .setValue(AdaptiveBridgeBlock.LEFT, localX > 0)
                        .setValue(AdaptiveBridgeBlock.RIGHT, localX < width - 1)
                        .setValue(AdaptiveBridgeBlock.TOP, localY > 0)
                        .setValue(AdaptiveBridgeBlock.BOTTOM, localY < height - 1), false);
                // Each block entity stores its own offset together with the full size, so every
                // member of the rectangle records the same width and height.
                s.world().modifyBlockEntity(position, AdaptiveBridgeBlockEntity.class,
                        bridge -> bridge.setStructure(localX, localY, width, height));
            }
        }
    }


    /** Unified AFN sender versus Create receiver relationship. */
    public static void unifiedChannels(SceneBuilder s, SceneBuildingUtil u) {
        s.title("bridge_unified_channels", "Understanding AFN Bridge Channels");
        // The 11-block plate spans the sender at x=1..2 through the receivers at x=7..9. The 0.72
        // scale keeps that whole layout in view.
        s.configureBasePlate(0, 0, 11);
        s.scaleSceneView(0.72f);
        s.showBasePlate();
        s.idle(10);

        // The sender row lies at z=2, the Create link and lamp at z=6, and the unrelated link and
        // lamp at z=7, so each relationship is shown on its own strip.
        BlockPos senderLever = u.grid().at(1, 1, 2);
        BlockPos sender = u.grid().at(2, 1, 2);
        BlockPos afnReceiver = u.grid().at(7, 2, 2);
        BlockPos createReceiver = u.grid().at(8, 1, 6);
        BlockPos createLamp = u.grid().at(9, 1, 6);
        BlockPos inactiveReceiver = u.grid().at(3, 1, 7);
        BlockPos inactiveLamp = u.grid().at(4, 1, 7);

        // The active board carries the same frequency string that the sender's label lists, while
        // the second board uses a different frequency, so its link stays unpowered.
        ItemStack activeFrequency = AFNPonderSceneSupport.board("metro.line_1.gate");
        ItemStack inactiveFrequency = AFNPonderSceneSupport.board("metro.dashboard");
        ItemStack auth = AFNPonderSceneSupport.authBoard("metro.secure", "调度授权");

        configureScreen(s, sender, Direction.SOUTH, 1, 1);
        // afnReceiver at (7,2,2) is the top-left of a 2×2 screen, so its rows are y=2 and y=1; the
        // section shown later covers (7,1,2) to (8,2,2).
        configureScreen(s, afnReceiver, Direction.SOUTH, 2, 2);

        // The lever and the sender are revealed together because the lever is the local source
        // that activates the channel later.
        s.world().showSection(u.select().fromTo(senderLever, sender), Direction.DOWN);
        s.idle(15);
        s.overlay().showText(70)
                .text("AFN Bridges collect wireless routing, values, redstone, optional integrations, and a screen in one device")
                .attachKeyFrame()
                .pointAt(u.vector().centerOf(sender))
                .placeNearTarget();

        s.idle(80);
        // The hollow marker stands for the idle channel; after the lever is pulled, the label is
        // reissued with a filled marker.
        AFNPonderSceneSupport.showLabel(s, u.vector().topOf(sender), 90,
                "bridge_channel_definition", "Gate_01", "metro.line_1.gate", "NONE", "12.5", "○");
        s.idle(95);
        s.overlay().showText(80)
                .text("Every channel is one record: a name, primary frequency, optional secondary frequency, optional value, and activation state")
                .pointAt(u.vector().topOf(sender))
                .placeNearTarget();
        s.idle(95);
        // The red outline marks the sender as idle while its stored frequency and value are on
        // display.
        s.overlay().showOutline(PonderPalette.RED, "idle_channel", u.select().position(sender), 75);
        s.overlay().showText(70)
                .colored(PonderPalette.RED)
                .text("A stored frequency or value does not transmit by itself; an inactive channel remains silent")
                .attachKeyFrame()
                .pointAt(u.vector().centerOf(sender))
                .placeNearTarget();
        s.idle(80);

        // The click hint, the power toggle and the redstone pulses on both lever and sender all
        // happen on the same tick, so the activation reads as one event.
        s.overlay().showControls(u.vector().topOf(senderLever), Pointing.DOWN, 45).leftClick();
        s.world().toggleRedstonePower(u.select().position(senderLever));
        s.effects().indicateRedstone(senderLever);
        s.effects().indicateRedstone(sender);
        // The new label pairs strength 15 with the same value 12.5 shown in the definition label.
        AFNPonderSceneSupport.showLabel(s, u.vector().topOf(sender), 75,
                "bridge_channel_active", "15", "12.5", "●");
        s.idle(80);
        s.overlay().showText(75)
                .colored(PonderPalette.GREEN)
                .text("A local source—redstone, CC:T, or the Synaxis activation input—activates the channel; only then does the bridge send")
                .attachKeyFrame()
                .pointAt(u.vector().topOf(senderLever))
                .placeNearTarget();

        s.idle(90);
        s.world().showSection(u.select().fromTo(u.grid().at(7, 1, 2), u.grid().at(8, 2, 2)), Direction.DOWN);
        s.idle(15);
        // The line ends at (8,2,2.5), the middle of the receiver screen's upper row, and not at
        // the block position itself.
        s.overlay().showLine(PonderPalette.GREEN,
                u.vector().centerOf(sender).add(0, 0.35, 0),
                u.vector().of(8, 2, 2.5), 75);
        s.effects().indicateSuccess(afnReceiver);
        // The label sits at y=3.15 above that top row and shows strength and value together,
        // unlike the strength-only label on the Create link.
        AFNPonderSceneSupport.showLabel(s, u.vector().of(8.0, 3.15, 2.5), 75,
                "bridge_afn_payload", "15", "12.5");
        s.idle(80);
        s.overlay().showText(75)
                .colored(PonderPalette.GREEN)
                .text("A receiving AFN Bridge obtains the wireless strength and the optional channel value together")
                .attachKeyFrame()
                .pointAt(u.vector().of(8.0, 2.0, 2.5))
                .placeNearTarget();

        s.idle(90);
        s.world().showSection(u.select().fromTo(createReceiver, createLamp), Direction.DOWN);
        // The active board goes into one link slot and the other slot is cleared. The powered
        // state and the lamp are then set directly, so the scene shows the received signal without
        // running any simulation.
        AFNPonderSceneSupport.installLinkBoard(s, u, createReceiver, true, activeFrequency);
        AFNPonderSceneSupport.clearLinkSlot(s, u, createReceiver, false);
        AFNPonderSceneSupport.setLinkPowered(s, createReceiver, true);
        AFNPonderSceneSupport.setLamp(s, createLamp, true);
        s.overlay().showLine(PonderPalette.BLUE,
                u.vector().centerOf(sender).add(0, 0.25, 0),
                u.vector().centerOf(createReceiver).add(0, 0.25, 0), 75);
        s.effects().indicateRedstone(createReceiver);
        s.effects().indicateRedstone(createLamp);
        AFNPonderSceneSupport.showLabel(s, u.vector().topOf(createReceiver), 70,
                "bridge_create_payload", "15");
        s.idle(75);
        s.overlay().showText(75)
                .text("A normal Create Redstone Link remains compatible: it receives the strength, but has no channel-value interface")
                .attachKeyFrame()
                .pointAt(u.vector().topOf(createLamp))
                .placeNearTarget();

        s.idle(90);
        s.world().showSection(u.select().fromTo(inactiveReceiver, inactiveLamp), Direction.DOWN);
        // This link gets a board on a different frequency and is never powered, so its lamp stays
        // as placed.
        AFNPonderSceneSupport.installLinkBoard(s, u, inactiveReceiver, true, inactiveFrequency);
        AFNPonderSceneSupport.clearLinkSlot(s, u, inactiveReceiver, false);
        AFNPonderSceneSupport.showLabel(s, u.vector().topOf(inactiveReceiver), 65,
                "bridge_relay_target", "metro.dashboard");
        s.idle(70);
        // The red line starts at the receiving bridge, not at the sender, because it shows that
        // received signals are not passed on.
        s.overlay().showLine(PonderPalette.RED,
                u.vector().of(8.0, 2.0, 2.5),
                u.vector().centerOf(inactiveReceiver).add(0, 0.25, 0), 65);
        s.overlay().showOutline(PonderPalette.RED, "no_wireless_relay",
                u.select().fromTo(inactiveReceiver, inactiveLamp), 75);
        s.overlay().showText(75)
                .colored(PonderPalette.RED)
                .text("Wireless reception updates the receiving channel, but it never becomes an automatic retransmission source")
                .attachKeyFrame()
                .pointAt(u.vector().centerOf(inactiveLamp))
                .placeNearTarget();
        s.idle(90);
        s.overlay().showText(70)
                .text("To forward a result, explicitly configure another outgoing channel and activate it from a local source")
                .pointAt(u.vector().of(8.0, 2.0, 2.5))
                .placeNearTarget();

        s.idle(80);
        s.overlay().showText(70)
                .text("The optional secondary frequency has three modes: NONE, MANUAL, and AUTH")
                .attachKeyFrame()
                .pointAt(u.vector().centerOf(sender))
                .placeNearTarget();
        s.idle(80);
        // Each mode label reuses the key bridge_secondary_mode with a different mode and source
        // argument: no frequency, a typed frequency, then the board.
        AFNPonderSceneSupport.showLabel(s, u.vector().topOf(sender), 65,
                "bridge_secondary_mode", "NONE", "—");
        s.idle(70);
        s.overlay().showText(65)
                .text("NONE sends only the primary frequency")
                .pointAt(u.vector().topOf(sender))
                .placeNearTarget();
        s.idle(75);
        AFNPonderSceneSupport.showLabel(s, u.vector().topOf(sender), 70,
                "bridge_secondary_mode", "MANUAL", "metro.public");
        s.idle(75);
        s.overlay().showText(70)
                .text("MANUAL adds the ordinary secondary frequency entered in the channel configuration")
                .pointAt(u.vector().topOf(sender))
                .placeNearTarget();
        s.idle(80);
        // The auth board is shown as the held item while the AUTH label appears, linking the mode
        // to that item.
        s.overlay().showControls(u.vector().topOf(sender).add(0, 0.35, 0), Pointing.DOWN, 55).withItem(auth);
        AFNPonderSceneSupport.showLabel(s, u.vector().topOf(sender), 70,
                "bridge_secondary_mode", "AUTH", "AuthBoard");
        s.idle(75);
        s.overlay().showText(70)
                .text("AUTH takes its secondary frequency and identity from the valid Authentication Board associated with this bridge")
                .pointAt(u.vector().topOf(sender))
                .placeNearTarget();
        s.idle(80);
        s.overlay().showOutline(PonderPalette.RED, "missing_auth_board", u.select().position(sender), 75);
        s.overlay().showText(75)
                .colored(PonderPalette.RED)
                .text("If AUTH is selected without a valid board, the channel fails closed and sends nothing")
                .attachKeyFrame()
                .pointAt(u.vector().centerOf(sender))
                .placeNearTarget();

        s.idle(90);
        // Turning the camera 180 degrees brings the north side into view. z=2.05 sits just inside
        // the north face of the z=2 blocks, which is the back of a south-facing screen.
        s.rotateCameraY(180);
        s.idle(25);
        AFNPonderSceneSupport.showLabel(s, u.vector().of(8.0, 2.15, 2.05), 90,
                "bridge_synaxis_ports");
        s.idle(95);
        s.overlay().showText(75)
                .text("When Synaxis is installed, each channel can expose three independent rear-panel port roles")
                .attachKeyFrame()
                .pointAt(u.vector().of(8.0, 1.75, 2.05))
                .placeNearTarget();

        s.idle(90);
        // The activation and value-input outlines both wrap the receiver. They use separate keys,
        // so the second outline does not replace the first while both are on screen.
        s.overlay().showOutline(PonderPalette.GREEN, "synaxis_activation",
                u.select().position(afnReceiver), 70);
        // The three port texts point at x=7.55, 8.0 and 8.45, spaced left to right across the rear
        // of the two-wide screen.
        s.overlay().showText(70)
                .colored(PonderPalette.GREEN)
                .text("Activation input controls the local active state and strength; it does not write the channel value")
                .pointAt(u.vector().of(7.55, 1.55, 2.05))
                .placeNearTarget();
        s.idle(80);
        s.overlay().showOutline(PonderPalette.BLUE, "synaxis_value_input",
                u.select().position(afnReceiver), 70);
        s.overlay().showText(70)
                .colored(PonderPalette.BLUE)
                .text("Value input writes the optional channel value; writing a value alone does not activate wireless transmission")
                .pointAt(u.vector().of(8.0, 1.55, 2.05))
                .placeNearTarget();
        s.idle(80);
        s.overlay().showText(70)
                .text("Value output publishes the current optional value to Synaxis; it never acts as an activation input")
                .pointAt(u.vector().of(8.45, 1.55, 2.05))
                .placeNearTarget();

        s.idle(80);
        s.overlay().showText(80)
                .text("Separating activation, value input, and value output prevents data updates from accidentally becoming wireless pulses; without Synaxis, the bridge works normally")
                .attachKeyFrame()
                .pointAt(u.vector().of(8.0, 2.0, 2.5))
                .placeNearTarget();
        s.idle(90);
        // The remaining texts point at the receiver's centre because they describe how it settles
        // conflicts between overlapping senders.
        s.overlay().showText(75)
                .text("When wireless value sources overlap, the strongest value-bearing source wins; strength-only Create senders never erase a value")
                .attachKeyFrame()
                .pointAt(u.vector().of(8.0, 2.0, 2.5))
                .placeNearTarget();
        s.idle(85);
        s.overlay().showText(85)
                .text("Equal strength uses saved device and channel identities—not player UUIDs or activation order—so one source remains stable until it stops")
                .pointAt(u.vector().of(8.0, 2.0, 2.5))
                .placeNearTarget();
        s.idle(95);
    }

}
