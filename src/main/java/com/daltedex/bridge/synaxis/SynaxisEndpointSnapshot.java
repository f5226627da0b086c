/*
 * Builds an immutable description of a bridge's Synaxis ports from its channels. compile emits up
 * to three ports per channel, in the order activation, receive, publish. The constructor checks
 * the count and key uniqueness, then indexes the ports by key into input, receive, activation and
 * publish maps. The input maps cover both receive and activation ports, and the input buffer uses
 * them to decide which samples to accept. sameSchema compares a reduced per-port record, so
 * channel ids and positions are left out of the comparison.
 */
package com.daltedex.bridge.synaxis;

import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.SynaxisFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * An immutable view of a bridge's Synaxis signal boundary.
 *
 * <p>AFN channels are duplex. Semantic receive/publish ports are independent of
 * each other and of any activation wire: a value can still be received while
 * publication is disabled, and an activation direction does not retype the
 * value interface.</p>
 */
public final class SynaxisEndpointSnapshot {
    private final UUID endpointId;
    private final List<SynaxisPortDescriptor> ports;
    private final Map<String, SynaxisPortDescriptor> inputByKey;
    private final Map<String, SynaxisPortDescriptor> receiveByKey;
    private final Map<String, SynaxisPortDescriptor> activationByKey;
    private final Map<String, SynaxisPortDescriptor> publishByKey;
    private final List<SchemaPort> schemaPorts;

    private SynaxisEndpointSnapshot(final UUID endpointId, final List<SynaxisPortDescriptor> ports) {
        this.endpointId = requireEndpointId(endpointId);
        // compile propagates this exception to its caller. For example, 11 channels that each
        // enable all three ports make 33 ports and throw.
        if (ports.size() > 32) {
            // Reject an oversized snapshot instead of silently publishing an
            // incomplete port list.
            throw new IllegalArgumentException("Too many Synaxis ports");
        }

        // Copied first, so later changes to the caller's list cannot alter the snapshot.
        final List<SynaxisPortDescriptor> ordered = List.copyOf(ports);
        final Map<String, SynaxisPortDescriptor> inputs = new LinkedHashMap<>();
        final Map<String, SynaxisPortDescriptor> receives = new LinkedHashMap<>();
        final Map<String, SynaxisPortDescriptor> activations = new LinkedHashMap<>();
        final Map<String, SynaxisPortDescriptor> publishes = new LinkedHashMap<>();
        final Set<String> seen = new HashSet<>();
        for (final SynaxisPortDescriptor port : ordered) {
            // Keys must be unique across all directions, so a receive port and a publish port
            // cannot share a key either.
            if (!seen.add(port.key())) {
                throw new IllegalArgumentException("Duplicate Synaxis port key");
            }
            // A RECEIVE port lands in both the inputs and receives maps, ACTIVATE in inputs and
            // activations, and PUBLISH only in publishes. LinkedHashMap keeps every per-direction
            // list in compile order.
            switch (port.direction()) {
                case RECEIVE -> {
                    inputs.put(port.key(), port);
                    receives.put(port.key(), port);
                }
                case ACTIVATE -> {
                    inputs.put(port.key(), port);
                    activations.put(port.key(), port);
                }
                case PUBLISH -> publishes.put(port.key(), port);
            }
        }
        this.ports = ordered;
        this.inputByKey = Collections.unmodifiableMap(inputs);
        this.receiveByKey = Collections.unmodifiableMap(receives);
        this.activationByKey = Collections.unmodifiableMap(activations);
        this.publishByKey = Collections.unmodifiableMap(publishes);
        // Computed once in port order, so sameSchema also treats a reordering of ports as a schema
        // change.
        this.schemaPorts = ordered.stream().map(SchemaPort::from).toList();
    }

    public static SynaxisEndpointSnapshot compile(
            final UUID endpointId,
            final List<BridgeChannel> channels) {
        Objects.requireNonNull(channels, "Bridge channels");
        final List<SynaxisPortDescriptor> descriptors = new ArrayList<>();
        for (final BridgeChannel channel : channels) {
            // A channel contributes an activation port before its receive and publish ports; this
            // order flows into every port list.
            if (channel.synaxisActivation()) {
                descriptors.add(new SynaxisPortDescriptor(
                        channel.id(),
                        channel.activationPortKey(),
                        channel.name(),
                        SynaxisPortDirection.ACTIVATE,
                        channel.synaxisActivationFormat(),
                        channel.synaxisActivationPosition()));
            }
            if (channel.synaxisReceive()) {
                descriptors.add(new SynaxisPortDescriptor(
                        channel.id(),
                        channel.receivePortKey(),
                        channel.name(),
                        SynaxisPortDirection.RECEIVE,
                        channel.synaxisReceiveFormat(),
                        channel.synaxisReceivePosition()));
            }
            if (channel.synaxisPublish()) {
                descriptors.add(new SynaxisPortDescriptor(
                        channel.id(),
                        channel.publishPortKey(),
                        channel.name(),
                        SynaxisPortDirection.PUBLISH,
                        channel.synaxisPublishFormat(),
                        channel.synaxisPublishPosition()));
            }
        }
        // The constructor's checks run here, so compile throws on more than 32 ports or on a
        // duplicate key.
        return new SynaxisEndpointSnapshot(endpointId, descriptors);
    }

    public static SynaxisEndpointSnapshot empty(final UUID endpointId) {
        // Only the id is validated; the runtime uses this as its placeholder before channels are
        // compiled.
        return new SynaxisEndpointSnapshot(endpointId, List.of());
    }

    public UUID endpointId() {
        return endpointId;
    }

    public List<SynaxisPortDescriptor> ports() {
        return ports;
    }

    /**
     * Every port that can deliver foreign Synaxis samples to AFN.
     */
    public List<SynaxisPortDescriptor> inputPorts() {
        // Each call returns a new unmodifiable list in compile order, containing both receive and
        // activation ports.
        return List.copyOf(inputByKey.values());
    }

    /// Alias for [#inputPorts()].
    public List<SynaxisPortDescriptor> receivePorts() {
        // Despite the name, this includes activation ports; valueReceivePorts returns only RECEIVE
        // ports.
        return inputPorts();
    }

    /**
     * Persistent value/state inputs.
     */
    public List<SynaxisPortDescriptor> valueReceivePorts() {
        return List.copyOf(receiveByKey.values());
    }

    /// Activation inputs, kept separate from typed values.
    public List<SynaxisPortDescriptor> activationPorts() {
        return List.copyOf(activationByKey.values());
    }

    public List<SynaxisPortDescriptor> publishPorts() {
        return List.copyOf(publishByKey.values());
    }

    /**
     * Looks up an input port, receive or activation, by its key.
     */
    public Optional<SynaxisPortDescriptor> input(final String portKey) {
        return Optional.ofNullable(inputByKey.get(portKey));
    }

    /// Alias for [#input(String)].
    public Optional<SynaxisPortDescriptor> receive(final String portKey) {
        // Also finds activation ports; valueReceive matches RECEIVE ports only.
        return input(portKey);
    }

    public Optional<SynaxisPortDescriptor> valueReceive(final String portKey) {
        return Optional.ofNullable(receiveByKey.get(portKey));
    }

    public Optional<SynaxisPortDescriptor> activation(final String portKey) {
        return Optional.ofNullable(activationByKey.get(portKey));
    }

    public Optional<SynaxisPortDescriptor> publish(final String portKey) {
        return Optional.ofNullable(publishByKey.get(portKey));
    }

    /**
     * Compares only each port's key, label, direction and format, not channel ids.
     */
    public boolean sameSchema(final SynaxisEndpointSnapshot other) {
        // A null snapshot never matches. Two snapshots match only if they have the same number of
        // ports and agree port by port in order.
        return other != null && schemaPorts.equals(other.schemaPorts);
    }

    private static UUID requireEndpointId(final UUID value) {
        // The runtime never generates or restores either value, so this only throws for other
        // callers.
        if (value == null || value.equals(new UUID(0L, 0L))) {
            throw new IllegalArgumentException("A non-zero Synaxis endpoint id is required");
        }
        return value;
    }

    private record SchemaPort(
            String key,
            String label,
            SynaxisPortDirection direction,
            SynaxisFormat format) {
        static SchemaPort from(final SynaxisPortDescriptor port) {
            return new SchemaPort(port.key(), port.label(), port.direction(), port.format());
        }
    }
}
