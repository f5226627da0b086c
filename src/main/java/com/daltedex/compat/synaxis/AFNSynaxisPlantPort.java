/*
 * Adapts a bridge block entity to Synaxis's game-thread plant interface: Synaxis reads the schema
 * and outputs and writes inputs through it, and each call goes straight to the bridge. The schema
 * is rebuilt from the bridge's current port snapshot only when that snapshot object changes.
 * Output reads are coerced to the format each publish channel declares, so Synaxis sees values
 * that match the schema.
 */
package com.daltedex.compat.synaxis;

import com.daltedex.bridge.BridgeBlockEntity;
import com.daltedex.bridge.synaxis.SynaxisEndpointSnapshot;
import com.daltedex.bridge.synaxis.SynaxisPortDescriptor;
import com.daltedex.bridge.synaxis.SynaxisSignal;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.verr1.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.verr1.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;

final class AFNSynaxisPlantPort implements GameThreadPlantPort {

    private final BridgeBlockEntity bridge;
    private final EndpointId endpointId;
    private final String deviceName;
    private SynaxisEndpointSnapshot cachedSnapshot;
    private ComponentSchema cachedSchema;

    AFNSynaxisPlantPort(BridgeBlockEntity bridge, EndpointId endpointId, String requestedName) {
        this.bridge = bridge;
        this.endpointId = endpointId;
        // A null or blank requested name falls back to a fixed default.
        this.deviceName = requestedName == null || requestedName.isBlank() ? "AFN Bridge" : requestedName;
    }

    @Override public EndpointId endpointId() { return endpointId; }

    /**
     * Unlike the endpoint id, the address is derived from the bridge on each call rather than
     * stored.
     */
    @Override public EndpointAddress address() { return AFNSynaxisEndpoint.addressOf(bridge); }

    @Override public String deviceName() { return deviceName; }

    @Override public ComponentTypeId componentType() { return AFNSynaxisComponent.ID; }

    /// Compiles the schema of the current channel snapshot, cached per snapshot instance.
    @Override public synchronized ComponentSchema schema() {
        var current = bridge.synaxisPortSnapshot();
        // Compares by identity, so an equal but newly built snapshot still triggers a recompile;
        // synchronization keeps the snapshot and schema pair consistent across threads.
        if (current != cachedSnapshot) {
            cachedSnapshot = current;
            cachedSchema = AFNSynaxisSchemas.compile(current);
        }
        return cachedSchema;
    }

    /**
     * Only the game-tick domain is accepted, which matches the game-thread port.
     */
    @Override public boolean supportsDomain(ExecutionDomain domain) { return domain == ExecutionDomain.GAME_TICK; }

    /// Applies an input signal; a null value clears the port's input.
    @Override public void applyInput(String port, SignalValue value) {
        if (value == null) bridge.clearSynaxisInput(port);
        else bridge.submitSynaxisInput(port, AFNSynaxisSignals.fromSynaxis(value));
    }

    /// Reads a publish value, coerced to the channel's declared format.
    @Override public SignalValue readOutput(String port) {
        SynaxisPortDescriptor descriptor = bridge.synaxisPortSnapshot().publish(port).orElse(null);
        // A name that is not a publish channel yields real zero without reading the bridge.
        if (descriptor == null) return new SignalValue.Real(0.0);
        SynaxisSignal signal = bridge.readSynaxisOutput(port);
        return AFNSynaxisSignals.toSynaxis(descriptor.format(), signal);
    }
}
