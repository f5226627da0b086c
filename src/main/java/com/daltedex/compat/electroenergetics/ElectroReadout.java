/*
 * Turns fields and methods of electroenergetics block entities into display strings without
 * compiling against that mod. For each device, readers() builds a map once from each supported
 * reading to a Reader lambda over reflected members, and caches it in READERS. read() checks the
 * block entity, looks up its Reader, runs it and passes the raw value to format(). A reflective
 * failure while building drops that reading, and one while reading yields an empty string, so no
 * exception escapes.
 */
package com.daltedex.compat.electroenergetics;

import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Reads physical device state through reflection and formats it as text. */
public final class ElectroReadout {
    /**
     * Per-device cache of built readers. A device whose access cannot be resolved caches an empty
     * map, so it is not retried later.
     */
    private static final Map<ElectroDevice, Map<ElectroReading, Reader>> READERS = new EnumMap<>(ElectroDevice.class);

    private ElectroReadout() {
    }

    /**
     * True when a reader for this reading was built for the device. The first call for a device
     * builds and caches all of its readers.
     */
    public static synchronized boolean available(ElectroDevice device, ElectroReading reading) {
        return readers(device).containsKey(reading);
    }

    private static Map<ElectroReading, Reader> readers(ElectroDevice device) {
        // Each reading is tried on its own, so a missing member drops only that reading while the
        // others stay available; the cached map is immutable.
        return READERS.computeIfAbsent(device, key -> {
            ElectroAccess access = ElectroAccess.resolve(key).orElse(null);
            if (access == null) return Map.of();
            Map<ElectroReading, Reader> readers = new EnumMap<>(ElectroReading.class);
            for (ElectroReading reading : key.readings()) {
                try {
                    readers.put(reading, reader(access.type, key, reading));
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                    // Do not expose a partially supported reading.
                }
            }
            return Map.copyOf(readers);
        });
    }

    public static String read(BlockEntity source, ElectroDevice device, ElectroReading reading) {
        // Only live, server-side block entities are read; client copies and removed entities give
        // an empty string.
        if (source == null || source.isRemoved() || source.getLevel() == null
                || source.getLevel().isClientSide()) return "";
        // The registry key must be electroenergetics:<device.typeId>, so a block entity of another
        // device type whose class also passes the instance check is not read as this device.
        ResourceLocation type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(source.getType());
        if (type == null || !type.getNamespace().equals("electroenergetics")
                || !type.getPath().equals(device.typeId)) return "";
        ElectroAccess access = ElectroAccess.resolve(device).orElse(null);
        if (access == null || !access.type.isInstance(source)) return "";
        Reader reader = readers(device).get(reading);
        if (reader == null) return "";
        // Runtime errors inside a reader, such as a ClassCastException from a field holding an
        // unexpected type, also collapse to an empty string.
        try { return format(reader.read(source)); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ex) { return ""; }
    }

    /**
     * Booleans print as true or false, while null, non-numbers, NaN and infinities give an empty
     * string. Numbers go through a BigDecimal built from their decimal string, so trailing zeros
     * drop and scientific notation is avoided: 2.50 gives 2.5, 100.0 gives 100 and 1.0E-5 gives
     * 0.00001.
     */
    static String format(Object value) {
        if (value instanceof Boolean bool) return bool.toString();
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) return "";
        return new BigDecimal(number.toString()).stripTrailingZeros().toPlainString();
    }

    /**
     * Resolves the members a reading needs once and returns a lambda that only reads them, so
     * lookup errors surface here and drop the reading instead of failing on every read.
     */
    static Reader reader(Class<?> type, ElectroDevice device, ElectroReading reading)
            throws ReflectiveOperationException {
        if (reading == ElectroReading.SPEED) {
            Method getSpeed = type.getMethod("getSpeed");
            return getSpeed::invoke;
        }
        if (reading == ElectroReading.CHARGE || reading == ElectroReading.CAPACITY
                || reading == ElectroReading.SOC || reading == ElectroReading.CELL1_CHARGE
                || reading == ElectroReading.CELL2_CHARGE) {
            Field cell1 = ElectroAccess.field(type, "cell1Charge");
            Field cell2 = ElectroAccess.field(type, "cell2Charge");
            Field doubleCell = ElectroAccess.field(type, "isDoubleCell");
            // Capacity is the nominal cell charge times the number of installed cells.
            Method cellNominal = reading == ElectroReading.CAPACITY || reading == ElectroReading.SOC
                    ? Class.forName("com.george_vi.electroenergetics.foundation.electrical_properties."
                            + "AccumulatorProperties").getMethod("getNominalCharge") : null;
            return source -> {
                // Cell 2 counts only when isDoubleCell is set; otherwise its stored charge is
                // ignored and treated as 0.
                boolean hasCell2 = doubleCell.getBoolean(source);
                double cell1Charge = ((Number) cell1.get(source)).doubleValue();
                double cell2Charge = hasCell2 ? ((Number) cell2.get(source)).doubleValue() : 0.0;
                if (reading == ElectroReading.CELL1_CHARGE) return cell1Charge;
                if (reading == ElectroReading.CELL2_CHARGE) return cell2Charge;
                if (reading == ElectroReading.CHARGE) return cell1Charge + cell2Charge;
                // The nominal charge comes from a static method, hence the null receiver. The
                // per-cell and CHARGE readings return before this point, so the null cellNominal
                // is never invoked for them.
                double maximumCharge = ((Number) cellNominal.invoke(null)).doubleValue()
                        * (hasCell2 ? 2 : 1);
                if (reading == ElectroReading.CAPACITY) return maximumCharge;
                // SOC is a percentage clamped to 0–100. A nominal 1000 with two cells gives a
                // maximum of 2000, and charges of 600 and 500 give 55. A zero or negative maximum
                // reads as 0.
                return maximumCharge > 0.0
                        ? Math.clamp((cell1Charge + cell2Charge) / maximumCharge * 100.0, 0.0, 100.0)
                        : 0.0;
            };
        }
        if (reading == ElectroReading.TARGET_SPEED || reading == ElectroReading.UNLOCKED) {
            Field generated = ElectroAccess.field(type, "generatedSpeed");
            return source -> {
                Object value = generated.get(source);
                if (!(value instanceof ScrollValueBehaviour speed)) return null;
                // A scroll value of 1,000,000 or more counts as unlocked, and TARGET_SPEED then
                // yields null, which prints as empty.
                if (reading == ElectroReading.UNLOCKED) return speed.getValue() >= 1_000_000;
                return speed.getValue() >= 1_000_000 ? null : speed.getValue();
            };
        }
        if (reading == ElectroReading.RESISTANCE || reading == ElectroReading.CAPACITANCE
                || reading == ElectroReading.INDUCTANCE || reading == ElectroReading.TARGET_VOLTAGE
                || reading == ElectroReading.RATIO || reading == ElectroReading.TURNS) {
            // These readings share the device's ElectroAccess, which finds the scroll behaviour on
            // the entity and converts its raw value into the device's physical quantity.
            ElectroAccess access = ElectroAccess.resolve(device).orElseThrow();
            return source -> {
                ScrollValueBehaviour behaviour = access.behaviour(source);
                return behaviour == null ? null : access
                        .physical(device, behaviour.getValue());
            };
        }
        if (reading == ElectroReading.VOLTAGE && device == ElectroDevice.MOTOR) {
            Field average = ElectroAccess.field(type, "averageVoltage");
            // The meter object's own get() supplies the value; a null meter gives null and so an
            // empty string.
            Method value = average.getType().getMethod("get");
            return source -> {
                Object meter = average.get(source);
                return meter == null ? null : value.invoke(meter);
            };
        }
        // Each remaining reading maps to one field. Readings with no mapping throw here, which
        // leaves them out of the device's reader map.
        String fieldName = switch (reading) {
            case VOLTAGE, CURRENT -> "voltage";
            case POWER -> device == ElectroDevice.METER ? "activePower" : "power";
            case LOAD -> "load";
            case CONNECTED -> "connected";
            case INPUT_VOLTAGE -> "inputVoltage";
            case OUTPUT_VOLTAGE -> "outputVoltage";
            case PRIMARY_VOLTAGE -> "primaryVoltage";
            case SECONDARY_VOLTAGE -> "secondaryVoltage";
            case TOTAL_ENERGY -> "totalEnergy";
            case ARCING -> "arcing";
            case PROGRESS -> "progress";
            case FREQUENCY -> "frequency";
            case PHASE -> "phaseOffset";
            case DISCONNECTED -> "disconnected";
            case VALID_CONNECTION -> "validConnection";
            case FUSE_RATING -> "setAmperage";
            default -> throw new NoSuchFieldException(reading.name());
        };
        Field field = ElectroAccess.field(type, fieldName);
        return source -> {
            Object value = field.get(source);
            // Non-numeric values such as booleans pass through unchanged for format() to handle.
            if (!(value instanceof Number number)) return value;
            // Floats are widened through their decimal string, so 0.1f becomes 0.1 rather than
            // 0.10000000149011612.
            double measured = number instanceof Float
                    ? Double.parseDouble(number.toString()) : number.doubleValue();
            return switch (reading) {
                // Voltages are reported as magnitudes, with the sign dropped.
                case VOLTAGE, INPUT_VOLTAGE, OUTPUT_VOLTAGE, PRIMARY_VOLTAGE,
                     SECONDARY_VOLTAGE -> Math.abs(measured);
                case CURRENT -> Math.abs(measured) * 100.0;
                // Scaled by 100, so a stored 0.42 reads as 42.
                case LOAD, PROGRESS -> measured * 100.0;
                default -> measured;
            };
        };
    }

    @FunctionalInterface
    interface Reader {
        /**
         * Reads one value from a block entity. It may return null, which format() renders as an
         * empty string.
         */
        Object read(Object source) throws ReflectiveOperationException;
    }


}
