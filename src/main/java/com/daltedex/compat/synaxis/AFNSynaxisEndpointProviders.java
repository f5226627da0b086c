/*
 * Keeps one AFNSynaxisEndpoint view per bridge block entity in a weak map, so a view lives only as
 * long as something else still holds its bridge. Lookups through endpoint resolve adaptive members
 * to their controller and reuse the stored view, while attach, for controllers only, also pushes a
 * fresh snapshot into it. Both go through getOrCreate, which builds a new view when none exists or
 * when the snapshot's endpoint id has changed.
 */
package com.daltedex.compat.synaxis;

import com.daltedex.bridge.AdaptiveBridgeBlockEntity;
import com.daltedex.bridge.BridgeBlockEntity;
import com.daltedex.bridge.synaxis.SynaxisEndpointSnapshot;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/// Binds bridge block entities to their Synaxis endpoint views.
public final class AFNSynaxisEndpointProviders {

    /**
     * A WeakHashMap is not thread-safe on its own, so every access goes through the synchronized
     * getOrCreate.
     */
    private static final Map<BridgeBlockEntity, AFNSynaxisEndpoint> ENDPOINTS = new WeakHashMap<>();

    private AFNSynaxisEndpointProviders() {}

    /// Returns the Synaxis view of a bridge, resolving adaptive members to their loaded controller.
    public static CimulinkEndpoint endpoint(BridgeBlockEntity bridge) {
        var controller = bridge;
        if (controller instanceof AdaptiveBridgeBlockEntity adaptive) {
            controller = adaptive.loadedController();
            // An adaptive member whose controller is not loaded has no view, so callers get null.
            if (controller == null) return null;
        }
        // Passes false, so an existing view with the same endpoint id keeps its own snapshot
        // rather than taking the bridge's current one.
        return getOrCreate(controller, controller.synaxisPortSnapshot(), false);
    }

    /// Attaches a controller view, refreshing an existing one with the given snapshot.
    static AFNSynaxisEndpoint attach(BridgeBlockEntity bridge, SynaxisEndpointSnapshot snapshot) {
        if (bridge instanceof AdaptiveBridgeBlockEntity adaptive && !adaptive.isOrigin())
            throw new IllegalArgumentException("Only an adaptive bridge controller owns an endpoint");
        return getOrCreate(bridge, snapshot, true);
    }

    private static synchronized AFNSynaxisEndpoint getOrCreate(BridgeBlockEntity bridge,
                                                               SynaxisEndpointSnapshot snapshot,
                                                               boolean refreshExisting) {
        Objects.requireNonNull(bridge, "bridge");
        Objects.requireNonNull(snapshot, "snapshot");
        var endpoint = ENDPOINTS.get(bridge);
        // A changed endpoint id replaces the view instead of updating it, so the returned object
        // differs from any view handed out earlier for the same bridge.
        if (endpoint == null || !endpoint.snapshot().endpointId().equals(snapshot.endpointId())) {
            endpoint = new AFNSynaxisEndpoint(bridge, snapshot);
            ENDPOINTS.put(bridge, endpoint);
        } else if (refreshExisting) {
            endpoint.update(snapshot);
        }
        return endpoint;
    }
}
