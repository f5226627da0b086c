/*
 * Reflection and scroll-value helpers shared by the adapters in this package, which must work
 * whether or not the target mods are present. The lookup helpers loadClass, findField and
 * findMethod turn every failure into null, so callers can switch a feature off instead of failing
 * at class init. guard is the first check in an apply. scrollBehaviour, readScrollValue and the
 * write methods then work on a ScrollValueBehaviour held in a resolved field, with writeScrollEnum
 * doing a range check before delegating to writeScrollValue.
 */
package com.daltedex.compat.simulated.machineconfig;

import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Shared plumbing for the Simulated / Aeronautics config adapters: runtime
 * class resolution, reflective {@link Field}/{@link Method} lookups, and
 * scroll-value reads and verified writes.
 */
final class SimulatedAdapterSupport {
    private SimulatedAdapterSupport() {
    }

    /**
     * Wraps a resolver in a ClassValue, so each class is resolved on its first get and the result
     * is reused by later gets for that class.
     */
    static <H> ClassValue<H> cache(Function<Class<?>, H> resolver) {
        return new ClassValue<H>() {
            @Override protected H computeValue(Class<?> type) {
                return resolver.apply(type);
            }
        };
    }

    static Class<?> loadClass(String name) {
        try {
            // Passing false skips static initialisation of the target class, and the class is
            // resolved through the loader that loaded this helper.
            return Class.forName(name, false, SimulatedAdapterSupport.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Walks from root up the superclass chain and returns the first declared field with the given
     * name, made accessible; unlike getField, this also finds a private field declared in a
     * superclass.
     */
    static Field findField(Class<?> root, String name) {
        Class<?> type = root;
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (RuntimeException | LinkageError ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Searches the declared methods of root and each superclass first, then the interface graph;
     * parameter types must match exactly, and passing no parameters matches only the zero-argument
     * overload.
     */
    static Method findMethod(Class<?> root, String name, Class<?>... parameters) {
        Class<?> type = root;
        while (type != null) {
            Method method = findDeclaredMethod(type, name, parameters);
            if (method != null) {
                return method;
            }
            type = type.getSuperclass();
        }
        return findInterfaceMethod(root, name, parameters);
    }

    private static Method findDeclaredMethod(Class<?> type, String name, Class<?>... parameters) {
        try {
            Method method = type.getDeclaredMethod(name, parameters);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException ignored) {
            return null;
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Depth-first: for each class in the chain, each directly implemented interface is checked,
     * then its superinterfaces recursively, before the search moves on to the next interface.
     */
    private static Method findInterfaceMethod(Class<?> type, String name, Class<?>... parameters) {
        Class<?> current = type;
        while (current != null) {
            for (Class<?> iface : current.getInterfaces()) {
                Method method = findDeclaredMethod(iface, name, parameters);
                if (method != null) {
                    return method;
                }
                method = findInterfaceMethod(iface, name, parameters);
                if (method != null) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Unwraps InvocationTargetException so that the invoked method's own RuntimeException or Error
     * reaches the caller unchanged; only checked causes and access failures are wrapped in
     * IllegalStateException.
     */
    static Object call(Method method, Object self, Object... args) {
        try {
            return method.invoke(self, args);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("cannot call " + method.getName(), ex);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("cannot call " + method.getName(), cause);
        }
    }

    /**
     * Standard precondition every adapter runs before touching a target's
     * state: level and block entity both present and not removed, and the
     * block entity still belongs to the given level.
     */
    static MachineConfigResult guard(String adapterId, ServerLevel level, BlockEntity blockEntity) {
        // A removed block entity counts as missing even though the reference itself is non-null.
        if (level == null || blockEntity == null || blockEntity.isRemoved()) {
            return MachineConfigResult.rejected(adapterId,
                    MachineConfigResult.Reason.TARGET_NOT_FOUND, "missing_target");
        }
        // A block entity whose level is not the one given is rejected as UNSUPPORTED_TARGET with
        // the detail physical_structure, not as missing.
        if (!MachineConfigTarget.sameLevel(level, blockEntity.getLevel())) {
            return MachineConfigResult.rejected(adapterId,
                    MachineConfigResult.Reason.UNSUPPORTED_TARGET, "physical_structure");
        }
        return null;
    }

    /**
     * Reads the {@link ScrollValueBehaviour} stored in the given field of the
     * block entity, or null if it is absent or not a scroll behaviour.
     */
    static ScrollValueBehaviour scrollBehaviour(BlockEntity blockEntity, Field optionField) {
        if (blockEntity == null || optionField == null) {
            return null;
        }
        try {
            // Yields null both when the field holds null and when it holds some other type.
            return optionField.get(blockEntity) instanceof ScrollValueBehaviour behaviour ? behaviour : null;
        } catch (IllegalAccessException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Resolved once at class init; it is null when ScrollValueBehaviour and its superclasses have
     * no field named max.
     */
    private static final Field SCROLL_VALUE_MAX = findField(ScrollValueBehaviour.class, "max");

    /**
     * Current {@code max} bound of a {@link ScrollValueBehaviour}, read
     * directly from its field; {@link Integer#MAX_VALUE} when unavailable.
     */
    static int scrollMax(ScrollValueBehaviour behaviour) {
        // Integer.MAX_VALUE acts as no upper bound, so a caller that compares a request against it
        // accepts any int when the real bound cannot be read.
        if (behaviour == null || SCROLL_VALUE_MAX == null) {
            return Integer.MAX_VALUE;
        }
        try {
            return SCROLL_VALUE_MAX.getInt(behaviour);
        } catch (IllegalAccessException | RuntimeException | LinkageError ignored) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Reads a scroll-backed field's current value, or null if the backing
     * behaviour is missing or unreadable.
     */
    static MachineConfigValue readScrollValue(BlockEntity blockEntity, Field optionField) {
        ScrollValueBehaviour behaviour = scrollBehaviour(blockEntity, optionField);
        if (behaviour == null) {
            return null;
        }
        try {
            // Returned as a NumberValue of the raw int, not as an EnumValue, even for enum-like
            // options.
            return new MachineConfigValue.NumberValue(behaviour.getValue());
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Writes an integer-indexed enum field backed by a
     * {@link ScrollValueBehaviour}, after checking the requested index lies in
     * {@code [0, maxExclusive - 1]}.
     */
    static MachineConfigResult writeScrollEnum(
            String adapterId,
            String fieldId,
            BlockEntity blockEntity,
            Field settingField,
            int requested,
            int maxExclusive,
            String changeMessage
    ) {
        // Example: maxExclusive 2 accepts 0 and 1, and a request of 3 yields "fieldId=3 outside
        // 0..1"; the same 0..1 range is then passed on as the bound that the current value must
        // already satisfy.
        if (requested < 0 || requested >= maxExclusive) {
            return MachineConfigResult.rejected(adapterId, MachineConfigResult.Reason.OUT_OF_RANGE,
                    fieldId + "=" + requested + " outside 0.." + (maxExclusive - 1));
        }
        // The bounds are longs, so maxExclusive - 1L is computed without int wrap-around.
        return writeScrollValue(adapterId, fieldId, blockEntity, settingField, requested,
                0L, maxExclusive - 1L, changeMessage);
    }

    /**
     * Writes {@code requested} into a scroll behaviour: the current value must
     * lie in {@code [currentMin, currentMax]}, an equal value yields an
     * unchanged result, and the write is read back to verify it landed.
     */
    static MachineConfigResult writeScrollValue(
            String adapterId,
            String fieldId,
            BlockEntity blockEntity,
            Field settingField,
            int requested,
            long currentMin,
            long currentMax,
            String changeMessage
    ) {
        // Checks run in a fixed order: missing behaviour, unreadable value, current value out of
        // range, no-op, then write and read-back; each failure before setValue returns early, so
        // nothing is written unless the current state passed these checks.
        ScrollValueBehaviour behaviour = scrollBehaviour(blockEntity, settingField);
        if (behaviour == null) {
            return MachineConfigResult.rejected(adapterId, MachineConfigResult.Reason.CORRUPT_STATE,
                    fieldId + "_behaviour_missing");
        }
        int before;
        try {
            before = behaviour.getValue();
        } catch (RuntimeException | LinkageError ignored) {
            return MachineConfigResult.rejected(adapterId, MachineConfigResult.Reason.CORRUPT_STATE,
                    fieldId + "_unreadable");
        }
        // A current value outside [currentMin, currentMax] counts as corrupt state and blocks the
        // write, even when the requested value is valid.
        if (before < currentMin || before > currentMax) {
            return MachineConfigResult.rejected(adapterId, MachineConfigResult.Reason.CORRUPT_STATE,
                    "current_" + fieldId + "=" + before);
        }
        // An equal value returns unchanged without calling setValue, so a no-op request causes no
        // write.
        if (before == requested) {
            return MachineConfigResult.unchanged(adapterId);
        }
        try {
            behaviour.setValue(requested);
        } catch (RuntimeException | LinkageError exception) {
            return MachineConfigResult.rejected(adapterId, MachineConfigResult.Reason.INTERNAL_ERROR,
                    "write_" + fieldId + ":" + exception.getClass().getSimpleName());
        }
        // The read-back detects a behaviour that clamps or ignores the value: if setValue(1)
        // leaves 0, the result is rejected with "readback_<field>=0". An exception thrown here is
        // not caught in this method and propagates to the caller.
        int after = behaviour.getValue();
        if (after != requested) {
            return MachineConfigResult.rejected(adapterId, MachineConfigResult.Reason.CORRUPT_STATE,
                    "readback_" + fieldId + "=" + after);
        }
        // When changeMessage is null the message falls back to field=value, for example
        // "thrust_direction=1".
        return MachineConfigResult.accepted(adapterId,
                changeMessage != null ? changeMessage : fieldId + "=" + requested);
    }
}
