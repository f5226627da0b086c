/*
 * Exposes the add-on's writable devices to the machine config system. register creates one Adapter
 * per writable device whose reflective access resolves, while helpFields builds descriptions from
 * access-less adapters, so help text works without the add-on. apply converts the requested
 * physical value into a raw scroll setting through ElectroAccess, checks it against the
 * behaviour's own limits, writes it and re-reads it. afterWrite then marks the block entity dirty
 * and resyncs it, and snapshot converts the stored raw value back into a physical one.
 */
package com.daltedex.compat.electroenergetics;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigFieldHost;
import com.daltedex.machineconfig.MachineConfigRegistry;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

/** Data-only ElectroEnergetics config adapters; setters delegate to the add-on's rules. */
public final class ElectroConfigAdapters {
    private ElectroConfigAdapters() {}

    /**
     * These adapters carry null access, so they describe fields but never match a block entity.
     */
    public static List<MachineConfigFieldHost.Description> helpFields() {
        var fields = new ArrayList<MachineConfigFieldHost.Description>();
        for (var device : ElectroDevice.values()) {
            if (device.writable()) {
                fields.add(new MachineConfigFieldHost.Description(new Adapter(device, null)));
            }
        }
        fields.add(new MachineConfigFieldHost.Description(new ElectroSwitchConfigAdapter(null)));
        return fields;
    }

    /** Registers adapters for every resolvable writable device when the add-on is loaded. */
    public static void register() {
        var mods = ModList.get();
        // Returns early when the mod list is unavailable or the add-on is absent; devices that
        // fail to resolve are left unregistered without any message.
        if (mods == null || !mods.isLoaded("electroenergetics")) return;
        for (var device : ElectroDevice.values()) {
            if (device.writable()) {
                ElectroAccess.resolve(device).ifPresent(access ->
                        MachineConfigRegistry.register(new Adapter(device, access)));
            }
        }
        ElectroSwitchConfigAdapter.register();
    }

    /**
     * access is null only for help descriptions; apply and snapshot first call matches, which is
     * false for null access, before any reflection.
     */
    static final class Adapter implements MachineConfigAdapter {
        private final ElectroDevice device;
        private final ElectroAccess access;

        Adapter(ElectroDevice device, ElectroAccess access) {
            this.device = device; this.access = access;
        }

        @Override public String id() { return device.adapterId(); }

        @Override public List<MachineConfigField> fields() {
            // Motor speed and core turns are whole numbers, e.g. motor bounds -256 to 256; every
            // other parameter is a decimal within the device's min and max.
            return List.of(device == ElectroDevice.MOTOR || device == ElectroDevice.CORE
                    ? MachineConfigField.primaryNumber(device.parameter, (long) device.min, (long) device.max)
                    : MachineConfigField.primaryDecimal(device.parameter, device.min, device.max));
        }

        @Override public boolean matches(BlockEntity be) {
            return access != null && access.type.isInstance(be);
        }

        @Override public boolean allowsNamedShorthand() { return true; }

        @Override public String canonicalFieldId(String key) {
            // Keys are matched on their root-locale lowercase form, so aliases are found
            // regardless of case. Each alias, including the non-ASCII ones, maps to a parameter
            // name, and unmatched keys come back exactly as given, not lowercased.
            return switch (key.toLowerCase(Locale.ROOT)) {
                case "rpm", "转速", "速度" -> "speed";
                case "ohms", "电阻", "阻值", "最大阻值" -> "resistance";
                case "电容", "电容量" -> "capacitance";
                case "电感", "电感量" -> "inductance";
                case "target_voltage", "电压", "目标电压" -> "voltage";
                case "变比", "变压比", "最大变比" -> "ratio";
                case "匝数", "线圈匝数" -> "turns";
                default -> key;
            };
        }

        @Override public MachineConfigResult apply(ServerLevel level, BlockEntity be,
                                                   MachineConfigCommand command) {
            // Rejects null, removed, client-side or foreign-level targets and block entities of
            // another device class before any reflection runs.
            if (level == null || be == null || be.isRemoved() || be.getLevel() == null
                    || be.getLevel().isClientSide || !MachineConfigTarget.sameLevel(level, be.getLevel())
                    || !matches(be))
                return reject("unsupported_target");
            try {
                // A missing or non-numeric value becomes NaN, which encode rejects, so it is
                // reported as out_of_range.
                double value = switch (command.get(device.parameter)) {
                    case MachineConfigValue.NumberValue number -> number.value();
                    case MachineConfigValue.DecimalValue decimal -> decimal.value();
                    case null, default -> Double.NaN;
                };
                int raw = access.encode(device, value);
                ScrollValueBehaviour scroll = access.behaviour(be);
                if (scroll == null) return reject("missing_behaviour");
                // The encoded value must also fit the inclusive min and max read from the live
                // behaviour, not only the device table's range.
                if (!ElectroAccess.withinNativeLimits(scroll, raw)) return reject("native_limit");
                // Writing the value already stored is reported as unchanged rather than accepted,
                // e.g. resistor 4.7 when raw 4700 is already set.
                if (scroll.getValue() == raw) return MachineConfigResult.unchanged(id());
                scroll.setValue(raw);
                // Re-reads after setValue; if the behaviour holds anything other than raw, the
                // result is native_limit.
                return scroll.getValue() == raw ? MachineConfigResult.accepted(id()) : reject("native_limit");
            } catch (IllegalArgumentException exception) {
                return reject("out_of_range");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                return MachineConfigResult.rejected(id(),
                        MachineConfigResult.Reason.INTERNAL_ERROR, "electro_api_unavailable");
            }
        }

        @Override public void afterWrite(ServerLevel level, BlockEntity be) {
            // setChanged marks the block entity for saving, and SmartBlockEntity.sendData pushes
            // the new value to clients.
            be.setChanged();
            if (be instanceof SmartBlockEntity smart) smart.sendData();
        }

        @Override public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity be) {
            if (!matches(be)) return Map.of();
            try {
                ScrollValueBehaviour scroll = access.behaviour(be);
                // Returns no snapshot when the behaviour is missing or when a motor's raw value is
                // 1,000,000 or more.
                if (scroll == null || device == ElectroDevice.MOTOR && scroll.getValue() >= 1_000_000)
                    return Map.of();
                double value = access.physical(device, scroll.getValue());
                // Motor and core values are truncated to long to match their integer fields.
                return Map.of(device.parameter, device == ElectroDevice.MOTOR || device == ElectroDevice.CORE
                        ? new MachineConfigValue.NumberValue((long) value)
                        : new MachineConfigValue.DecimalValue(value));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                return Map.of();
            }
        }

        /**
         * Every validation rejection uses the OUT_OF_RANGE reason, and the detail string tells the
         * cases apart.
         */
        private MachineConfigResult reject(String detail) {
            return MachineConfigResult.rejected(id(), MachineConfigResult.Reason.OUT_OF_RANGE, detail);
        }
    }
}
