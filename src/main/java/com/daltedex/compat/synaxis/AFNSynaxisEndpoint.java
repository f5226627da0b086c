/*
 * Adapts one bridge block entity to a Cimulink endpoint. The snapshot and its compiled schema are
 * replaced together by update. Two sets record which ports have resolved links: every connected
 * port, and the connected inputs alone. updateConnectedPorts rebuilds both sets from link records.
 * definition places this object inside the component Config, which lets the component call
 * readOutput, submitInput and clearInput; each of these passes straight through to the bridge. The
 * endpoint id is read from the current snapshot, so a new snapshot can change it.
 */
package com.daltedex.compat.synaxis;

import com.daltedex.bridge.AdaptiveBridgeBlockEntity;
import com.daltedex.bridge.BridgeBlockEntity;
import com.daltedex.bridge.model.PortPosition;
import com.daltedex.bridge.model.SynaxisFormat;
import com.daltedex.bridge.synaxis.SynaxisEndpointSnapshot;
import com.daltedex.bridge.synaxis.SynaxisPortAnchorLayout;
import com.daltedex.bridge.synaxis.SynaxisPortDescriptor;
import com.daltedex.bridge.synaxis.SynaxisSignal;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointDefinition;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointRuntimeBinding;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointUiHints;
import com.verr1.synaxis.foundation.cimulink.game.graph.LinkRecord;
import com.verr1.synaxis.foundation.cimulink.game.graph.LinkState;
import com.verr1.synaxis.foundation.physics.SynaxisPhysics;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Runtime-registered adapter exposing one bridge BE as a Synaxis endpoint. */
final class AFNSynaxisEndpoint implements CimulinkEndpoint {

    private static final EndpointRuntimeBinding BINDING = EndpointRuntimeBinding.allowing();

    private final BridgeBlockEntity bridge;
    /**
     * These fields are only ever reassigned, never mutated, and methods that need a consistent
     * value copy a field to a local first.
     */
    private volatile SynaxisEndpointSnapshot snapshot;
    private volatile ComponentSchema schema;
    private volatile Set<String> connectedInputs = Set.of();
    private volatile Set<String> connectedPorts = Set.of();

    AFNSynaxisEndpoint(BridgeBlockEntity bridge, SynaxisEndpointSnapshot initialSnapshot) {
        this.bridge = bridge;
        // Running update here compiles the schema from the first snapshot before the endpoint is
        // used.
        update(initialSnapshot);
    }

    void update(SynaxisEndpointSnapshot snapshot) {
        this.snapshot = snapshot;
        this.schema = AFNSynaxisSchemas.compile(snapshot);
    }

    SynaxisEndpointSnapshot snapshot() {
        return snapshot;
    }

    BlockState bridgeState() {
        return bridge.getBlockState();
    }

    /**
     * Adaptive bridges place anchors using their structure width and height; other bridges use the
     * fixed resolve layout.
     */
    SynaxisPortAnchorLayout.Anchor portAnchor(PortPosition position, Direction facing) {
        if (bridge instanceof AdaptiveBridgeBlockEntity adaptive) {
            return SynaxisPortAnchorLayout.resolveAdaptive(position, facing,
                    adaptive.structureWidth(), adaptive.structureHeight());
        }
        return SynaxisPortAnchorLayout.resolve(position, facing, false);
    }

    void updateConnectedPorts(Collection<LinkRecord> touchingLinks) {
        EndpointId self = id();
        // The snapshot is read once so that every link is checked against the same port lists.
        SynaxisEndpointSnapshot current = snapshot;
        Set<String> nextInputs = new HashSet<>();
        Set<String> nextPorts = new HashSet<>();
        if (touchingLinks != null) {
            for (LinkRecord link : touchingLinks) {
                // Null links and links that are not RESOLVED are ignored and count as
                // disconnected.
                if (link == null || link.state() != LinkState.RESOLVED) {
                    continue;
                }
                // An incoming link counts only if the snapshot has a receive port with that key,
                // and it marks the key as both an input and a port. An outgoing link counts only
                // if a publish port exists, and it marks only the port. A link from this
                // endpoint's port "a" to its own port "b" can therefore add "b" to the inputs and
                // both keys to the ports.
                if (self.equals(link.to().endpointId())) {
                    String key = link.to().port();
                    if (current.receive(key).isPresent()) {
                        nextInputs.add(key);
                        nextPorts.add(key);
                    }
                }
                if (self.equals(link.from().endpointId())) {
                    String key = link.from().port();
                    if (current.publish(key).isPresent()) {
                        nextPorts.add(key);
                    }
                }
            }
        }
        Set<String> immutable = Set.copyOf(nextInputs);
        Set<String> previous = this.connectedInputs;
        this.connectedInputs = immutable;
        this.connectedPorts = Set.copyOf(nextPorts);
        // The bridge is reconciled with the full set of connected ports before any dropped inputs
        // are cleared.
        bridge.afn$reconcileSynaxisConnections(this.connectedPorts);
        // Inputs that were connected in the last audit but not in this one are cleared, so the
        // bridge does not keep their last received value.
        for (String key : previous) {
            if (!immutable.contains(key)) {
                clearInput(key);
            }
        }
    }

    boolean inputConnected(String portKey) {
        // A null key is never treated as connected.
        return portKey != null && connectedInputs.contains(portKey);
    }

    void clearConnectedPorts() {
        this.connectedInputs = Set.of();
        this.connectedPorts = Set.of();
        bridge.afn$reconcileSynaxisConnections(Set.of());
    }

    @Override
    public EndpointId id() {
        // The id is derived from the current snapshot on every call.
        return EndpointId.of(snapshot.endpointId());
    }

    @Override
    public EndpointAddress address() {
        return addressOf(bridge);
    }

    @Override
    public String displayName() {
        // This text must equal ENDPOINT_NAME in AFNSynaxisClientLabels; if the two differ, the
        // client hover and selection labels return null for these ports.
        return "AFN Bridge";
    }

    @Override
    public EndpointDefinition definition() {
        // Each field is read once, so the Config, the schema and the UI labels all use the same
        // single values even if update runs meanwhile.
        ComponentSchema currentSchema = schema;
        SynaxisEndpointSnapshot currentSnapshot = snapshot;
        return new EndpointDefinition(
                AFNSynaxisComponent.ID,
                new AFNSynaxisComponent.Config(this, currentSnapshot, currentSchema),
                currentSchema,
                new EndpointUiHints(AFNSynaxisSchemas.labels(currentSnapshot))
        );
    }

    @Override
    public EndpointRuntimeBinding binding() {
        return BINDING;
    }

    SynaxisSignal readOutput(String portKey) {
        return bridge.readSynaxisOutput(portKey);
    }

    boolean submitInput(String portKey, SynaxisSignal signal) {
        return bridge.submitSynaxisInput(portKey, signal);
    }

    boolean clearInput(String portKey) {
        return bridge.clearSynaxisInput(portKey);
    }

    static EndpointAddress addressOf(BridgeBlockEntity bridge) {
        Level level = bridge.getLevel();
        // Before the bridge has a level, its address falls back to the overworld at the bridge's
        // position with no physics body.
        if (level == null) {
            return EndpointAddress.of(Level.OVERWORLD, bridge.getBlockPos());
        }
        // In a level, the address also records the physics body found at the bridge's position.
        return EndpointAddress.of(level, bridge.getBlockPos())
                .withBody(SynaxisPhysics.bodyAt(level, bridge.getBlockPos()));
    }

    static SynaxisSignal safeDefault(SynaxisPortDescriptor port) {
        // BOOLEAN ports default to false; other formats get a value built from an empty component
        // list.
        return port.format() == SynaxisFormat.BOOLEAN
                ? new SynaxisSignal.Bool(false)
                : SynaxisSignal.fromComponents(port.format(), List.of());
    }
}
