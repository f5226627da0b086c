/*
 * Binds the add-on's block entity classes by reflection and converts between physical device
 * values and the raw integers their scroll behaviours store. resolve builds one accessor per
 * device on first request and caches the outcome. The cached result is empty if any class, field
 * or method is missing, so callers test for presence instead of catching errors. A resolved
 * accessor reads the scroll behaviour from a block entity. encode and physical convert values
 * either by the device's linear factor or by a ratio table read once from the add-on, and
 * withinNativeLimits checks raw values against the behaviour's own bounds.
 */
package com.daltedex.compat.electroenergetics;

import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/** Resolves ElectroEnergetics fields reflectively and lazily so builds without the addon still operate. */
public final class ElectroAccess {

    /**
     * Failures are cached too, as empty Optionals, so a device whose lookup failed is never
     * retried; the map is only touched inside the synchronized resolve.
     */
    private static final Map<ElectroDevice, Optional<ElectroAccess>> CACHE =
            new EnumMap<>(ElectroDevice.class);
    public final Class<?> type;
    private final Field behaviour;
    private final double[] ratios;

    /**
     * Looked up once when the class is initialised; if either field cannot be found, that first
     * use fails with ExceptionInInitializerError.
     */
    private static final Field MIN = limit("min");
    private static final Field MAX = limit("max");
    private static Field limit(String name) {
        try {
            return field(com.simibubi.create.foundation.blockEntity.behaviour.scrollValue
                    .ScrollValueBehaviour.class, name);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static boolean withinNativeLimits(ScrollValueBehaviour scroll, int raw)
            throws IllegalAccessException {
        // Both bounds are inclusive and are read from the live behaviour instance at call time.
        return raw >= MIN.getInt(scroll) && raw <= MAX.getInt(scroll);
    }

    private ElectroAccess(ElectroDevice device) throws ReflectiveOperationException {
        // Loads the class without running its static initialisers; the behaviour field must hold a
        // ScrollValueBehaviour type or the accessor is refused.
        this.type = Class.forName(device.className, false, ElectroAccess.class.getClassLoader());
        this.behaviour = device.writable() ? field(type, device.behaviour) : null;
        if (behaviour != null
                && !com.simibubi.create.foundation.blockEntity.behaviour.scrollValue
                        .ScrollValueBehaviour.class.isAssignableFrom(behaviour.getType())) {
            throw new NoSuchFieldException(device.behaviour);
        }
        // A nonzero factor means linear scaling, so only writable factor-zero devices (the
        // transformer and the variacs) build a table.
        if (!device.writable() || device.factor != 0.0) {
            this.ratios = null;
            return;
        }
        Method indexToRatio = type.getDeclaredMethod("indexToRatio", int.class);
        indexToRatio.setAccessible(true);
        Object table = field(type, "ratios").get(null);
        int size = Array.getLength(table);
        // For the transformer the table spans twice the stored array plus one, e.g. a 10-element
        // array gives indices 0 to 20, each passed through the add-on's static indexToRatio.
        if (device == ElectroDevice.TRANSFORMER) size = size * 2 + 1;
        // Sizes outside 1 to 256 make the device unresolvable rather than allocating an arbitrary
        // array.
        if (size < 1 || size > 256) throw new NoSuchFieldException("ratio table size");
        this.ratios = new double[size];
        for (int i = 0; i < size; i++)
            ratios[i] = ((Number) indexToRatio.invoke(null, i)).doubleValue();
    }

    /**
     * Synchronized so concurrent callers share a single construction per device; any reflective,
     * runtime or linkage failure becomes an empty result.
     */
    public static synchronized Optional<ElectroAccess> resolve(ElectroDevice device) {
        return CACHE.computeIfAbsent(device, d -> {
            try { return Optional.of(new ElectroAccess(d)); }
            catch (ReflectiveOperationException | RuntimeException | LinkageError e) { return Optional.empty(); }
        });
    }

    public com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour
    behaviour(Object target) throws IllegalAccessException {
        Object behaviour = this.behaviour.get(target);
        return behaviour instanceof com.simibubi.create.foundation.blockEntity.behaviour.scrollValue
                .ScrollValueBehaviour scroll ? scroll : null;
    }

    public double physical(ElectroDevice device, int raw) {
        // Linear devices divide by the factor, e.g. converter raw 432 / 0.1 = 4320. Table devices
        // clamp raw into the table, so an out-of-range index yields the first or last ratio.
        return ratios == null ? raw / device.factor
                : ratios[Math.clamp(raw, 0, ratios.length - 1)];
    }

    /** Converts a physical value to the raw scroll value; non-finite or out-of-range values are rejected. */
    public int encode(ElectroDevice device, double value) {
        return encode(device, value, ratios);
    }

    static int encode(ElectroDevice device, double value, double[] ratios) {
        if (!Double.isFinite(value) || value < device.min || value > device.max)
            throw new IllegalArgumentException("out_of_range");
        // For example, a resistor value of 4.7 × 1000 rounds to raw 4700; toIntExact throws if the
        // product overflows an int.
        if (ratios == null) return Math.toIntExact(Math.round(value * device.factor));
        // Nearest-entry search where ties keep the lower index because the comparison is strict,
        // e.g. table [0.5, 1, 2] with value 1.4 gives index 1.
        int best = 0;
        for (int i = 1; i < ratios.length; i++)
            if (Math.abs(ratios[i] - value) < Math.abs(ratios[best] - value)) best = i;
        return best;
    }

    public static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up the superclasses so inherited fields are found; the first match wins and is
        // made accessible.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
