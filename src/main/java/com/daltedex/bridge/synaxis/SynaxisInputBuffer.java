package com.daltedex.bridge.synaxis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps one latest pending sample per declared port. Synaxis's signal callbacks
 * may arrive from its own thread; AFN mutates the INFORMATION channel only when
 * the owner drains this buffer from the bridge server tick.
 */
public final class SynaxisInputBuffer {
    /**
     * Guarded by this object's monitor; submit may run on a foreign thread while drain runs on the
     * server tick.
     */
    private final Map<String, SynaxisSignal> pending = new HashMap<>();
    private SynaxisEndpointSnapshot snapshot;

    public SynaxisInputBuffer(final SynaxisEndpointSnapshot snapshot) {
        reconfigure(snapshot);
    }

    public synchronized void reconfigure(final SynaxisEndpointSnapshot next) {
        snapshot = Objects.requireNonNull(next, "Synaxis endpoint snapshot");
        // Samples for ports missing from the new snapshot are discarded so they cannot be applied
        // to a renamed or removed port.
        pending.keySet().removeIf(key -> next.input(key).isEmpty());
    }

    public synchronized boolean submit(final String portKey, final SynaxisSignal sample) {
        // Only declared input ports (receive or activation) are accepted; publish keys and unknown
        // keys return false.
        if (portKey == null || snapshot.input(portKey).isEmpty()) {
            return false;
        }
        // Keep one latest sample rather than an unbounded queue of stale state.
        pending.put(portKey, Objects.requireNonNullElse(sample, SynaxisSignal.Invalid.INSTANCE));
        return true;
    }

    /**
     * Removes and returns pending samples ordered as the snapshot's input ports; an empty buffer
     * returns a shared empty list without allocating.
     */
    public synchronized List<PendingInput> drain() {
        if (pending.isEmpty()) {
            return List.of();
        }
        final List<PendingInput> drained = new ArrayList<>();
        for (final SynaxisPortDescriptor port : snapshot.inputPorts()) {
            final SynaxisSignal sample = pending.remove(port.key());
            if (sample != null) {
                drained.add(new PendingInput(port, sample));
            }
        }
        return List.copyOf(drained);
    }

    public synchronized int pendingCount() {
        return pending.size();
    }

    public synchronized void clear() {
        pending.clear();
    }

    public record PendingInput(SynaxisPortDescriptor port, SynaxisSignal sample) {
        public PendingInput {
            Objects.requireNonNull(port, "Synaxis port");
            Objects.requireNonNull(sample, "Synaxis sample");
        }
    }
}
