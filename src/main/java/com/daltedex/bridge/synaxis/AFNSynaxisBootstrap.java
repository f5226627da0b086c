/*
 * When the "synaxis" mod is loaded, this looks up the adapter class by name and calls its static
 * init(IEventBus) by reflection. It returns true only if that call completes. Every failure path
 * logs a warning and returns false, so startup carries on without the integration.
 */
package com.daltedex.bridge.synaxis;

import com.daltedex.DalteDex;

import java.lang.reflect.InvocationTargetException;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;

public final class AFNSynaxisBootstrap {
    private static final String COMPAT_CLASS =
            "com.daltedex.compat.synaxis.AFNSynaxisCompat";

    private AFNSynaxisBootstrap() {
    }

    public static boolean tryInit(final IEventBus modBus) {
        // Without Synaxis the adapter class is never looked up and nothing is logged.
        if (!ModList.get().isLoaded("synaxis")) {
            return false;
        }
        try {
            // Load the adapter reflectively so a missing or broken optional
            // adapter cannot turn into a base-mod startup failure.
            final Class<?> compatibility = Class.forName(COMPAT_CLASS);
            compatibility
                    .getMethod("init", IEventBus.class)
                    .invoke(null, modBus);
            return true;
        } catch (final ClassNotFoundException missingAdapter) {
            DalteDex.LOGGER.warn("Synaxis is installed, but this AFN build omits its optional adapter");
        } catch (final InvocationTargetException failed) {
            // Logs the adapter's own exception instead of the reflective wrapper, and falls back
            // to the wrapper when there is no cause.
            final Throwable cause = failed.getCause() == null ? failed : failed.getCause();
            DalteDex.LOGGER.warn("Unable to initialise AFN's optional Synaxis integration", cause);
        } catch (final ReflectiveOperationException | LinkageError failed) {
            DalteDex.LOGGER.warn("Unable to initialise AFN's optional Synaxis integration", failed);
        }
        return false;
    }
}
