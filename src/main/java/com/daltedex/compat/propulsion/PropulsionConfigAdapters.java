/*
 * Exposes Propulsion thrusters and the redstone transmission as machine-config adapters, binding
 * their block entity methods by reflection from class names. register() resolves each device
 * class, looks up the needed Method objects, wraps them in a Thruster or Transmission record and
 * registers it, then registers PropulsionThrottle. At run time apply checks that the target is
 * live and server-side, reads decimal or enum values from the command, writes them through the
 * bound setters, and calls notifyUpdate only when something changed. snapshot reads the same
 * getters back. Binding failures skip a device; failures during apply or snapshot become
 * INTERNAL_ERROR rejections or empty maps.
 */
package com.daltedex.compat.propulsion;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigFieldHost;
import com.daltedex.machineconfig.MachineConfigRegistry;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Binds public Propulsion thruster APIs into the unified adapter surface. */
public final class PropulsionConfigAdapters {
    /**
     * Adapter ids are this prefix plus the device blockId, which isThruster relies on.
     */
    private static final String PREFIX = "createpropulsion.";
    /**
     * Thruster throttle as a fraction from 0 to 1, and the primary field when present.
     */
    private static final MachineConfigField THROTTLE =
            MachineConfigField.primaryDecimal("throttle", 0D, 1D);
    /**
     * Vector thruster axes, each from -1 to 1; X and Y are only listed for devices whose vector
     * methods bind.
     */
    private static final MachineConfigField X = MachineConfigField.decimal("x", -1D, 1D);
    private static final MachineConfigField Y = MachineConfigField.decimal("y", -1D, 1D);
    /**
     * Option order direct then incremental must match the modes list built in register, because an
     * EnumValue ordinal indexes that list directly; the second list gives one escaped alias name
     * per option.
     */
    private static final MachineConfigField MODE = MachineConfigField.primaryEnum(
            "mode", List.of("direct", "incremental"), List.of(List.of("\u76f4\u63a5"), List.of("\u589e\u91cf")));

    private PropulsionConfigAdapters() {}

    /**
     * Builds help text without binding anything: every thruster is described as if throttle
     * control were available, so help may list a field that a live adapter omits.
     */
    public static List<MachineConfigFieldHost.Description> helpFields() {
        List<MachineConfigFieldHost.Description> fields = new ArrayList<>();
        for (PropulsionDevice device : PropulsionDevice.values()) {
            if (device.isThruster()) {
                fields.add(new MachineConfigFieldHost.Description(PREFIX + device.blockId,
                        thrusterFields(true, device.isVector())));
            }
        }
        // The transmission is the only non-thruster listed; tilt adapters, engines and generators
        // get no entry here.
        fields.add(new MachineConfigFieldHost.Description(PREFIX + PropulsionDevice.TRANSMISSION.blockId,
                List.of(MODE)));
        return fields;
    }

    public static void register() {
        // Without the mod loaded nothing is registered, including PropulsionThrottle.
        if (!PropulsionDevice.installed()) return;
        for (PropulsionDevice device : PropulsionDevice.values()) {
            Class<? extends BlockEntity> type = device.resolve();
            // A class that is absent or not a BlockEntity resolves to null and is skipped.
            if (type == null) continue;
            try {
                if (device.isThruster()) {
                    Thruster adapter = Thruster.resolve(device, type);
                    // A non-vector thruster without a bound power method has no fields and is not
                    // registered.
                    if (!adapter.fields().isEmpty()) MachineConfigRegistry.register(adapter);
                } else if (device == PropulsionDevice.TRANSMISSION) {
                    Method mode = PropulsionDevice.method(type, "getTransmissionMode");
                    // The setter is looked up with the getter's return type, so both must agree on
                    // the mode enum class.
                    Method setMode = PropulsionDevice.method(type, "setTransmissionMode", mode.getReturnType());
                    // Reads the DIRECT and INCREMENTAL static constants; the list order lines up
                    // with the MODE options.
                    List<?> modes = List.of(
                            mode.getReturnType().getField("DIRECT").get(null),
                            mode.getReturnType().getField("INCREMENTAL").get(null));
                    MachineConfigRegistry.register(new Transmission(type, mode, setMode, modes));
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // A device whose API cannot be bound is skipped.
            }
        }
        // Runs once the loop ends, whether or not any device bound.
        PropulsionThrottle.register();
    }

    public static boolean isThruster(String adapterId) {
        // Every thruster blockId ends in "thruster", while "redstone_transmission" does not.
        return adapterId != null && adapterId.startsWith(PREFIX) && adapterId.endsWith("thruster");
    }

    /**
     * Holds the bound methods for one thruster class; controller, power and vector are null when
     * their methods could not be found.
     */
    record Thruster(
            PropulsionDevice device,
            Class<? extends BlockEntity> type,
            Method controller,
            Method power,
            Vector vector,
            List<MachineConfigField> fields
    ) implements MachineConfigAdapter {
        static Thruster resolve(PropulsionDevice device, Class<? extends BlockEntity> type) {
            Method controller = find(type, "getControllerBE");
            // Power is only bound when PropulsionThrottle reports throttle support, which in turn
            // decides whether a throttle field exists.
            Method power = PropulsionThrottle.isAvailable() ? find(type, "getPower") : null;
            Vector vector = null;
            if (device.isVector()) {
                Method x = find(type, "getTargetVectorX");
                Method y = find(type, "getTargetVectorY");
                Method set = find(type, "setVectorCoordinates", float.class, float.class);
                // Vector control needs all three methods; if any is missing the thruster acts as
                // non-vector.
                if (x != null && y != null && set != null) vector = new Vector(x, y, set);
            }
            return new Thruster(device, type, controller, power, vector,
                    thrusterFields(power != null, vector != null));
        }

        @Override public String id() { return PREFIX + device.blockId; }

        /**
         * Exact class equality, so each adapter matches only its own device class and not
         * subclasses.
         */
        @Override public boolean matches(BlockEntity be) { return be.getClass() == type; }

        @Override public boolean allowsNamedShorthand() { return vector != null; }

        @Override public boolean allowsPositionalArrays() { return vector != null; }

        @Override public boolean allowsSinglePositionalValue() { return false; }

        @Override public Map<String, List<String>> shorthandGroups() {
            return vector == null ? Map.of() : Map.of("values", List.of("x", "y"));
        }

        @Override public String canonicalFieldId(String key) {
            // Maps the three escaped alias keys onto throttle, x and y; any other key passes
            // through unchanged.
            return switch (key) {
                case "\u6cb9\u95e8" -> "throttle";
                case "\u6a2a\u5411\u504f\u8f6c" -> "x";
                case "\u7eb5\u5411\u504f\u8f6c" -> "y";
                default -> key;
            };
        }

        @Override public MachineConfigResult apply(
                ServerLevel level, BlockEntity be, MachineConfigCommand command) {
            try {
                // Non-vector thrusters are redirected to their controller block entity before
                // validation.
                BlockEntity target = target(be);
                if (!valid(level, target)) {
                    return reject(id(), MachineConfigResult.Reason.TARGET_NOT_FOUND, "controller_unavailable");
                }
                // While PropulsionThrottle is inactive any throttle value in the command is
                // ignored.
                Double throttle = PropulsionThrottle.active() ? decimal(command, "throttle") : null;
                Double x = decimal(command, "x");
                Double y = decimal(command, "y");
                boolean writesVector = x != null || y != null;
                // && binds tighter than ||: reject if a vector write meets a computer-controlled
                // target, or a throttle write is refused by canSet.
                if (writesVector && PropulsionThrottle.hasComputer(target)
                        || throttle != null && !PropulsionThrottle.canSet(target)) {
                    return reject(id(), MachineConfigResult.Reason.BUSY, "propulsion_control_busy");
                }
                // The plan reads the current axes before any write, so a throttle change cannot
                // affect the comparison.
                Plan direction = writesVector ? vector.plan(target, x, y) : null;
                boolean changed = false;
                if (throttle != null) {
                    // Solid fuel thrusters are on or off: 0.3 becomes 1 and 0 stays 0.
                    float value = device == PropulsionDevice.SOLID
                            ? throttle > 0D ? 1F : 0F : throttle.floatValue();
                    changed = PropulsionThrottle.set(target, value);
                }
                if (direction != null && direction.changed) {
                    vector.set.invoke(target, direction.x, direction.y);
                    changed = true;
                }
                // Called on every successful pass, even when nothing changed.
                PropulsionThrottle.keep(target);
                // Clients are only notified when a throttle or vector write actually changed
                // state.
                if (changed && target instanceof SmartBlockEntity smart) {
                    smart.notifyUpdate();
                }
                return changed ? MachineConfigResult.accepted(id())
                        : MachineConfigResult.unchanged(id());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return reject(id(), MachineConfigResult.Reason.INTERNAL_ERROR, "propulsion_api_unavailable");
            }
        }

        @Override public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity be) {
            try {
                BlockEntity target = target(be);
                if (!valid(level, target)) return Map.of();
                Map<String, MachineConfigValue> values = new LinkedHashMap<>();
                // LinkedHashMap keeps throttle, x, y order; each value appears only if its getter
                // was bound.
                if (power != null) values.put("throttle", value(power, target));
                if (vector != null) {
                    values.put("x", value(vector.x, target));
                    values.put("y", value(vector.y, target));
                }
                return values;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return Map.of();
            }
        }

        private BlockEntity target(BlockEntity be) throws ReflectiveOperationException {
            // Vector thrusters are always addressed directly, even when a controller getter
            // exists.
            return controller != null && !device.isVector() ? (BlockEntity) controller.invoke(be) : be;
        }
    }

    /**
     * Returns the field list for the bound capabilities; with vector but no throttle, x becomes
     * the primary field so the list still has one.
     */
    static List<MachineConfigField> thrusterFields(boolean throttle, boolean vector) {
        if (!vector) return throttle ? List.of(THROTTLE) : List.of();
        return throttle ? List.of(THROTTLE, X, Y)
                : List.of(MachineConfigField.primaryDecimal("x", -1D, 1D), Y);
    }

    record Vector(Method x, Method y, Method set) {
        Plan plan(BlockEntity target, Double requestedX, Double requestedY)
                throws ReflectiveOperationException {
            float oldX = (float) value(x, target).value();
            float oldY = (float) value(y, target).value();
            // A null request keeps that axis at its current value.
            float nextX = requestedX == null ? oldX : quantizeAxis(requestedX);
            float nextY = requestedY == null ? oldY : quantizeAxis(requestedY);
            // Float != comparison; for example, a requested 0.5 quantizes to about 0.5333, which
            // differs from a stored 0.5.
            return new Plan(nextX, nextY, nextX != oldX || nextY != oldY);
        }
    }

    private record Plan(float x, float y, boolean changed) {}

    /** Rounds an axis value to the nearest signed fifteenth. */
    static float quantizeAxis(double value) {
        // Works on the magnitude and restores the sign: 0.5 gives 7.5, rounds to 8, and 8/15 ≈
        // 0.5333; -0.5 gives ≈ -0.5333.
        return (float) Math.copySign(Math.round(Math.abs((float) value) * 15F) / 15F, (float) value);
    }

    private record Transmission(Class<?> type, Method mode, Method setMode, List<?> modes)
            implements MachineConfigAdapter {
        @Override public String id() { return PREFIX + PropulsionDevice.TRANSMISSION.blockId; }

        /**
         * Unlike thrusters, subclasses of the transmission class also match.
         */
        @Override public boolean matches(BlockEntity be) { return type.isInstance(be); }

        @Override public List<MachineConfigField> fields() { return List.of(MODE); }

        @Override public boolean acceptsConcurrentRedstoneInput() { return true; }

        @Override public String canonicalFieldId(String key) {
            return key.equals("\u6a21\u5f0f") ? "mode" : key;
        }

        @Override public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity be) {
            if (!valid(level, be)) return Map.of();
            try {
                // A mode not in the bound list yields an empty snapshot rather than an error.
                int ordinal = modes.indexOf(mode.invoke(be));
                return ordinal < 0 ? Map.of() : Map.of("mode", new MachineConfigValue.EnumValue(ordinal));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return Map.of();
            }
        }

        @Override public MachineConfigResult apply(
                ServerLevel level, BlockEntity be, MachineConfigCommand command) {
            if (!valid(level, be)) return reject(id(), MachineConfigResult.Reason.TARGET_NOT_FOUND, "target_unavailable");
            try {
                // An absent or non-enum mode value is reported as MISSING_VALUE.
                if (!(command.get("mode") instanceof MachineConfigValue.EnumValue option)) {
                    return reject(id(), MachineConfigResult.Reason.MISSING_VALUE, "mode");
                }
                // An ordinal outside the list throws and is reported as INTERNAL_ERROR.
                Object next = modes.get(option.ordinal());
                // Enum constants are singletons, so identity comparison detects no change and
                // skips the write and notify.
                if (mode.invoke(be) == next) return MachineConfigResult.unchanged(id());
                setMode.invoke(be, next);
                if (be instanceof SmartBlockEntity smart) {
                    smart.notifyUpdate();
                }
                return MachineConfigResult.accepted(id());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return reject(id(), MachineConfigResult.Reason.INTERNAL_ERROR, "propulsion_api_unavailable");
            }
        }
    }

    private static MachineConfigValue.DecimalValue value(Method method, BlockEntity target)
            throws ReflectiveOperationException {
        // Any numeric return type is widened to double.
        return new MachineConfigValue.DecimalValue(((Number) method.invoke(target)).doubleValue());
    }

    private static Double decimal(MachineConfigCommand command, String key) {
        // Null when the key is absent or carries a non-decimal value.
        return command.get(key) instanceof MachineConfigValue.DecimalValue value ? value.value() : null;
    }

    private static Method find(Class<?> type, String name, Class<?>... parameters) {
        // Only a missing public method yields null; other reflection errors propagate to the
        // caller.
        try { return PropulsionDevice.method(type, name, parameters); }
        catch (NoSuchMethodException ignored) { return null; }
    }

    private static boolean valid(net.minecraft.server.level.ServerLevel level, BlockEntity be) {
        // Requires a non-removed block entity in the same level as the command, on the server
        // side.
        return be != null && !be.isRemoved() && MachineConfigTarget.sameLevel(level, be.getLevel())
                && be.getLevel() != null && !be.getLevel().isClientSide;
    }

    private static MachineConfigResult reject(
            String id, com.daltedex.machineconfig.MachineConfigResult.Reason reason, String detail) {
        return MachineConfigResult.rejected(id, reason, detail);
    }
}
