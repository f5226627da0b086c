/*
 * Holds one bridge's Synaxis endpoint: its id, the compiled port snapshot, a buffer of pending
 * foreign samples and a handle from the installed driver. The bridge calls loaded, then tick and
 * configurationChanged while loaded, and finally unloaded; submit may come from another thread and
 * only queues into the buffer. Attachment is retried during tick whenever no handle exists for the
 * current registration generation. A generation whose attach or handle call failed is skipped
 * until unloaded resets the markers. Driver exceptions are caught and logged so the bridge itself
 * keeps working.
 */
package com.daltedex.bridge.synaxis;

import com.daltedex.DalteDex;
import com.daltedex.bridge.BridgeBlockEntity;

import java.util.List;
import java.util.UUID;

public final class BridgeSynaxisRuntime {
    /**
     * Random at construction; restoreEndpointId can replace it with a saved id before the runtime
     * is loaded.
     */
    private UUID endpointId = randomEndpointId();
    private SynaxisEndpointSnapshot snapshot = SynaxisEndpointSnapshot.empty(endpointId);
    /**
     * Field initializers run in textual order, so endpointId and snapshot must stay declared above
     * this line; otherwise the buffer would receive a null snapshot and throw.
     */
    private final SynaxisInputBuffer inputs = new SynaxisInputBuffer(snapshot);

    private SynaxisDriver.SynaxisEndpointHandle handle;
    // Driver generation the handle was attached for, and the generation that
    // failed and stays disabled for this endpoint until it is unloaded.
    private long attachedGeneration = -1L;
    private long failedGeneration = -1L;
    private volatile boolean loaded;

    public UUID endpointId() {
        return endpointId;
    }

    public SynaxisEndpointSnapshot snapshot() {
        return snapshot;
    }

    public void restoreEndpointId(final UUID value) {
        // Once loaded, the id is frozen so it cannot change under an attached handle. A null or
        // all-zero id is ignored because SynaxisEndpointSnapshot.empty would throw on either.
        if (loaded || value == null || value.equals(new UUID(0L, 0L))) {
            return;
        }
        endpointId = value;
        snapshot = SynaxisEndpointSnapshot.empty(endpointId);
        inputs.reconfigure(snapshot);
    }

    public void loaded(final BridgeBlockEntity bridge) {
        // Mark the runtime usable before asking a driver to attach. The loaded
        // flag is volatile because samples may be submitted from another thread.
        loaded = true;
        // Compiles the real snapshot before attaching, so the driver sees the current ports rather
        // than the empty placeholder.
        configurationChanged(bridge);
        ensureAttached(bridge);
    }

    public void configurationChanged(final BridgeBlockEntity bridge) {
        final SynaxisEndpointSnapshot previous = snapshot;
        final SynaxisEndpointSnapshot next = SynaxisEndpointSnapshot.compile(
                endpointId,
                bridge.afn$synaxisChannels());
        snapshot = next;
        inputs.reconfigure(next);
        bridge.afn$pruneSynaxisRuntimeSources(next);
        if (handle != null) {
            try {
                handle.configurationChanged(next);
            } catch (final RuntimeException | LinkageError failed) {
                // The new snapshot is kept even though the driver rejected it; only the current
                // generation is disabled.
                disableCurrentDriver(failed);
            }
        }
    }

    public boolean tick(final BridgeBlockEntity bridge, final long currentTick) {
        if (!loaded) {
            return false;
        }
        // Attaching lazily here picks up a driver installed after the bridge loaded.
        ensureAttached(bridge);
        if (handle != null) {
            try {
                handle.tick();
            } catch (final RuntimeException | LinkageError failed) {
                disableCurrentDriver(failed);
            }
        }

        boolean changed = false;
        // Samples are applied on the ticking thread in the snapshot's input-port order. Using |=
        // rather than a short-circuit operator ensures that every drained sample is applied.
        for (final SynaxisInputBuffer.PendingInput input : inputs.drain()) {
            changed |= bridge.afn$applySynaxisInput(input.port(), input.sample(), currentTick);
        }
        return changed;
    }

    public boolean submit(final String portKey, final SynaxisSignal sample) {
        // Samples arriving while the bridge is not loaded are rejected.
        return loaded && inputs.submit(portKey, sample);
    }

    public void unloaded(final BridgeBlockEntity bridge) {
        loaded = false;
        inputs.clear();
        bridge.afn$clearSynaxisRuntimeSources();
        closeHandle();
        // Resetting both markers lets a later loaded call retry even a generation that previously
        // failed.
        attachedGeneration = -1L;
        failedGeneration = -1L;
    }

    private void ensureAttached(final BridgeBlockEntity bridge) {
        final SynaxisIntegration.Registration registration = SynaxisIntegration.registration();
        if (registration.driver() == null || registration.generation() == failedGeneration) {
            return;
        }
        if (handle != null && attachedGeneration == registration.generation()) {
            return;
        }

        // Drops any handle from an older generation before attaching to the new one.
        closeHandle();
        try {
            handle = registration.driver().attach(bridge, snapshot);
            attachedGeneration = registration.generation();
            failedGeneration = -1L;
        } catch (final RuntimeException | LinkageError failed) {
            // A compatibility problem must leave ordinary bridge evaluation and
            // saving untouched. Disable only the Synaxis endpoint for this
            // generation.
            attachedGeneration = -1L;
            failedGeneration = registration.generation();
            DalteDex.LOGGER.warn(
                    "Unable to attach AFN bridge {} to Synaxis; this endpoint is disabled",
                    bridge.getBlockPos(),
                    failed);
        }
    }

    private void disableCurrentDriver(final Throwable failed) {
        // Marks the attached generation as failed, so ensureAttached will not reattach to it after
        // the handle is closed.
        failedGeneration = attachedGeneration;
        DalteDex.LOGGER.warn("AFN's Synaxis endpoint failed and was disabled until compatibility reload", failed);
        closeHandle();
    }

    private void closeHandle() {
        if (handle == null) {
            return;
        }
        try {
            handle.close();
        } catch (final RuntimeException | LinkageError failed) {
            DalteDex.LOGGER.debug("Unable to cleanly close an AFN Synaxis endpoint", failed);
        } finally {
            // Cleared even when close throws, so a broken handle is never used again.
            handle = null;
        }
    }

    private static UUID randomEndpointId() {
        UUID candidate;
        do {
            candidate = UUID.randomUUID();
        } while (candidate.equals(new UUID(0L, 0L)));
        return candidate;
    }
}
