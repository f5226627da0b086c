/*
 * Maps a display source id to the config key holding its reading mode and to an ordered list of
 * translation keys, one per mode. A label's position in its list is the mode index that labelKey
 * accepts. The table is an immutable map built once when the class loads. The three public lookups
 * give neutral answers for ids it lacks: one mode, an empty config key and an empty label.
 */
package com.daltedex.mailbox.display;

import java.util.List;
import java.util.Map;

/** Translation-key metadata for built-in producer-specific reading modes. */
public final class MailboxReadingModes {
    /**
     * configKey names the source-config entry, and labels is indexed by mode number, so its size
     * is the mode count.
     */
    private record Modes(String configKey, List<String> labels) {}

    /**
     * Map.ofEntries throws on a duplicate id during class initialization, so each id appears once;
     * several ids share one of the two factory-built mode sets below.
     */
    private static final Map<String, Modes> MODES = Map.ofEntries(
        Map.entry("create:kinetic_stress", new Modes("Mode", List.of(
            "gui.create_afn.mailbox.source_mode.0", "gui.create_afn.mailbox.source_mode.1",
            "gui.create_afn.mailbox.source_mode.2", "gui.create_afn.mailbox.source_mode.3",
            "gui.create_afn.mailbox.source_mode.4"))),
        Map.entry("create:fill_level", new Modes("Mode", List.of(
            "create.display_source.fill_level.percent",
            "create.display_source.fill_level.progress_bar"))),
        Map.entry("create:redstone_power", new Modes("Mode", List.of(
            "create.display_source.redstone_power.number",
            "create.display_source.redstone_power.progress_bar"))),
        Map.entry("create:kinetic_speed", new Modes("Directional", List.of(
            "create.display_source.kinetic_speed.absolute",
            "create.display_source.kinetic_speed.directional"))),
        Map.entry("create:time_of_day", new Modes("Cycle", List.of(
            "create.display_source.time.12_hour",
            "create.display_source.time.24_hour"))),
        Map.entry("create:item_throughput", throughput()),
        Map.entry("create:list_items", valueList()),
        Map.entry("create:list_fluids", valueList()),
        Map.entry("create:gauge_status", valueList()),
        Map.entry("create:scoreboard", valueList()),
        Map.entry("simulated:auger_throughput", throughput()),
        Map.entry("aeronautics:gas_display", new Modes("GasDataSelection", List.of(
            "aeronautics.display_source.lifting_gas.volume",
            "aeronautics.display_source.lifting_gas.total_lift"))),
        Map.entry("simulated:altitude_sensor_display", new Modes("AltitudeSensorSelection", List.of(
            "simulated.display_source.altitude_sensor.air_pressure",
            "simulated.display_source.altitude_sensor.height"))),
        Map.entry("simulated:gimbal_display", new Modes("GimbalSensorSelection", List.of(
            "simulated.display_source.gimbal_sensor.x_angle",
            "simulated.display_source.gimbal_sensor.z_angle"))),
        Map.entry("simulated:optical_sensor_display", new Modes("OpticalSensorSelection", List.of(
            "simulated.display_source.optical_sensor.detected_block",
            "simulated.display_source.optical_sensor.block_distance"))),
        Map.entry("simulated:portable_engine_display", new Modes("PortableEngineSelection", List.of(
            "simulated.display_source.portable_engine.current_burn",
            "simulated.display_source.portable_engine.total_burn"))),
        Map.entry("simulated:nav_table_display", new Modes("NavTableSelection", List.of(
            "simulated.display_source.navigation_table.distance",
            "simulated.display_source.navigation_table.eta_real"))),
        Map.entry("create_connected:kinetic_battery", new Modes("Mode", List.of(
            "create_connected.display_source.kinetic_battery.number",
            "create_connected.display_source.kinetic_battery.percentage",
            "create_connected.display_source.kinetic_battery.progress_bar"))),
        Map.entry("createaddition:modular_accumulator", new Modes("Mode", List.of(
            "createaddition.display_source.accumulator.progress_bar",
            "createaddition.display_source.accumulator.percent",
            "createaddition.display_source.accumulator.current",
            "createaddition.display_source.accumulator.max",
            "createaddition.display_source.accumulator.remaining")))
    );

    private MailboxReadingModes() {}

    /**
     * Shared by both throughput sources, with labels for second, minute and hour intervals at
     * indices 0, 1 and 2.
     */
    private static Modes throughput() {
        return new Modes("Interval", List.of(
            "create.display_source.item_throughput.interval.second",
            "create.display_source.item_throughput.interval.minute",
            "create.display_source.item_throughput.interval.hour"));
    }

    /**
     * Shared by the four list-style sources: index 0 is the shortened format and 1 the full
     * number.
     */
    private static Modes valueList() {
        return new Modes("Format", List.of(
            "create.display_source.value_list.shortened",
            "create.display_source.value_list.full_number"));
    }

    /**
     * Unknown ids count as having one mode rather than zero.
     */
    public static int count(String id) {
        var modes = MODES.get(id);
        return modes == null ? 1 : modes.labels().size();
    }

    /**
     * An empty result marks an id with no configurable mode.
     */
    public static String configKey(String id) {
        var modes = MODES.get(id);
        return modes == null ? "" : modes.configKey();
    }

    public static String labelKey(String id, int mode) {
        var modes = MODES.get(id);
        // For create:kinetic_speed, mode 1 gives the directional label, while mode 2 or -1 gives
        // the empty string.
        return modes == null || mode < 0 || mode >= modes.labels().size() ? "" : modes.labels().get(mode);
    }
}
