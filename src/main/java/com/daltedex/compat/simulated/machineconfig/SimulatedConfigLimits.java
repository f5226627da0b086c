/*
 * Reads two numeric limits from the Aeronautics and Simulated server configs through reflection,
 * without compiling against those mods. Each limit is a Chain resolved once at class init from
 * five links: a config holder, a server() accessor, a blocks field on the object it returns, a
 * named value field on that, and a get() method on the value. read walks the chain live on every
 * call, so results follow the current config. Any null or failure along the way gives -1, and so
 * does a chain that could not be resolved.
 */
package com.daltedex.compat.simulated.machineconfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads server-config ceilings from Aeronautics and Simulated reflectively
 * (hot air burner maximum, laser pointer range); -1 when unavailable.
 */
final class SimulatedConfigLimits {
    private static final Chain AERO_HOT_AIR =
            Chain.resolveAeronautics("hotAirBurnerMaxHotAir");
    private static final Chain SIM_LASER_RANGE =
            Chain.resolveSimulated("laserPointerRange");

    private SimulatedConfigLimits() {
    }

    static int hotAirBurnerMax() {
        // -1 is returned both when the chain could not be resolved and when reading it fails, so
        // callers cannot tell the two apart.
        return AERO_HOT_AIR == null ? -1 : AERO_HOT_AIR.read();
    }

    static int laserPointerRangeMax() {
        return SIM_LASER_RANGE == null ? -1 : SIM_LASER_RANGE.read();
    }

    private record Chain(
            Field serviceField,
            Method serverMethod,
            Field blocksField,
            Field valueField,
            Method getMethod
    ) {
        /**
         * Follows the service, server(), blocks, the value field and get() in that order; only an
         * Integer result from get() is returned, and any other type gives -1.
         */
        int read() {
            try {
                // With no service field, the server method is invoked with a null receiver, which
                // works only for a static method; otherwise the resulting exception is caught and
                // -1 returned.
                Object service = serviceField == null
                        ? null
                        : serviceField.get(null);
                Object server = serverMethod.invoke(service);
                if (server == null) {
                    return -1;
                }
                Object blocks = blocksField.get(server);
                if (blocks == null) {
                    return -1;
                }
                Object value = valueField.get(blocks);
                if (value == null) {
                    return -1;
                }
                Object get = getMethod.invoke(value);
                return get instanceof Integer integer ? integer : -1;
            } catch (ReflectiveOperationException | RuntimeException
                     | LinkageError ignored) {
                return -1;
            }
        }

        /**
         * Aeronautics is read through server() on the config class itself, so no instance field is
         * needed; a missing server method is rejected inside resolve.
         */
        static Chain resolveAeronautics(String valueFieldName) {
            Class<?> aeroConfig = SimulatedAdapterSupport.loadClass(
                    "dev.eriksonn.aeronautics.config.AeroConfig");
            if (aeroConfig == null) {
                return null;
            }
            Method serverMethod = SimulatedAdapterSupport
                    .findMethod(aeroConfig, "server");
            return resolve(null, serverMethod, valueFieldName);
        }

        static Chain resolveSimulated(String valueFieldName) {
            Class<?> service = SimulatedAdapterSupport.loadClass(
                    "dev.simulated_team.simulated.service.SimConfigService");
            if (service == null) {
                return null;
            }
            // Simulated is read through the object stored in the static INSTANCE field, on which
            // server() is invoked; both lookups must succeed.
            Field instance = SimulatedAdapterSupport
                    .findField(service, "INSTANCE");
            Method serverMethod = SimulatedAdapterSupport
                    .findMethod(service, "server");
            if (instance == null || serverMethod == null) {
                return null;
            }
            return resolve(instance, serverMethod, valueFieldName);
        }

        private static Chain resolve(
                Field serviceField,
                Method serverMethod,
                String valueFieldName
        ) {
            if (serverMethod == null) {
                return null;
            }
            // Each later lookup uses declared types: the return type of server(), then the type of
            // the blocks field, then the type of the value field, so a field that exists only on a
            // runtime subclass is not found.
            Class<?> serverClass = serverMethod.getReturnType();
            Field blocksField = SimulatedAdapterSupport
                    .findField(serverClass, "blocks");
            if (blocksField == null) {
                return null;
            }
            Field valueField = SimulatedAdapterSupport
                    .findField(blocksField.getType(), valueFieldName);
            if (valueField == null) {
                return null;
            }
            // findMethod with no parameter types matches only a zero-argument get().
            Method getMethod = SimulatedAdapterSupport
                    .findMethod(valueField.getType(), "get");
            if (getMethod == null) {
                return null;
            }
            return new Chain(
                    serviceField, serverMethod, blocksField, valueField,
                    getMethod
            );
        }
    }
}
