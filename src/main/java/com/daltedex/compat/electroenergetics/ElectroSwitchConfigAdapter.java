/*
 * Exposes the connected state of an electroenergetics HV switch as a single boolean machine-config
 * field. register() resolves the mod's classes, saved-data methods and two state fields once into
 * an Access record, and registers the adapter only if all of them resolve. apply() checks the
 * target and command, finds the device at the switch's position through DevicesSavedData, and
 * writes the new state to both that device and the block entity. afterWrite() then persists and
 * syncs the block entity, while snapshot() reports only the block entity's side.
 */
package com.daltedex.compat.electroenergetics;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigRegistry;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * HV switches keep their state in two places: the switch BE and the
 * upstream DevicesSavedData device object. A config update mutates both.
 */
public final class ElectroSwitchConfigAdapter implements MachineConfigAdapter {
    /**
     * The only configurable field: a boolean named connected with range 0 to 1.
     */
    private static final List<MachineConfigField> FIELDS = List.of(new MachineConfigField("connected",
            MachineConfigField.Type.BOOLEAN, true, 0L, 1L, List.of(), List.of()));
    private final Access access;

    ElectroSwitchConfigAdapter(Access access) { this.access = access; }

    /**
     * Any missing class, method or field aborts before registration, so the adapter is registered
     * only with a complete Access.
     */
    static void register() {
        try {
            Class<?> saved = Class.forName(
                    "com.george_vi.electroenergetics.devices.device.DevicesSavedData");
            Class<?> deviceClass = Class.forName(
                    "com.george_vi.electroenergetics.content.transmission_distribution"
                            + ".hv_switch.HVSwitchDevice");
            Class<?> switchClass = Class.forName(ElectroDevice.SWITCH.className);
            Access access = new Access(
                    switchClass,
                    deviceClass,
                    saved.getMethod("load", ServerLevel.class),
                    saved.getMethod("getDevice", BlockPos.class, Class.class),
                    ElectroAccess.field(switchClass, "connected"),
                    ElectroAccess.field(deviceClass, "isConnecting"));
            MachineConfigRegistry.register(new ElectroSwitchConfigAdapter(access));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            // Switch internals unavailable: the adapter stays unregistered.
        }
    }

    @Override public String id() { return ElectroDevice.SWITCH.adapterId(); }
    @Override public List<MachineConfigField> fields() { return FIELDS; }
    /**
     * Matches by an instance check against the resolved switch class.
     */
    @Override public boolean matches(BlockEntity be) { return access != null && access.type.isInstance(be); }
    @Override public boolean allowsNamedShorthand() { return true; }
    /**
     * Maps several user aliases, including enabled, to connected regardless of case; any other
     * input is returned unchanged.
     */
    @Override public String canonicalFieldId(String user) {
        return switch (user.toLowerCase(Locale.ROOT)) {
            case "\u95ed\u5408", "\u95ed\u5408\u72b6\u6001",
                    "\u5f00\u5173", "enabled" -> "connected";
            default -> user;
        };
    }

    @Override
    public MachineConfigResult apply(ServerLevel level, BlockEntity be, MachineConfigCommand command) {
        // Rejects null or removed targets, client-side levels, targets in a level other than the
        // requested one, and block entities that are not switches.
        if (level == null || be == null || be.isRemoved() || be.getLevel() == null
                || be.getLevel().isClientSide() || !MachineConfigTarget.sameLevel(level, be.getLevel())
                || !matches(be)) {
            return MachineConfigResult.rejected(id(),
                    MachineConfigResult.Reason.UNSUPPORTED_TARGET, "unsupported_target");
        }
        // The command must carry a boolean value for connected; a missing or differently typed
        // value is rejected as BAD_TYPE.
        if (!(command.get("connected") instanceof MachineConfigValue.BooleanValue value)) {
            return MachineConfigResult.rejected(id(), MachineConfigResult.Reason.BAD_TYPE, "invalid_switch_state");
        }
        try {
            // load is static and takes the level, and getDevice looks up a device of the HV switch
            // device class at the block entity's position.
            Object data = access.load.invoke(null, level);
            Object device = access.getDevice.invoke(data, be.getBlockPos(), access.device);
            if (device == null) {
                // A switch block entity with no matching saved device is reported as BUSY and left
                // unchanged.
                return MachineConfigResult.rejected(id(), MachineConfigResult.Reason.BUSY, "electrical_device_missing");
            }
            boolean currentBe = access.connected.getBoolean(be);
            boolean currentEngine = access.connecting.getBoolean(device);
            // The result is unchanged only when both copies already equal the requested state. If
            // the two disagree, both are rewritten, so a request also brings a mismatched pair
            // back in line.
            if (currentBe == value.value() && currentEngine == value.value()) {
                return MachineConfigResult.unchanged(id());
            }
            // The device object is written first, then the block entity.
            access.connecting.setBoolean(device, value.value());
            access.connected.setBoolean(be, value.value());
            return MachineConfigResult.accepted(id());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            return MachineConfigResult.rejected(id(), MachineConfigResult.Reason.INTERNAL_ERROR,
                    "electro_api_unavailable");
        }
    }

    @Override
    public void afterWrite(ServerLevel level, BlockEntity be) {
        // Marks the block entity dirty for saving and, for Create smart block entities, sends its
        // data to clients.
        be.setChanged();
        if (be instanceof SmartBlockEntity smartBlockEntity) smartBlockEntity.sendData();
    }

    @Override
    public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity be) {
        if (!matches(be)) return Map.of();
        try {
            // Only the block entity's flag is reported; the saved device's isConnecting is not
            // read here.
            return Map.of("connected",
                    new MachineConfigValue.BooleanValue(access.connected.getBoolean(be)));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            return Map.of();
        }
    }

    /**
     * Holds the reflected switch and device classes, the saved-data lookup methods, and the
     * connected and isConnecting fields resolved by register().
     */
    record Access(Class<?> type, Class<?> device, Method load, Method getDevice,
                  Field connected, Field connecting) {
    }
}
