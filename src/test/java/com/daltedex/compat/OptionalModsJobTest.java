/*
 * Declares a set of optional mods present, then places their blocks in one server level. It checks
 * two things through that mod support: machine-config text writes reach each block, and the
 * display sources attached to each block give the expected text on a Display Link set on top.
 * Further tests send a wireless payload through a panel link entry to a display module, and open a
 * wallet worn in a Curios belt slot.
 */
package com.daltedex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.navigation.NavigationGoggleTelemetry;
import ace.flight.navigation.NavigationGoggleTelemetry.Phase;
import ace.flight.navigation.NavigationGoggleTelemetry.ProgressKind;
import ace.flight.registry.FlightControlRegistry;
import com.daltedex.AFNItems;
import com.daltedex.compat.dashpanels.AFNDisplayModule;
import com.daltedex.compat.dashpanels.DashpanelsCompat;
import com.daltedex.compat.dashpanels.PanelLinkPayloads;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.network.AFNWirelessValue;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hlysine.create_connected.ConnectedRegistry;
import com.jesz.createdieselgenerators.content.burner.BurnerBlockEntity;
import com.jesz.createdieselgenerators.content.diesel_engine.normal.DieselEngineBlockEntity;
import com.jesz.createdieselgenerators.registry.DieselRegistry;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import dev.eriksonn.aeronautics.index.AeroBlockEntityTypes;
import dev.ryanhcode.offroad.index.OffroadBlockEntityTypes;
import dev.simulated_team.simulated.content.blocks.nameplate.NameplateBlockEntity;
import dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity;
import dev.simulated_team.simulated.index.SimBlockEntityTypes;
import java.util.List;
import java.util.UUID;
import moth.boxxed.panels.compat.create.panel_link.ModuleLinkEntries;
import moth.boxxed.panels.compat.create.panel_link.PanelLinkBlockEntity;
import moth.boxxed.panels.content.panel.PanelBlock;
import moth.boxxed.panels.content.panel.PanelBlockEntity;
import com.daltedex.machineconfig.MachineConfigService;
import com.daltedex.menu.TicketStorageMenu;
import com.daltedex.network.OpenBeltWalletPayload;
import com.daltedex.testing.AfnGame;
import com.github.tartaricacid.netmusic.tileentity.TileEntityBigMegaphone;
import com.github.tartaricacid.netmusic.tileentity.TileEntityMusicPlayer;
import com.george_vi.electroenergetics.content.transmission_distribution.hv_switch.HVSwitchBlockEntity;
import com.george_vi.electroenergetics.content.transmission_distribution.hv_switch.HVSwitchDevice;
import com.george_vi.electroenergetics.devices.device.DevicesSavedData;
import com.george_vi.electroenergetics.registry.ElectroRegistry;
import com.happysg.radar.block.arad.jammer.JammerBlockEntity;
import com.happysg.radar.block.arad.rwr.RadarWarningReceiverBlockEntity;
import com.happysg.radar.block.arad.rwr.RwrRadarContact;
import com.happysg.radar.block.radar.bearing.RadarBearingBlockEntity;
import com.happysg.radar.block.radar.sonar.bearing.SonarBearingBlockEntity;
import com.happysg.radar.registry.ModRegistry;
import com.mrh0.createaddition.blocks.electric_motor.ElectricMotorBlockEntity;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlock;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import dev.propulsionteam.propulsionsimulated.content.platinum.CoralGeneratorBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.redstone_transmission.RedstoneTransmissionBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.redstone_transmission.RedstoneTransmissionBlockEntity.TransmissionMode;
import dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.registry.PropulsionRegistry;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.index.CBCRegistry;
import top.theillusivec4.curios.api.CuriosApi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** With the optional mods declared present, their blocks read through the mod's display sources and take machine-config writes, and a panel module shows what its panel link receives. */
class OptionalModsJobTest {
    static {
        // Runs in the static initialiser, before any instance field, so the mod list is in place
        // before AfnGame.level() below is called.
        System.setProperty("fml.mods", "createbigcannons@5.9.0,create_flight_control@1.0.0,createpropulsion@1.0.0,electroenergetics@1.0.0,"
                + "createdieselgenerators@2.0.0,simulated@1.0.0,aeronautics@1.0.0,offroad@1.0.0,create_connected@1.0.0,createaddition@1.3.0,netmusic@1.0.0,create_radar@5.0.0,"
                + "curios@9.0.0,sable@1.0.0,dashpanels@1.0.0,createimp@1.4.0,synaxis@1.0.0");
    }

    /**
     * JUnit builds a new instance for each test method by default, so this is read once per test.
     * The tests use separate z rows (40, 50, 70 and so on) and x steps of 4, so their blocks and
     * the Display Links placed above them do not meet.
     */
    private final ServerLevel level = AfnGame.level();

    @Test
    void displaySourcesReadThrusterCannonMountRadarAndMusicPlayer() {
        BlockPos thruster = place(PropulsionRegistry.THRUSTER, new BlockPos(0, 64, 40));
        // The redstone block on the east side powers the thruster, and the thrust expected below
        // is read with that power applied.
        level.setBlock(thruster.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        BlockPos mount = place(CBCRegistry.CANNON_MOUNT_BLOCK, new BlockPos(4, 64, 40));
        ((CannonMountBlockEntity) level.getBlockEntity(mount)).setAngles(90f, 12.5f);
        BlockPos radar = place(ModRegistry.RADAR_BEARING_BLOCK, new BlockPos(8, 64, 40));
        ((RadarBearingBlockEntity) level.getBlockEntity(radar)).setRange(250f);
        BlockPos player = place(TileEntityMusicPlayer.BLOCK, new BlockPos(12, 64, 40));
        ((TileEntityMusicPlayer) level.getBlockEntity(player)).setPlay(true);

        assertEquals("1000.0", shown(thruster, "propulsion_thrust"));
        assertEquals("12.5", shown(mount, "cannon_mount_pitch"));
        // Sources format numbers differently: the thrust shows "1000.0", while the radar range set
        // as 250f shows "250" with no decimal part.
        assertEquals("250", shown(radar, "radar_range"));
        assertEquals("true", shown(player, "music_player_playing"));
    }

    @Test
    void machineConfigWritesReachTheMotorAndTheResistorReadsBack() {
        BlockPos motor = place(ElectricMotorBlockEntity.BLOCK, new BlockPos(0, 64, 50));
        // Machine writes are text of the form "name value", and the motor's generated speed then
        // equals the written number.
        writeFromWest(motor, "speed 128");
        assertEquals(128f, ((ElectricMotorBlockEntity) level.getBlockEntity(motor)).getGeneratedSpeed());
        BlockPos resistor = place(ElectroRegistry.RESISTOR_BLOCK, new BlockPos(4, 64, 50));
        // The resistor is read back through its display source, so one value passes through both
        // the write path and the read path.
        writeFromWest(resistor, "resistance 2.5");
        assertEquals("2.5", shown(resistor, "electro_resistor_resistance"));
    }

    @Test
    void fixedMountDieselEngineNavTableAndFlightTerminalRead() {
        BlockPos fixed = place(CBCRegistry.FIXED_CANNON_MOUNT_BLOCK, new BlockPos(0, 64, 70));
        // The fixed mount is set by a write and read back through its yaw source.
        writeFromWest(fixed, "yaw 30");
        BlockPos engine = place(DieselRegistry.DIESEL_ENGINE_BLOCK, new BlockPos(4, 64, 70));
        ((DieselEngineBlockEntity) level.getBlockEntity(engine)).setRunning(64f, 8f);
        BlockPos table = place(NavTableBlockEntity.BLOCK, new BlockPos(8, 64, 70));
        ((NavTableBlockEntity) level.getBlockEntity(table)).setTarget(new Vec3(100, 80, -20));
        BlockPos terminal = place(NavigationTerminalBlockEntity.BLOCK, new BlockPos(12, 64, 70));
        ((NavigationTerminalBlockEntity) level.getBlockEntity(terminal))
                .setNavigation(new NavigationGoggleTelemetry(true, Phase.RUNNING, 2, 5, ProgressKind.DISTANCE, 40), new Vec3(1, 2, 3));

        assertEquals("30", shown(fixed, "fixed_cannon_yaw"));
        assertEquals("64", shown(engine, "diesel_engine_speed"));
        // The target vector is shown as comma-joined whole numbers: 100, 80, -20 becomes
        // "100,80,-20".
        assertEquals("100,80,-20", shown(table, "navigation_table_target"));
        // The waypoint source reports the third telemetry argument, 2.
        assertEquals("2", shown(terminal, "flight_navigation_waypoint"));
    }

    @Test
    void machineConfigWritesReachCreateConnectedAndFlightControlBlocks() {
        // The first of the type's valid blocks is placed.
        BlockPos bridge = place(ConnectedRegistry.KINETIC_BRIDGE.getValidBlocks().iterator().next(), new BlockPos(0, 64, 80));
        // A bare number with no name sets the block's scroll value directly.
        writeFromWest(bridge, "16");
        assertEquals(16, BlockEntityBehaviour.get(level.getBlockEntity(bridge), ScrollValueBehaviour.TYPE).getValue());
        BlockPos hold = place(FlightControlRegistry.ALTITUDE_HOLD.getValidBlocks().iterator().next(), new BlockPos(4, 64, 80));
        writeFromWest(hold, "altitude 120");
        AltitudeHoldBlockEntity altitude = (AltitudeHoldBlockEntity) level.getBlockEntity(hold);
        // One write both stores the preset altitude and marks it as set.
        assertEquals(120.0, altitude.presetAltitude);
        assertTrue(altitude.hasSetAltitude);
    }

    @Test
    void aPanelLinkEntryHandsItsPayloadToTheNamedDisplayModuleOnThePanel() {
        BlockPos at = place(PanelBlock.PANEL, new BlockPos(0, 64, 90));
        PanelBlockEntity panel = (PanelBlockEntity) level.getBlockEntity(at);
        AFNDisplayModule info = (AFNDisplayModule) DashpanelsCompat.SMALL_INFO.get().create(0, 0);
        // Registered on the panel under "speed", the name the link entry below uses to reach it.
        panel.addModule("speed", info);
        PanelLinkBlockEntity link = (PanelLinkBlockEntity) level.getBlockEntity(place(PanelBlock.PANEL_LINK, at.east()));
        // Setting the link's network to the panel's id joins it to that panel before getOrCreate
        // is called on it.
        link.network = panel.getOrCreate().id;
        link.getOrCreate();
        ModuleLinkEntries.ModuleEntry entry = link.getModuleEntries().add(
                new ModuleLinkEntries.ModuleEntry(link, "speed", new ItemStack(Items.APPLE), new ItemStack(Items.BREAD), true));
        // What PanelLinkEntryMixin.acceptAfnWirelessPayload passes on when the AFN network delivers to the entry.
        PanelLinkPayloads.receivePayload(entry, AFNWirelessPayloadSnapshot.of(new AFNWirelessPayload(
                new UUID(0L, 1L), new UUID(0L, 2L), 0L, new AFNWirelessValue.Text("42 rpm")), 15));
        assertEquals("42 rpm", info.displayText());
    }

    @Test
    void aWalletInTheCuriosBeltOpensAsTheBeltWallet() {
        ServerPlayer player = AfnGame.join("Wearer", new BlockPos(0, 64, 60));
        // The wallet is placed only in the first belt slot of the Curios inventory, so the open
        // payload must find it there.
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("belt").orElseThrow().getStacks()
                .setStackInSlot(0, new ItemStack(AFNItems.TICKET_WALLET.get()));
        // Receiving the payload as if the client sent it opens the wallet menu on the server.
        AfnGame.receive(player, OpenBeltWalletPayload.INSTANCE);
        assertInstanceOf(TicketStorageMenu.class, player.containerMenu);
    }

    @Test
    void radarMachinesTakeWritesAndReadBack() {
        BlockPos jammer = place(ModRegistry.DIRECTIONAL_JAMMER_BLOCK, new BlockPos(0, 64, 100));
        writeFromWest(jammer, "yaw 45");
        // The yaw written as "yaw 45" reads back as the jammer's target yaw.
        assertEquals(45f, ((JammerBlockEntity) level.getBlockEntity(jammer)).getTargetYaw());
        BlockPos sonar = place(ModRegistry.SONAR_BEARING_BLOCK, new BlockPos(4, 64, 100));
        ((SonarBearingBlockEntity) level.getBlockEntity(sonar)).setSpeed(32f);
        // The sonar's speed, set directly, is shown as "32".
        assertEquals("32", shown(sonar, "radar_input_speed"));
        BlockPos receiver = place(ModRegistry.RADAR_WARNING_RECEIVER_BLOCK, new BlockPos(8, 64, 100));
        ((RadarWarningReceiverBlockEntity) level.getBlockEntity(receiver)).setRadarContacts(List.of(
                new RwrRadarContact("minecraft:overworld|9", sonar, "sonar", 90, 0.5, false, true, false, false, true),
                new RwrRadarContact("minecraft:overworld|1", jammer, "plane", 180, 1, true, true, true, true, false)));
        // The contacts source returns JSON text that counts both contacts. The first entry in its
        // array has source id ending "|1", which was listed second in the input, so the output
        // order is not the input order.
        JsonObject heard = JsonParser.parseString(shown(receiver, "radar_rwr_contacts")).getAsJsonObject();
        assertEquals(2, heard.get("total_count").getAsInt());
        assertEquals("minecraft:overworld|1", heard.getAsJsonArray("contacts").get(0).getAsJsonObject().get("source_id").getAsString());
    }

    @Test
    void netMusicMegaphoneTakesWritesAndShowsItsStream() {
        BlockPos at = place(TileEntityBigMegaphone.BLOCK, new BlockPos(0, 64, 110));
        // The write is a JSON object naming a source and a display name; the megaphone resolves
        // the source key to the stream address asserted next.
        writeFromWest(at, "{\"source\":\"cgtn\",\"name\":\"CGTN\"}");
        TileEntityBigMegaphone megaphone = (TileEntityBigMegaphone) level.getBlockEntity(at);
        assertEquals("https://sk.cri.cn/am846.m3u8", megaphone.getStreamUrl());
        // Starting the broadcast makes the megaphone source report broadcasting as true, alongside
        // the address, name and range 64.
        megaphone.startBroadcast();
        assertEquals("{\"url\":\"https://sk.cri.cn/am846.m3u8\",\"name\":\"CGTN\",\"range\":64,\"broadcasting\":true}", shown(at, "megaphone"));
    }

    @Test
    void dieselMachinesTakeWritesAndReadBack() {
        BlockPos burner = place(DieselRegistry.BURNER_BLOCK, new BlockPos(0, 64, 120));
        writeFromWest(burner, "burn_rate 0.5");
        // "burn_rate 0.5" lands as the burner's valve state, 0.5.
        assertEquals(0.5f, ((BurnerBlockEntity) level.getBlockEntity(burner)).valveState);
    }

    @Test
    void simulatedMachinesTakeWritesAndReadBack() {
        BlockPos nameplate = place(SimBlockEntityTypes.NAMEPLATE, new BlockPos(0, 64, 130));
        // The nameplate takes the free text as its name.
        writeFromWest(nameplate, "Hangar");
        assertEquals("Hangar", ((NameplateBlockEntity) level.getBlockEntity(nameplate)).getName());
        BlockPos engine = place(SimBlockEntityTypes.PORTABLE_ENGINE, new BlockPos(4, 64, 130));
        // Named options map to scroll indices: "ccw" stores 1, as do "left_handed" and "lh" for
        // the propeller bearings below, while plain numbers are stored as given.
        writeFromWest(engine, "ccw");
        assertEquals(1, scrollValue(engine));
        BlockPos wheel = place(SimBlockEntityTypes.STEERING_WHEEL, new BlockPos(8, 64, 130));
        writeFromWest(wheel, "180");
        assertEquals(180, scrollValue(wheel));
        BlockPos spring = place(SimBlockEntityTypes.TORSION_SPRING, new BlockPos(12, 64, 130));
        writeFromWest(spring, "45");
        assertEquals(45, scrollValue(spring));
        BlockPos laser = place(SimBlockEntityTypes.LASER_POINTER, new BlockPos(16, 64, 130));
        writeFromWest(laser, "64");
        assertEquals(64, scrollValue(laser));
        BlockPos accumulator = place(SimBlockEntityTypes.REDSTONE_ACCUMULATOR, new BlockPos(20, 64, 130));
        writeFromWest(accumulator, "40");
        assertEquals(40, scrollValue(accumulator));
        BlockPos burner = place(AeroBlockEntityTypes.HOT_AIR_BURNER, new BlockPos(24, 64, 130));
        writeFromWest(burner, "200");
        assertEquals(200, scrollValue(burner));
        BlockPos propeller = place(AeroBlockEntityTypes.PROPELLER_BEARING, new BlockPos(28, 64, 130));
        writeFromWest(propeller, "left_handed");
        assertEquals(1, scrollValue(propeller));
        BlockPos gyro = place(AeroBlockEntityTypes.GYROSCOPIC_PROPELLER_BEARING, new BlockPos(32, 64, 130));
        writeFromWest(gyro, "lh");
        assertEquals(1, scrollValue(gyro));
        BlockPos mount = place(OffroadBlockEntityTypes.WHEEL_MOUNT, new BlockPos(36, 64, 130));
        writeFromWest(mount, "120");
        assertEquals(120, scrollValue(mount));
    }

    @Test
    void electroDevicesTakeWritesAndReadBack() {
        BlockPos inductor = place(ElectroRegistry.INDUCTOR, new BlockPos(0, 64, 140));
        writeFromWest(inductor, "inductance 0.25");
        // The written inductance is stored scaled: 0.25 × 1,000,000,000 = 250,000,000.
        assertEquals(250_000_000, scrollValue(inductor));
        BlockPos hvSwitch = place(ElectroRegistry.HIGH_VOLTAGE_SWITCH, new BlockPos(4, 64, 140));
        writeFromWest(hvSwitch, "connected true");
        assertTrue(((HVSwitchBlockEntity) level.getBlockEntity(hvSwitch)).connected);
        // The switch write updates both the block entity's flag and the device record kept in the
        // level's saved device data.
        assertTrue(DevicesSavedData.load(level).getDevice(hvSwitch, HVSwitchDevice.class).isConnecting);
    }

    @Test
    void propulsionDevicesTakeWritesAndReadBack() {
        BlockPos vector = place(PropulsionRegistry.VECTOR_THRUSTER, new BlockPos(0, 64, 150));
        writeFromWest(vector, "x 0.4");
        // "x 0.4" sets the thruster's target vector x component.
        assertEquals(0.4f, ((VectorThrusterBlockEntity) level.getBlockEntity(vector)).getTargetVectorX());
        BlockPos transmission = place(PropulsionRegistry.REDSTONE_TRANSMISSION, new BlockPos(4, 64, 150));
        // Mode names map to the transmission's enum, so "incremental" gives INCREMENTAL.
        writeFromWest(transmission, "incremental");
        assertEquals(TransmissionMode.INCREMENTAL, ((RedstoneTransmissionBlockEntity) level.getBlockEntity(transmission)).getTransmissionMode());
        BlockPos coral = place(PropulsionRegistry.CORAL_GENERATOR, new BlockPos(8, 64, 150));
        ((CoralGeneratorBlockEntity) level.getBlockEntity(coral)).setEnergy(1200, 50000);
        // The second setEnergy argument, 50000, is what the capacity source shows.
        assertEquals("50000", shown(coral, "propulsion_energy_capacity"));
    }

    private BlockPos place(Block block, BlockPos pos) {
        // UPDATE_ALL notifies neighbours of the change and sends it to clients.
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        return pos;
    }

    private BlockPos place(BlockEntityType<?> type, BlockPos pos) {
        // A block entity type is placed through one of its blocks, and here that is always the
        // first one it lists as valid.
        return place(type.getValidBlocks().iterator().next(), pos);
    }

    /** The value of the one scroll setting the block entity at pos carries. */
    private int scrollValue(BlockPos pos) {
        // Used for machines whose written setting lands in this single scroll behaviour.
        return BlockEntityBehaviour.get(level.getBlockEntity(pos), ScrollValueBehaviour.TYPE).getValue();
    }

    /** A device on the machine's west side writes the text to it through the mod; the write must be accepted. */
    private void writeFromWest(BlockPos machine, String text) {
        // The position and Direction.EAST give the writer's spot and its facing toward the
        // machine; the text doubles as the assertion message.
        assertTrue(MachineConfigService.write(level, machine.west(), Direction.EAST, text).result().isAccepted(), text);
    }

    /** What the named source, as the mod attached it to the block, gives a Display Link placed on top of it. */
    private String shown(BlockPos source, String id) {
        // Facing up, the link sits on top of the source, and whatever block was above the source
        // is replaced.
        level.setBlock(source.above(), AllBlocks.DISPLAY_LINK.getDefaultState().setValue(DisplayLinkBlock.FACING, Direction.UP), Block.UPDATE_ALL);
        DisplayLinkContext context = new DisplayLinkContext(level, (DisplayLinkBlockEntity) level.getBlockEntity(source.above()));
        // Sources are matched by the path part of their id, ignoring the namespace; a missing id
        // fails with "no" followed by the id.
        DisplaySource found = DisplaySource.getAll(level, source).stream()
                .filter(s -> s.getId().getPath().equals(id)).findFirst().orElseThrow(() -> new AssertionError("no " + id));
        // Only the first line of the provided text is returned, with null passed as the second
        // argument.
        return found.provideText(context, null).getFirst().getString();
    }
}
