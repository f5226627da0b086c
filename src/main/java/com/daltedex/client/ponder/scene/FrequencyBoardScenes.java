/*
 * Scripts four Ponder scenes that teach frequency boards by putting stacks in the two link slots
 * of a sender and a receiver, then either lighting a redstone lamp or outlining the receiver in
 * red. Each public scene builds its layout and then repeats one beat: install stacks through the
 * private install helpers, label both terminals, wait, play an outcome helper, explain it with
 * text, and reset. The outcome of every beat is written into the script and nothing here evaluates
 * the boards, so editing a board string without also switching between activateRouted and reject
 * leaves the animation showing the old result. Slots keep whatever was last installed, so later
 * beats depend on the stacks earlier beats left behind.
 */
package com.daltedex.client.ponder.scene;

import com.daltedex.data.AccessLevel;
import com.daltedex.data.FrequencyAlias;
import com.daltedex.data.FrequencyMatchMode;

import java.util.List;
import java.util.Map;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * General frequency syntax and terminal-pair matching explained through ordinary redstone output.
 */
public final class FrequencyBoardScenes {
    /**
     * Only static scene entry points exist, so the class is never instantiated.
     */
    private FrequencyBoardScenes() {
    }


    /**
     * Shortest scene: a lever at x=0 feeds a sender at x=1, and a receiver at x=4 drives a lamp
     * beside it at x=5, all on row z=3 of a 7-wide plate. Both first slots get the same 1.1 stack,
     * which makes this the matching case, so it shows only the direct activation, without dust or
     * any rejection.
     */
    public static void basics(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("frequency_board_basics", "Matching Frequencies");
        scene.configureBasePlate(0, 0, 7);
        BlockPos lever = util.grid().at(0, 1, 3);
        BlockPos sender = util.grid().at(1, 1, 3);
        BlockPos receiver = util.grid().at(4, 1, 3);
        BlockPos lamp = util.grid().at(5, 1, 3);
        // One stack object serves as both the sender and the receiver frequency; installFirst
        // hands it to two separate installLinkBoard calls.
        ItemStack frequency = AFNPonderSceneSupport.board("1.1");
        // Boards are installed before the plate and section are revealed, so the terminals already
        // carry their frequency when they first appear.
        installFirst(scene, util, sender, receiver, frequency, frequency);
        scene.showBasePlate();
        // fromTo(lever, lamp) spans x=0 to x=5 on a single row, so the lever, both terminals, the
        // gap between them and the lamp appear in one animation.
        scene.world().showSection(util.select().fromTo(lever, lamp), Direction.DOWN);
        scene.idle(15);
        // Both labels last 130 ticks. After the 25-tick wait, the 10-tick wait and the 55-tick lit
        // period (90 ticks in all), they stay up another 40 ticks, so the frequencies remain
        // readable while the lamp is on and after it goes off.
        scene.overlay().showText(130).text("Frequency: 1.1").attachKeyFrame()
                .pointAt(util.vector().topOf(sender)).placeNearTarget();
        scene.overlay().showText(130).text("Frequency: 1.1")
                .pointAt(util.vector().topOf(receiver)).placeNearTarget();
        scene.idle(25);
        // The click hint on the lever appears 10 ticks before activation, so the cause is shown
        // before its effect.
        scene.overlay().showControls(util.vector().topOf(lever), Pointing.DOWN, 30).rightClick();
        scene.idle(10);
        // The lamp stays lit for 55 ticks, then clearDirectPair flips the lever back. Both helpers
        // toggle the lever, so they must stay paired or the scene ends with the lever on.
        activateDirectPair(scene, util, lever, sender, receiver, lamp);
        scene.idle(55);
        clearDirectPair(scene, util, lever, sender, receiver, lamp);
        scene.idle(30);
    }

    /**
     * Uses one sender at x=1 and two receiver-dust-lamp rows, an upper row at z=2 and a lower row
     * at z=5, on a 9-wide plate scaled to 0.82 so both rows fit. Upper-row beats cover exact
     * layers and cross-layer response. Lower-row beats cover aliases and the OR and AND match
     * modes. The sender serves every beat, so each beat reinstalls its first slot.
     */
    public static void hierarchy(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("frequency_board_hierarchy", "Layers, Aliases, and Logic Modes");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.82F);
        scene.showBasePlate();
        scene.idle(10);
        BlockPos sender = util.grid().at(1, 1, 3);
        BlockPos upperReceiver = util.grid().at(5, 1, 2);
        BlockPos upperDust = util.grid().at(6, 1, 2);
        BlockPos upperLamp = util.grid().at(7, 1, 2);
        BlockPos lowerReceiver = util.grid().at(5, 1, 5);
        BlockPos lowerDust = util.grid().at(6, 1, 5);
        BlockPos lowerLamp = util.grid().at(7, 1, 5);
        // The sender and both rows are revealed separately, which leaves the plate between them
        // empty for the green connection line.
        scene.world().showSection(util.select().position(sender), Direction.DOWN);
        scene.world().showSection(util.select().fromTo(upperReceiver, upperLamp), Direction.DOWN);
        scene.world().showSection(util.select().fromTo(lowerReceiver, lowerLamp), Direction.DOWN);
        scene.idle(15);

        ItemStack exact = AFNPonderSceneSupport.board("1.1");
        // First beat, the literal baseline: identical 1.1 stacks in the first slots of the sender
        // and the upper receiver.
        installFirst(scene, util, sender, upperReceiver, exact, exact);
        // showLabel takes a label key plus the values to fill it. Each 40-tick label is followed
        // by a 45-tick idle, so the sender label is gone before the receiver label appears.
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 40, "primary_frequency", "1.1");
        scene.idle(45);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(upperReceiver), 40,
                "primary_frequency", "1.1");
        scene.idle(45);
        scene.overlay().showText(65)
                .text("Dots split a frequency into layers; 1.1 is a two-layer address")
                .attachKeyFrame().pointAt(util.vector().topOf(sender)).placeNearTarget();
        scene.idle(75);
        activateRouted(scene, util, sender, upperReceiver, upperDust, upperLamp);
        scene.overlay().showText(60).colored(PonderPalette.GREEN)
                .text("An exact 1.1 sender selector reaches the literal 1.1 receiver address")
                .pointAt(util.vector().topOf(upperLamp)).placeNearTarget();
        scene.idle(70);
        // Resets the upper row before the next beat. clearRouted waits 10 ticks itself, so the
        // following installs start on an unlit row.
        clearRouted(scene, sender, upperReceiver, upperDust, upperLamp);

        // The sender gets a one-layer address and the upper receiver gets a three-layer address
        // that begins with it, which is the shorter-parent case.
        ItemStack parentAddress = AFNPonderSceneSupport.board("仓库01");
        ItemStack childStrict = AFNPonderSceneSupport.board("仓库01.1室.大门");
        installFirst(scene, util, sender, upperReceiver, parentAddress, childStrict);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 45,
                "primary_frequency", "仓库01");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(upperReceiver), 45,
                "primary_frequency", "仓库01.1室.大门");
        scene.idle(50);
        // The red outline lasts 70 ticks, the same as the explanation text after it, so both
        // vanish together.
        reject(scene, util, upperReceiver, 70);
        scene.overlay().showText(70).colored(PonderPalette.RED)
                .text("Without cross-layer response, the deeper receiver 仓库01.1室.大门 rejects the shorter sender 仓库01")
                .attachKeyFrame().pointAt(util.vector().topOf(upperReceiver)).placeNearTarget();
        scene.idle(80);

        // The only difference from childStrict is the added true argument, with an empty final
        // argument, and the receiver label key below changes to primary_frequency_cross along with
        // it.
        ItemStack childCross = AFNPonderSceneSupport.board("仓库01.1室.大门", true, "");
        // Only the receiver's first slot is replaced. The sender still holds the one-layer parent
        // from the last beat, so the change in outcome comes from the receiver side alone.
        AFNPonderSceneSupport.installLinkBoard(scene, util, upperReceiver, true, childCross);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 45,
                "primary_frequency", "仓库01");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(upperReceiver), 45,
                "primary_frequency_cross", "仓库01.1室.大门");
        scene.idle(50);
        activateRouted(scene, util, sender, upperReceiver, upperDust, upperLamp);
        scene.overlay().showText(70).colored(PonderPalette.GREEN)
                .text("Enable cross-layer response on the deeper receiver to accept a shorter parent sender address")
                .pointAt(util.vector().topOf(upperReceiver)).placeNearTarget();
        scene.idle(80);
        clearRouted(scene, sender, upperReceiver, upperDust, upperLamp);
        scene.overlay().showText(65)
                .text("The cross-layer switch belongs to the receiving rule; enabling it only on a sender changes nothing")
                .pointAt(util.vector().topOf(sender)).placeNearTarget();
        scene.idle(75);

        // Receiver whose primary path differs from the sender's but which carries one enabled
        // alias equal to the sender's three-layer path, in OR mode.
        ItemStack aliasReceiver = AFNPonderSceneSupport.board("备用入口",
                List.of(new FrequencyAlias("仓库01.1室.大门", true)), FrequencyMatchMode.OR, false);
        // Moves to the lower row and reloads the sender with the three-layer childStrict stack, so
        // the receiver's alias, not its primary path, is what equals it.
        installFirst(scene, util, sender, lowerReceiver, childStrict, aliasReceiver);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 45,
                "primary_frequency", "仓库01.1室.大门");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(lowerReceiver), 45,
                "primary_alias_frequency", "备用入口", "仓库01.1室.大门");
        scene.idle(50);
        activateRouted(scene, util, sender, lowerReceiver, lowerDust, lowerLamp);
        scene.overlay().showText(65).colored(PonderPalette.GREEN)
                .text("Enabled aliases add complete receiving paths without replacing the primary frequency")
                .attachKeyFrame().pointAt(util.vector().topOf(lowerReceiver)).placeNearTarget();
        scene.idle(75);
        scene.overlay().showText(60)
                .text("OR is the default: matching the primary frequency or any enabled alias is enough")
                .pointAt(util.vector().topOf(lowerLamp)).placeNearTarget();
        scene.idle(70);
        clearRouted(scene, sender, lowerReceiver, lowerDust, lowerLamp);

        // AND receiver with a three-layer primary and one enabled two-layer alias. The sender
        // stack on the next line offers a single selector whose * covers only the primary, which
        // leaves the alias path uncovered.
        ItemStack andReceiver = AFNPonderSceneSupport.board("航站楼.一层.东门",
                List.of(new FrequencyAlias("员工.授权", true)), FrequencyMatchMode.AND, false);
        ItemStack oneSelector = AFNPonderSceneSupport.board("航站楼.一层.*");
        installFirst(scene, util, sender, lowerReceiver, oneSelector, andReceiver);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 50,
                "sender_selector", "航站楼.一层.*");
        scene.idle(55);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(lowerReceiver), 50,
                "primary_alias_and_frequency", "航站楼.一层.东门", "员工.授权");
        scene.idle(55);
        // The lower row's lamp is still off from the earlier clearRouted, so only the red outline
        // marks this rejection.
        reject(scene, util, lowerReceiver, 65);
        scene.overlay().showText(75).colored(PonderPalette.RED)
                .text("AND requires every receiver path—primary and enabled aliases—to be covered by a sender selector")
                .attachKeyFrame().pointAt(util.vector().topOf(lowerReceiver)).placeNearTarget();
        scene.idle(85);

        // Sender board whose primary selector and one enabled alias together cover both receiver
        // paths. The sender board uses OR, while the receiver keeps its AND mode.
        ItemStack bothSelectors = AFNPonderSceneSupport.board("航站楼.一层.*",
                List.of(new FrequencyAlias("员工.授权", true)), FrequencyMatchMode.OR, false);
        // Replaces only the sender's first slot and leaves the AND receiver from the last beat
        // untouched, so the one change is the added selector.
        AFNPonderSceneSupport.installLinkBoard(scene, util, sender, true, bothSelectors);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 50,
                "sender_selectors", "航站楼.一层.*", "员工.授权");
        scene.idle(55);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(lowerReceiver), 50,
                "primary_alias_and_frequency", "航站楼.一层.东门", "员工.授权");
        scene.idle(55);
        activateRouted(scene, util, sender, lowerReceiver, lowerDust, lowerLamp);
        scene.overlay().showText(70).colored(PonderPalette.GREEN)
                .text("Once the sender contributes selectors for both receiver addresses, the AND receiver activates")
                .pointAt(util.vector().topOf(lowerLamp)).placeNearTarget();
        scene.idle(80);
        scene.overlay().showText(70)
                .text("AND compares receiver paths with the sender's selector set; it never concatenates aliases")
                .pointAt(util.vector().of(3.5, 2.1, 4.0)).placeNearTarget();
        scene.idle(80);
    }

    /**
     * One sender and one receiver-dust-lamp row at z=3. Beats come in pairs: a pattern that
     * matches, then a swap of the receiver or the sender that breaks the match or restores it,
     * covering ?, character sets, *, **, and local ! exclusions.
     */
    public static void patterns(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("frequency_board_patterns", "Advanced Frequency Patterns");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.82F);
        scene.showBasePlate();
        scene.idle(10);
        BlockPos sender = util.grid().at(1, 1, 3);
        BlockPos receiver = util.grid().at(5, 1, 3);
        BlockPos dust = util.grid().at(6, 1, 3);
        BlockPos lamp = util.grid().at(7, 1, 3);
        scene.world().showSection(util.select().position(sender), Direction.DOWN);
        scene.world().showSection(util.select().fromTo(receiver, lamp), Direction.DOWN);
        scene.idle(15);

        // The sender's ? stands for the single character after door.0 in the literal receiver
        // door.07.
        installFirst(scene, util, sender, receiver, AFNPonderSceneSupport.board("door.0?"),
                AFNPonderSceneSupport.board("door.07"));
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 40,
                "sender_selector", "door.0?");
        scene.idle(45);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 40,
                "receiver_frequency", "door.07");
        scene.idle(45);
        activateRouted(scene, util, sender, receiver, dust, lamp);
        scene.overlay().showText(70)
                .text("Only sender expressions interpret patterns; receivers contribute literal address paths")
                .attachKeyFrame().pointAt(util.vector().topOf(sender)).placeNearTarget();
        scene.idle(80);
        scene.overlay().showText(65)
                .text("? consumes exactly one non-dot character, so sender selector door.0? reaches receiver door.07")
                .pointAt(util.vector().topOf(lamp)).placeNearTarget();
        scene.idle(75);
        clearRouted(scene, sender, receiver, dust, lamp);

        // Only the receiver is swapped, to a final layer with two characters after door.0. The
        // sender keeps door.0?, which isolates the one-character limit.
        AFNPonderSceneSupport.installLinkBoard(scene, util, receiver, true, AFNPonderSceneSupport.board("door.010"));
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 40,
                "sender_selector", "door.0?");
        scene.idle(45);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 40,
                "receiver_frequency", "door.010");
        scene.idle(45);
        reject(scene, util, receiver, 60);
        scene.overlay().showText(65).colored(PonderPalette.RED)
                .text("The same ? cannot consume 10 or cross a dot because that would require more than one character")
                .pointAt(util.vector().topOf(receiver)).placeNearTarget();
        scene.idle(75);

        // installFirst replaces both first slots to start the character-set pair.
        installFirst(scene, util, sender, receiver, AFNPonderSceneSupport.board("A380.CARGO.SECTION_[A-C]"),
                AFNPonderSceneSupport.board("A380.CARGO.SECTION_B"));
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 45,
                "sender_selector", "A380.CARGO.SECTION_[A-C]");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 45,
                "receiver_frequency", "A380.CARGO.SECTION_B");
        scene.idle(50);
        activateRouted(scene, util, sender, receiver, dust, lamp);
        scene.overlay().showText(70)
                .text("[A-C] also consumes one character, but restricts it to A, B, or C")
                .attachKeyFrame().pointAt(util.vector().topOf(sender)).placeNearTarget();
        scene.idle(80);
        clearRouted(scene, sender, receiver, dust, lamp);

        // The receiver is swapped to a section letter outside A-C, and the sender keeps its set.
        AFNPonderSceneSupport.installLinkBoard(scene, util, receiver, true, AFNPonderSceneSupport.board("A380.CARGO.SECTION_D"));
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 45,
                "sender_selector", "A380.CARGO.SECTION_[A-C]");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 45,
                "receiver_frequency", "A380.CARGO.SECTION_D");
        scene.idle(50);
        reject(scene, util, receiver, 60);
        scene.overlay().showText(65).colored(PonderPalette.RED)
                .text("SECTION_D is outside that set and is rejected")
                .pointAt(util.vector().topOf(receiver)).placeNearTarget();
        scene.idle(75);

        // * pair: the sender's third layer is *, and the receiver has exactly three layers.
        installFirst(scene, util, sender, receiver, AFNPonderSceneSupport.board("A380.CABIN.*"),
                AFNPonderSceneSupport.board("A380.CABIN.VIP"));
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 45,
                "sender_selector", "A380.CABIN.*");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 45,
                "receiver_frequency", "A380.CABIN.VIP");
        scene.idle(50);
        activateRouted(scene, util, sender, receiver, dust, lamp);
        scene.overlay().showText(70)
                .text("* consumes any number of characters, but only inside one dot-separated layer")
                .attachKeyFrame().pointAt(util.vector().topOf(sender)).placeNearTarget();
        scene.idle(80);
        clearRouted(scene, sender, receiver, dust, lamp);

        // The receiver gains a fourth layer. The sender's * still stands for only the third layer,
        // so nothing in the selector covers DOOR_1.
        AFNPonderSceneSupport.installLinkBoard(scene, util, receiver, true,
                AFNPonderSceneSupport.board("A380.CABIN.VIP.DOOR_1"));
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 45,
                "sender_selector", "A380.CABIN.*");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 45,
                "receiver_frequency", "A380.CABIN.VIP.DOOR_1");
        scene.idle(50);
        reject(scene, util, receiver, 65);
        scene.overlay().showText(70).colored(PonderPalette.RED)
                .text("A380.CABIN.* cannot swallow the extra .DOOR_1 layer")
                .pointAt(util.vector().topOf(receiver)).placeNearTarget();
        scene.idle(80);

        // This time the sender is swapped and the four-layer receiver is kept, so ** is shown as
        // the remedy for the rejection just displayed.
        AFNPonderSceneSupport.installLinkBoard(scene, util, sender, true, AFNPonderSceneSupport.board("A380.CABIN.**"));
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 45,
                "sender_selector", "A380.CABIN.**");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 45,
                "receiver_frequency", "A380.CABIN.VIP.DOOR_1");
        scene.idle(50);
        activateRouted(scene, util, sender, receiver, dust, lamp);
        scene.overlay().showText(70)
                .text("** as a complete layer may cross zero or more dot-separated layers")
                .attachKeyFrame().pointAt(util.vector().topOf(lamp)).placeNearTarget();
        scene.idle(80);
        clearRouted(scene, sender, receiver, dust, lamp);

        // Sender selector with a * third layer followed by a .! suffix that lists two exclusions.
        // It is first tried against a receiver whose third layer is one of the excluded values.
        ItemStack exclusion = AFNPonderSceneSupport.board("A380.CABIN.*.!VIP!CREW");
        installFirst(scene, util, sender, receiver, exclusion, AFNPonderSceneSupport.board("A380.CABIN.VIP"));
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 50,
                "sender_selector", "A380.CABIN.*.!VIP!CREW");
        scene.idle(55);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 50,
                "receiver_frequency", "A380.CABIN.VIP");
        scene.idle(55);
        // Here the syntax note comes before the outline, so the player reads how exclusions attach
        // before seeing the result.
        scene.overlay().showText(70)
                .text(".! attaches local exclusions to the previous patterned layer; *.!VIP!CREW keeps the broad match but rejects two values immediately")
                .attachKeyFrame().pointAt(util.vector().topOf(sender)).placeNearTarget();
        scene.idle(80);
        reject(scene, util, receiver, 65);
        scene.overlay().showText(65).colored(PonderPalette.RED)
                .text("VIP is rejected at the CABIN layer before its receiver branch needs any deeper search")
                .pointAt(util.vector().topOf(receiver)).placeNearTarget();
        scene.idle(75);

        // The receiver is swapped to a third-layer value that is in neither exclusion, and the
        // same sender is kept.
        AFNPonderSceneSupport.installLinkBoard(scene, util, receiver, true, AFNPonderSceneSupport.board("A380.CABIN.ECONOMY"));
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 50,
                "sender_selector", "A380.CABIN.*.!VIP!CREW");
        scene.idle(55);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 50,
                "receiver_frequency", "A380.CABIN.ECONOMY");
        scene.idle(55);
        activateRouted(scene, util, sender, receiver, dust, lamp);
        scene.overlay().showText(65).colored(PonderPalette.GREEN)
                .text("ECONOMY is absent from both local exclusions, so it remains inside the positive set")
                .pointAt(util.vector().topOf(lamp)).placeNearTarget();
        scene.idle(75);
        clearRouted(scene, sender, receiver, dust, lamp);

        // The closing notes change no boards. The point (4.5, 2.25, 1.0) sits above the plate on
        // the z=1 side of the row, away from the terminals, because the note covers the whole
        // grammar.
        scene.overlay().showText(80).colored(PonderPalette.RED)
                .text("In the local grammar, empty ! entries and exclusions attached to literals or ** are rejected, as are malformed *** and invalid character sets")
                .attachKeyFrame().pointAt(util.vector().of(4.5, 2.25, 1.0)).placeNearTarget();
        scene.idle(90);
        scene.overlay().showText(75)
                .text("These are bounded AFN matchers, not Java regular expressions, so no regex backtracking is used")
                .pointAt(util.vector().centerOf(sender)).placeNearTarget();
        scene.idle(85);
    }

    /**
     * Compares two-slot keys: plain items first, then boards, mixed keys, and authenticated boards
     * with owners and an ACL. Slot contents carry over between beats, so each beat's starting
     * state depends on the beat before. The comments below trace which stack sits in each slot.
     */
    public static void slotRules(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("frequency_board_slot_rules", "How the Two Terminal Slots Match");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.82F);
        scene.showBasePlate();
        scene.idle(10);
        BlockPos sender = util.grid().at(1, 1, 3);
        BlockPos receiver = util.grid().at(5, 1, 3);
        BlockPos dust = util.grid().at(6, 1, 3);
        BlockPos lamp = util.grid().at(7, 1, 3);
        scene.world().showSection(util.select().position(sender), Direction.DOWN);
        scene.world().showSection(util.select().fromTo(receiver, lamp), Direction.DOWN);
        scene.idle(15);

        // Ordinary items rather than boards, standing for the normal frequency keys that the next
        // text says keep their order.
        ItemStack iron = new ItemStack(Items.IRON_INGOT);
        ItemStack copper = new ItemStack(Items.COPPER_INGOT);
        // installBoth puts iron then copper in the sender and copper then iron in the receiver,
        // the same pair reversed.
        installBoth(scene, util, sender, receiver, iron, copper, copper, iron);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 45,
                "two_slot_frequency", "minecraft:iron_ingot", "minecraft:copper_ingot");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 45,
                "two_slot_frequency", "minecraft:copper_ingot", "minecraft:iron_ingot");
        scene.idle(50);
        reject(scene, util, receiver, 65);
        scene.overlay().showText(65).colored(PonderPalette.RED)
                .text("Two normal Create item frequencies retain their original order, so swapping them does not match")
                .attachKeyFrame().pointAt(util.vector().topOf(receiver)).placeNearTarget();
        scene.idle(75);

        ItemStack line = AFNPonderSceneSupport.board("生产线.一号");
        ItemStack shift = AFNPonderSceneSupport.board("班次.白班");
        // The same reversed layout, built from two boards instead of two items.
        installBoth(scene, util, sender, receiver, line, shift, shift, line);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 45,
                "two_slot_frequency", "生产线.一号", "班次.白班");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 45,
                "two_slot_frequency", "班次.白班", "生产线.一号");
        scene.idle(50);
        activateRouted(scene, util, sender, receiver, dust, lamp);
        scene.overlay().showText(65).colored(PonderPalette.GREEN)
                .text("When either key contains an AFN board, the complete two-slot pair may exchange positions")
                .pointAt(util.vector().topOf(lamp)).placeNearTarget();
        scene.idle(75);
        clearRouted(scene, sender, receiver, dust, lamp);

        // The receiver's second slot changes from 生产线.一号 to 班次.夜班. The receiver becomes (班次.白班,
        // 班次.夜班), the sender stays (生产线.一号, 班次.白班), and 生产线.一号 has no counterpart.
        AFNPonderSceneSupport.installLinkBoard(scene, util, receiver, false, AFNPonderSceneSupport.board("班次.夜班"));
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 45,
                "two_slot_frequency", "生产线.一号", "班次.白班");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 45,
                "two_slot_frequency", "班次.白班", "班次.夜班");
        scene.idle(50);
        reject(scene, util, receiver, 60);
        scene.overlay().showText(65).colored(PonderPalette.RED)
                .text("Position independence does not ignore content: every board path in the pair must still match")
                .pointAt(util.vector().topOf(receiver)).placeNearTarget();
        scene.idle(75);

        // These four steps build a crossed single-board layout in order. The sender's first slot
        // gets line again (it already held it), the sender's second slot is emptied, the
        // receiver's first slot (班次.白班) is emptied, and the receiver's second slot (班次.夜班) is
        // replaced with line. The result is sender (line, empty) against receiver (empty, line).
        AFNPonderSceneSupport.installLinkBoard(scene, util, sender, true, line);
        AFNPonderSceneSupport.clearLinkSlot(scene, util, sender, false);
        AFNPonderSceneSupport.clearLinkSlot(scene, util, receiver, true);
        AFNPonderSceneSupport.installLinkBoard(scene, util, receiver, false, line);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 45,
                "two_slot_frequency", "生产线.一号", "—");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 45,
                "two_slot_frequency", "—", "生产线.一号");
        scene.idle(50);
        activateRouted(scene, util, sender, receiver, dust, lamp);
        scene.overlay().showText(70).colored(PonderPalette.GREEN)
                .text("A single AFN board therefore works even when the two terminals place it in opposite slots")
                .attachKeyFrame().pointAt(util.vector().topOf(lamp)).placeNearTarget();
        scene.idle(80);
        clearRouted(scene, sender, receiver, dust, lamp);

        // Resets both terminals to a reversed mixed key: sender (line, iron), receiver (iron,
        // line).
        installBoth(scene, util, sender, receiver, line, iron, iron, line);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 45,
                "two_slot_frequency", "生产线.一号", "minecraft:iron_ingot");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 45,
                "two_slot_frequency", "minecraft:iron_ingot", "生产线.一号");
        scene.idle(50);
        activateRouted(scene, util, sender, receiver, dust, lamp);
        scene.overlay().showText(70).colored(PonderPalette.GREEN)
                .text("A mixed AFN-board and normal-item key may also exchange the complete pair")
                .pointAt(util.vector().topOf(receiver)).placeNearTarget();
        scene.idle(80);
        clearRouted(scene, sender, receiver, dust, lamp);

        // Only the sender's second slot changes, to copper. The board entries still pair up, but
        // the item entries no longer do.
        AFNPonderSceneSupport.installLinkBoard(scene, util, sender, false, copper);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 45,
                "two_slot_frequency", "生产线.一号", "minecraft:copper_ingot");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 45,
                "two_slot_frequency", "minecraft:iron_ingot", "生产线.一号");
        scene.idle(50);
        reject(scene, util, receiver, 65);
        scene.overlay().showText(70).colored(PonderPalette.RED)
                .text("Both mixed-key entries must match; the AFN board cannot hide a wrong normal Create frequency")
                .attachKeyFrame().pointAt(util.vector().topOf(sender)).placeNearTarget();
        scene.idle(80);

        ItemStack ordinary = AFNPonderSceneSupport.board("安全门.东侧");
        // Two-argument authBoard: an authenticated board for the same path as ordinary.
        // AFNPonderSceneSupport decides which owner it carries; the label below writes that owner
        // out.
        ItemStack aliceAuth = AFNPonderSceneSupport.authBoard("安全门.东侧", "");
        installFirst(scene, util, sender, receiver, aliceAuth, ordinary);
        // Empties both second slots, which still hold copper (sender) and line (receiver) from the
        // mixed-key beats. Without this, those stacks would remain part of the compared pair.
        clearSecond(scene, util, sender, receiver);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 45,
                "auth_frequency", "安全门.东侧", "站长 Alice");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 45,
                "primary_frequency", "安全门.东侧");
        scene.idle(50);
        activateRouted(scene, util, sender, receiver, dust, lamp);
        scene.overlay().showText(70).colored(PonderPalette.GREEN)
                .text("An ordinary receiver may accept an authenticated sender when their paths match; it does not impose an identity lock")
                .pointAt(util.vector().topOf(receiver)).placeNearTarget();
        scene.idle(80);
        clearRouted(scene, sender, receiver, dust, lamp);

        // The same two boards in the opposite terminals. The second slots are still empty from
        // clearSecond.
        installFirst(scene, util, sender, receiver, ordinary, aliceAuth);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 45,
                "primary_frequency", "安全门.东侧");
        scene.idle(50);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 45,
                "auth_frequency", "安全门.东侧", "站长 Alice");
        scene.idle(50);
        reject(scene, util, receiver, 70);
        scene.overlay().showText(75).colored(PonderPalette.RED)
                .text("The reverse is protected: an authenticated receiver rejects a sender that provides no authenticated Owner")
                .attachKeyFrame().pointAt(util.vector().topOf(receiver)).placeNearTarget();
        scene.idle(85);

        // Board for the same path that uses the visitor owner constant and its display name
        // instead of the default owner.
        ItemStack eveAuth = AFNPonderSceneSupport.authBoard("安全门.东侧", "",
                AFNPonderSceneSupport.VISITOR_EVE, "访客 Eve");
        // Receiver lock with an explicit owner and an ACL that grants the visitor constant READ,
        // plus a display-name map keyed by the same constant. The scene presents the visitor
        // sender as admitted through this ACL entry.
        ItemStack aliceAcl = AFNPonderSceneSupport.authBoard("安全门.东侧", "",
                AFNPonderSceneSupport.OWNER_ALICE, "站长 Alice",
                Map.of(AFNPonderSceneSupport.VISITOR_EVE, AccessLevel.READ),
                Map.of(AFNPonderSceneSupport.VISITOR_EVE, "访客 Eve"));
        installFirst(scene, util, sender, receiver, eveAuth, aliceAcl);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 50,
                "auth_frequency", "安全门.东侧", "访客 Eve");
        scene.idle(55);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 50,
                "auth_frequency", "安全门.东侧", "站长 Alice");
        scene.idle(55);
        activateRouted(scene, util, sender, receiver, dust, lamp);
        scene.overlay().showText(75).colored(PonderPalette.GREEN)
                .text("An authenticated sender passes when its Owner is the receiver Owner or appears in the receiver ACL")
                .pointAt(util.vector().topOf(lamp)).placeNearTarget();
        scene.idle(85);
        clearRouted(scene, sender, receiver, dust, lamp);

        // Adds a second authenticated lock in the receiver's second slot. It is built with the
        // two-argument form, so it gets no ACL argument. The sender's second slot gets a
        // visitor-owned board for the same path, which leaves one receiver lock that names only
        // its owner.
        ItemStack secondLock = AFNPonderSceneSupport.authBoard("区域.二级", "");
        AFNPonderSceneSupport.installLinkBoard(scene, util, receiver, false, secondLock);
        AFNPonderSceneSupport.installLinkBoard(scene, util, sender, false,
                AFNPonderSceneSupport.authBoard("区域.二级", "", AFNPonderSceneSupport.VISITOR_EVE, "访客 Eve"));
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(sender), 55,
                "two_slot_frequency", "安全门.东侧 / Eve", "区域.二级 / Eve");
        scene.idle(60);
        AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(receiver), 55,
                "two_slot_frequency", "安全门.东侧 / Alice", "区域.二级 / Alice");
        scene.idle(60);
        reject(scene, util, receiver, 65);
        scene.overlay().showText(75).colored(PonderPalette.RED)
                .text("With multiple authenticated receiver slots, one sender Owner must be admitted by every receiving lock")
                .attachKeyFrame().pointAt(util.vector().topOf(receiver)).placeNearTarget();
        scene.idle(85);
        // Points at a spot between the two terminals, because this note describes the order of the
        // whole check rather than one block.
        scene.overlay().showText(70)
                .text("The complete frequency pair is matched first; receiver-side authentication remains the final gate")
                .pointAt(util.vector().of(3.5, 2.0, 3.5)).placeNearTarget();
        scene.idle(80);
    }

    /**
     * Puts senderStack in the sender's first slot and receiverStack in the receiver's first slot.
     * Second slots are left as they were, so a beat that needs empty second slots must call
     * clearSecond, as slotRules does.
     */
    private static void installFirst(SceneBuilder scene, SceneBuildingUtil util, BlockPos sender,
                                     BlockPos receiver, ItemStack senderStack, ItemStack receiverStack) {
        AFNPonderSceneSupport.installLinkBoard(scene, util, sender, true, senderStack);
        AFNPonderSceneSupport.installLinkBoard(scene, util, receiver, true, receiverStack);
    }

    /**
     * Fills the first slots through installFirst, then the second slots with the false flag. The
     * argument order is sender first, sender second, receiver first, receiver second, so reversing
     * a pair means passing (a, b, b, a).
     */
    private static void installBoth(SceneBuilder scene, SceneBuildingUtil util, BlockPos sender,
                                    BlockPos receiver, ItemStack senderFirst, ItemStack senderSecond,
                                    ItemStack receiverFirst, ItemStack receiverSecond) {
        installFirst(scene, util, sender, receiver, senderFirst, receiverFirst);
        AFNPonderSceneSupport.installLinkBoard(scene, util, sender, false, senderSecond);
        AFNPonderSceneSupport.installLinkBoard(scene, util, receiver, false, receiverSecond);
    }

    /**
     * Empties the second slot of both terminals and leaves their first slots as installed.
     */
    private static void clearSecond(SceneBuilder scene, SceneBuildingUtil util, BlockPos sender, BlockPos receiver) {
        AFNPonderSceneSupport.clearLinkSlot(scene, util, sender, false);
        AFNPonderSceneSupport.clearLinkSlot(scene, util, receiver, false);
    }

    /**
     * Lever-driven success used only by basics. It toggles the lever, marks both links powered,
     * lights the lamp, draws a 50-tick green line between the terminals, and plays the redstone
     * and success effects. There is no dust step, because the lamp sits directly beside the
     * receiver.
     */
    private static void activateDirectPair(SceneBuilder scene, SceneBuildingUtil util,
                                           BlockPos lever, BlockPos sender, BlockPos receiver, BlockPos lamp) {
        scene.world().toggleRedstonePower(util.select().position(lever));
        AFNPonderSceneSupport.setLinkPowered(scene, sender, true);
        AFNPonderSceneSupport.setLinkPowered(scene, receiver, true);
        AFNPonderSceneSupport.setLamp(scene, lamp, true);
        // Raising both ends 0.35 above the block centres draws the line over the terminals rather
        // than through them.
        scene.overlay().showLine(PonderPalette.GREEN, util.vector().centerOf(sender).add(0, .35, 0),
                util.vector().centerOf(receiver).add(0, .35, 0), 50);
        scene.effects().indicateRedstone(lever);
        scene.effects().indicateSuccess(receiver);
        scene.effects().indicateRedstone(lamp);
    }

    /**
     * Reverses activateDirectPair and then waits 10 ticks. The lever is toggled, not set, so
     * calling this without a prior activation would switch the lever on.
     */
    private static void clearDirectPair(SceneBuilder scene, SceneBuildingUtil util,
                                        BlockPos lever, BlockPos sender, BlockPos receiver, BlockPos lamp) {
        scene.world().toggleRedstonePower(util.select().position(lever));
        AFNPonderSceneSupport.setLinkPowered(scene, sender, false);
        AFNPonderSceneSupport.setLinkPowered(scene, receiver, false);
        AFNPonderSceneSupport.setLamp(scene, lamp, false);
        scene.idle(10);
    }

    /**
     * Success display without a lever: powers both links, sets the dust to 15, the highest
     * redstone level, lights the lamp, and draws a 55-tick line. It resets nothing itself, so the
     * scenes follow it with clearRouted, except at the end of hierarchy.
     */
    private static void activateRouted(SceneBuilder scene, SceneBuildingUtil util,
                                       BlockPos sender, BlockPos receiver, BlockPos dust, BlockPos lamp) {
        AFNPonderSceneSupport.setLinkPowered(scene, sender, true);
        AFNPonderSceneSupport.setLinkPowered(scene, receiver, true);
        AFNPonderSceneSupport.setDust(scene, dust, 15);
        AFNPonderSceneSupport.setLamp(scene, lamp, true);
        scene.overlay().showLine(PonderPalette.GREEN, util.vector().centerOf(sender).add(0, .35, 0),
                util.vector().centerOf(receiver).add(0, .35, 0), 55);
        scene.effects().indicateSuccess(receiver);
        scene.effects().indicateRedstone(lamp);
    }

    /**
     * Undoes activateRouted by unpowering the links, setting the dust to 0, and turning the lamp
     * off, then waits 10 ticks. The installed boards stay in place for the next beat to reuse or
     * replace.
     */
    private static void clearRouted(SceneBuilder scene, BlockPos sender, BlockPos receiver, BlockPos dust, BlockPos lamp) {
        AFNPonderSceneSupport.setLinkPowered(scene, sender, false);
        AFNPonderSceneSupport.setLinkPowered(scene, receiver, false);
        AFNPonderSceneSupport.setDust(scene, dust, 0);
        AFNPonderSceneSupport.setLamp(scene, lamp, false);
        scene.idle(10);
    }

    /**
     * Failure marker: a red outline on the receiver for duration ticks, with nothing powered or
     * unpowered. Each call passes a new Object as the outline key, so outlines from separate calls
     * are kept apart.
     */
    private static void reject(SceneBuilder scene, SceneBuildingUtil util, BlockPos receiver, int duration) {
        scene.overlay().showOutline(PonderPalette.RED, new Object(), util.select().position(receiver), duration);
    }
}
