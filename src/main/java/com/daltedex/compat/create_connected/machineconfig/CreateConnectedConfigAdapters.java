/*
 * Registers a machine-config adapter for each Create: Connected block entity class in SPECS that
 * can be loaded, and each adapter exposes a single number or direction field. The field is written
 * through the block's ScrollValueBehaviour. register() turns every DeviceSpec into an Adapter
 * through a class lookup, skips specs whose class is absent and logs how many were registered.
 * helpFields() describes every spec whether or not its class loaded. Adapter.apply checks the
 * target, the value type and the range, then writes, reads back and restores the old value if the
 * device changed it. afterWrite then marks the entity changed and syncs it.
 */
package com.daltedex.compat.create_connected.machineconfig;

import com.daltedex.DalteDex;
import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigFieldHost;
import com.daltedex.machineconfig.MachineConfigRegistry;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/// Optional adapters for configurable Create: Connected machines.
public final class CreateConnectedConfigAdapters {
    private static final String ID_PREFIX = "create_connected.";
    /**
     * The list order fixes the enum ordinals: clockwise is 0 and counter_clockwise is 1.
     * DIRECTION_ALIASES is indexed in parallel, so its first inner list gives extra names for
     * ordinal 0.
     */
    private static final List<String> DIRECTION_NAMES = List.of("clockwise", "counter_clockwise");
    private static final List<List<String>> DIRECTION_ALIASES = List.of(
        List.of("cw", "顺时针", "顺时针方向", "正转"),
        List.of("ccw", "逆时针", "逆时针方向", "反转")
    );

    /**
     * adapter() returns null when the class cannot be found or linked, so every caller must check
     * for null before registering.
     */
    private record DeviceSpec(String device, String className, MachineConfigField field) {
        Adapter adapter() {
            final Class<?> type;
            try {
                // The one-argument Class.forName also initializes the class, so a failing static
                // initializer arrives as a LinkageError and is caught below like a missing class.
                type = Class.forName(className);
            } catch (ClassNotFoundException | LinkageError missing) {
                return null; // The optional mechanism class is not available.
            }
            return new Adapter(ID_PREFIX + device, type, field);
        }
    }

    /**
     * Each spec pairs a device name, a block entity class name and one primary field. The device
     * name is appended to ID_PREFIX to form the adapter id, for example
     * create_connected.overstress_clutch with a delay of 1..72000.
     */
    private static final List<DeviceSpec> SPECS = List.of(
        new DeviceSpec("centrifugal_clutch", "com.hlysine.create_connected.content.centrifugalclutch.CentrifugalClutchBlockEntity",
            MachineConfigField.primaryNumber("speed_threshold", -256L, 256L)),
        new DeviceSpec("freewheel_clutch", "com.hlysine.create_connected.content.freewheelclutch.FreewheelClutchBlockEntity",
            MachineConfigField.primaryEnum("direction", DIRECTION_NAMES, DIRECTION_ALIASES)),
        new DeviceSpec("kinetic_battery", "com.hlysine.create_connected.content.kineticbattery.KineticBatteryBlockEntity",
            MachineConfigField.primaryEnum("direction", DIRECTION_NAMES, DIRECTION_ALIASES)),
        new DeviceSpec("kinetic_bridge", "com.hlysine.create_connected.content.kineticbridge.KineticBridgeBlockEntity",
            MachineConfigField.primaryNumber("stress_multiplier", 0L, 2048L)),
        new DeviceSpec("overstress_clutch", "com.hlysine.create_connected.content.overstressclutch.OverstressClutchBlockEntity",
            MachineConfigField.primaryNumber("delay", 1L, 72000L))
    );

    private CreateConnectedConfigAdapters() {}

    /**
     * Builds one description per spec with the same id the adapter would get, including devices
     * whose classes are not present.
     */
    public static List<MachineConfigFieldHost.Description> helpFields() {
        return SPECS.stream()
            .map(spec -> new MachineConfigFieldHost.Description(ID_PREFIX + spec.device(), List.of(spec.field())))
            .toList();
    }

    /**
     * Only specs whose class resolved are registered, and the log reports them against the full
     * spec count, for example 3/5.
     */
    public static void register() {
        int loaded = 0;
        for (DeviceSpec spec : SPECS) {
            final Adapter adapter = spec.adapter();
            if (adapter != null) {
                MachineConfigRegistry.register(adapter);
                loaded++;
            }
        }
        DalteDex.LOGGER.info("AFN registered {}/{} optional Create: Connected machine-config adapters", loaded, SPECS.size());
    }

    private static final class Adapter implements MachineConfigAdapter {
        private final String id;
        private final Class<?> deviceClass;
        private final MachineConfigField field;

        private Adapter(String id, Class<?> deviceClass, MachineConfigField field) {
            this.id = id;
            this.deviceClass = deviceClass;
            this.field = field;
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public boolean matches(BlockEntity blockEntity) {
            // isInstance also accepts subclasses of the device class and returns false for null.
            return deviceClass.isInstance(blockEntity);
        }

        @Override
        public List<MachineConfigField> fields() {
            return List.of(field);
        }

        @Override
        public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
            // apply re-checks the type because it can be handed any block entity. The detail
            // strips the prefix from the id, giving for example not_kinetic_bridge.
            if (!deviceClass.isInstance(blockEntity)) {
                return MachineConfigResult.rejected(id, MachineConfigResult.Reason.CORRUPT_STATE,
                    "not_" + id.substring(ID_PREFIX.length()));
            }
            final MachineConfigValue value = command.get(field.id());
            if (value == null) {
                return MachineConfigResult.rejected(id, MachineConfigResult.Reason.MISSING_VALUE,
                    field.id() + " is required");
            }
            // A device without a scroll behaviour gets no write and is reported as unsupported.
            final ScrollValueBehaviour behaviour = BlockEntityBehaviour.get(blockEntity, ScrollValueBehaviour.TYPE);
            if (behaviour == null) {
                return MachineConfigResult.rejected(id, MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                    "scroll_behaviour_missing");
            }

            final int requested;
            if (field.isEnum()) {
                if (!(value instanceof MachineConfigValue.EnumValue option)) {
                    return MachineConfigResult.rejected(id, MachineConfigResult.Reason.BAD_TYPE,
                        field.id() + " expects an enum");
                }
                // For the direction fields the ordinal indexes DIRECTION_NAMES, so with two names
                // only 0 and 1 pass the check below.
                requested = option.ordinal();
                final int limit = field.enumNames().size();
                if (requested < 0 || requested >= limit) {
                    return MachineConfigResult.rejected(id, MachineConfigResult.Reason.OUT_OF_RANGE,
                        field.id() + "=" + requested + " outside 0.." + (limit - 1));
                }
            } else {
                if (!(value instanceof MachineConfigValue.NumberValue number)) {
                    return MachineConfigResult.rejected(id, MachineConfigResult.Reason.BAD_TYPE,
                        field.id() + " expects a number");
                }
                final long integer = number.value();
                // Numbers are checked against the spec bounds before the cast. A delay of 0, for
                // example, is rejected with "delay=0 outside 1..72000".
                if (integer < field.min() || integer > field.max()) {
                    return MachineConfigResult.rejected(id, MachineConfigResult.Reason.OUT_OF_RANGE,
                        field.id() + "=" + integer + " outside " + field.min() + ".." + field.max());
                }
                // The cast cannot truncate, because every number bound in SPECS lies inside the
                // int range.
                requested = (int) integer;
            }

            final int previous = behaviour.getValue();
            // An equal value returns unchanged without calling setValue on the behaviour.
            if (previous == requested) {
                return MachineConfigResult.unchanged(id, field.id() + " is unchanged");
            }
            behaviour.setValue(requested);
            // setValue may store something other than the request, so the value is read back. If
            // it differs, the previous value is restored and the stored value is reported. For
            // example, if 300 was requested and 256 was stored, the detail is
            // clamped_by_device=256 and the old value returns.
            final int accepted = behaviour.getValue();
            if (accepted != requested) {
                behaviour.setValue(previous);
                return MachineConfigResult.rejected(id, MachineConfigResult.Reason.OUT_OF_RANGE,
                    "clamped_by_device=" + accepted);
            }
            return MachineConfigResult.accepted(id, field.id() + "=" + accepted);
        }

        @Override
        public void afterWrite(ServerLevel level, BlockEntity blockEntity) {
            // Only SmartBlockEntity targets are handled. setChanged marks the block entity for
            // saving, and sendData pushes the new value to clients.
            if (blockEntity instanceof SmartBlockEntity smart) {
                smart.setChanged();
                smart.sendData();
            }
        }
    }
}
