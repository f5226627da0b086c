/*
 * Builds and registers configuration definitions for the motion-control blocks: attitude hold,
 * altitude hold, distance coupler, and the linear and angular velocity couplers. Each Definition
 * carries an id, a block-entity class name, ordered Parameters wrapping MachineConfigFields, a map
 * from alternate English or Chinese names to parameter ids, and named groups of ids. The two
 * velocity couplers share one builder, which derives ids, public field names and aliases from a V
 * or W prefix and the three axes. Gains use the full finite double range, and the first gain of
 * each block is marked primary.
 */
package com.daltedex.compat.flightcontrol.machineconfig;

import com.daltedex.machineconfig.MachineConfigField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FlightControlMotionAdapters {
    private FlightControlMotionAdapters() {
    }

    /**
     * Calls register() on each Definition from definitions(), in list order.
     */
    public static void register() {
        for (FlightControlConfigAdapter.Definition definition : definitions()) {
            definition.register();
        }
    }

    /**
     * Builds the list in this order: attitude hold, altitude hold, distance coupler, velocity
     * coupler, angular velocity coupler. The result is an unmodifiable copy.
     */
    public static List<FlightControlConfigAdapter.Definition> definitions() {
        List<FlightControlConfigAdapter.Definition> definitions = new ArrayList<>();
        // This forward enum uses the uppercase values NORTH to WEST, while the display helper uses
        // lowercase ones, so each block gets its own spelling. In both enums the alias lists
        // follow the value order one-to-one. Map.of here builds three groups, and "pd", "增益" and
        // "values" all expand to p then d.
        definitions.add(new FlightControlConfigAdapter.Definition(
                "attitude_hold",
                "AttitudeHoldBlockEntity",
                List.of(
                        primaryGain("p", "kp"),
                        gain("d", "kd"),
                        new FlightControlConfigAdapter.Parameter(
                                MachineConfigField.enumField(
                                        "mode",
                                        List.of("LEVEL_NO_YAW", "LEVEL", "HOLD_CURRENT"),
                                        List.of(
                                                List.of("水平不锁航向", "水平不锁偏航", "不锁航向"),
                                                List.of("水平", "保持水平"),
                                                List.of("保持当前", "当前姿态")
                                        )
                                ),
                                "mode"
                        ),
                        new FlightControlConfigAdapter.Parameter(
                                MachineConfigField.enumField(
                                        "forward",
                                        List.of("NORTH", "EAST", "SOUTH", "WEST"),
                                        List.of(List.of("北"), List.of("东"), List.of("南"), List.of("西"))
                                ),
                                "bodyForwardFacing"
                        ),
                        flag("enabled", "defaultEnabled")
                ),
                aliases(
                        "kp", "p",
                        "kd", "d",
                        "比例", "p",
                        "微分", "d",
                        "模式", "mode",
                        "朝向", "forward",
                        "机头", "forward",
                        "默认启用", "enabled",
                        "启用", "enabled"
                ),
                Map.of("pd", List.of("p", "d"), "增益", List.of("p", "d"), "values", List.of("p", "d"))
        ));
        // enableWhen("hasSetAltitude", "altitude") names the altitude parameter that is declared
        // immediately after it. Altitude may be any finite double, delay is bounded from 0 to
        // 3600, and step is any non-negative finite double.
        definitions.add(new FlightControlConfigAdapter.Definition(
                "altitude_hold",
                "AltitudeHoldBlockEntity",
                List.of(
                        flag("enabled", "defaultEnabled"),
                        primaryGain("p", "kp"),
                        gain("d", "kd"),
                        new FlightControlConfigAdapter.Parameter(
                                MachineConfigField.enumField(
                                        "mode",
                                        List.of("hold_current", "hold_preset", "minimum_altitude"),
                                        List.of(
                                                List.of("保持当前", "当前高度"),
                                                List.of("预设高度", "指定高度"),
                                                List.of("最低高度", "最小高度")
                                        )
                                ),
                                "altitudeMode"
                        ),
                        FlightControlConfigAdapter.Parameter.enableWhen("hasSetAltitude", "altitude"),
                        new FlightControlConfigAdapter.Parameter(
                                MachineConfigField.decimal("altitude", -Double.MAX_VALUE, Double.MAX_VALUE),
                                "presetAltitude"
                        ),
                        new FlightControlConfigAdapter.Parameter(
                                MachineConfigField.decimal("delay", 0.0D, 3600.0D),
                                "holdCurrentCaptureDelaySeconds"
                        ),
                        new FlightControlConfigAdapter.Parameter(
                                MachineConfigField.decimal("step", 0.0D, Double.MAX_VALUE),
                                "presetAltitudeStep"
                        )
                ),
                aliases(
                        "kp", "p",
                        "kd", "d",
                        "比例", "p",
                        "微分", "d",
                        "模式", "mode",
                        "高度", "altitude",
                        "preset_altitude", "altitude",
                        "捕获延迟", "delay",
                        "capture_delay", "delay",
                        "步长", "step",
                        "默认启用", "enabled",
                        "启用", "enabled"
                ),
                Map.of("pd", List.of("p", "d"), "增益", List.of("p", "d"), "values", List.of("p", "d"))
        ));
        // The bounds min and max are each checked separately against 0 to 128. The "range" and
        // "范围" groups address both bounds together, in the order min then max.
        definitions.add(new FlightControlConfigAdapter.Definition(
                "distance_coupler",
                "DistanceCouplerBlockEntity",
                List.of(
                        flag("enabled", "defaultEnabled"),
                        primaryGain("p", "kp"),
                        gain("d", "kd"),
                        new FlightControlConfigAdapter.Parameter(
                                MachineConfigField.decimal("min", 0.0D, 128.0D),
                                "lowerDistance"
                        ),
                        new FlightControlConfigAdapter.Parameter(
                                MachineConfigField.decimal("max", 0.0D, 128.0D),
                                "upperDistance"
                        ),
                        flag("invert", "invertedRange"),
                        new FlightControlConfigAdapter.Parameter(
                                MachineConfigField.enumField(
                                        "mode",
                                        List.of("AVERAGE", "MAX", "MIN"),
                                        List.of(
                                                List.of("平均", "平均距离"),
                                                List.of("最大", "最大距离"),
                                                List.of("最小", "最小距离")
                                        )
                                ),
                                "distanceMode"
                        )
                ),
                aliases(
                        "kp", "p",
                        "kd", "d",
                        "比例", "p",
                        "微分", "d",
                        "模式", "mode",
                        "下限", "min",
                        "lower", "min",
                        "lower_distance", "min",
                        "上限", "max",
                        "upper", "max",
                        "upper_distance", "max",
                        "反选", "invert",
                        "inverted", "invert",
                        "默认启用", "enabled",
                        "启用", "enabled"
                ),
                Map.of(
                        "pd", List.of("p", "d"),
                        "增益", List.of("p", "d"),
                        "range", List.of("min", "max"),
                        "范围", List.of("min", "max"),
                        "values", List.of("p", "d")
                )
        ));
        // false builds the linear coupler with prefix V; true, on the next line, builds the
        // angular one with prefix W.
        definitions.add(velocityDefinition(false));
        definitions.add(velocityDefinition(true));
        return List.copyOf(definitions);
    }

    /**
     * Derives a whole coupler definition from one flag, so the two couplers differ only in their
     * id, class name and the V/W prefix in public field names and aliases. The gains and the
     * positive and negative limits all use gain(), so every one is unbounded except px, which is
     * primary.
     */
    private static FlightControlConfigAdapter.Definition velocityDefinition(boolean angular) {
        String prefix = angular ? "W" : "V";
        // Copies into a fresh LinkedHashMap so the loop can add entries while keeping insertion
        // order.
        Map<String, String> aliases = new LinkedHashMap<>(aliases(
                "默认启用", "enabled",
                "启用", "enabled"
        ));
        // Adds ten aliases per axis, for 32 entries in all, and none of the keys collide. For
        // example, with angular=true and axis x, it adds kpx→px, kdx→dx, p_x→px, d_x→dx,
        // max_x_pos→xp, max_x_neg→xn, xpos→xp, xneg→xn, maxwxpos→xp and maxwxneg→xn.
        for (String axis : List.of("x", "y", "z")) {
            aliases.put("kp" + axis, "p" + axis);
            aliases.put("kd" + axis, "d" + axis);
            aliases.put("p_" + axis, "p" + axis);
            aliases.put("d_" + axis, "d" + axis);
            aliases.put("max_" + axis + "_pos", axis + "p");
            aliases.put("max_" + axis + "_neg", axis + "n");
            aliases.put(axis + "pos", axis + "p");
            aliases.put(axis + "neg", axis + "n");
            // The lowercased prefix makes keys such as maxvypos, which is the all-lowercase form
            // of the public field maxVyPos built below.
            aliases.put("max" + prefix.toLowerCase() + axis + "pos", axis + "p");
            aliases.put("max" + prefix.toLowerCase() + axis + "neg", axis + "n");
        }
        // Gain ids follow the pattern p or d plus an axis, such as py. Limit ids follow the
        // pattern axis plus p or n, such as yn. The "pd" and "values" groups interleave the gains
        // per axis in the order px, dx, py, dy, pz, dz. The "x", "y" and "z" groups pair each
        // axis's positive and negative limits.
        return new FlightControlConfigAdapter.Definition(
                angular ? "angular_velocity_coupler" : "velocity_coupler",
                angular ? "AngularVelocityCouplerBlockEntity" : "VelocityCouplerBlockEntity",
                List.of(
                        flag("enabled", "defaultEnabled"),
                        primaryGain("px", "kpX"),
                        gain("py", "kpY"),
                        gain("pz", "kpZ"),
                        gain("dx", "kdX"),
                        gain("dy", "kdY"),
                        gain("dz", "kdZ"),
                        gain("xp", "max" + prefix + "xPos"),
                        gain("xn", "max" + prefix + "xNeg"),
                        gain("yp", "max" + prefix + "yPos"),
                        gain("yn", "max" + prefix + "yNeg"),
                        gain("zp", "max" + prefix + "zPos"),
                        gain("zn", "max" + prefix + "zNeg")
                ),
                aliases,
                Map.ofEntries(
                        Map.entry("p", List.of("px", "py", "pz")),
                        Map.entry("d", List.of("dx", "dy", "dz")),
                        Map.entry("pd", List.of("px", "dx", "py", "dy", "pz", "dz")),
                        Map.entry("xpd", List.of("px", "dx")),
                        Map.entry("ypd", List.of("py", "dy")),
                        Map.entry("zpd", List.of("pz", "dz")),
                        Map.entry("x", List.of("xp", "xn")),
                        Map.entry("y", List.of("yp", "yn")),
                        Map.entry("z", List.of("zp", "zn")),
                        Map.entry("values", List.of("px", "dx", "py", "dy", "pz", "dz"))
                )
        );
    }

    /**
     * Builds a primary decimal whose range from -Double.MAX_VALUE to Double.MAX_VALUE spans every
     * finite double.
     */
    private static FlightControlConfigAdapter.Parameter primaryGain(String id, String field) {
        return new FlightControlConfigAdapter.Parameter(
                MachineConfigField.primaryDecimal(id, -Double.MAX_VALUE, Double.MAX_VALUE),
                field
        );
    }

    /**
     * Builds the same unbounded decimal as primaryGain, but not marked primary.
     */
    private static FlightControlConfigAdapter.Parameter gain(String id, String field) {
        return new FlightControlConfigAdapter.Parameter(
                MachineConfigField.decimal(id, -Double.MAX_VALUE, Double.MAX_VALUE),
                field
        );
    }

    /**
     * Builds a boolean parameter, used for the enable and invert flags.
     */
    private static FlightControlConfigAdapter.Parameter flag(String id, String field) {
        return new FlightControlConfigAdapter.Parameter(MachineConfigField.bool(id), field);
    }

    /**
     * Reads its arguments as key-value pairs, so aliases("kp", "p", "kd", "d") gives {kp=p, kd=d}.
     * An odd argument count makes values[index + 1] throw ArrayIndexOutOfBoundsException. A
     * repeated key keeps its first position but takes the later value.
     */
    private static Map<String, String> aliases(String... values) {
        Map<String, String> result = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2) {
            result.put(values[index], values[index + 1]);
        }
        return result;
    }
}
