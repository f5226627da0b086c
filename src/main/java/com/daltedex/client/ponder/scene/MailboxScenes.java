/*
 * Scripts four Ponder tutorial scenes for the Mailbox: relaying redstone, relaying text, reading
 * data from a neighbouring device, and writing received content into a sign, nixie tube or speed
 * controller. Each public method sets a title, lays the base plate through setup, reveals
 * sections, and then alternates world edits with the say and content helpers. The mailbox effects
 * are staged rather than simulated: receiver modes, stored content, the lamp and output speeds are
 * each set explicitly through AFNPonderSceneSupport or direct world edits. The say and content
 * helpers also advance the timeline by idling, so a change placed before a say call shows while
 * that text is visible.
 */
package com.daltedex.client.ponder.scene;

import com.daltedex.block.MailboxMode;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock;
import com.simibubi.create.content.kinetics.speedController.SpeedControllerBlock;
import com.simibubi.create.content.kinetics.speedController.SpeedControllerBlockEntity;
import com.simibubi.create.content.redstone.nixieTube.NixieTubeBlockEntity;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static scene builders and private helpers; the private constructor prevents
 * instances.
 */
public final class MailboxScenes {

	private MailboxScenes() {
	}

	/**
	 * Layout: lever at (1,1,4), sender at (2,1,3), receiver at (6,1,3) and the lamp just south of
	 * it at (6,1,4).
	 */
	public static void redstone(SceneBuilder scene, SceneBuildingUtil util) {
		scene.title("mailbox_redstone", "Relaying Redstone Wirelessly");
		setup(scene, 9, .9f);

		BlockPos lever = util.grid().at(1, 1, 4);
		BlockPos sender = util.grid().at(2, 1, 3);
		BlockPos receiver = util.grid().at(6, 1, 3);
		BlockPos lamp = receiver.south();

		// The box (1,1,3)–(2,1,4) covers both the sender and the lever beside it, so one section
		// reveals the whole input side.
		scene.world().showSection(util.select().fromTo(1, 1, 3, 2, 1, 4), Direction.DOWN);
		scene.world().showSection(util.select().fromTo(receiver, lamp), Direction.DOWN);
		scene.idle(20);

		say(scene, util.vector().centerOf(sender), 65, "Set one Mailbox to Send and the other to Receive to relay redstone wirelessly");
		installPair(scene, util, sender, receiver);
		say(scene, util.vector().topOf(receiver), 65, "Install matching frequency boards in both Mailboxes");

		scene.overlay().showControls(util.vector().topOf(lever), Pointing.DOWN, 30).rightClick();
		scene.idle(40);
		// The lever toggle alone drives nothing shown here; the next three calls set both mailbox
		// modes and the lamp so the relay appears to work.
		scene.world().toggleRedstonePower(util.select().position(lever));
		AFNPonderSceneSupport.setMailboxState(scene, sender, MailboxMode.TRANSMIT, true);
		AFNPonderSceneSupport.setMailboxState(scene, receiver, MailboxMode.RECEIVE, true);
		AFNPonderSceneSupport.setLamp(scene, lamp, true);
		// The line lasts 60 ticks and does not idle, so it stays drawn while the following say
		// text runs.
		wirelessLine(scene, util, sender, receiver);
		scene.effects().indicateRedstone(lamp);
		scene.addKeyframe();
		say(scene, util.vector().centerOf(lamp), 70, "Power the sender: the receiver outputs the same redstone strength and lights its attached lamp");

		// A second toggle returns the lever to off, and each staged effect is then reversed one by
		// one to match.
		scene.world().toggleRedstonePower(util.select().position(lever));
		AFNPonderSceneSupport.setMailboxState(scene, sender, MailboxMode.TRANSMIT, false);
		AFNPonderSceneSupport.setMailboxState(scene, receiver, MailboxMode.RECEIVE, false);
		AFNPonderSceneSupport.setLamp(scene, lamp, false);
		say(scene, util.vector().centerOf(lamp), 60, "When the wireless redstone signal is interrupted, the receiver output returns to zero and the lamp goes out");
	}

	/**
	 * Uses the same positions as the redstone scene, but the text itself is what gets relayed.
	 */
	public static void information(SceneBuilder scene, SceneBuildingUtil util) {
		scene.title("mailbox_information", "Sending Mailbox Content");
		setup(scene, 9, .9f);

		BlockPos lever = util.grid().at(1, 1, 4);
		BlockPos sender = util.grid().at(2, 1, 3);
		BlockPos receiver = util.grid().at(6, 1, 3);

		scene.world().showSection(util.select().fromTo(1, 1, 3, 2, 1, 4), Direction.DOWN);
		scene.world().showSection(util.select().fromTo(receiver, receiver.south()), Direction.DOWN);
		scene.idle(20);

		installPair(scene, util, sender, receiver);
		say(scene, util.vector().topOf(sender), 65, "A Mailbox sends text to receiving Mailboxes on the same frequency");
		scene.overlay().showControls(util.vector().topOf(sender), Pointing.DOWN, 30).whileSneaking().rightClick();
		scene.idle(40);
		say(scene, util.vector().topOf(sender), 65, "Sneak-right-click the sender, enter READY as its content, and confirm");
		// The content is stored before the label appears, so the block entity and the overlay
		// agree when content shows READY.
		AFNPonderSceneSupport.setMailboxContent(scene, util, sender, "READY");
		content(scene, util, sender, "READY");

		scene.world().toggleRedstonePower(util.select().position(lever));
		AFNPonderSceneSupport.setMailboxState(scene, sender, MailboxMode.TRANSMIT, true);
		AFNPonderSceneSupport.setMailboxState(scene, receiver, MailboxMode.RECEIVE, true);
		// The receiver's content is written directly to the same string; nothing copies it from
		// the sender in this scene.
		AFNPonderSceneSupport.setMailboxContent(scene, util, receiver, "READY");
		wirelessLine(scene, util, sender, receiver);
		scene.addKeyframe();
		say(scene, util.vector().topOf(receiver), 70, "Activate the sender with redstone: the receiving Mailbox stores the message READY");
		content(scene, util, receiver, "READY");

		scene.world().toggleRedstonePower(util.select().position(lever));
		AFNPonderSceneSupport.setMailboxState(scene, sender, MailboxMode.TRANSMIT, false);
		AFNPonderSceneSupport.setMailboxState(scene, receiver, MailboxMode.RECEIVE, false);
		say(scene, util.vector().topOf(receiver), 65, "When the wireless redstone signal is interrupted, the last received message remains stored; sneak-right-click to read it");
	}

	/**
	 * Wraps the plain builder in a CreateSceneBuilder to reach Create-specific world calls such as
	 * setKineticSpeed. The mailbox, source and inventory lie in a row along z at (3,1,2), (3,1,3)
	 * and (3,1,4). Each of the three device stages reuses this row.
	 */
	public static void automaticInput(SceneBuilder builder, SceneBuildingUtil util) {
		CreateSceneBuilder scene = new CreateSceneBuilder(builder);
		scene.title("mailbox_automatic_input", "Reading Device Data");
		setup(scene, 7, 1.1f);

		BlockPos mailbox = util.grid().at(3, 1, 2);
		BlockPos source = mailbox.south();
		BlockPos inventory = source.south();
		Selection workbench = util.select().fromTo(mailbox, inventory);

		// Slot 0 is filled before the section is shown, so the chest already holds the 32 ingots
		// the later reading reports.
		scene.world().modifyBlockEntity(inventory, ChestBlockEntity.class, chest -> chest.setItem(0, new ItemStack(Items.IRON_INGOT, 32)));
		scene.world().showSection(workbench, Direction.DOWN);
		scene.idle(20);

		say(scene, util.vector().centerOf(source), 70, "Attach the Mailbox to a Content Observer facing the chest");
		scene.overlay().showControls(util.vector().topOf(mailbox), Pointing.DOWN, 30).whileSneaking().rightClick();
		scene.idle(40);
		configureInput(scene, util, mailbox, "create:count_items");
		say(scene, util.vector().topOf(mailbox), 70, "Enable Automatic Read, then select the item-count reading in the source list");
		scene.overlay().showControls(util.vector().topOf(inventory), Pointing.DOWN, 35)
			.withItem(new ItemStack(Items.IRON_INGOT, 32));
		scene.idle(45);
		AFNPonderSceneSupport.setMailboxContent(scene, util, mailbox, "32");
		say(scene, util.vector().centerOf(source), 65, "The observer counts 32 iron ingots, so the Mailbox reads 32");
		content(scene, util, mailbox, "32");

		// Replaces slot 0 with a 64 stack, and the mailbox content is then set to "64" to match.
		scene.world().modifyBlockEntity(inventory, ChestBlockEntity.class, chest -> chest.setItem(0,
			new ItemStack(Items.IRON_INGOT, 64)));
		AFNPonderSceneSupport.setMailboxContent(scene, util, mailbox, "64");
		say(scene, util.vector().centerOf(inventory), 65, "When the chest holds 64 ingots, the next reading updates the content to 64");
		content(scene, util, mailbox, "64");

		// The row is hidden before its blocks are swapped and shown again afterwards, so the swap
		// from chest to speedometer and motor happens off screen.
		scene.world().hideSection(workbench, Direction.UP);
		scene.idle(25);
		scene.world().setBlock(source, AllBlocks.SPEEDOMETER.getDefaultState()
			.setValue(DirectionalBlock.FACING, Direction.WEST)
			.setValue(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE, false), false);
		scene.world().setBlock(inventory, AllBlocks.CREATIVE_MOTOR.getDefaultState()
			.setValue(DirectionalBlock.FACING, Direction.NORTH), false);
		// Each configureInput call overwrites the whole readings list, so the earlier item-count
		// reading does not carry over into this stage.
		configureInput(scene, util, mailbox, "create:kinetic_speed");
		// One selection spans the speedometer and the motor, giving both 32 so the displayed "32
		// RPM" matches.
		scene.world().setKineticSpeed(util.select().fromTo(source, inventory), 32.0f);
		scene.world().showSection(workbench, Direction.DOWN);
		scene.idle(20);
		scene.addKeyframe();
		say(scene, util.vector().centerOf(source), 70, "A Speedometer supplies its rotation speed; select the speed reading to read 32 RPM");
		AFNPonderSceneSupport.setMailboxContent(scene, util, mailbox, "32 RPM");
		content(scene, util, mailbox, "32 RPM");
		scene.world().setKineticSpeed(util.select().fromTo(source, inventory), 64.0f);
		AFNPonderSceneSupport.setMailboxContent(scene, util, mailbox, "64 RPM");
		say(scene, util.vector().centerOf(source), 65, "As the shaft accelerates, the Mailbox reading changes to 64 RPM");
		content(scene, util, mailbox, "64 RPM");

		scene.world().hideSection(workbench, Direction.UP);
		scene.idle(25);
		// The motor slot becomes air and only mailbox to source is re-shown, which leaves a
		// two-block row for the note block stage.
		scene.world().setBlock(inventory, Blocks.AIR.defaultBlockState(), false);
		// Note 12 is set here so the first reading shown, "12", matches the block state;
		// modifyBlock later changes it to 18.
		scene.world().setBlock(source, Blocks.NOTE_BLOCK.defaultBlockState().setValue(NoteBlock.NOTE, 12), false);
		configureInput(scene, util, mailbox, "create_afn:note_block");
		scene.world().showSection(util.select().fromTo(mailbox, source), Direction.DOWN);
		scene.idle(20);
		scene.addKeyframe();
		say(scene, util.vector().centerOf(source), 70, "A Note Block supplies its pitch as a number from 0 to 24; select the pitch reading");
		AFNPonderSceneSupport.setMailboxContent(scene, util, mailbox, "12");
		content(scene, util, mailbox, "12");
		scene.world().modifyBlock(source, state -> state.setValue(NoteBlock.NOTE, 18), false);
		AFNPonderSceneSupport.setMailboxContent(scene, util, mailbox, "18");
		say(scene, util.vector().centerOf(source), 65, "Retune the Note Block to 18: Automatic Read copies the new pitch into the Mailbox");
		content(scene, util, mailbox, "18");
		say(scene, util.vector().topOf(mailbox), 75,
			"The available readings depend on the attached device; one selection keeps its text, while several selections produce JSON");
	}

	/**
	 * Layout: mailbox at (2,1,3), target east at (3,1,3), motor at (3,1,1), input shaft at
	 * (3,1,2), cogwheel above the target at (3,2,3) and output shaft at (4,2,3). Only one
	 * receiving mailbox is used, and its frequency board is installed before anything is shown.
	 */
	public static void automaticOutput(SceneBuilder builder, SceneBuildingUtil util) {
		CreateSceneBuilder scene = new CreateSceneBuilder(builder);
		scene.title("mailbox_automatic_output", "Writing Content to Devices");
		setup(scene, 7, 1.1f);

		BlockPos mailbox = util.grid().at(2, 1, 3);
		BlockPos target = mailbox.east();
		BlockPos motor = target.north(2);
		BlockPos inputShaft = target.north();
		BlockPos cogwheel = target.above();
		BlockPos outputShaft = cogwheel.east();
		Selection workbench = util.select().fromTo(mailbox, target);
		AFNPonderSceneSupport.installMailboxFrequency(scene, util, mailbox, true, AFNPonderSceneSupport.board("factory.mail"));
		scene.world().showSection(workbench, Direction.DOWN);
		scene.idle(20);

		scene.overlay().showControls(util.vector().topOf(mailbox), Pointing.DOWN, 30).whileSneaking().rightClick();
		scene.idle(40);
		// Sets the mailbox's automation to "output", mirroring the "input" value that
		// configureInput writes.
		AFNPonderSceneSupport.setMailboxAutomation(scene, util, mailbox, "output");
		say(scene, util.vector().topOf(mailbox), 75, "Attach the receiving Mailbox to the destination and enable Automatic Output; received content is written into that device");
		AFNPonderSceneSupport.setMailboxState(scene, mailbox, MailboxMode.RECEIVE, true);
		AFNPonderSceneSupport.setMailboxContent(scene, util, mailbox, "READY");
		content(scene, util, mailbox, "READY");
		// Each received string is copied onto the sign by writeSign straight after the mailbox
		// content is set, keeping the two in step for READY and then STOP.
		writeSign(scene, target, "READY");
		scene.effects().indicateSuccess(target);
		say(scene, util.vector().blockSurface(target, Direction.NORTH), 65,
			"A Sign accepts text: the received message READY appears on its front");
		AFNPonderSceneSupport.setMailboxContent(scene, util, mailbox, "STOP");
		writeSign(scene, target, "STOP");
		say(scene, util.vector().blockSurface(target, Direction.NORTH), 65,
			"Receive STOP next, and the Sign updates to STOP");

		scene.world().hideSection(workbench, Direction.UP);
		scene.idle(25);
		// The sign is swapped for a north-facing orange nixie tube while the row is hidden; the
		// mailbox keeps its output setting.
		scene.world().setBlock(target,
			AllBlocks.ORANGE_NIXIE_TUBE.getDefaultState()
				.setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH),
			false);
		scene.world().showSection(workbench, Direction.DOWN);
		scene.idle(20);
		scene.addKeyframe();
		AFNPonderSceneSupport.setMailboxContent(scene, util, mailbox, "42");
		content(scene, util, mailbox, "42");
		// Starting at index 0, the two-character value fills the tube's display as the two digits
		// the text describes.
		scene.world().modifyBlockEntity(target, NixieTubeBlockEntity.class, tube -> tube.displayCustomText("42", 0));
		scene.effects().indicateSuccess(target);
		say(scene, util.vector().blockSurface(target, Direction.NORTH), 70,
			"A Nixie Tube accepts display text too; the received value 42 appears as two digits");

		scene.world().hideSection(workbench, Direction.UP);
		scene.idle(25);
		// The controller's Z axis lines up with the north–south shaft run from the motor at
		// (3,1,1) through (3,1,2).
		scene.world().setBlock(target,
			AllBlocks.ROTATION_SPEED_CONTROLLER.getDefaultState()
				.setValue(SpeedControllerBlock.HORIZONTAL_AXIS, Direction.Axis.Z),
			false);
		scene.world().setBlock(motor, AllBlocks.CREATIVE_MOTOR.getDefaultState()
			.setValue(DirectionalBlock.FACING, Direction.SOUTH), false);
		scene.world().setBlock(inputShaft, AllBlocks.SHAFT.getDefaultState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z), false);
		scene.world().setBlock(cogwheel, AllBlocks.LARGE_COGWHEEL.getDefaultState()
			.setValue(RotatedPillarBlock.AXIS, Direction.Axis.X), false);
		scene.world().setBlock(outputShaft, AllBlocks.SHAFT.getDefaultState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X), false);
		// Runs after the cogwheel above has been placed, so the controller is updated with its
		// final neighbour already present.
		scene.world().modifyBlockEntity(target, SpeedControllerBlockEntity.class, SpeedControllerBlockEntity::updateBracket);
		// fromTo(motor, target) covers (3,1,1) to (3,1,3): motor, input shaft and controller all
		// get 32, the input side of the setup.
		scene.world().setKineticSpeed(util.select().fromTo(motor, target), 32.0f);
		scene.world().showSection(workbench, Direction.DOWN);
		scene.world().showSection(util.select().fromTo(motor, inputShaft), Direction.DOWN);
		scene.world().showSection(util.select().fromTo(cogwheel, outputShaft), Direction.DOWN);
		scene.idle(20);
		scene.addKeyframe();
		AFNPonderSceneSupport.setMailboxContent(scene, util, mailbox, "64");
		content(scene, util, mailbox, "64");
		// Only the cogwheel and output shaft take the new value; the input run is set back to 32,
		// so for example 64 on the target gives 64 out with 32 in.
		scene.world().modifyBlockEntity(target, SpeedControllerBlockEntity.class, controller -> controller.targetSpeed.setValue(64));
		scene.world().setKineticSpeed(util.select().fromTo(motor, target), 32.0f);
		scene.world().setKineticSpeed(util.select().fromTo(cogwheel, outputShaft), 64.0f);
		scene.effects().rotationSpeedIndicator(cogwheel);
		scene.effects().indicateSuccess(target);
		say(scene, util.vector().centerOf(cogwheel), 90,
			"The Creative Motor supplies power, with a large cogwheel seated above the controller; receiving 64 sets the output shaft to 64 RPM");
		AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(target), 50, "mailbox_target_speed", "64");
		scene.idle(60);

		// The negative target reverses the output: the cogwheel and output shaft get -32 while the
		// input run stays at 32.
		AFNPonderSceneSupport.setMailboxContent(scene, util, mailbox, "-32");
		scene.world().modifyBlockEntity(target, SpeedControllerBlockEntity.class, controller -> controller.targetSpeed.setValue(-32));
		scene.world().setKineticSpeed(util.select().fromTo(motor, target), 32.0f);
		scene.world().setKineticSpeed(util.select().fromTo(cogwheel, outputShaft), -32.0f);
		scene.effects().rotationSpeedIndicator(cogwheel);
		say(scene, util.vector().centerOf(outputShaft), 75,
			"Receiving -32 reverses the output shaft at 32 RPM; the Creative Motor keeps its original input speed");
		AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(target), 50, "mailbox_target_speed", "-32");
		scene.idle(60);
	}

	/**
	 * Configures a size-by-size base plate from (0,0), scales the view, shows the plate and idles
	 * 10 ticks before any scene step.
	 */
	private static void setup(SceneBuilder scene, int size, float scale) {
		scene.configureBasePlate(0, 0, size);
		scene.scaleSceneView(scale);
		scene.showBasePlate();
		scene.idle(10);
	}

	/**
	 * Idles for the text duration plus 15 ticks, so a 65-tick message holds the timeline for 80
	 * ticks before the next step.
	 */
	private static void say(SceneBuilder scene, Vec3 target, int duration, String text) {
		scene.overlay().showText(duration).text(text).pointAt(target).placeNearTarget();
		scene.idle(duration + 15);
	}

	/**
	 * The label lasts 45 ticks but the idle is 60, leaving a 15-tick pause after it fades.
	 */
	private static void content(SceneBuilder scene, SceneBuildingUtil util, BlockPos mailbox, String value) {
		AFNPonderSceneSupport.showLabel(scene, util.vector().topOf(mailbox), 45, "mailbox_content", value);
		scene.idle(60);
	}

	/**
	 * Both mailboxes receive the same board stack, so their frequencies match and the pair can
	 * communicate in the scene.
	 */
	private static void installPair(SceneBuilder scene, SceneBuildingUtil util, BlockPos sender, BlockPos receiver) {
		ItemStack board = AFNPonderSceneSupport.board("factory.mail");
		AFNPonderSceneSupport.installMailboxFrequency(scene, util, sender, true, board);
		AFNPonderSceneSupport.installMailboxFrequency(scene, util, receiver, true, board);
	}

	private static void wirelessLine(SceneBuilder scene, SceneBuildingUtil util, BlockPos sender, BlockPos receiver) {
		scene.overlay().showLine(PonderPalette.GREEN, util.vector().centerOf(sender).add(0, .35, 0), util.vector().centerOf(receiver).add(0, .35, 0), 60);
	}

	// Switches the mailbox to automatic input with a single reading from the given source
	private static void configureInput(SceneBuilder scene, SceneBuildingUtil util, BlockPos mailbox, String source) {
		// Writes into the block entity's NBT: MailboxAutomation becomes "input", and
		// MailboxSourceReadings is replaced by a list holding one compound with the source id and
		// Mode 0.
		scene.world().modifyBlockEntityNBT(util.select().position(mailbox), MailboxBlockEntity.class, nbt -> {
			nbt.putString("MailboxAutomation", "input");
			CompoundTag reading = new CompoundTag();
			reading.putString("Source", source);
			reading.putInt("Mode", 0);
			ListTag readings = new ListTag();
			readings.add(reading);
			nbt.put("MailboxSourceReadings", readings);
		});
	}

	/**
	 * Replaces the front text with a copy whose first line is the given string and whose glowing
	 * flag is set; the final true argument targets the front side.
	 */
	private static void writeSign(SceneBuilder scene, BlockPos target, String text) {
		scene.world().modifyBlockEntity(target, SignBlockEntity.class, sign -> sign.setText(
			sign.getFrontText().setMessage(0, Component.literal(text)).setHasGlowingText(true), true));
	}
}
