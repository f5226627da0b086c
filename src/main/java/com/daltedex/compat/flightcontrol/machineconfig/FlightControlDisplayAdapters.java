/*
 * Builds the configuration definitions for three flight-control blocks (the mouse flight
 * controller, the attitude display and the HUD projector) and registers them. Each Definition
 * combines several parts: a config id, a block-entity class name, an ordered list of Parameters, a
 * map from alternate English or Chinese names onto parameter ids, and a map from group names onto
 * lists of parameter ids. Small helpers build the Parameters by wrapping a MachineConfigField (a
 * ranged decimal, a boolean or the four-direction facing enum) together with a second, public
 * field name. register() obtains the list from definitions() and calls register() on each entry in
 * list order.
 */
package com.daltedex.compat.flightcontrol.machineconfig;

import com.daltedex.machineconfig.MachineConfigField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds only static factories; the private constructor below prevents instances.
 */
public final class FlightControlDisplayAdapters {
    private FlightControlDisplayAdapters() {
    }

    /**
     * Each call builds new Definition objects through definitions(). Registration therefore
     * follows that list's order: mouse flight controller, attitude display, HUD projector.
     */
    public static void register() {
        for (FlightControlConfigAdapter.Definition definition : definitions()) {
            definition.register();
        }
    }

    /**
     * Returns an unmodifiable copy, so callers cannot add or remove entries. Nothing is cached,
     * and every call constructs fresh Definitions and Parameters.
     */
    public static List<FlightControlConfigAdapter.Definition> definitions() {
        List<FlightControlConfigAdapter.Definition> definitions = new ArrayList<>();
        // The mouse flight controller is added first, so it comes before both display blocks in
        // the returned list and in registration.
        definitions.add(flightTerminalDefinition());
        // Has five parameters. Scale is the only one built with primaryDecimal; the others use
        // plain decimal or bool. The alias map points both snake_case forms of the public field
        // names and Chinese labels at the short ids. Map.ofEntries throws IllegalArgumentException
        // on a repeated key, so each alias may appear only once within this map. No groups are
        // defined, hence the empty Map.of().
        definitions.add(new FlightControlConfigAdapter.Definition(
                "attitude_display",
                "AttitudeDisplayBlockEntity",
                List.of(
                        decimal("height", "displayHeight", 0.5D, 3.0D),
                        parameter(MachineConfigField.primaryDecimal("scale", 0.25D, 4.0D), "displayScale"),
                        decimal("ground_height", "groundPlaneHeight", -1.0D, 1.0D),
                        bool("show_ground", "showGroundPlane"),
                        bool("show_axes", "showAxes")
                ),
                Map.ofEntries(
                        Map.entry("display_height", "height"),
                        Map.entry("display_scale", "scale"),
                        Map.entry("ground_plane_height", "ground_height"),
                        Map.entry("show_ground_plane", "show_ground"),
                        Map.entry("投影高度", "height"),
                        Map.entry("投影大小", "scale"),
                        Map.entry("地平面高度", "ground_height"),
                        Map.entry("地平面", "show_ground"),
                        Map.entry("机体轴向", "show_axes")
                ),
                Map.of()
        ));
        // Follows the same shape as the attitude display. facing() declares the id "forward",
        // which is why "body_forward" and the Chinese alias both target that id. An alias label
        // may repeat one used by the attitude display, such as the height label, because each
        // Definition receives its own map.
        definitions.add(new FlightControlConfigAdapter.Definition(
                "hud_projector",
                "HudProjectorBlockEntity",
                List.of(
                        decimal("height", "projectionHeight", 0.5D, 6.0D),
                        decimal("depth", "projectionDepth", -1.0D, 2.0D),
                        parameter(MachineConfigField.primaryDecimal("scale", 0.5D, 3.0D), "hudScale"),
                        facing()
                ),
                Map.ofEntries(
                        Map.entry("projection_height", "height"),
                        Map.entry("projection_depth", "depth"),
                        Map.entry("hud_scale", "scale"),
                        Map.entry("body_forward", "forward"),
                        Map.entry("投影高度", "height"),
                        Map.entry("前后位置", "depth"),
                        Map.entry("大小", "scale"),
                        Map.entry("机头", "forward")
                ),
                Map.of()
        ));
        // List.copyOf also rejects null elements, so every definition added above must be
        // non-null.
        return List.copyOf(definitions);
    }

    /**
     * Defines the mouse flight controller. Its parameters cover an enable flag, the forward
     * facing, sensitivity and aim limits, per-axis P/D gains and acceleration limits, velocity
     * limits, a separate redstone set of gains and velocity limits, two vertical offsets and a
     * sync flag. The alias map accepts kp/kd spellings and Chinese labels for the short ids.
     * Groups let one name stand for several ids: "rpd" and "values" both expand to the six
     * redstone gains, while "pd" covers only the redstone pitch pair. Among the redstone gains,
     * only redstone_pitch_p is built with primaryDecimal.
     */
    private static FlightControlConfigAdapter.Definition flightTerminalDefinition() {
        // Sets the shared upper bound of 4π ≈ 12.566 for all six velocity limits, normal and
        // redstone, so their ranges stay identical.
        double maximumAngularVelocity = Math.PI * 4.0D;
        return new FlightControlConfigAdapter.Definition(
                "mouse_flight_controller",
                "MouseFlightControllerBlockEntity",
                List.of(
                        bool("enabled", "defaultEnabled"),
                        facing(),
                        decimal("sensitivity", "mouseSensitivity", 0.01D, 1.0D),
                        decimal("max_aim_angle", "maxAimAngleDegrees", 10.0D, 89.0D),
                        decimal("pitch_p", "pitchKp", 0.0D, 100.0D),
                        decimal("pitch_d", "pitchKd", 0.0D, 100.0D),
                        decimal("yaw_p", "yawKp", 0.0D, 100.0D),
                        decimal("yaw_d", "yawKd", 0.0D, 100.0D),
                        decimal("roll_p", "rollKp", 0.0D, 100.0D),
                        decimal("roll_d", "rollKd", 0.0D, 100.0D),
                        decimal("max_pitch_acceleration", "maxPitchAcceleration", 0.0D, 100.0D),
                        decimal("max_yaw_acceleration", "maxYawAcceleration", 0.0D, 100.0D),
                        decimal("max_roll_acceleration", "maxRollAcceleration", 0.0D, 100.0D),
                        decimal("max_bank_angle", "maxBankDegrees", 0.0D, 89.0D),
                        decimal("aggressive_turn_angle", "aggressiveTurnDegrees", 1.0D, 180.0D),
                        decimal("crosshair_distance", "noseCrosshairDistance", 0.0D, 1024.0D),
                        decimal("max_pitch_velocity", "maxPitchVelocity", 0.0D, maximumAngularVelocity),
                        decimal("max_yaw_velocity", "maxYawVelocity", 0.0D, maximumAngularVelocity),
                        decimal("max_roll_velocity", "maxRollVelocity", 0.0D, maximumAngularVelocity),
                        parameter(MachineConfigField.primaryDecimal("redstone_pitch_p", 0.0D, 100.0D), "redstonePitchKp"),
                        decimal("redstone_pitch_d", "redstonePitchKd", 0.0D, 100.0D),
                        decimal("redstone_yaw_p", "redstoneYawKp", 0.0D, 100.0D),
                        decimal("redstone_yaw_d", "redstoneYawKd", 0.0D, 100.0D),
                        decimal("redstone_roll_p", "redstoneRollKp", 0.0D, 100.0D),
                        decimal("redstone_roll_d", "redstoneRollKd", 0.0D, 100.0D),
                        decimal(
                                "redstone_max_pitch_velocity",
                                "redstoneMaxPitchVelocity",
                                0.0D,
                                maximumAngularVelocity
                        ),
                        decimal("redstone_max_yaw_velocity", "redstoneMaxYawVelocity", 0.0D, maximumAngularVelocity),
                        decimal("redstone_max_roll_velocity", "redstoneMaxRollVelocity", 0.0D, maximumAngularVelocity),
                        decimal("camera_y_offset", "sableCameraCenterYOffset", -16.0D, 16.0D),
                        decimal("target_y_offset", "mouseTargetYOffset", -0.4D, 0.4D),
                        bool("sync_max_angular_velocity", "syncRedstoneMaxAngularVelocity")
                ),
                Map.ofEntries(
                        Map.entry("default_enabled", "enabled"),
                        Map.entry("body_forward", "forward"),
                        Map.entry("mouse_sensitivity", "sensitivity"),
                        Map.entry("pitch_kp", "pitch_p"),
                        Map.entry("pitch_kd", "pitch_d"),
                        Map.entry("yaw_kp", "yaw_p"),
                        Map.entry("yaw_kd", "yaw_d"),
                        Map.entry("roll_kp", "roll_p"),
                        Map.entry("roll_kd", "roll_d"),
                        Map.entry("redstone_pitch_kp", "redstone_pitch_p"),
                        Map.entry("redstone_pitch_kd", "redstone_pitch_d"),
                        Map.entry("redstone_yaw_kp", "redstone_yaw_p"),
                        Map.entry("redstone_yaw_kd", "redstone_yaw_d"),
                        Map.entry("redstone_roll_kp", "redstone_roll_p"),
                        Map.entry("redstone_roll_kd", "redstone_roll_d"),
                        Map.entry("默认启用", "enabled"),
                        Map.entry("机头", "forward"),
                        Map.entry("灵敏度", "sensitivity"),
                        Map.entry("最大瞄准角", "max_aim_angle"),
                        Map.entry("俯仰P", "pitch_p"),
                        Map.entry("俯仰D", "pitch_d"),
                        Map.entry("偏航P", "yaw_p"),
                        Map.entry("偏航D", "yaw_d"),
                        Map.entry("滚转P", "roll_p"),
                        Map.entry("滚转D", "roll_d"),
                        Map.entry("最大俯仰角加速度", "max_pitch_acceleration"),
                        Map.entry("最大偏航角加速度", "max_yaw_acceleration"),
                        Map.entry("最大滚转角加速度", "max_roll_acceleration"),
                        Map.entry("最大坡度", "max_bank_angle"),
                        Map.entry("完整压坡角", "aggressive_turn_angle"),
                        Map.entry("机头准星距离", "crosshair_distance"),
                        Map.entry("最大俯仰速度", "max_pitch_velocity"),
                        Map.entry("最大偏航速度", "max_yaw_velocity"),
                        Map.entry("最大滚转速度", "max_roll_velocity"),
                        Map.entry("视角中心偏移", "camera_y_offset"),
                        Map.entry("目标圆垂直基准", "target_y_offset"),
                        Map.entry("同步最大角速度", "sync_max_angular_velocity")
                ),
                Map.ofEntries(
                        Map.entry("pd", List.of("redstone_pitch_p", "redstone_pitch_d")),
                        Map.entry("pitch_pd", List.of("pitch_p", "pitch_d")),
                        Map.entry("yaw_pd", List.of("yaw_p", "yaw_d")),
                        Map.entry("roll_pd", List.of("roll_p", "roll_d")),
                        Map.entry("俯仰PD", List.of("pitch_p", "pitch_d")),
                        Map.entry("偏航PD", List.of("yaw_p", "yaw_d")),
                        Map.entry("滚转PD", List.of("roll_p", "roll_d")),
                        Map.entry(
                                "redstone_pitch_pd",
                                List.of("redstone_pitch_p", "redstone_pitch_d")
                        ),
                        Map.entry(
                                "redstone_yaw_pd",
                                List.of("redstone_yaw_p", "redstone_yaw_d")
                        ),
                        Map.entry(
                                "redstone_roll_pd",
                                List.of("redstone_roll_p", "redstone_roll_d")
                        ),
                        Map.entry(
                                "rpd",
                                List.of(
                                        "redstone_pitch_p",
                                        "redstone_pitch_d",
                                        "redstone_yaw_p",
                                        "redstone_yaw_d",
                                        "redstone_roll_p",
                                        "redstone_roll_d"
                                )
                        ),
                        Map.entry(
                                "values",
                                List.of(
                                        "redstone_pitch_p",
                                        "redstone_pitch_d",
                                        "redstone_yaw_p",
                                        "redstone_yaw_d",
                                        "redstone_roll_p",
                                        "redstone_roll_d"
                                )
                        ),
                        Map.entry(
                                "angular_velocity",
                                List.of(
                                        "max_pitch_velocity",
                                        "max_yaw_velocity",
                                        "max_roll_velocity"
                                )
                        ),
                        Map.entry(
                                "redstone_velocity",
                                List.of(
                                        "redstone_max_pitch_velocity",
                                        "redstone_max_yaw_velocity",
                                        "redstone_max_roll_velocity"
                                )
                        )
                )
        );
    }

    /**
     * Builds a plain ranged decimal parameter. For example, decimal("sensitivity",
     * "mouseSensitivity", 0.01, 1.0) yields id sensitivity, bounded from 0.01 to 1.0 and paired
     * with mouseSensitivity. Callers that need a primary decimal call parameter() directly with
     * MachineConfigField.primaryDecimal instead.
     */
    private static FlightControlConfigAdapter.Parameter decimal(
            String id,
            String publicField,
            double minimum,
            double maximum
    ) {
        return parameter(MachineConfigField.decimal(id, minimum, maximum), publicField);
    }

    /**
     * Builds a boolean parameter whose config id differs from its public field name, e.g.
     * show_ground paired with showGroundPlane.
     */
    private static FlightControlConfigAdapter.Parameter bool(String id, String publicField) {
        return parameter(MachineConfigField.bool(id), publicField);
    }

    /**
     * Shared by the mouse flight controller and the HUD projector. It uses id "forward" with the
     * lowercase values north, east, south and west, paired with bodyForwardFacing. The second list
     * is positional, giving one Chinese alias per value in the same order, so reordering one list
     * without the other would attach labels to the wrong direction.
     */
    private static FlightControlConfigAdapter.Parameter facing() {
        return parameter(
                MachineConfigField.enumField(
                        "forward",
                        List.of("north", "east", "south", "west"),
                        List.of(List.of("北"), List.of("东"), List.of("南"), List.of("西"))
                ),
                "bodyForwardFacing"
        );
    }

    /**
     * Every other helper in this class ends here, making it the single place that constructs a
     * Parameter from a field and its public name.
     */
    private static FlightControlConfigAdapter.Parameter parameter(
            MachineConfigField field,
            String publicField
    ) {
        return new FlightControlConfigAdapter.Parameter(field, publicField);
    }
}
