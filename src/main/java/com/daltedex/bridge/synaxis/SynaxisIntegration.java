package com.daltedex.bridge.synaxis;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide registration for AFN's optional Synaxis compatibility layer.
 * Keeping the driver here lets AFN run without Synaxis present.
 */
public final class SynaxisIntegration {
    /**
     * Starts with no driver at generation 0; each successful install raises the generation, so
     * runtimes attached to an older driver reattach.
     */
    private static final AtomicReference<Registration> REGISTRATION =
            new AtomicReference<>(new Registration(null, 0L));

    private SynaxisIntegration() {
    }

    /**
     * Installs the single Synaxis driver. A different second driver is
     * rejected; reinstalling the same object is a no-op.
     */
    public static void install(final SynaxisDriver driver) {
        final SynaxisDriver safeDriver = Objects.requireNonNull(driver, "Synaxis driver");
        // A compare-and-set retry loop, so concurrent installs of different drivers let exactly
        // one win and the other throw.
        for (;;) {
            final Registration current = REGISTRATION.get();
            if (current.driver() == safeDriver) {
                return;
            }
            if (current.driver() != null) {
                throw new IllegalStateException("A Synaxis driver is already installed");
            }
            if (REGISTRATION.compareAndSet(
                    current,
                    new Registration(safeDriver, current.generation() + 1L))) {
                return;
            }
        }
    }

    static Registration registration() {
        return REGISTRATION.get();
    }

    record Registration(SynaxisDriver driver, long generation) {
    }
}
